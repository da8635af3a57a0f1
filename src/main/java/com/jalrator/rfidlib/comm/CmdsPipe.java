package com.jalrator.rfidlib.comm;

import java.util.LinkedList;

/**
 * First-in-first-out queue of whole commands, shared by the callers of RfidManager.putCmd and its
 * worker thread; a null command is not queued.
 */
public class CmdsPipe
{
	private final LinkedList<byte[]> list = new LinkedList<>();

	public synchronized void pipeIn(byte[] cmd)
	{
		// null is never queued, so a null from pipeOut always means the queue was empty.
		if (cmd != null)
		{
			list.addLast(cmd);
		}
	}

	public synchronized byte[] pipeOut()
	{
		return list.pollFirst();
	}

	public synchronized int getSize()
	{
		return list.size();
	}

	public synchronized boolean isEmpty()
	{
		return list.isEmpty();
	}

	public synchronized void clear()
	{
		list.clear();
	}
}
