/*
 * Contract for filling an object by parsing a ByteStream, returning an int.
 */
package com.jalrator.rfidlib.rfid.mix.based;

import com.jalrator.rfidlib.bytes.ByteStream;

public interface IFromStream
{
    //解析
    public int fromStream(ByteStream stream);
}
