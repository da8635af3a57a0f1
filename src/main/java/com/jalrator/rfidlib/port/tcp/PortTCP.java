/*
 * Wraps a ManagerTCP, created in the constructor, as a port and passes connect, disconnect,
 * sending, status and listener changes on to it. Address settings come either from a ParaBuilder
 * ("ip" and "port" items) or from config(host, port), and are saved under a "port_tcp" scope. The
 * port itself adds only the OnSended callback after each send.
 */
package com.jalrator.rfidlib.port.tcp;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.comm.ParaItem;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.IPortEvent;
import com.jalrator.rfidlib.port.IPortStream;
import com.jalrator.rfidlib.port.PortBase;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class PortTCP extends PortBase {
    private static final boolean DEBUG = false;
    private static final String TAG = PortTCP.class.getSimpleName();
    private ManagerTCP manager;

    public PortTCP(Context context) {
        super(context);
        this.mType = EPortType.PORT_TYPE_TCP;
        this.mName = "TCP";
        manager = new ManagerTCP(context);
    }

    public void config(ParaBuilder pb) {
        ParaItem pi;
        pi = pb.get("ip");
        if (pi != null) {
            String sHost = pi.getTextValue();
            if (sHost != null) {
                // A missing item or null text keeps the manager's current host, and the port item
                // is applied on its own.
                manager.setHost(sHost);
                System.out.println(">>>地址 : " + sHost);
            }
        }
        pi = pb.get("port");
        if (pi != null) {
            int port = pi.getIntValue();
            manager.setPort(port);
            System.out.println(">>>端口 : " + port);
        }
    }

    @Override
    public ManagerTCP getManager() {
        return manager;
    }

    @Override
    public void setEvent(IPortEvent e) {
        mEvent = e;
        manager.setEvent(e);
    }

    @Override
    public void setStream(IPortStream e) {
        super.setStream(e);
        this.mStream= e;
        // The listener is stored in the base, in this port and in the manager, because received
        // data is delivered by the manager's reader thread.
        manager.setStream(e);
    }

    public void config(String host, int port) {
        try {
            // Resolves the host first, so an UnknownHostException also skips the port and event
            // updates, and a bad name leaves all three settings unchanged.
            manager.setHost(InetAddress.getByName(host));
            manager.setPort(port);
            manager.setEvent(mEvent);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Disconnecting here reaches the manager, whose disconnect sends a DISCONNECTED event to
        // the listener it holds.
        disconnect();
        mEvent = null;
        super.finalize();
    }
    @Override
    public boolean connect() {
        if (this.manager != null) {
            // Returns true as soon as the background connect starts; the CONNECTED or
            // CONNECT_FAILED event carries the real result.
            return manager.connect();
        }

        return false;
    }
    @Override
    public boolean disconnect() {
        if (this.manager != null) {
            return manager.disconnect();
        }
        return false;
    }
    @Override
    public void sendData(byte[] data) {
        if (manager != null) {
            manager.sendData(data);
            if (mStream != null) {
                // OnSended is reported after the manager returns, whether or not the write
                // succeeded, because the manager does not pass write errors back.
                mStream.OnSended(data);
            }
        }
    }
    @Override
    public boolean isConnected() {
        if (manager != null) {
            return manager.isConnected();
        }
        return false;
    }

    @Override
    public void setupUpdate(boolean save) {
        if (mContext != null) {
            SetupReadWrite set = new SetupReadWrite(mContext, save, getClass().getName() + mName);
            OnSetupUpdate(set);
        } else {
            System.err.println("mContext is (null)");
        }
    }
    @Override
    public String toString() {
        return "PortTCP{" +
                "manager=" + manager +
                '}';
    }
    @Override
    public void OnSetupUpdate(SetupReadWrite set) {
        if( this.manager!=null ){
            set.push("port_tcp");
            this.manager.OnSetupUpdate(set);
            set.pop();
        }
    }
}
