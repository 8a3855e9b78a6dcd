/*
 * Holds the private cobbler preferences file; getPreferences returns null until init has run.
 */
package com.calvalio.cobbler.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesProvider {
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("cobbler", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }
}
