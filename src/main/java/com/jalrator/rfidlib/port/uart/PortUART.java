/*
 * Exposes a serial port through the PortBase interface. It reads path and baud from a parsed
 * config and hands connect, disconnect, sending and settings to its ManagerUART. The event and
 * stream setters pass the same listener on to the manager, because the manager's connect sends the
 * events and its read thread delivers the received data.
 */
package com.jalrator.rfidlib.port.uart;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.comm.ParaItem;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.IPortEvent;
import com.jalrator.rfidlib.port.IPortStream;
import com.jalrator.rfidlib.port.PortBase;

/**
 * Serial port; config format: UART#path='/dev/ttyS4',baud=115200. Serial work goes to a
 * ManagerUART created in the constructor.
 */
public class PortUART extends PortBase {
    private ManagerUART manager;

    public PortUART(Context context) {
        super(context);
        this.mType = EPortType.PORT_TYPE_UART;
        this.mName = "UART";
        manager = new ManagerUART(context);
    }

    /**
     * Both "dev" and "path" set the path; "path" wins when both are present.
     */
    @Override
    public void config(ParaBuilder pb) {
        ParaItem pi;
        pi = pb.get("dev");
        if (pi != null && pi.getTextValue() != null) {
            manager.setPath(pi.getTextValue());
        }
        pi = pb.get("path");
        if (pi != null && pi.getTextValue() != null) {
            manager.setPath(pi.getTextValue());
        }
        pi = pb.get("baud");
        if (pi != null) {
            manager.setBaud(pi.getIntValue());
        }
    }

    @Override
    public ManagerUART getManager() {
        return manager;
    }

    @Override
    public void setEvent(IPortEvent e) {
        // Both objects get the listener because connect events come from the manager, not from
        // this port.
        super.setEvent(e);
        manager.setEvent(e);
    }

    @Override
    public void setStream(IPortStream stream) {
        // The manager's read thread calls OnReceive on this stream, so received data arrives only
        // once it is set.
        super.setStream(stream);
        manager.setStream(stream);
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
    public boolean isConnected() {
        return manager.isConnected();
    }

    @Override
    public void sendData(byte[] data) {
        // OnSended follows the write and is reported even if the manager found the port closed.
        manager.sendData(data);
        if (mStream != null) {
            mStream.OnSended(data);
        }
    }

    @Override
    public void setupUpdate(boolean save) {
        if (mContext != null) {
            SetupReadWrite set = new SetupReadWrite(mContext, save, getClass().getName() + mName);
            OnSetupUpdate(set);
        }
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite set) {
        // Nests the manager's Path and Baud entries under port_uart; pop must pair with push to
        // restore the outer scope.
        set.push("port_uart");
        manager.OnSetupUpdate(set);
        set.pop();
    }

    @Override
    public String toString() {
        return "PortUART{" +
                "manager=" + manager +
                '}';
    }
}
