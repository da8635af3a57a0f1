/*
 * Runs one background thread that delivers posted messages to handleMessage once their due time
 * has passed, a small timer queue that works without Android. Messages sit in a shared list
 * guarded by its own lock. Senders add or remove entries, while the thread polls the list, calls
 * handleMessage for each due entry and then drops it. Creating a Handler starts its thread at
 * once. Subclasses override handleMessage to act on the what codes they post.
 */
package com.jalrator.rfidlib;

import java.util.ArrayList;
import java.util.List;

public class Handler
{
    /**
     * Apart from the handler's own code, only what and time are read here: what selects entries in
     * removeMessages, and time decides when the loop delivers the message.
     */
    public static class Message
    {
        public int what;
        public int arg0;
        public int arg1;
        public int arg2;
        public Object obj;
        /**
         * Due time in epoch milliseconds; every constructor stamps the creation time, so a new
         * message is due as soon as the clock moves past that millisecond.
         */
        public long time;

        public Message(int msg)
        {
            this.what = msg;
            time = System.currentTimeMillis();
        }

        public Message(int msg, int arg0)
        {
            this.what = msg;
            this.arg0 = arg0;
            time = System.currentTimeMillis();
        }

        public Message(int msg, int arg0, int arg1)
        {
            this.what = msg;
            this.arg0 = arg0;
            this.arg1 = arg1;
            time = System.currentTimeMillis();
        }

        public Message(int msg, int arg0, int arg1, int arg2)
        {
            this.what = msg;
            this.arg0 = arg0;
            this.arg1 = arg1;
            this.arg2 = arg2;
            time = System.currentTimeMillis();
        }

        public Message(int msg, int arg0, int arg1, int arg2, Object obj)
        {
            this.what = msg;
            this.arg0 = arg0;
            this.arg1 = arg1;
            this.arg2 = arg2;
            this.obj = obj;
            time = System.currentTimeMillis();
        }

        @Override
        public String toString()
        {
            return "Message{" +
                    "what=" + what +
                    ",arg0=" + arg0 +
                    ",arg1=" + arg1 +
                    ",arg2=" + arg2 +
                    ",obj=" + obj +
                    ",time=" + time +
                    '}';
        }
    }

    private class HandlerThread extends Thread
    {
        private Handler handler;

        public HandlerThread(Handler owner)
        {
            handler = owner;
        }

        public void run()
        {
            while (!Thread.interrupted())
            {
                long t = System.currentTimeMillis();
                if (list.size() > 0)
                {
                    // iterate a snapshot so handlers may post or remove messages
                    List<Message> pending;
                    synchronized (list)
                    {
                        pending = new ArrayList<>(list);
                    }
                    for (Message m : pending)
                    {
                        // A message is due only when its time is strictly before this pass's
                        // timestamp, so one stamped in the same millisecond waits for a later
                        // pass. The contains check matches by identity, since Message keeps
                        // Object.equals, and skips entries removed after the snapshot was taken.
                        if (m.time < t && list.contains(m))
                        {
                            handler.handleMessage(m);
                            synchronized (list)
                            {
                                // Removal happens after the handler returns; if the handler
                                // already removed this message, for example through removeMessages
                                // with its own code, this call does nothing.
                                list.remove(m);
                            }
                        }
                    }
                }
                else
                {
                    try
                    {
                        // Sleeps 1 ms only when nothing at all is queued.
                        sleep(1);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public Handler()
    {
        HandlerThread thread = new HandlerThread(this);
        thread.setName("Handler");
        thread.start();
    }

    /**
     * Default delivery only prints the message to standard error; subclasses replace it.
     */
    public void handleMessage(Message msg)
    {
        System.err.println("handleMessage(" + msg + ")");
    }

    private final List<Message> list = new ArrayList<>();

    public synchronized void sendEmptyMessage(int msg)
    {
        Message m = new Message(msg);
        synchronized (list)
        {
            list.add(m);
        }
    }

    public synchronized void removeMessages(int msg)
    {
        synchronized (list)
        {
            // Removes every queued message with this code, due or not, so a pending delayed
            // message can be cancelled or replaced.
            list.removeIf(e -> e.what == msg);
        }
    }

    public synchronized void sendEmptyMessageDelayed(int msg, int delay)
    {
        Message m = new Message(msg);
        // Overrides the creation stamp: a delay of 20 makes the message due once the clock passes
        // now + 20 ms.
        m.time = System.currentTimeMillis() + delay;
        synchronized (list)
        {
            list.add(m);
        }
    }
}
