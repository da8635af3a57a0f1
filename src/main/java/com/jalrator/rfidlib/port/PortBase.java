/*
 * Base class for one transport port, carrying its type, display name, listeners, index and path,
 * with default behaviour that subclasses override. By default it refuses to connect or disconnect,
 * reports connected, and only prints an error on send. A subclass must override these methods to
 * do real I/O. config receives the parsed port configuration, and getManager exposes the
 * transport's manager.
 */
package com.jalrator.rfidlib.port;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.ParaBuilder;

public abstract class PortBase implements ISettingEven
{
    protected EPortType mType;
    /**
     * Subclasses replace this name, and PortManager.parser matches the configuration head against
     * it, ignoring case.
     */
    protected String mName = "PortBase";
    protected IPortEvent mEvent;
    protected IPortStream mStream;
    protected Context mContext;

    private int mIndex;
    private String mPath;
    protected PortBase(Context context)
    {
        mContext = context;
        // Defaults to UART. Each subclass constructor sets its own type after calling super, and
        // PortManager.getPort looks ports up by this type.
        mType = EPortType.PORT_TYPE_UART;
    }

    public int getIndex()
    {
        return mIndex;
    }

    public void setIndex(int index)
    {
        this.mIndex = index;
    }

    public String getPath()
    {
        return mPath;
    }

    public void setPath(String path)
    {
        this.mPath = path;
    }

    public EPortType getType()
    {
        return mType;
    }

    public String getName()
    {
        return mName;
    }

    public abstract void config(ParaBuilder pb);

    public abstract ManagerBase getManager();

    public void setEvent(IPortEvent e)
    {
        mEvent = e;
    }

    public IPortEvent getEvent()
    {
        return mEvent;
    }

    public IPortStream getStream()
    {
        return mStream;
    }
    public void setStream(IPortStream stream)
    {
        mStream = stream;
    }
    public boolean connect()
    {
        return false;
    }

    public boolean disconnect()
    {
        return false;
    }

    /**
     * Reports true by default, even though the default connect reports false.
     */
    public boolean isConnected()
    {
        return true;
    }

    public void sendData(byte[] data)
    {
        System.err.println("No Define sendData!");
    }

    /**
     * No settings are kept by default.
     */
    public void setupUpdate(boolean IsWriteUpdate)
    {
    }

    @Override
    public String toString() {
        return "PortBase{" +
                "mType=" + mType +
                ",mName='" + mName + '\'' +
                ",mEvent=" + mEvent +
                ",mStream=" + mStream +
                ",mContext=" + mContext +
                '}';
    }
}
