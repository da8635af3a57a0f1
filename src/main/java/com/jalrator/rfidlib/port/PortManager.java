/*
 * Owns one instance of each transport port (UART, BLE, USB, UDP, TCP, SIO) and chooses the active
 * one through portType. A configuration string is parsed with ParaBuilder, and its head names the
 * port that becomes the active type and receives the remaining items. Event and stream listeners
 * are handed to every port. The typed getters cast the matching port to reach its manager.
 * Settings are read or written under the manager's name, with each port nested under its own key.
 */
package com.jalrator.rfidlib.port;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.ble.ManagerBLE;
import com.jalrator.rfidlib.port.ble.PortBLE;
import com.jalrator.rfidlib.port.sio.ManagerSIO;
import com.jalrator.rfidlib.port.sio.PortSIO;
import com.jalrator.rfidlib.port.tcp.ManagerTCP;
import com.jalrator.rfidlib.port.tcp.PortTCP;
import com.jalrator.rfidlib.port.uart.ManagerUART;
import com.jalrator.rfidlib.port.uart.PortUART;
import com.jalrator.rfidlib.port.udp.ManagerUDP;
import com.jalrator.rfidlib.port.udp.PortUDP;
import com.jalrator.rfidlib.port.usb.ManagerUSB;
import com.jalrator.rfidlib.port.usb.PortUSB;

import java.util.ArrayList;
import java.util.List;

public class PortManager extends ManagerBase implements ISettingEven
{
    private static final boolean DEBUG = false;
    private EPortType portType;

    private List<PortBase> list = new ArrayList<PortBase>();
    private ParaBuilder paraBuilder = new ParaBuilder();

    public PortManager(Context context, EPortType devType)
    {
        mName = "PortManager";
        this.portType = devType;
        mContext = context;
        // The order of this list matters: getPort falls back to the first entry, the UART port,
        // when no type matches.
        list.add(new PortUART(mContext));
        list.add(new PortBLE(mContext));
        list.add(new PortUSB(mContext));
        list.add(new PortUDP(mContext));
        list.add(new PortTCP(mContext));
        list.add(new PortSIO(mContext));
    }

    /**
     * Builds the same port set as the other constructor, but the active type comes from the config
     * text.
     */
    public PortManager(Context context, String config)
    {
        mName = "PortManager";
        mContext = context;


        this.portType = EPortType.PORT_TYPE_UART;//缺省为串口类型
        list.add(new PortUART(mContext));
        list.add(new PortBLE(mContext));
        list.add(new PortUSB(mContext));
        list.add(new PortUDP(mContext));
        list.add(new PortTCP(mContext));
        list.add(new PortSIO(mContext));
        // parser runs only after the list is filled because it looks the head up among the ports;
        // on no match it prints an error and the UART default stays.
        parser(config);
    }

    public void setType(EPortType devType)
    {
        this.portType = devType;
        System.out.println(">>>端口类型 : " + devType);
    }

    public EPortType getType()
    {
        return portType;
    }

    public PortBase getPort()
    {
        return getPort(portType);
    }

    /**
     * Linear search by type that returns the first port in the list (UART) when none matches, so
     * the result is never null.
     */
    public PortBase getPort(EPortType type)
    {
        for (PortBase e : list)
        {
            if (e.getType() == type)
            {
                return e;
            }
        }
        return list.get(0);
    }
    public void setPortEvent(IPortEvent event)
    {
        for (PortBase e : list) {
            e.setEvent(event);
        }
    }
    /**
     * Example: with head "BLE" the loop finds PortBLE (name "BLE"), makes BLE the active type and
     * passes the whole builder to its config, which reads the dev item. When no name matches, it
     * returns null and leaves the type unchanged.
     */
    public PortBase parser(String config)
    {
        paraBuilder.fromText(config);
        String dev = paraBuilder.getHead();
        for (PortBase e : list)
        {
            if (dev.equalsIgnoreCase(e.getName()))
            {
                setType(e.mType);
                e.config(paraBuilder);
                return e;
            }
        }
        System.err.println("错误 : 端口解析失败!");
        return null;
    }

    public void setPortStream(IPortStream stream)
    {
        for (PortBase e : list) {
            e.setStream(stream);
        }
    }


    public ManagerBLE getBleManager()
    {
        // These getters cast the looked-up port to its concrete class to obtain the typed manager.
        PortBLE port = (PortBLE)getPort(EPortType.PORT_TYPE_BLE);
        return port.getManager();
    }

    public ManagerUDP getUdpManager()
    {
        PortUDP port = (PortUDP)getPort(EPortType.PORT_TYPE_UDP);
        return port.getManager();
    }
    public ManagerTCP getTcpManager()
    {
        PortTCP port = (PortTCP)getPort(EPortType.PORT_TYPE_TCP);
        return port.getManager();
    }
    public ManagerUART getUartManager()
    {
        PortUART port = (PortUART)getPort(EPortType.PORT_TYPE_UART);
        return  port.getManager();
    }
    public ManagerUSB getUsbManager()
    {
        PortUSB port = (PortUSB)getPort(EPortType.PORT_TYPE_USB);
        return  port.getManager();
    }
    public ManagerSIO getSioManager()
    {
        // The SIO port is looked up by PORT_TYPE_STREAM.
        PortSIO port = (PortSIO)getPort(EPortType.PORT_TYPE_STREAM);
        return  port.getManager();
    }

    @Override
    public void setupUpdate(boolean IsWriteUpdate)
    {
        // Without a context nothing is read or written; the manager's name serves as the settings
        // section.
        if (mContext != null)
        {
            SetupReadWrite set = new SetupReadWrite(mContext, IsWriteUpdate, mName);
            OnSetupUpdate(set);
        }
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite set)
    {
        // The type is stored as its enum ordinal and the value read back indexes values()
        // directly, so reordering EPortType changes what saved values mean.
        int n = set.readWrite("portType", portType.ordinal());
        portType = EPortType.values()[n];
        for(PortBase e : list)
        {
            // Each port's settings are scoped under "port_" plus its name, for example "port_BLE".
            // push and pop must pair so the next port starts at the same level.
            set.push("port_" + e.mName);
            e.OnSetupUpdate(set);
            set.pop();
        }
    }
}
