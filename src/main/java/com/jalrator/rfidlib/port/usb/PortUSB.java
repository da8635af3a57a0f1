/*
 * Exposes a ManagerUSB through the generic port interface. The port keeps USB settings (ids, port
 * index, serial text, device path) and passes path, stream and event on to its manager. connect,
 * disconnect, send and status checks are all delegated to that manager. config(ParaBuilder) reads
 * optional keys and pushes any path to the manager. setupUpdate stores pid, vid and port, then the
 * manager's own settings inside a "port_usb" section. A stream and event given before connect are
 * what the manager uses to deliver received data and connection events.
 */
package com.jalrator.rfidlib.port.usb;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.comm.ParaItem;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.IPortEvent;
import com.jalrator.rfidlib.port.IPortStream;
import com.jalrator.rfidlib.port.PortBase;

public class PortUSB extends PortBase {

    private static final boolean DEBUG = false;
    private static final String TAG = PortUSB.class.getSimpleName();

    /**
     * pid and vid defaults go to the manager's constructor, which only prints them. config and
     * setup can overwrite them later.
     */
    private int pid = 0x1234;
    private int vid = 0x5678;
    private int port = 0;
    private String path = "/dev/usb/hiddev0";
    private ManagerUSB manager;
    private String sn = "12345678";

    public PortUSB(Context context) {
        super(context);
        mType = EPortType.PORT_TYPE_USB;
        mName = "USB";
        // The manager only prints the ids; the path comes from config.
        manager = new ManagerUSB(context, vid, pid);
    }

    /**
     * Returns null only when no manager exists; otherwise gives the manager's one-name list.
     */
    public String[] getDevices() {

        if (manager != null) {
            return manager.getDeviceList();
        }
        return null;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public ManagerUSB getManager() {
        return manager;
    }

    /**
     * Only stores the ids; the manager that already exists is not rebuilt.
     */
    public void config(int vid, int pid) {
        this.pid = pid;
        this.vid = vid;
    }

    @Override
    public void config(ParaBuilder config) {

        ParaItem it;

        // Each key is optional, and a missing key keeps the current value.
        it = config.get("pid");
        if (it != null) {
            this.pid = it.getIntValue();
        }

        it = config.get("vid");
        if (it != null) {
            this.vid = it.getIntValue();
        }

        it = config.get("index");
        if (it != null) {
            this.port = it.getIntValue();
        }

        it = config.get("sn");
        if (it != null) {
            this.sn = it.getTextValue();
        }

        it = config.get("dev");
        if (it != null) {
            // The path is handed to the manager, which opens it on connect.
            this.path = it.getTextValue();
            manager.setPath(this.path);
        }

        // Applied after "dev", so when both keys are given, "path" wins, and the manager ends up
        // with that path.
        it = config.get("path");
        if (it != null) {
            this.path = it.getTextValue();
            manager.setPath(this.path);
        }
    }

    @Override
    public void setStream(IPortStream stream) {
        // The stream is kept here for OnSended and passed to the manager, whose read thread calls
        // its OnReceive.
        super.setStream(stream);
        mStream = stream;
        manager.setStream(stream);
    }

    @Override
    public boolean connect() {

        // not necessary to call setStream(mStream); because mStream was setted already!
        // and `mStream` is assigned to `manager` in setStream(IPortStream stream).

        if (manager == null) {
            // A new manager is made only if none exists; the constructor always creates one.
            manager = new ManagerUSB(mContext, vid, pid);
        }

        return manager.connect();
    }


    @Override
    public boolean disconnect() {

        if (manager != null)
            return manager.disconnect();

        return false;
    }

    @Override
    public boolean isConnected() {

        if (manager != null) {
            return manager.isConnect();
        }
        return false;
    }

    @Override
    public void sendData(byte[] data) {

        if (manager != null) {
            manager.sendData(data);

            // OnSended is reported right after the manager's write call. Its success is not
            // checked, because the manager returns nothing.
            if (mStream != null)
                mStream.OnSended(data);
        }
    }

    @Override
    public void setEvent(IPortEvent event) {
        super.setEvent(event);
        manager.setEvent(event);
    }

    @Override
    public void setupUpdate(boolean save) {
        if (mContext != null) {
            // The section name is the class name plus mName; for this class that gives
            // "com.jalrator.rfidlib.port.usb.PortUSBUSB".
            SetupReadWrite setup = new SetupReadWrite(mContext, save, this.getClass().getName() + mName);
            OnSetupUpdate(setup);
        }
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite setup) {
        // Each field takes back the value that readWrite returns for its key.
        this.pid = setup.readWrite("pid", this.pid);
        this.vid = setup.readWrite("vid", this.vid);
        this.port = setup.readWrite("port", this.port);
        this.port = setup.readWrite("port", this.port);

        if (manager != null) {
            // push and pop wrap the manager's keys, so mSelectPath and mSelectIndex sit in a
            // separate "port_usb" section; pop brings later keys back to the outer level.
            setup.push("port_usb");
            manager.OnSetupUpdate(setup);
            setup.pop();
        }
    }

    @Override
    public String toString() {

        // Values print in decimal, so the defaults give PortUSB{pid=4660,vid=22136,port=0}.
        StringBuilder sb = new StringBuilder();
        sb.append("PortUSB{");
        sb.append("pid=").append(pid);
        sb.append(",vid=").append(vid);
        sb.append(",port=").append(port);
        sb.append('}');
        return sb.toString();
    }
}
