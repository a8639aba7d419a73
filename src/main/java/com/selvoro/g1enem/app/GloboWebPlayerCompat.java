/*
 * Picks the text fragment "limited: true," or an empty string from the device's API level, with a
 * set of "MODEL-SDK" keys that reverse that default.
 */
package com.selvoro.g1enem.app;

import android.os.Build;

import java.util.Arrays;
import java.util.HashSet;

public class GloboWebPlayerCompat {

    public static final String LIMITED = "limited: true,";

    // "MODEL-SDK" entries that get the opposite of the API-level default
    private static final HashSet<String> override = new HashSet<>(Arrays.asList(
    ));


    /**
     * Below API 21 (LOLLIPOP) the default is LIMITED, and from 21 up it is empty; a device whose
     * model plus "-" plus API level is in override gets the other value.
     */
    public static String getLimited() {

        int api = Build.VERSION.SDK_INT;
        String model = Build.MODEL;
        String modelAndSdk = model + "-" + api;

        String limited = "";
        if (api < Build.VERSION_CODES.LOLLIPOP) {

            limited = LIMITED;

            if (override.contains(modelAndSdk)) {
                limited = "";
            }
        } else {

            if (override.contains(modelAndSdk)) {
                limited = LIMITED;
            } else {
                limited = "";
            }

        }
        return limited;
    }
}
