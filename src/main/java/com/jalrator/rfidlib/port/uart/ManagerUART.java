/*
 * Opens a serial device through jSerialComm at a set path and baud rate, reports connect and
 * disconnect through the port event, and runs a read thread that passes each received chunk to the
 * stream. connect and disconnect are synchronized, and both begin by closing any earlier port and
 * thread, so calling connect again replaces the old connection. Path and baud can be loaded from
 * or saved to settings.
 */
package com.jalrator.rfidlib.port.uart;

import com.fazecast.jSerialComm.SerialPort;
import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortEven;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.ManagerBase;

/**
 * Owns the serial port; a read thread hands every received buffer to the stream.
 */
public class ManagerUART extends ManagerBase {
    private static final String DEFAULT_UART_PATH = "/dev/ttyS4";
    private static final int DEFAULT_UART_BAUD = 115200;
    /**
     * With semi-blocking reads, a read returns after at most this many milliseconds when no data
     * comes, so the read thread rechecks its loop condition.
     */
    private static final int UART_READ_TIMEOUT = 100;
    private int mBaud = DEFAULT_UART_BAUD;
    private SerialPort mSerialPort;
    private UartReadThread mUartReadThread;

    public ManagerUART(Context context) {
        this.mContext = context;
        this.mName = "ManagerUART";
        this.mSelectPath = DEFAULT_UART_PATH;
    }

    public void setBaud(int baud) {
        this.mBaud = baud;
    }

    public int getBaud() {
        return this.mBaud;
    }

    public boolean isConnected() {
        return mSerialPort != null && mSerialPort.isOpen();
    }

    /**
     * Opens the path at the baud rate; the outcome is also reported as a CONNECTED or
     * CONNECT_FAILED event.
     */
    synchronized public boolean connect() {
        // Drops any earlier connection first, so a second connect does not leave the old port and
        // thread running.
        close();
        SerialPort port = null;
        try {
            // an absent device node is refused here
            port = SerialPort.getCommPort(mSelectPath);
            // The framing is fixed at 8 data bits, one stop bit and no parity; only the baud rate
            // can be configured.
            port.setComPortParameters(mBaud, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
            port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, UART_READ_TIMEOUT, 0);
        } catch (RuntimeException e) {
            port = null;
        }
        if (port == null || !port.openPort()) {
            System.err.println("串口打开失败 : " + mSelectPath);
            if (mEvent != null) {
                mEvent.OnPortEvent(EPortType.PORT_TYPE_UART, EPortEven.PORT_EVENT_CONNECT_FAILED, 0, null, "connected failed");
            }
            return false;
        }
        // The port is stored before the CONNECTED event is sent, so sendData and isConnected see
        // it by the time listeners react.
        mSerialPort = port;
        mUartReadThread = new UartReadThread(port);
        mUartReadThread.setName("UART Reader");
        mUartReadThread.start();
        if (mEvent != null) {
            mEvent.OnPortEvent(EPortType.PORT_TYPE_UART, EPortEven.PORT_EVENT_CONNECTED, 0, null, "connected");
        }
        return true;
    }

    synchronized public boolean disconnect() {
        // The DISCONNECTED event is sent even when no port was open.
        close();
        if (mEvent != null) {
            mEvent.OnPortEvent(EPortType.PORT_TYPE_UART, EPortEven.PORT_EVENT_DISCONNECTED, 0, null, "disconnected");
        }
        return true;
    }

    private void close() {
        if (mUartReadThread != null) {
            // An interrupt alone can leave the thread inside a read; closing the port just after
            // also ends its loop through the isOpen check.
            mUartReadThread.interrupt();
            mUartReadThread = null;
        }
        if (mSerialPort != null) {
            mSerialPort.closePort();
            mSerialPort = null;
        }
    }

    public void sendData(byte[] data) {
        // Copied to a local so that a concurrent close setting the field to null cannot take
        // effect between the check and the write.
        SerialPort port = mSerialPort;
        if (port != null && port.isOpen()) {
            port.writeBytes(data, data.length);
        } else {
            System.err.println("串口未打开!");
        }
    }

    @Override
    public void setupUpdate(boolean save) {
        if (mContext != null) {
            // The settings key joins the class name and mName, so each manager name keeps its own
            // entries.
            SetupReadWrite set = new SetupReadWrite(mContext, save, getClass().getName() + mName);
            OnSetupUpdate(set);
        }
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite set) {
        mSelectPath = set.readWrite("Path", mSelectPath);
        mBaud = set.readWrite("Baud", mBaud);
    }

    /**
     * 接收线程
     */
    private class UartReadThread extends Thread {
        private final SerialPort port;

        UartReadThread(SerialPort port) {
            this.port = port;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[4096];
            while (!isInterrupted() && port.isOpen()) {
                int len = port.readBytes(buffer, buffer.length);
                if (len > 0 && mStream != null) {
                    // The buffer is reused on the next read, so each chunk is copied into an array
                    // of exactly len bytes before the stream gets it.
                    byte[] array = new byte[len];
                    System.arraycopy(buffer, 0, array, 0, len);
                    mStream.OnReceive(array);
                }
            }
        }
    }

    @Override
    public String toString() {
        return "ManagerUART{" +
                "mPath='" + mSelectPath + '\'' +
                ",mBaud=" + mBaud +
                '}';
    }
}
