/*
 * Holds the input and output streams that a stream port works over, given once at construction,
 * and keeps its selection settings. Both setup methods read or write the same two keys,
 * mSelectPath and mSelectIndex, through a SetupReadWrite and assign each returned value back to
 * its field.
 */
package com.jalrator.rfidlib.port.sio;

import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.ManagerBase;

import java.io.InputStream;
import java.io.OutputStream;

public class ManagerSIO extends ManagerBase {
    private static final boolean DEBUG = false;
    private static final String TAG = ManagerSIO.class.getSimpleName();
    private InputStream mInputStream;
    private OutputStream mOutputStream;

    ManagerSIO(InputStream _is, OutputStream _os){
        mInputStream = _is;
        mOutputStream = _os;
    }

    public InputStream getInputStream(){
        return mInputStream;
    }

    public OutputStream getOutputStream(){
        return mOutputStream;
    }

    public void close(){

    }


    public void setupUpdate(boolean save) {
        // The store is keyed by the class name followed by mName, so managers with different names
        // keep separate settings.
        SetupReadWrite set = new SetupReadWrite(mContext,save, getClass().getName()+mName);
        mSelectPath= set.readWrite("mSelectPath",mSelectPath);
        mSelectIndex= set.readWrite("mSelectIndex", Integer.valueOf(mSelectIndex));
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite set) {
        mSelectPath= set.readWrite("mSelectPath",mSelectPath);
        mSelectIndex= set.readWrite("mSelectIndex", Integer.valueOf(mSelectIndex));
    }

}
