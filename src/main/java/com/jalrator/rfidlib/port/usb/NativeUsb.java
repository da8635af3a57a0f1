package com.jalrator.rfidlib.port.usb;

/**
 * Thin bridge to the native library; every method maps to a native function of the same name.
 */
public class NativeUsb {

    // Loads the 'NativeUsb' library when the class is first used.
    static {
        // Runs once per class load; fails if the library is not on the library path.
        System.loadLibrary("NativeUsb");
    }

    public native int Open(String dev);

    public native int Close();

    public native String GetName(int type);

    public native boolean IsOpened();

    public native int Write(byte[] data);

    public native byte[] Read();

    public native byte[] IoCtrl(int cmd, byte[] data);

}
