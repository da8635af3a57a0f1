/*
 * Callback contract: implementers receive a ByteFile through OnReadWrite.
 */
package com.jalrator.rfidlib.bytes;

public interface IByteReadWrite
{
	void OnReadWrite(ByteFile file);

}
