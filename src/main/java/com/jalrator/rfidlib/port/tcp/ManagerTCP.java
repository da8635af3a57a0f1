/*
 * Owns the TCP socket for a port. It stores the host and port, connects on a background thread and
 * polls the socket for incoming bytes on a second, low-priority thread. connect returns at once,
 * and success or failure arrives later as a CONNECTED or CONNECT_FAILED event on the IPortEvent
 * listener, while received bytes go to the IPortStream listener. Every connect first tears down
 * the previous reader and socket, and the ConnectThread starts reading only if its socket is still
 * the current one. Host and port are kept under the keys "Host" and "Port".
 */
package com.jalrator.rfidlib.port.tcp;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortEven;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.IPortEvent;
import com.jalrator.rfidlib.port.IPortStream;
import com.jalrator.rfidlib.port.ManagerBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class ManagerTCP extends ManagerBase {
    private static final boolean DEBUG = false;
    private static final String TAG  = ManagerTCP.class.getSimpleName();
    private static final int DEFAULT_TCP_PORT = 6000;
    private static final String DEFAULT_TCP_HOST= "192.168.2.200";
    /**
     * Host and port start at the built-in defaults and are replaced by setHost, setPort or a
     * loaded setting.
     */
    private String mHost= DEFAULT_TCP_HOST;
    private int mPort = DEFAULT_TCP_PORT;
    private Socket mTcpSocket;
    private TcpReadThread mTcpReadThread;

    public ManagerTCP(Context context){
        this.mContext = context;
    }

    public void setHost(InetAddress host){
        // Stores the name taken from the InetAddress, which can be a reverse-looked-up host name
        // rather than the literal address; the socket address is built from this string when
        // connecting.
        this.mHost = host.getHostName();
    }

    public void setHost(String host){
        this.mHost = host;
    }

    public String getHost(){
        return  this.mHost;
    }

    public void setPort( int port){
        this.mPort = port;
    }

    public int getPort(){
        return  this.mPort;
    }

    public void setEvent(IPortEvent event){
        mEvent = event;
    }

    public void setStream(IPortStream stream){
        this.mStream = stream;
    }

    public boolean isConnected() {
        if( mTcpSocket !=null ){
            return  mTcpSocket.isConnected();
        }else{
            System.err.println("mTcpSocket is (null)");
        }
        return false;
    }

    @Override
    protected void finalize() throws Throwable {
        // disconnect also fires a DISCONNECTED event, so that event goes out before the listeners
        // are dropped.
        disconnect();
        mEvent = null;
        mStream = null;
        super.finalize();
    }

    synchronized public boolean connect() {
        // The old reader is interrupted and forgotten, so the ConnectThread below finds a null
        // reader and creates a fresh one.
        if( this.mTcpReadThread !=null ){
            if( this.mTcpReadThread.isAlive() ){
                this.mTcpReadThread.interrupt();
            }
            this.mTcpReadThread = null;
        }

        if( mTcpSocket != null ){
            if( ! mTcpSocket.isClosed() ){
                try {
                    mTcpSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            mTcpSocket =null;
        }
        // The fresh socket must be stored before the ConnectThread is created, because that thread
        // captures the field in its initializer; until the connect finishes, the unconnected
        // socket makes isConnected return false.
        mTcpSocket = new  Socket();

        // 在后台线程中连接
        ConnectThread  thread = new ConnectThread();
        thread.start();
        return  true;
    }

    synchronized public boolean disconnect() {
        if( this.mTcpReadThread !=null ){
            if( this.mTcpReadThread.isAlive()){
                this.mTcpReadThread.interrupt();
            }
            this.mTcpReadThread = null;
        }
        if( mTcpSocket !=null ){
            // Closes the socket if it is still open; the disconnected event and the true result
            // follow whether or not anything was open.
            if( !this.mTcpSocket.isClosed() ||this.mTcpSocket.isConnected()  ){
                try {
                    this.mTcpSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            this.mTcpSocket = null;
        }
        if( mEvent !=null ){
            mEvent.OnPortEvent(EPortType.PORT_TYPE_TCP, EPortEven.PORT_EVENT_DISCONNECTED,0,null,"disconnected");
        }
        return true;
    }

    /**
     * 发送数据
     * @param data
     */
    public void sendData(byte[] data){
        if( mTcpSocket !=null ){
            if( !mTcpSocket.isClosed() ){
                try {
                    OutputStream os = mTcpSocket.getOutputStream();
                    os.write(data);
                } catch (SocketException ex){
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else{
                System.err.println("已经关闭网络接口!");
            }
        }
    }

    public void setupUpdate(boolean save) {
        if(mContext !=null){
            SetupReadWrite set = new SetupReadWrite(mContext,save,  getClass().getName()+mName);
            OnSetupUpdate(set);
        }else{
            System.err.println("mContext is (null)");
        }
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite set) {
        // The returned values replace the fields, so loading changes where the next connect goes,
        // and a current connection is not affected.
        mHost= set.readWrite("Host",mHost);
        mPort = set.readWrite("Port", Integer.valueOf(mPort));
    }


    /**
     * 接收线程
     */
    private class  TcpReadThread extends Thread{
        @Override
        public void run() {
            polling();
        }
        void  polling(){
            byte[] array;
            int len,readLen;
            try {
                // The socket's input stream is fetched on every pass and read only when
                // available() reports buffered bytes, so the loop does not block in read and can
                // see the interrupt; an IOException ends the loop without sending any event.
                while( !this.isInterrupted() ){
                    if( mTcpSocket!=null &&  mTcpSocket.isConnected() ){
                        InputStream is = mTcpSocket.getInputStream();
                        if( is.available() >0){
                            len = is.available();
                            array = new byte[len];
                            readLen = is.read(array);
                            if( readLen > 0) {
                                if(mStream !=null){
                                    mStream.OnReceive(array);
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * tcp 连接线程
     */
    private  class ConnectThread extends Thread{
        // The socket of the connect that made this thread; connect or disconnect may replace or
        // clear the manager's field meanwhile.
        private final Socket socket = mTcpSocket;
        /**
         * Synchronizes on the thread object, not on the manager, so it does not exclude connect or
         * disconnect. It connects its own socket, and starts reading only while that is still the
         * manager's.
         */
        synchronized  public void run() {
            try {
                InetSocketAddress addr = new InetSocketAddress(mHost, mPort);
                // Blocks this thread for up to 5000 milliseconds; a timeout or refusal throws and
                // is reported as CONNECT_FAILED below.
                socket.connect(addr,5000);
                // If connect or disconnect ran during the wait, mTcpSocket no longer refers to
                // this socket, so the attempt counts as failed even though this socket's own
                // connection succeeded.
                if(socket == mTcpSocket && socket.isConnected()){
                    if( mTcpReadThread ==null){
                        mTcpReadThread= new TcpReadThread();
                        mTcpReadThread.setName("TCP Reader");
                        mTcpReadThread.setPriority(Thread.MIN_PRIORITY);
                    }
                    if( mTcpReadThread !=null ){
                        mTcpReadThread.start();
                    }
                    if(mEvent !=null){
                        mEvent.OnPortEvent(EPortType.PORT_TYPE_TCP,EPortEven.PORT_EVENT_CONNECTED,0,null,"connected");
                    }
                    System.err.println("连接成功!");
                }else{
                    System.err.println("连接失败!");
                    if(mEvent !=null){
                        mEvent.OnPortEvent(EPortType.PORT_TYPE_TCP,EPortEven.PORT_EVENT_CONNECT_FAILED,0,null,"connected failed");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                if(mEvent !=null){
                    mEvent.OnPortEvent(EPortType.PORT_TYPE_TCP,EPortEven.PORT_EVENT_CONNECT_FAILED,0,null,"connected failed");
                }
            }
        }
    }
    @Override
    public String toString() {
        return "ManagerTCP{" +
                "mHost='" + mHost + '\'' +
                ",mPort=" + mPort +
                '}';
    }
}
