/*
 * Adapts ManagerUDP to PortBase: connect, disconnect, sendData and isConnected delegate to one
 * manager created in the constructor. setEvent, setStream and config forward listeners, host and
 * port to that manager. Its settings wrap the manager's Host and Port entries between a push and
 * pop of "port_udp".
 */
package com.jalrator.rfidlib.port.udp;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.comm.ParaItem;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.IPortEvent;
import com.jalrator.rfidlib.port.IPortStream;
import com.jalrator.rfidlib.port.PortBase;

public class PortUDP extends PortBase {

    private static final boolean DEBUG = false;
    private static final boolean DEBUG_THIS = false;

    private static final String TAG = PortUDP.class.getSimpleName();

    private ManagerUDP manager;

    public PortUDP(Context context) {
        super(context);
        mType = EPortType.PORT_TYPE_UDP;
        mName= "UDP";
        manager = new ManagerUDP(context);
    }

    @Override
    public ManagerUDP getManager() {
        return manager;
    }

    @Override
    public void setEvent(IPortEvent e) {
        super.setEvent(e);
        // set event
        manager.setEvent(e);
    }

    @Override
    public void setStream(IPortStream stream) {
        super.setStream(stream);
        // Stored here as well because sendData notifies mStream directly after the manager has
        // sent.
        mStream = stream;
        // set stream
        manager.setStream(stream);
    }

    /**
     *
     * @param pb format: ip=192.168.0.66;port=123... style
     */
    @Override
    public void config(ParaBuilder pb) {
        // ip
        ParaItem item = pb.get("ip");
        if (item != null) {
            String host = item.getTextValue();
            manager.setHost(host);
        }
        // port
        item = pb.get("port");
        if (item != null) {
            int port = item.getIntValue();
            manager.setPort(port);
        }
    }

    public void config(String host, int port) {
        manager.setHost(host);
        manager.setPort(port);
        manager.setEvent(mEvent);
    }

    @Override
    protected void finalize() throws Throwable {
        disconnect();
        mEvent = null;
        super.finalize();
    }

    @Override
    public boolean connect() {
        return manager.connect();
    }

    @Override
    public boolean disconnect() {
        return manager.disconnect();
    }

    @Override
    public void sendData(byte[] arrays) {
        if (manager != null) manager.sendData(arrays);
        // By now manager.sendData has rewritten arrays in place, so this listener receives the
        // substituted bytes rather than the original payload.
        if (mStream != null) mStream.OnSended(arrays);
    }

    @Override
    public boolean isConnected() {
        if (manager != null) return manager.isConnected();
        else return false;
    }

    @Override
    public void setupUpdate(boolean write) {
        if (mContext != null) {
            // Built like the manager's own setupUpdate but keyed by this class's name; with a null
            // context nothing is read or written.
            SetupReadWrite set = new SetupReadWrite(mContext, write, this.getClass().getName() + mName);
            OnSetupUpdate(set);
        }
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite s) {
        if (manager != null) {
            // push
            s.push("port_udp");
            // sub
            manager.OnSetupUpdate(s);
            // pop
            s.pop();
        }
    }

    @Override
    public String toString() {
        return "PortUDP{" +
                "manager=" + manager +
                '}';
    }
}
