/*
 * Unit tests for LinkVault's storage in the platformvpn prefs. They cover the personal link list
 * and its active index, migration from older keys, the encrypted last link, and the pool of id,
 * link and source entries. HostKeyStore.install runs before any vault call, as it does in AppRun.
 * The pool helper prints entries in stored order, so a whole pool state can be compared as one
 * string.
 */
package ir.welvavan.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import ir.welvavan.vpn.LinkVault.PoolEntry;
import ir.welvavan.vpn.host.HostKeyStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinkVaultTest {
    Context c;
    SharedPreferences p;

    @Before public void setUp() {
        HostKeyStore.install();
        c = RuntimeEnvironment.getApplication();
        p = c.getSharedPreferences("platformvpn", Context.MODE_PRIVATE);
    }

    private void add(String... links) {
        // Each new link must be accepted, or the test fails at that point.
        for (String l : links) assertTrue(LinkVault.addPersonalLink(c, l));
    }

    /** The pool as "id link src" items, oldest first. */
    private String pool() {
        List<String> out = new ArrayList<>();
        for (PoolEntry e : LinkVault.getPoolEntries(c)) out.add(e.id + " " + e.link + " " + e.src);
        return out.toString();
    }

    @Test public void addingDedupsAndMakesTheLinkActive() {
        // An empty vault has active index -1 and no link, and an empty link is refused.
        assertEquals(-1, LinkVault.getPersonalActiveIndex(c));
        assertNull(LinkVault.getPersonalLink(c));
        assertFalse(LinkVault.addPersonalLink(c, ""));
        add("a", "b", "c");
        assertEquals(2, LinkVault.getPersonalActiveIndex(c));
        // Adding a link that is already present keeps one copy where it was and makes it active,
        // so a becomes index 0.
        add("a");
        assertEquals(List.of("a", "b", "c"), LinkVault.getPersonalList(c));
        assertEquals(0, LinkVault.getPersonalActiveIndex(c));
        assertEquals("a", LinkVault.getPersonalLink(c));
    }

    @Test public void activeIndexOutOfRangeIsClamped() {
        add("a", "b", "c");
        // The stored index is clamped on read: 5 becomes 2, the last index, and -4 becomes 0.
        // Setting 9 stores 2.
        p.edit().putInt("personal_active_idx", 5).commit();
        assertEquals(2, LinkVault.getPersonalActiveIndex(c));
        assertEquals("c", LinkVault.getPersonalLink(c));
        p.edit().putInt("personal_active_idx", -4).commit();
        assertEquals(0, LinkVault.getPersonalActiveIndex(c));
        LinkVault.setPersonalActiveIndex(c, 9);
        assertEquals(2, p.getInt("personal_active_idx", -1));
    }

    @Test public void oldSingleLinkMigratesIntoTheList() {
        // personal_link_enc is the older single-link key. Reading the list moves its link into the
        // list, deletes the key and makes that link active at index 0.
        p.edit().putString("personal_link_enc", LinkVault.encrypt("vless://old")).commit();
        assertEquals(List.of("vless://old"), LinkVault.getPersonalList(c));
        assertFalse(p.contains("personal_link_enc"));
        assertEquals(0, p.getInt("personal_active_idx", -1));
        assertEquals("vless://old", LinkVault.getPersonalLink(c));

        // Emptying the list also drops a left-over old key, so it does not migrate back.
        p.edit().putString("personal_link_enc", LinkVault.encrypt("vless://stale")).commit();
        assertTrue(LinkVault.savePersonalLink(c, ""));
        assertFalse(LinkVault.hasPersonalLink(c));
    }

    @Test public void removalFollowsTheActiveEntryAndTheLastClearsAll() {
        add("a", "b", "c", "d");
        // Removing an entry before the active one keeps the same link active. d shifts from index
        // 3 to 2.
        LinkVault.removePersonalAt(c, 1);
        assertEquals(List.of("a", "c", "d"), LinkVault.getPersonalList(c));
        assertEquals("d", LinkVault.getPersonalLink(c));
        LinkVault.setPersonalActiveIndex(c, 0);
        // Removing the active first entry makes c, now at index 0, active.
        LinkVault.removePersonalAt(c, 0);
        assertEquals("c", LinkVault.getPersonalLink(c));
        LinkVault.setPersonalActiveIndex(c, 1);
        // Removing the active entry d leaves only c, and the index falls back to 0.
        LinkVault.removePersonalAt(c, 1);
        assertEquals(List.of("c"), LinkVault.getPersonalList(c));
        assertEquals(0, LinkVault.getPersonalActiveIndex(c));
        // An index past the end removes nothing.
        LinkVault.removePersonalAt(c, 3);
        assertEquals(List.of("c"), LinkVault.getPersonalList(c));

        // Removing the last entry deletes both the list key and the index key.
        LinkVault.removePersonalAt(c, 0);
        assertFalse(LinkVault.hasPersonalLink(c));
        assertFalse(p.contains("personal_list_enc"));
        assertFalse(p.contains("personal_active_idx"));
    }

    @Test public void lastLinkIsStoredEncryptedAndThePlainKeyMigrates() {
        assertNull(LinkVault.getLastLink(c));
        // A plain last_link is moved on read into last_link_enc, whose stored text no longer
        // contains the link.
        p.edit().putString("last_link", "trojan://old").commit();
        assertEquals("trojan://old", LinkVault.getLastLink(c));
        assertFalse(p.contains("last_link"));
        assertFalse(p.getString("last_link_enc", "trojan").contains("trojan"));
        assertEquals("trojan://old", LinkVault.getLastLink(c));

        LinkVault.saveLastLink(c, "vless://new");
        // An empty save keeps the previous link, and a plain last_link written after migration is
        // ignored.
        LinkVault.saveLastLink(c, "");
        p.edit().putString("last_link", "ignored").commit();
        assertEquals("vless://new", LinkVault.getLastLink(c));
    }

    @Test public void poolDedupsByIdOrLinkAndUpdatesInPlace() {
        // The blob mixes in an entry with an empty link and a bare number, and both are dropped. A
        // source of other or none reads as donate, while patterniha is kept.
        String blob = "[{\"id\":\"1\",\"link\":\"l1\",\"src\":\"other\"},{\"id\":\"2\",\"link\":\"l2\"},"
                + "{\"id\":\"x\",\"link\":\"\"},7,{\"id\":\"3\",\"link\":\"l3\",\"src\":\"patterniha\"}]";
        p.edit().putString("pool_list_enc", LinkVault.encrypt(blob)).commit();
        assertEquals("[1 l1 donate, 2 l2 donate, 3 l3 patterniha]", pool());

        List<PoolEntry> in = List.of(new PoolEntry("1", "l1b", "patterniha"), new PoolEntry("9", "l2"),
                new PoolEntry("", "l4", "other"), new PoolEntry("", "l4"));
        // Entry 1 matches by id and is updated in place, and 9 replaces entry 2 in its slot by
        // matching link l2. The two id-less l4 entries collapse into one new entry, so only 1
        // counts as added.
        assertEquals(1, LinkVault.addPoolEntries(c, in));
        assertEquals("[1 l1b patterniha, 9 l2 donate, 3 l3 patterniha,  l4 donate]", pool());
    }

    @Test public void poolKeepsTheNewestAndRemovesById() {
        List<PoolEntry> in = new ArrayList<>();
        // All eight count as added, but only the newest MAX_POOL stay. The oldest kept id is 3, so
        // six entries remain.
        for (int i = 1; i <= 8; i++) in.add(new PoolEntry("" + i, "l" + i));
        assertEquals(8, LinkVault.addPoolEntries(c, in));
        assertEquals(LinkVault.MAX_POOL, LinkVault.getPoolEntries(c).size());
        assertEquals("3", LinkVault.getPoolEntries(c).get(0).id);

        LinkVault.removePoolEntry(c, "5");
        // An unknown id leaves the pool unchanged.
        LinkVault.removePoolEntry(c, "nope");
        assertEquals("[3 l3 donate, 4 l4 donate, 6 l6 donate, 7 l7 donate, 8 l8 donate]", pool());
    }
}
