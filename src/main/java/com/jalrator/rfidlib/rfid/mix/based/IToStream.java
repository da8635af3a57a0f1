/*
 * Contract for turning an object into a ByteStream of bytes to send.
 */
package com.jalrator.rfidlib.rfid.mix.based;

import com.jalrator.rfidlib.bytes.ByteStream;

public interface IToStream
{
    //获得发送字节流
    public ByteStream toStream();
}
