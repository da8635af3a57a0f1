/*
 * Lists the supported reader module kinds and maps each to an integer index stored with the
 * settings.
 */
package com.jalrator.rfidlib.rfid.base;

import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.SetupReadWrite;

public enum EReaderType implements ISettingEven {
    READER_TYPE_M100,//< M100模块
    READER_TYPE_R2000,//< R2000模块
    READER_TYPE_J2000,
    READER_TYPE_G2000,
    READER_TYPE_PR9200,
    READER_TYPE_SLR5600,
    READER_TYPE_SLR1200,
    ;

    /**
     * Entries follow the declaration order, so toValue matches ordinal(), and only null gives -1.
     */
    private static final EReaderType arrayIndex[] = {
            READER_TYPE_M100,
            READER_TYPE_R2000,
            READER_TYPE_J2000,
            READER_TYPE_G2000,
            READER_TYPE_PR9200,
            READER_TYPE_SLR5600,
            READER_TYPE_SLR1200
    };

    public static int toValue(EReaderType n) {
        for (int i = 0; i < arrayIndex.length; ++i) {
            if (arrayIndex[i] == n)
                return i;
        }
        return -1;
    }

    /**
     * Wraps with modulo: 7 gives READER_TYPE_M100 and 9 gives READER_TYPE_J2000. A negative n
     * stays negative and throws ArrayIndexOutOfBoundsException.
     */
    public static EReaderType fromValue(int n) {
        return arrayIndex[n % arrayIndex.length];
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite s) {
        // A constant cannot change, so the value returned by readWrite is not assigned, and a read
        // has no effect.
        int n = toValue(this);
        s.readWrite("readerType",n);
    }
}
