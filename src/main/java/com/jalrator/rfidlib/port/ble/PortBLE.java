/*
 * Wraps a ManagerBLE as the BLE entry of the port set. It takes its device address from the
 * configuration. It forwards listeners, connect, disconnect, connection state and sends to the
 * manager, and nests the manager's settings under "port_ble".
 */
package com.jalrator.rfidlib.port.ble;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.comm.ParaItem;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.IPortEvent;
import com.jalrator.rfidlib.port.IPortStream;
import com.jalrator.rfidlib.port.PortBase;

public class PortBLE extends PortBase
{
    private final static boolean DEBUG = false;

    private static final String TAG = "PortBLE";

    public PortBLE(Context context)
    {
        super(context);
        mContext = context;
        mType = EPortType.PORT_TYPE_BLE;
        mName = "BLE";
        // The manager shares this port's context and receives its listeners only through setEvent
        // and setStream.
        manager = new ManagerBLE(mContext);
    }

    private ManagerBLE manager;

    /**
     * Only the "dev" item is read, and it becomes this port's path and the manager's, which
     * connects to it. A missing item or missing text leaves the path unchanged.
     */
    @Override
    public void config(ParaBuilder pb)
    {
        ParaItem item = pb.get("dev");
        if(item != null)
        {
            String sAddress = item.getTextValue();
            if (sAddress != null) {
                setPath(sAddress);
                manager.setPath(sAddress);
            }
        }
    }

    @Override
    public ManagerBLE getManager()
    {
        return manager;
    }

    @Override
    public void setEvent(IPortEvent e)
    {
        // Listeners go to both this port and the manager, because the manager raises the BLE
        // events and delivers received bytes itself.
        super.setEvent(e);
        manager.setEvent(e);
    }

    @Override
    public void setStream(IPortStream stream)
    {
        super.setStream(stream);
        manager.setStream(stream);
    }

    public boolean connect()
    {
        // The constructor always creates the manager, so it is called directly here.
        return manager.connect();
    }

    public boolean disconnect()
    {
        if (manager != null) {
            return manager.disconnect();
        }
        return false;
    }

    public boolean isConnected()
    {
        if (manager != null) {
            return manager.isConnected();
        }
        return false;
    }

    @Override
    public void sendData(byte[] data)
    {
        if (manager != null) {
            // The stream's OnSended receives the caller's original bytes, not the transformed
            // copy, whatever the manager's sendData returned.
            manager.sendData(data);
            if (mStream != null)
                mStream.OnSended(data);
        }
    }

    @Override
    public void setupUpdate(boolean IsWriteUpdate) {
        if (mContext != null)
        {
            // A standalone save or load uses the class name plus "BLE" as its section, then the
            // same "port_ble" nesting as OnSetupUpdate.
            SetupReadWrite set = new SetupReadWrite(mContext,  IsWriteUpdate, getClass().getName() + mName);
            OnSetupUpdate(set);
        }
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite set)
    {
        if (manager != null)
        {
            // Under PortManager this scope sits inside "port_BLE", so the manager's fields end up
            // under port_BLE and then port_ble.
            set.push("port_ble");
            manager.OnSetupUpdate(set);
            set.pop();
        }
    }

    @Override
    public String toString() {
        return "PortBLE{" +
                "manager=" + manager +
                '}';
    }
}
