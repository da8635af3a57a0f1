/*
 * Abstract translator from a numeric error code to readable text.
 */
package com.jalrator.rfidlib.rfid.base;

public abstract class BaseErr {
    public abstract String format(int err);

    @Override
    public String toString() {
        return "Err{" +
                '}';
    }
}
