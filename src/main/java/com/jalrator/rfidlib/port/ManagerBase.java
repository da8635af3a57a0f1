/*
 * Holds the state shared by the per-transport managers: a name, the selected device index and
 * path, the event and stream listeners, and the context used for settings. Subclasses must
 * implement setupUpdate to store or restore their own settings.
 */
package com.jalrator.rfidlib.port;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ISettingEven;

public abstract class ManagerBase implements ISettingEven
{
    protected Context mContext;
    protected String mName;
    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        mName = name;
    }

    /**
     * Starts at -1 until a selection is set or restored from settings.
     */
    protected int mSelectIndex = -1;
    protected String mSelectPath;
    protected IPortEvent mEvent;
    protected IPortStream mStream;

    public int getSelect()
    {
        return mSelectIndex;
    }

    public void setSelect(int Index)
    {
        mSelectIndex = Index;
    }

    public String getPath()
    {
        return mSelectPath;
    }

    public void setPath(String path)
    {
        mSelectPath = path;
    }

    /**
     * Returns the same field as getPath, because the selected path doubles as the device address.
     */
    public String getDeviceAddress()
    {
        return mSelectPath;
    }

    public abstract void setupUpdate(boolean IsWriteUpdate);

    public void setEvent(IPortEvent e)
    {
        mEvent = e;
    }

    public void setStream(IPortStream stream)
    {
        mStream = stream;
    }

}
