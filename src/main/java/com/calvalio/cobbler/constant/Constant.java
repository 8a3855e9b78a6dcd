/*
 * Shared log tag for the patch module, used by PatchLog for errors.
 */
package com.calvalio.cobbler.constant;

public class Constant {
    public static final String TAG = "Cobbler";
}
