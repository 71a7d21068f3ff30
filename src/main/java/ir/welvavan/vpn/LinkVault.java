/*
 * Keeps the app's server links in private SharedPreferences, each value encrypted with AES-GCM
 * under a 256-bit key held in the Android keystore and stored as Base64 of the IV followed by the
 * ciphertext. Three stores sit side by side: the single last-used link, the user's own list with
 * an active index, and a pool of up to MAX_POOL donor entries kept as JSON objects. Each list
 * operation reads, decrypts and parses the whole list, changes it in memory, and writes it back
 * re-encrypted. Older plain or single-link values are migrated the first time they are read.
 */
package ir.welvavan.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LinkVault {
    /**
     * Used by addPoolEntries to trim the pool, dropping the oldest entries first.
     */
    public static final int MAX_POOL = 6;
    private static final String PREFS = "platformvpn";
    private static final String KEY_ALIAS = "platformvpn_link_key";
    private static final String KEY_PERSONAL = "personal_link_enc";
    private static final String KEY_LAST = "last_link_enc";
    private static final String KEY_POOL_LIST = "pool_list_enc";
    /**
     * Legacy unencrypted last link, read only by getLastLink for migration and removed by every
     * saveLastLink call.
     */
    private static final String KEY_LAST_PLAIN = "last_link";
    // A tiny LOCAL list of the user's OWN servers, stored encrypted as one blob. The pool
    // is for donors; this is for you — a handful of your own links you can switch between.
    private static final String KEY_PERSONAL_LIST = "personal_list_enc";
    /**
     * Stored as a plain int, and clamped into the list's range whenever it is read or set.
     */
    private static final String KEY_PERSONAL_ACTIVE = "personal_active_idx";

    private LinkVault() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the existing key under KEY_ALIAS, or generates one on first use. The key is limited
     * to GCM with no padding, so only the cipher string used below can use it. Values encrypted
     * under an earlier key that is no longer present cannot be decrypted and yield null.
     */
    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore instance must be loaded, with a null parameter, before entries can
        // be read.
        ks.load(null);
        KeyStore.Entry entry = ks.getEntry(KEY_ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }

        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    /**
     * The keystore chooses a fresh random IV for each call, which is read back with getIV and
     * prepended to the ciphertext. Any failure, including a null value, returns null, and callers
     * skip the write in that case.
     */
    public static String encrypt(String value) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = cipher.getIV();
            byte[] encoded = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] packet = new byte[iv.length + encoded.length];
            System.arraycopy(iv, 0, packet, 0, iv.length);
            System.arraycopy(encoded, 0, packet, iv.length, encoded.length);
            return Base64.encodeToString(packet, Base64.NO_WRAP);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Expects the layout produced by encrypt: a 12-byte IV, then ciphertext with a 128-bit tag.
     * Null, empty, too-short input, bad Base64 or a tag mismatch all return null.
     */
    public static String decrypt(String encoded) {
        if (encoded == null || encoded.isEmpty()) return null;
        try {
            byte[] packet = Base64.decode(encoded, Base64.NO_WRAP);
            if (packet.length <= 12) return null;
            byte[] iv = new byte[12];
            System.arraycopy(packet, 0, iv, 0, iv.length);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            byte[] plain = cipher.doFinal(packet, iv.length, packet.length - iv.length);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return null;
        }
    }

    public static void saveLastLink(Context ctx, String link) {
        if (link == null || link.isEmpty()) return;
        String enc = encrypt(link);
        // The plain legacy key is removed even if encryption fails, and in that case any earlier
        // encrypted value is left unchanged.
        SharedPreferences.Editor editor = prefs(ctx).edit().remove(KEY_LAST_PLAIN);
        if (enc != null) editor.putString(KEY_LAST, enc);
        editor.apply();
    }

    /**
     * Prefers the encrypted value. If that value exists but cannot be decrypted, the result is
     * null and the legacy key is not consulted. A legacy value is re-saved encrypted, which also
     * removes the plain copy, and is then returned.
     */
    public static String getLastLink(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String enc = p.getString(KEY_LAST, "");
        if (enc != null && !enc.isEmpty()) return decrypt(enc);

        String legacy = p.getString(KEY_LAST_PLAIN, "");
        if (legacy != null && !legacy.isEmpty()) {
            saveLastLink(ctx, legacy);
            return legacy;
        }
        return null;
    }

    /**
     * Builds a new mutable list on each call and skips empty strings. It falls through to
     * migration when the blob is missing, undecryptable, not valid JSON, or holds no non-empty
     * strings.
     */
    private static List<String> readPersonalList(Context ctx) {
        List<String> out = new ArrayList<>();
        SharedPreferences p = prefs(ctx);
        String enc = p.getString(KEY_PERSONAL_LIST, "");
        String json = decrypt(enc);
        if (json != null && !json.isEmpty()) {
            try {
                JSONArray arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++) {
                    String l = arr.optString(i, "");
                    if (!l.isEmpty()) out.add(l);
                }
                if (!out.isEmpty()) return out;
            } catch (Throwable ignored) {}
        }
        // Migrate the old single personal link into a 1-item list.
        String one = decrypt(p.getString(KEY_PERSONAL, ""));
        // The old key is removed and the active index is reset only after the list write succeeds,
        // so a failed write retries on the next read.
        if (one != null && !one.isEmpty()) {
            out.add(one);
            if (writePersonalList(ctx, out)) {
                p.edit().remove(KEY_PERSONAL).putInt(KEY_PERSONAL_ACTIVE, 0).apply();
            }
        }
        return out;
    }

    /**
     * Serialises the whole list as one JSON array. apply() updates the in-memory preferences at
     * once, so the reads that follow see the new value.
     */
    private static boolean writePersonalList(Context ctx, List<String> list) {
        try {
            JSONArray arr = new JSONArray();
            for (String s : list) arr.put(s);
            String enc = encrypt(arr.toString());
            if (enc == null) return false;
            prefs(ctx).edit().putString(KEY_PERSONAL_LIST, enc).apply();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** All the user's own server links, in the order they were added. Empty if none. */
    public static List<String> getPersonalList(Context ctx) {
        return readPersonalList(ctx);
    }

    /** Index of the server the user chose as active, or -1 if none. */
    public static int getPersonalActiveIndex(Context ctx) {
        List<String> l = readPersonalList(ctx);
        if (l.isEmpty()) return -1;
        // Example: with a two-item list and a stored value of 5, the result is 1. The clamped
        // value is not written back.
        int i = prefs(ctx).getInt(KEY_PERSONAL_ACTIVE, 0);
        if (i < 0) i = 0;
        if (i >= l.size()) i = l.size() - 1;
        return i;
    }

    public static void setPersonalActiveIndex(Context ctx, int idx) {
        List<String> l = readPersonalList(ctx);
        if (l.isEmpty()) return;
        // Example: with three items, -4 becomes 0 and 9 becomes 2. Nothing is stored when the list
        // is empty.
        if (idx < 0) idx = 0;
        if (idx > l.size() - 1) idx = l.size() - 1;
        prefs(ctx).edit().putInt(KEY_PERSONAL_ACTIVE, idx).apply();
    }

    /** Adds a server to the user's own list (dedups) and makes it active. Returns success. */
    public static boolean addPersonalLink(Context ctx, String link) {
        if (link == null || link.isEmpty()) return false;
        List<String> l = readPersonalList(ctx);
        // A duplicate is not appended again, but indexOf still makes it active. For example,
        // adding a to [a, b] sets the active index to 0.
        if (!l.contains(link)) l.add(link);
        if (!writePersonalList(ctx, l)) return false;
        // Runs only after the list has been saved, so a failed save leaves the old active index in
        // place.
        prefs(ctx).edit().putInt(KEY_PERSONAL_ACTIVE, l.indexOf(link)).apply();
        return true;
    }

    /**
     * Out-of-range indexes are ignored. Removing an entry before the active one shifts the index
     * down, so [a, b, c] with active 2, after removing 0, becomes [b, c] with active 1, still c.
     * Removing the active entry keeps its index, so the next entry becomes active, or the previous
     * one if it was last.
     */
    public static void removePersonalAt(Context ctx, int idx) {
        List<String> l = readPersonalList(ctx);
        if (idx < 0 || idx >= l.size()) return;
        SharedPreferences p = prefs(ctx);
        int active = p.getInt(KEY_PERSONAL_ACTIVE, 0);
        l.remove(idx);
        if (l.isEmpty()) {
            // Clears all three keys, so the old single-link key cannot bring a link back through
            // migration.
            clearPersonalLink(ctx);
            return;
        }
        if (idx < active) active--;
        if (active >= l.size()) active = l.size() - 1;
        writePersonalList(ctx, l);
        p.edit().putInt(KEY_PERSONAL_ACTIVE, Math.max(0, active)).apply();
    }

    /**
     * Replaces the user's list with a single link. If null/empty, clears
     * the list. Returns success.
     */
    public static boolean savePersonalLink(Context ctx, String link) {
        // An empty link writes an empty list, which readPersonalList treats like no list. The
        // legacy single key is removed here, so it cannot be migrated back.
        List<String> l = new ArrayList<>();
        if (link != null && !link.isEmpty()) l.add(link);
        if (!writePersonalList(ctx, l)) return false;
        prefs(ctx).edit().putInt(KEY_PERSONAL_ACTIVE, 0).remove(KEY_PERSONAL).apply();
        return true;
    }

    public static String getPersonalLink(Context ctx) {
        List<String> l = readPersonalList(ctx);
        if (l.isEmpty()) return null;
        // Clamped by getPersonalActiveIndex, so the get below stays within range of the list read
        // above.
        int i = getPersonalActiveIndex(ctx);
        if (i < 0) i = 0;
        return l.get(i);
    }

    public static boolean hasPersonalLink(Context ctx) {
        return !readPersonalList(ctx).isEmpty();
    }

    /**
     * The legacy key is removed too, so readPersonalList has nothing to migrate.
     */
    public static void clearPersonalLink(Context ctx) {
        prefs(ctx).edit().remove(KEY_PERSONAL).remove(KEY_PERSONAL_LIST).remove(KEY_PERSONAL_ACTIVE).apply();
    }

    // ---------- Shared pool: a 6-slot rotation list sourced from DONOR links ----------
    // The pool (6 donor/borrowed links) is separate from the user's own list.
    // Each slot carries the link, a stable donor id (for reliable removal), and its source.

    public static final class PoolEntry {
        public final String id;
        public final String link;
        public final String src;
        PoolEntry(String id, String link) { this(id, link, "donate"); }
        /**
         * The src field keeps only the one recognised literal. Any other value, null included,
         * becomes donate, so only those two values are ever stored.
         */
        PoolEntry(String id, String link, String src) {
            this.id = id;
            this.link = link;
            this.src = "patterniha".equals(src) ? "patterniha" : "donate";
        }
    }

    /**
     * Non-object items and entries with an empty link are skipped, and a missing id becomes the
     * empty string. An undecryptable or unparsable blob yields an empty list.
     */
    private static List<PoolEntry> readPoolList(Context ctx) {
        List<PoolEntry> out = new ArrayList<>();
        String json = decrypt(prefs(ctx).getString(KEY_POOL_LIST, ""));
        if (json == null || json.isEmpty()) return out;
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String id = o.optString("id", "");
                String lk = o.optString("link", "");
                // An absent src is treated as donate.
                if (!lk.isEmpty()) out.add(new PoolEntry(id, lk, o.optString("src", "donate")));
            }
        } catch (Throwable ignored) {}
        return out;
    }

    private static boolean writePoolList(Context ctx, List<PoolEntry> list) {
        try {
            JSONArray arr = new JSONArray();
            for (PoolEntry e : list) {
                JSONObject o = new JSONObject();
                // A null id is written as an empty string, so it reads back as the empty string
                // rather than null.
                o.put("id", e.id == null ? "" : e.id);
                o.put("link", e.link);
                o.put("src", e.src);
                arr.put(o);
            }
            String enc = encrypt(arr.toString());
            if (enc == null) return false;
            prefs(ctx).edit().putString(KEY_POOL_LIST, enc).apply();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static List<PoolEntry> getPoolEntries(Context ctx) {
        return readPoolList(ctx);
    }

    /** Adds entries (dedup by id or link; re-adding a link updates its source); trims to newest MAX_POOL. */
    public static int addPoolEntries(Context ctx, List<PoolEntry> incoming) {
    // A match is found by a non-empty equal id or by an equal link. A matched entry is replaced in
    // place and keeps its position, while a new entry is appended at the end. The return value
    // counts appended entries, even ones the trim then drops, and does not count replacements.
    // Duplicates within incoming match the copy added earlier in the same call.
    if (incoming == null || incoming.isEmpty()) {
        return 0;
    }

    List<PoolEntry> list = readPoolList(ctx);
    int added = 0;

    for (PoolEntry entry : incoming) {
        if (entry == null || entry.link == null || entry.link.isEmpty()) {
            continue;
        }

        int found = -1;
        for (int j = 0; j < list.size(); j++) {
            PoolEntry existing = list.get(j);
            boolean sameId = entry.id != null && !entry.id.isEmpty() && entry.id.equals(existing.id);
            boolean sameLink = entry.link.equals(existing.link);
            if (sameId || sameLink) {
                found = j;
                break;
            }
        }

        if (found >= 0) {
            list.set(found, entry);
        } else {
            list.add(entry);
            added++;
        }
    }

    // Index 0 is the oldest entry. Example: 5 stored plus 3 new makes 8, so two removals leave the
    // newest 6.
    while (list.size() > MAX_POOL) {
        list.remove(0);
    }

    writePoolList(ctx, list);
    return added;
}

    /** Removes a donor's slot by id (so its dead link can be swapped out then refilled). */
    public static void removePoolEntry(Context ctx, String id) {
    List<PoolEntry> list = readPoolList(ctx);
    boolean changed = false;

    // Walks backward so that removing an element does not shift the entries still to be checked.
    for (int i = list.size() - 1; i >= 0; i--) {
        if (list.get(i).id != null && list.get(i).id.equals(id)) {
            list.remove(i);
            changed = true;
        }
    }

    if (changed) {
        writePoolList(ctx, list);
    }
}
}
