/*
 * Circular byte queue: pipeIn writes at posInp, pipeOut reads at posOut, both wrap around buffer,
 * and size is their distance. One slot always stays free so equal indexes mean empty; each
 * transfer is all-or-nothing, returning the new index or -1.
 */
package com.jalrator.rfidlib.bytes;

public class DataPipe
{
	private static final boolean DEBUG = false;
	private static final String TAG = "DataPipe";
	private static final boolean DEBUG_INOUT = false;

	private byte[] buffer;
	private int posInp;
	private int posOut;
	private int errorCount = 0;

	public DataPipe(int max)
	{
		this.posInp = 0;
		this.posOut = 0;
		this.buffer = new byte[max];
	}

	/**
	 * Accepts only when size + len < length: with 8 slots holding 3, len 4 fits and len 5 returns
	 * -1.
	 */
	public synchronized int pipeIn(byte[] data, int offset, int len)
	{
		if ((size() + len) < buffer.length)
		{
			for (int i = 0; i < len; i++)
			{
				buffer[posInp++ % buffer.length] = data[i + offset];
			}

			posInp = posInp % buffer.length;
			return (posInp);
		}
		else
		{
			return (-1);
		}
	}

	public synchronized int pipeIn(byte[] data)
	{
		return (pipeIn(data, 0, data.length));
	}

	/**
	 * Consumed slots are overwritten with 'w'; returns -1 when fewer than len bytes are queued.
	 */
	private synchronized int pipeOut(byte[] data, int offset, int len)
	{
		if (size() >= len)
		{
			for (int i = 0; i < len; i++)
			{
				data[i + offset] = buffer[posOut % buffer.length];
				buffer[posOut % buffer.length] = 'w';
				posOut++;
			}
			posOut = posOut % buffer.length;
			return (posOut);
		}
		else
		{
			return (-1);
		}
	}

	public synchronized int pipeOut(byte[] data)
	{
		return (pipeOut(data, 0, data.length));
	}

	/**
	 * Peeks the byte pos places after posOut without consuming it.
	 */
	public synchronized byte getAt(int pos)
	{
		if (pos >= 0 && pos < this.size())
		{
			return (buffer[(posOut + pos) % buffer.length]);
		}
		else
		{
			return (0x00); // out of range
		}
	}

	/**
	 * After a wrap, posInp 2 and posOut 6 in 8 slots give 2 + 8 - 6 = 4.
	 */
	public synchronized int size()
	{
		if (posInp >= posOut)
		{
			return (posInp - posOut);
		}
		else
		{
			return (posInp + buffer.length - posOut);
		}
	}

	public int getMax()
	{
		return (buffer.length);
	}

	/**
	 * length - 1 is the most pipeIn lets in.
	 */
	public boolean isFull()
	{
		return (size() >= (buffer.length - 1) ? true : false);
	}

	public boolean isEmpty()
	{
		return (size() == 0 ? true : false);
	}

	public synchronized void clear()
	{
		posOut = 0;
		posInp = 0;
		for (int i = 0; i < buffer.length; i++)
		{
			buffer[i] = 0x00;
		}
	}

	private void dump()
	{
		System.out.printf("Pipe[%d]{in:%d,out:%d}={", size(), posInp, posOut);
		for (int i = 0; i < size(); i++)
		{
			System.out.printf("%02x,", getAt(i));
		}
		System.out.print("}\n");
	}

}
