/*
 * Carries port traffic over streams that the caller supplies. The caller must call Config with the
 * streams before connect, which then starts an IOReadThread that polls the input stream and hands
 * each chunk to the stream listener; sendData writes to the output stream directly. The port
 * counts as connected exactly while that reader thread is alive, and disconnect stops it by
 * interrupting it. Settings are saved through the manager under a "port_sio" scope.
 */
package com.jalrator.rfidlib.port.sio;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.comm.ParaItem;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortEven;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.PortBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 基于输入/输出流的端口类
 */
public class PortSIO extends PortBase {
    private static final boolean DEBUG = false;
    private static final String TAG = PortSIO.class.getSimpleName();
    private ManagerSIO manager;
    private IOReadThread mReadThread;

    public PortSIO(Context context) {
        super(context);
        this.mType= EPortType.PORT_TYPE_STREAM;
        this.mName = "Stream";
    }
    @Override
    public void config(ParaBuilder pb){
        ParaItem pi;
        // Only the "type" item is read, and its text becomes the port path; a missing item or null
        // text leaves the path as it was.
        pi = pb.get("type");
        if(pi!=null ){
            String sAddress = pi.getTextValue();
            if(sAddress !=null ){
                setPath(sAddress);
            }
        }
    }

    public void Config(InputStream is,OutputStream os){
        // The manager is created only on the first call, so later calls with other streams are
        // ignored and the streams of an existing port cannot be swapped.
        if(manager==null){
            manager = new ManagerSIO(is,os);
        }
    }

    @Override
    public ManagerSIO getManager(){
        return manager;
    }

    @Override
    synchronized public  boolean connect() {
        if(manager!=null){

            if(manager.getInputStream()!=null ){
                // A reader that is still alive is reused, so repeated connects do not start a
                // second poller on the same stream, but the connected event is still sent each
                // time.
                if (mReadThread == null || !mReadThread.isAlive()) {
                    mReadThread = new IOReadThread( manager.getInputStream());
                    mReadThread.start();
                }
                if( mEvent !=null ){
                    mEvent.OnPortEvent(EPortType.PORT_TYPE_STREAM,EPortEven.PORT_EVENT_CONNECTED,0,null,"");
                }
                return true;
            }else{
                System.err.println("manager.getInputStream() is null!");
            }
        }
        // Reached when Config was never called or the input stream is null, and no event is sent
        // in that case.
        return false;
    }

    @Override
    synchronized public boolean disconnect() {
        if (mReadThread != null) {
            if( mReadThread.isAlive() ){
                // Interrupting only sets the flag that the polling loop checks, so the thread ends
                // on its next pass rather than at once.
                mReadThread.interrupt();
            }
            mReadThread=null;
        }
        // The disconnected event and the true result come whether or not a reader existed.
        if( mEvent !=null ){
            mEvent.OnPortEvent(EPortType.PORT_TYPE_STREAM,EPortEven.PORT_EVENT_DISCONNECTED,0,null,"");
        }
        return true;
    }
    @Override
    public boolean isConnected() {
        return mReadThread != null && mReadThread.isAlive();
    }

    @Override
    public void sendData(byte[] data) {
        try {
            if(manager!=null){
                OutputStream os = manager.getOutputStream();
                if(os !=null ){
                    os.write(data);
                    if( mStream !=null ){
                        mStream.OnSended(data);
                    }else{
                        System.err.println("mStream is (null)!\n");
                    }
                }else{
                    System.err.println("OutputStream is (null)!\n");
                }
            }
        } catch ( IOException e) {
            e.printStackTrace();
            // The listener is told the data was sent even when the write throws, so it gets the
            // same callback on success and on failure.
            if( mStream !=null ){
                mStream.OnSended(data);
            }
        }
    }


    class IOReadThread extends Thread {
        private InputStream inputStream;

        IOReadThread(InputStream is){
            this.inputStream = is;
        }

        @Override
        public void run() {
            polling();
        }

        synchronized private void polling() {
            byte[] buf;
            // Loops until interrupted and checks available() first, so read is called only for
            // bytes already buffered; for example, 12 waiting bytes give a 12-byte buffer that is
            // passed to OnReceive. When nothing is waiting, the loop goes straight to its next
            // pass.
            while (! this.isInterrupted() ) {
                try {
                    if (inputStream != null) {
                       int lenght = inputStream.available();
                       if (lenght > 0) {
                            buf = new byte[lenght];
                            lenght = inputStream.read(buf);
                            if (lenght > 0) {
                                if( mStream !=null ){
                                    mStream.OnReceive(buf);
                                }else{
                                    System.err.println("mStream is (null)!\n");
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    // 读取出错时停止轮询，并报告端口断开
                    if( mEvent !=null ){
                        mEvent.OnPortEvent(EPortType.PORT_TYPE_STREAM,EPortEven.PORT_EVENT_DISCONNECTED,0,null,"");
                    }
                    break;
                }
            }
        }
    }
    @Override
    public void setupUpdate(boolean save) {
        if( this.mContext !=null ){
            SetupReadWrite set = new SetupReadWrite(mContext,save, getClass().getName()+mName);
            OnSetupUpdate(set);
        }
    }
    @Override
    public void OnSetupUpdate(SetupReadWrite set) {
        if( this.manager !=null ){
            // The push and pop bracket the manager's keys in a "port_sio" scope and must stay
            // paired; without a manager nothing is read or written.
            set.push("port_sio");
            manager.OnSetupUpdate(set);
            set.pop();
        }
    }
    @Override
    public String toString() {
        return "PortUART{" +
                "," + "base=" + super .toString()  +
                "," + "manager=" +manager+
                '}';
    }
}
