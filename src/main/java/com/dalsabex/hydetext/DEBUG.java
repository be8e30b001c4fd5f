/*
 * Compile-time debug switches: DATABASE is on and the other two are off.
 */
package com.dalsabex.hydetext;

/**
 * Debug flags.
 */

class DEBUG {
    public static final boolean DATABASE = true;

    public static final boolean bCertificationPass = false;

    public static final boolean USE_PASSCODE_SERVER_SAVE = false;
}
