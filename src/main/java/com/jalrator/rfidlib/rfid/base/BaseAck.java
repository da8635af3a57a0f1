/*
 * Decodes replies from an RFID module. checkData asks the subclass's findPackage to locate one
 * frame in the incoming DataPipe, fills an array sized to that frame through pipeOut, and hands
 * the body to checkParser. Subclasses also supply parser and convertLocalToCommon. The RFID and
 * tag event listeners are stored here for subclasses to fetch, and reader points back to the
 * owning reader.
 */
package com.jalrator.rfidlib.rfid.base;

import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.rfid.IRfidEvent;

public abstract class BaseAck {

    public static final int RESPONSE_TYPE_ERROR 			= -1;//错误包
    public static final int RESPONSE_TYPE_SUCCESS 		= 0;//成功应答包
    public static final int RESPONSE_TYPE_RESPONSE 		= 1;//应答包，
    public static final int RESPONSE_TYPE_NOTIFY 		= 2;//通知包，
    public static final int RESPONSE_TYPE_WARING 		= 3;//警报包，

    /**
     * Frame location returned by findPackage. checkData uses posEnd as the frame size and posHead
     * as the offset where the body starts.
     */
    public static class FindResult
    {
        public int 		posHead;
        public int 		posEnd;
        public int 		posLen;
    }


    private IRfidEvent rfidEvent;
    private ITagEvent tagEvent;
    public BaseReader reader;
    protected int errorCode = 0;


    protected ITagEvent getTagEvent() {
        return tagEvent;
    }

    public void setTagEvent(ITagEvent tagEvent) {
        this.tagEvent = tagEvent;
    }

    public void setRfidEvent(IRfidEvent rfidEvent) {
        this.rfidEvent = rfidEvent;
    }

    public IRfidEvent getRfidEvent() {
        return rfidEvent;
    }


    protected BaseAck(BaseReader v)
    {
        this.reader = v;

    }
    protected abstract FindResult findPackage(DataPipe pipe, int size);

    public abstract Object parser(int cmd, int errCode, byte[] data);

    public abstract int convertLocalToCommon(int cmd);


    public boolean checkData(DataPipe dp) {
        FindResult result = findPackage(dp, dp.size());
        if(result != null)
        {
            // Example: posHead 3 and posEnd 10 give a 10-byte array and a 7-byte body starting at
            // index 3. The method returns true whenever a frame is found, whatever checkParser
            // returns.
            byte[] pkg = new byte[result.posEnd];
            dp.pipeOut(pkg);
            checkParser(pkg, result.posHead, result.posEnd - result.posHead);
            return true;
        }

        return false;
    }


    protected abstract int checkParser(byte[] pkg, int head, int bodyLength);

    @Override
    public String toString() {
        return "Ack{" +
                "errorCode=" + errorCode +
                '}';
    }
}
