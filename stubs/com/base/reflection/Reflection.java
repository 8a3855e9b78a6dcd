/*
 * Stand-in for the maker's reflection library (com.base.reflection), a device feature that opens
 * the hidden Android APIs to reflection. The host here has no such restriction, so it does
 * nothing.
 */
package com.base.reflection;

import android.content.Context;

public class Reflection {

    public static void unseal(Context context) {
    }
}
