package com.jalrator.rfidlib.comm;

import java.io.File;

/**
 * ClassName: Context
 * Function: Minimal stand-in for the platform context.
 */
public class Context
{
    /**
     * Only passed through to getSharedPreferences, which ignores it.
     */
    public static final int MODE_PRIVATE = 10000;

    // Stub, no preferences are provided here
    public SetupReadWrite.SharedPreferences getSharedPreferences(String prefRoot, int mode)
    {
        // Always null, so SetupReadWrite.pref stays null and makePreference asks again on every
        // call.
        return null;
    }

    public String getPackageName()
    {
        // Returns the fully qualified class name, here com.jalrator.rfidlib.comm.Context unless
        // subclassed.
        return getClass().getName();
    };

    public String getString(int id)
    {
        // Id 5 gives "string_5"; no resource lookup happens.
        return "string_" + id;
    }

    // Uses the current directory as cache directory
    public File getExternalCacheDir()
    {
        return new File(".");
    }
}
