package com.jalrator.rfidlib.comm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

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

    /**
     * The name under which getSystemService hands out the Bluetooth LE stack (an IBleStack).
     */
    public static final String BLUETOOTH_SERVICE = "bluetooth";

    private final Map<String, SetupReadWrite.SharedPreferences> preferences = new HashMap<>();

    // The one set of preferences named prefRoot, kept in the cache folder
    public synchronized SetupReadWrite.SharedPreferences getSharedPreferences(String prefRoot, int mode)
    {
        return preferences.computeIfAbsent(prefRoot,
                name -> new SetupReadWrite.SharedPreferences(getExternalCacheDir(), name));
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

    // No platform services here: a caller's subclass hands out the ones its platform has
    public Object getSystemService(String name)
    {
        return null;
    }

    // Uses the current directory as cache directory
    public File getExternalCacheDir()
    {
        return new File(".");
    }
}
