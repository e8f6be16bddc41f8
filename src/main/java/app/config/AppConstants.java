/*
 * Parallel arrays indexed by site: entry i of names, URLs, encryption types and keys describes one
 * site, so all four must keep the same length and order. The upper-case names are the same array
 * objects, not copies.
 */
package app.config;

import java.util.Arrays;
import java.util.List;

/**
 * The default telehealth sites that seed tele_health_system_url. Encryption type 1 encrypts the
 * upload with the site's key; 0 sends it plain.
 */
public final class AppConstants {
    public static final String[] siteNames = {"Telehealth", "Telehealth Secure"};
    public static final String[] siteUrls = {"http://telehealth.example/upload", "https://secure.telehealth.example/upload"};
    public static final int[] encryptionTypes = {0, 1};
    /**
     * The null key lines up with encryption type 0 at the same index.
     */
    public static final List<byte[]> encryptionKeys = Arrays.asList(null, "1122334455667788".getBytes());

    public static final String[] TELEHEALTH_SITE_NAMES = siteNames;
    public static final String[] TELEHEALTH_SITE_URLS = siteUrls;

    private AppConstants() {
    }
}
