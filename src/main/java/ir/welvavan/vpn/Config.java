/*
 * Holds the single compile-time panel base URL constant for this client.
 */
package ir.welvavan.vpn;

/**
 * Build-time configuration for this branded client.
 */
public final class Config {
    private Config() {}

    /** Panel base URL — the full scheme://host[:port]. */
    public static final String BASE_URL = "https://panel.example:57102";
}
