package org.lorbevik.android.premium;

import java.net.URLEncoder;

import org.lorbevik.android.common.Settings;

public class PremiumConstants {
    public static final String LORBEVIK_URL = "https://downloads.example/amember/downloader/downloader/app/bindex2.php?dl=";

    /**
     * Only the URL is lower-cased, so the host entries must be lower-case to match. The first
     * contained entry decides.
     */
    public static boolean isSupported(Settings settings, String url) {
        boolean supported = false;

        for (String u : settings.getSupportedFileHosts()) {
            if (url.toLowerCase().contains(u)) {
                supported = true;
                break;
            }
        }
        return supported;
    }

    public static String createURL(String file) {
        // The file URL is encoded as the value of "dl=", so its own query parameters stay in it.
        return LORBEVIK_URL + URLEncoder.encode(file);
    }

}
