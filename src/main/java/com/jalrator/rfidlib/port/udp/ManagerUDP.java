/*
 * Runs the UDP link to a reader: connect binds a DatagramSocket to the configured port and starts
 * a low-priority reader thread. sendData rewrites each outgoing byte through a substitution table,
 * and a short-lived writer thread then sends the datagram to the host. The reader thread polls
 * receive with a 100 ms timeout. When a packet comes from the configured host, it records the
 * sender's port as the peer port, reverses the substitution on a copy of the payload and hands it
 * to the stream listener. Host and port are saved and loaded through SetupReadWrite; the port is
 * used only when connect binds, the host at each send.
 */
package com.jalrator.rfidlib.port.udp;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortEven;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.IPortEvent;
import com.jalrator.rfidlib.port.ManagerBase;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class ManagerUDP extends ManagerBase {

    private static final boolean DEBUG = false;
    private static final boolean DEBUG_THIS = false;

    /**
     * Size of both socket buffers and of the receive array, so a datagram of up to 32768 bytes
     * arrives whole; DatagramPacket cuts off anything longer.
     */
    private static final int UDP_BUFFER_SIZE = 32768;

    private static final String TAG = ManagerUDP.class.getSimpleName();

    private static final int DEFAULT_UDP_PORT = 9527;
    private static final String DEFAULT_UDP_HOST = "192.168.5.10";
    
    /**
     * When true, sendData passes every outgoing byte through tab_dolock and the reader thread
     * passes every received byte through tab_unlock.
     */
    private static final boolean USE_UDP_LOCK_UNLOCK = true;

    /** ip address */
    private String mHost = DEFAULT_UDP_HOST;
    /** udp port */
    private int mPort = DEFAULT_UDP_PORT;
    /** the port the reader answered from, 0 until it answers */
    private int mPeerPort = 0;

    /**
     * Shared by connect, disconnect and both worker threads; when the reader thread finds it null,
     * it calls connect.
     */
    private DatagramSocket mUdpSocket;

    private UdpReadThread mUdpReadThread;
    private UdpWriteThread mUdpWriteThread;

    public ManagerUDP(Context context) {
        mContext = context;
    }

    public void setHost(String host) {
        this.mHost = host;
    }

    public String getHost() {
        return this.mHost;
    }

    public void setPort(int port) {
        this.mPort = port;
    }

    public int getPort() {
        return this.mPort;
    }

    @Override
    public void setEvent(IPortEvent event) {
        this.mEvent = event;
    }

    /**
     * Counts a socket that is only bound as connected, because connect binds to mPort and never
     * calls DatagramSocket.connect; after disconnect the field is null, so this returns false.
     */
    public boolean isConnected() {
        return mUdpSocket != null && (mUdpSocket.isConnected() || mUdpSocket.isBound());
    }

    @Override
    protected void finalize() throws Throwable {
        disconnect();
        mEvent = null;
        mStream = null;
        super.finalize();
    }

    /**
     * The old reader thread and socket are torn down before a new socket binds mPort again.
     * Returns false only when creating the socket or setting its options throws, for example when
     * another socket already holds the port.
     */
    public boolean connect() {
        // reset receive thread
        if (mUdpReadThread != null) {
            if(mUdpReadThread.isAlive()) {
                // Interrupting only flags the thread; it leaves its loop at the next isInterrupted
                // check, which the 100 ms receive timeout keeps frequent.
                mUdpReadThread.interrupt();
            }
            mUdpReadThread = null;
        }
        // reset udp socket
        if (mUdpSocket != null) {
            if(!mUdpSocket.isClosed()) mUdpSocket.close();
            mUdpSocket = null;
        }
        // create udp socket
        try {
            // Binds the local side to mPort on all interfaces, so the same port number is used for
            // listening and, until a reply sets mPeerPort, as the destination.
            mUdpSocket = new DatagramSocket(mPort);
            mUdpSocket.setReceiveBufferSize(UDP_BUFFER_SIZE);
            mUdpSocket.setSendBufferSize(UDP_BUFFER_SIZE);
            // Without this timeout, receive would block indefinitely and the reader loop could not
            // notice an interrupt; polling swallows the timeout exception.
            mUdpSocket.setSoTimeout(100);
            mUdpSocket.setBroadcast(true);
            mUdpSocket.setTrafficClass(0x08);
        } catch (SocketException e) {
            return false;
        }
        // start receive thread
        if (mUdpReadThread == null) {
            mUdpReadThread = new UdpReadThread();
            mUdpReadThread.setName("UDP Reader");
            mUdpReadThread.setPriority(Thread.MIN_PRIORITY);
        }
        // The thread was set to null above and then rebuilt, so this branch always runs: once the
        // socket exists, connect fires the connected event and returns true.
        if (mUdpReadThread != null) {
            if (!mUdpReadThread.isAlive()) mUdpReadThread.start();
            if (mEvent != null) {
                mEvent.OnPortEvent(EPortType.PORT_TYPE_UDP, EPortEven.PORT_EVENT_CONNECTED, 0, null, "connected");
            } else {
                System.err.println("mEvent is (null)");
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Always returns true, and fires the disconnected event whenever a listener is set, even if
     * nothing was open.
     */
    public boolean disconnect() {
        // stop receive thread
        if (mUdpReadThread != null) {
            if (mUdpReadThread.isAlive()) mUdpReadThread.interrupt();
            mUdpReadThread = null;
        }
        // destroy udp socket
        if (mUdpSocket != null) {
            // Closing releases the bound port, so a later connect can bind mPort again.
            if (!mUdpSocket.isClosed() || mUdpSocket.isBound()) mUdpSocket.close();
            mUdpSocket.disconnect();
            mUdpSocket = null;
        }
        if (mEvent != null) {
            mEvent.OnPortEvent(EPortType.PORT_TYPE_UDP, EPortEven.PORT_EVENT_DISCONNECTED, 0, null, "disconnected");
        }
        return true;
    }

    /**
     * Rewrites the caller's array in place before sending, so the caller's array holds the
     * substituted bytes afterwards. The destination port is the one the host last answered from,
     * or mPort before any reply: with mPort 9527 and a reply seen from 9600, later sends go to
     * 9600. If the host cannot be resolved, only a stack trace is printed and nothing is sent.
     */
    public void sendData(byte[] data) {
        if(USE_UDP_LOCK_UNLOCK) make_dolock(data);
        try {
            if (mHost != null) {
                send(InetAddress.getByName(mHost), mPeerPort > 0 ? mPeerPort : mPort, data);
            } else {
                send(InetAddress.getByName(DEFAULT_UDP_HOST), mPeerPort > 0 ? mPeerPort : mPort, data);
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized, so concurrent callers send one at a time; each call starts a fresh writer
     * thread and blocks in join until it ends, which makes the send synchronous for the caller.
     */
    private synchronized void send(InetAddress host, int port, byte array[]) {
        if (mUdpWriteThread != null) {
           mUdpWriteThread.interrupt();
            mUdpWriteThread = null;
        }
        mUdpWriteThread = new UdpWriteThread(host, port, array);
        mUdpWriteThread.start();
        try {
            mUdpWriteThread.join();
        } catch (InterruptedException e) {
        	e.printStackTrace();
        }
    }

    @Override
    public void setupUpdate(boolean write) {
        // The setup key joins the class name with mName, so managers with different mName values
        // keep separate Host and Port settings.
        SetupReadWrite set = new SetupReadWrite(mContext, write, this.getClass().getName() + mName);
        OnSetupUpdate(set);
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite s) {
        // The current values go in and the returned values replace them, so one method serves the
        // read and the write direction chosen in setupUpdate.
        mHost = s.readWrite("Host", mHost);
        mPort = s.readWrite("Port", mPort);
    }

    // byte substitution tables applied to outgoing (dolock) and incoming (unlock) UDP payloads
    private static final int tab_dolock[] = { 0x9a, 0x04, 0x22, 0x62, 0xca, 0x4d,
        0xff, 0xe9, 0x1c, 0xdc, 0x02, 0x12, 0x4b, 0x92, 0x58, 0xe7,
        0x86, 0xf1, 0x4c, 0x16, 0x2e, 0x0e, 0xa2, 0x40, 0x88, 0xb3,
        0xd7, 0x6d, 0xd9, 0x7e, 0x83, 0x6b, 0x5e, 0x63, 0xa8, 0x0c,
        0xb7, 0xef, 0x65, 0xeb, 0xb2, 0x87, 0x5f, 0xc7, 0x46, 0x89,
        0xcc, 0xa5, 0x01, 0xe6, 0xb9, 0x6c, 0xc2, 0xa1, 0xcb, 0xf3,
        0x9b, 0x7d, 0xfb, 0x03, 0x5c, 0x49, 0x90, 0xc1, 0x8e, 0xb5,
        0x14, 0xbb, 0x9f, 0xc4, 0xba, 0x57, 0xf5, 0x07, 0x64, 0x2b,
        0x6f, 0x4a, 0x77, 0xa3, 0x3c, 0x11, 0x25, 0x75, 0xc8, 0x99,
        0x85, 0x56, 0x1f, 0x96, 0x74, 0x2f, 0x9e, 0x3f, 0xe0, 0x20,
        0xe3, 0xa7, 0xa9, 0xf0, 0x68, 0x84, 0xf7, 0x8c, 0x54, 0x8b, 
        0x36, 0x95, 0x50, 0xb8, 0xa4, 0xaa, 0x24, 0x39, 0x09, 0xb1,
        0xcf, 0x47, 0x69, 0x8d, 0x21, 0x59, 0xb6, 0x00, 0xae, 0x5b, 
        0x1d, 0xf9, 0x79, 0x52, 0xbf, 0x7a, 0x76, 0x98, 0xd1, 0x81,
        0xe8, 0x5a, 0xfc, 0x97, 0xdf, 0x8a, 0x31, 0x4e, 0x17, 0x60,
        0xac, 0x4f, 0x6a, 0x51, 0x06, 0x2d, 0xed, 0x7f, 0x30, 0xb4,
        0x5d, 0x0a, 0xd3, 0x3a, 0x2c, 0x71, 0x9c, 0x3b, 0x0f, 0x33, 
        0x9d, 0x26, 0xc3, 0x05, 0x27, 0x15, 0xd2, 0x13, 0x38, 0xe2,
        0x3e, 0xc0, 0x7c, 0xce, 0x41, 0xd6, 0x32, 0xc5, 0x70, 0x82,
        0x78, 0x66, 0xfa, 0xfe, 0x19, 0xb0, 0xf6, 0xc6, 0x53, 0x45,
        0xd0, 0x73, 0x48, 0x80, 0xf8, 0xf4, 0x28, 0x34, 0x08, 0x0d,
        0x1b, 0x1a, 0x23, 0x93, 0xcd, 0xe1, 0xde, 0x3d, 0x6e, 0xbd,
        0x35, 0xdd, 0xec, 0x8f, 0xea, 0xd5, 0x43, 0xaf, 0x10, 0xbe,
        0xd8, 0x18, 0x29, 0x94, 0x7b, 0xab, 0xe4, 0xad, 0x91, 0xda,
        0xf2, 0xa0, 0xbc, 0x55, 0x2a, 0xa6, 0x37, 0xd4, 0xdb, 0x72,
        0x61, 0xfd, 0xee, 0xe5, 0x42, 0x67, 0x1e, 0xc9, 0x44, 0x0b };

    private static final int tab_unlock[] = { 0x7b, 0x30, 0x0a, 0x3b,
        0x01, 0xa9, 0x96, 0x49, 0xcc, 0x72, 0x9d, 0xff, 0x23, 0xcd,
        0x15, 0xa4, 0xe0, 0x51, 0x0b, 0xad, 0x42, 0xab, 0x13, 0x90,
        0xe3, 0xbe, 0xcf, 0xce, 0x08, 0x7e, 0xfc, 0x58, 0x5f, 0x78,
        0x02, 0xd0, 0x70, 0x52, 0xa7, 0xaa, 0xca, 0xe4, 0xf0, 0x4b,
        0xa0, 0x97, 0x14, 0x5b, 0x9a, 0x8e, 0xb6, 0xa5, 0xcb, 0xd8,
        0x6a, 0xf2, 0xae, 0x71, 0x9f, 0xa3, 0x50, 0xd5, 0xb0, 0x5d,
        0x17, 0xb4, 0xfa, 0xde, 0xfe, 0xc3, 0x2c, 0x75, 0xc6, 0x3d,
        0x4d, 0x0c, 0x12, 0x05, 0x8f, 0x93, 0x6c, 0x95, 0x81, 0xc2,
        0x68, 0xef, 0x57, 0x47, 0x0e, 0x79, 0x89, 0x7d, 0x3c, 0x9c,
        0x20, 0x2a, 0x91, 0xf6, 0x03, 0x21, 0x4a, 0x26, 0xbb, 0xfb,
        0x64, 0x76, 0x94, 0x1f, 0x33, 0x1b, 0xd6, 0x4c, 0xb8, 0xa1,
        0xf5, 0xc5, 0x5a, 0x53, 0x84, 0x4e, 0xba, 0x80, 0x83, 0xe6,
        0xb2, 0x39, 0x1d, 0x99, 0xc7, 0x87, 0xb9, 0x1e, 0x65, 0x56,
        0x10, 0x29, 0x18, 0x2d, 0x8d, 0x69, 0x67, 0x77, 0x40, 0xdb,
        0x3e, 0xea, 0x0d, 0xd1, 0xe5, 0x6b, 0x59, 0x8b, 0x85, 0x55,
        0x00, 0x38, 0xa2, 0xa6, 0x5c, 0x44, 0xed, 0x35, 0x16, 0x4f,
        0x6e, 0x2f, 0xf1, 0x61, 0x22, 0x62, 0x6f, 0xe7, 0x92, 0xe9,
        0x7c, 0xdf, 0xbf, 0x73, 0x28, 0x19, 0x9b, 0x41, 0x7a, 0x24,
        0x6d, 0x32, 0x46, 0x43, 0xee, 0xd7, 0xe1, 0x82, 0xb1, 0x3f,
        0x34, 0xa8, 0x45, 0xb7, 0xc1, 0x2b, 0x54, 0xfd, 0x04, 0x36,
        0x2e, 0xd2, 0xb3, 0x74, 0xc4, 0x86, 0xac, 0x9e, 0xf3, 0xdd,
        0xb5, 0x1a, 0xe2, 0x1c, 0xeb, 0xf4, 0x09, 0xd9, 0xd4, 0x8c,
        0x5e, 0xd3, 0xaf, 0x60, 0xe8, 0xf9, 0x31, 0x0f, 0x88, 0x07,
        0xdc, 0x27, 0xda, 0x98, 0xf8, 0x25, 0x63, 0x11, 0xec, 0x37,
        0xc9, 0x48, 0xc0, 0x66, 0xc8, 0x7f, 0xbc, 0x3a, 0x8a, 0xf7, 0xbd,
        0x06
    };

    /**
     * Replaces each byte with the tab_dolock entry at the byte's unsigned value (b & 0xff turns -1
     * into index 255), in place; null is ignored and an empty array is left as is.
     */
    private static void make_dolock(byte[] pdata) {
        if (pdata == null) return;
        for(int i=0; i<pdata.length; i++) {
            pdata[i] = (byte)tab_dolock[pdata[i] & 0xff];
        }
    }

    /**
     * Same in-place lookup with tab_unlock, applied by the reader thread to each received copy.
     */
    private static void make_unlock(byte[] pdata) {
        if (pdata == null) return;
        for(int i=0; i<pdata.length; i++) {
            pdata[i] = (byte)tab_unlock[pdata[i] & 0xff];
        }
    }

    /**
     * Sends one prepared datagram through the shared socket, then passes the packet's data to the
     * stream listener; an IOException is dropped, so the listener hears only about sends that did
     * not throw.
     */
    private class UdpWriteThread extends Thread {
        private DatagramPacket mWritePacket;

        UdpWriteThread(InetAddress host, int port, byte array[]) {
            mWritePacket = new DatagramPacket(array, array.length, host, port);
        }

        @Override
        public void run() {
            // disconnect may close and null the socket between sendData and this run; a closed
            // socket makes send throw, and the catch below swallows it.
            if (mWritePacket != null && mUdpSocket != null) {
                try {
                    mUdpSocket.send(mWritePacket);

                    if (mStream != null) {
                        mStream.OnSended(mWritePacket.getData());
                    } else {
                        System.err.println("mStream is (null)");
                    }
                } catch(IOException e) {
                }
            }
        }
    }

    private class UdpReadThread extends Thread {
        private boolean DEBUG_UDP = DEBUG_THIS;

        @Override
        public void run() {
            polling();
        }

        /**
         * Reuses one buffer and packet for every receive. After a timed-out receive, the packet
         * still holds what it last held. The copy loop zeroes consumed bytes, so a zero first byte
         * means nothing new arrived. A datagram whose first received byte is 0 is therefore
         * ignored.
         */
        void polling() {
            byte[] buffer = new byte[UDP_BUFFER_SIZE];
            DatagramPacket mReadPacket = new DatagramPacket(buffer, buffer.length);
            while(!isInterrupted()) {
                try {
                    if (mUdpSocket != null) {
                        if (!mUdpSocket.isClosed()) {
                            // receive packet
                           try {
                               mUdpSocket.receive(mReadPacket);
                           } catch(IOException e) {
                           };
                            // remember the port the configured host sends from as the remote peer's;
                            // mPort stays the port this socket binds
                            if (mReadPacket.getPort() > 0 && mReadPacket.getAddress().getHostAddress().equals(mHost)) {
                                mPeerPort = mReadPacket.getPort();
                            }
                            // pass data
                            if (mReadPacket.getLength() > 0) {
                                // a leading zero byte marks an already consumed buffer
                                int a = mReadPacket.getData()[0];
                                if (a == 0) {
                                    continue;
                                }
                                if (DEBUG_UDP) {
                                    System.err.print("地址:" + mReadPacket.getAddress().toString());
                                    System.err.print(",端口:" + mReadPacket.getPort());
                                    System.err.print(",长度:" + mReadPacket.getLength());
                                }

                                // get data
                                final int len = mReadPacket.getLength();
                                byte[] recv = new byte[len];
                                for(int i=0; i<len; i++) {
                                    recv[i] = mReadPacket.getData()[i];
                                    // reset for next receive
                                    mReadPacket.getData()[i] = 0x00;
                                }
                                // unlock
                                if(USE_UDP_LOCK_UNLOCK) make_unlock(recv);
                                // debug
                                System.err.println(",内容:" + SDK.arrayToText(recv));
                                // The listener gets the fresh copy after tab_unlock, never the
                                // shared buffer, so it may keep the array.
                                if (mStream != null) mStream.OnReceive(recv);
                                else System.err.println("mStream is (null)");
                            } else {
                                // Reached only for an empty datagram; this sleep is also where an
                                // interrupt raises InterruptedException and ends the loop.
                                sleep(1);
                            }
                        }
                    } else {
                        // disconnected, reconnect
                        if (!isInterrupted()) {
                            // When this thread is the current mUdpReadThread, connect interrupts
                            // it and starts a replacement reader, so this loop ends at its next
                            // isInterrupted check.
                            connect();
                        }
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }
}
