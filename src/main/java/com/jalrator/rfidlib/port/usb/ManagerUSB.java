/*
 * Talks to a USB device node through the native calls in NativeUsb, sending bytes and polling for
 * incoming ones on a background thread. connect opens mSelectPath, fires a connected event to
 * mEvent if one is set, then starts UsbReadThread. That thread keeps reading and hands each
 * non-null buffer to mStream.OnReceive. disconnect closes the handle, interrupts and drops the
 * thread, and fires a disconnected event when Close returned non-negative. The path and index are
 * stored through OnSetupUpdate, and Release and finalize both end in disconnect.
 */
package com.jalrator.rfidlib.port.usb;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortEven;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.IPortEvent;
import com.jalrator.rfidlib.port.ManagerBase;

import java.util.ArrayList;
import java.util.List;

public class ManagerUSB extends ManagerBase {

    private static final boolean DEBUG = true;
    private static final String TAG = ManagerUSB.class.getSimpleName();

    private static final boolean DEBUG_THIS = false;
    /**
     * Created in connect only after Open succeeds, and set to null in disconnect. A Thread can be
     * started only once, so each connect after a disconnect gets a new object.
     */
    private UsbReadThread usbReadThread;
    /**
     * The one instance that both the caller's thread (Write, Open, Close) and the read thread
     * (Read) use.
     */
    private final NativeUsb nativeAPI = new NativeUsb();

    /**
     * @return Return the EventListener.
     */
    public IPortEvent getEvent() {
        return mEvent;
    }

    /**
     * @param event The event to set
     */
    @Override
    public void setEvent(IPortEvent event) {
        this.mEvent = event;
    }

    /**
     * Intentionally empty: this manager's settings are read and written through OnSetupUpdate,
     * which PortUSB calls inside its own setup section.
     */
    @Override
    public void setupUpdate(boolean save) {
    }

    /**
     * The vid and pid are only printed; the path starts at the default node until setPath gives
     * the configured one.
     */
    public ManagerUSB(Context cnt, int vid, int pid) {

        // vid and pid are used only here; %02x prints at least two hex digits, so 0x5678 prints as
        // 5678.
        System.out.printf("vid:%02x,pid:%02x\n", vid, pid);

        mContext = cnt;
        mSelectPath = "/dev/usb/hiddev0";
    }

    public ManagerUSB(Context cnt, String path) {

        System.out.printf("path:%s\n", path);

        mContext = cnt;
        mSelectPath = path;
    }

    /**
     * @param data The data sent.
     */
    public void sendData(byte[] data) {
        // Bytes go out unchanged with no framing added, and the int that Write returns is not
        // passed back to the caller.
        nativeAPI.Write(data);
    }

    /**
     * Always returns an array of one element: the name that GetName(1) gives. If that name is
     * null, the result is {null}.
     */
    public String[] getDeviceList() {
        List<String> list = new ArrayList<>();
        String name = nativeAPI.GetName(1);
        list.add(name);
        return list.toArray(new String[0]);
    }

    public boolean connect() {

        if (!nativeAPI.IsOpened()) {

            // A negative descriptor counts as failure, so no event is fired and no thread is
            // started.
            int fd = nativeAPI.Open(mSelectPath);
            if (fd >= 0) {
                // Connected..
                if (mEvent != null)
                    mEvent.OnPortEvent(EPortType.PORT_TYPE_USB, EPortEven.PORT_EVENT_CONNECTED, 0, null, "connected");


                // Reuse happens only when the field still holds a thread that was never started,
                // because disconnect nulls it after use.
                if (null == usbReadThread) {
                    usbReadThread = new UsbReadThread();
                    usbReadThread.setName("Usb Read Thread!");
                }

                // Reading starts after the connected event has been delivered, so the listener
                // sees the connection before any received data.
                usbReadThread.start();

                return true;
            } else {
                System.err.printf("device opened failed : %d!\r\n", fd);
            }
        } else {
            // A second connect while the device is open returns false and does not start another
            // thread.
            System.err.println("device opened already!");
        }
        return false;
    }

    public boolean disconnect() {

        if (nativeAPI.IsOpened()) {
            // The handle is closed before the thread is interrupted. The loop then exits at its
            // next interrupt check or during its 1 ms sleep.
            int fd = nativeAPI.Close();

            if (usbReadThread != null) {

                if (usbReadThread.isAlive()) {
                    usbReadThread.interrupt();
                }

                usbReadThread = null;
            }

            // The thread is stopped whatever Close returned, but only a non-negative result fires
            // the disconnected event and returns true.
            if (fd >= 0) {
                if (mEvent != null)
                    mEvent.OnPortEvent(EPortType.PORT_TYPE_USB, EPortEven.PORT_EVENT_DISCONNECTED, 0, null, "disconnected");
                return true;
            } else {
                return false;
            }
        }
        // Returns false when nothing is open, without firing any event.
        return false;
    }

    public boolean isConnect() {
        return nativeAPI.IsOpened();
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite setup) {
        // Keys are stored under whatever section the caller pushed; PortUSB pushes "port_usb"
        // first.
        mSelectPath = setup.readWrite("mSelectPath", mSelectPath);
        mSelectIndex = setup.readWrite("mSelectIndex", mSelectIndex);
    }

    public void Release() {
        System.err.println("Release");
        disconnect();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // Release calls disconnect, so a manager that is collected while still open closes its
        // device.
        Release();
    }

    private class UsbReadThread extends Thread {

        @Override
        public void run() {
            polling();
        }

        /**
         * Interrupt is checked each pass; an interrupt during the sleep ends the loop too.
         */
        void polling() {
            while (!this.isInterrupted()) {
                try {

                    // A null buffer means nothing is forwarded; the loop still sleeps 1 ms before
                    // the next read.
                    byte[] buffer = nativeAPI.Read();
                    if (buffer != null) {

                        // With no stream set, the received bytes are dropped and a message is
                        // printed instead.
                        if (mStream != null)
                            mStream.OnReceive(buffer);
                        else
                            System.err.println("mStream is (null)");
                    }

                    // Besides pacing the loop, the sleep is where an interrupt usually arrives: it
                    // throws InterruptedException, which breaks out of the loop.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    // Any other exception is printed and polling goes on, so one failed read does
                    // not stop the thread.
                    e.printStackTrace();
                }
            }
            System.err.println("Exit polling");
        }
    }
}
