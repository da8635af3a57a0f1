/*
 * Contract for objects that write themselves to, and restore themselves from, a ByteStream.
 */
package com.jalrator.rfidlib.rfid.base;

import com.jalrator.rfidlib.bytes.ByteStream;

public interface IByteStream {
    ByteStream toStream();
    void fromStream(ByteStream s);
}
