/*
 * Builds one RFID reader setup from a reader protocol and a transport port, and drives its
 * periodic inventory polling. Each constructor creates an RfidManager and a PortManager, connects
 * the port and hands it to the manager, which receives the command byte arrays queued by the
 * portWrite methods. A private Handler runs a self-rescheduling inventory tick: start and resume
 * post it, pause and stop end it, and the first tick sends reset and init. The tag operations
 * pause polling, select a tag by EPC and queue waiting writes, and they leave polling paused until
 * resume is called.
 */
package com.jalrator.rfidlib;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.comm.StringUtils;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.IPortEvent;
import com.jalrator.rfidlib.port.PortBase;
import com.jalrator.rfidlib.port.PortManager;
import com.jalrator.rfidlib.rfid.IRfidEvent;
import com.jalrator.rfidlib.rfid.RfidManager;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.EReaderType;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class RfidSystem implements ISettingEven
{
    private static final String TAG = "RfidSystem";
    private static final boolean DEBUG = false;

    /**
     * What codes for the private Handler: the inventory tick, and a timeout message that keeps
     * re-posting itself along with an inventory tick.
     */
    private final int MSG_CMD_INVENTORY = 1000;
    private final int MSG_CMD_TIMEOUT = 2000;
    private String name = TAG;
    private PortManager portManager;
    private RfidManager rfidManager;
    /**
     * Counts running inventory ticks; ticks where this counter is a multiple of 8 (0, 8, 16, ...)
     * switch antennas instead of inventorying.
     */
    private int antennaDelay = 0;
    public PortManager getPortManager()
    {
        return portManager;
    }
    public RfidManager getRfidManager()
    {
        return rfidManager;
    }
    /**
     * Picks the port, reader and channel count from the device type, starting from BLE, M100 and
     * one channel. H1, H2, H7, J1, the G models and DEV_TYPE_UNKNOW keep those defaults. For
     * example, DEV_TYPE_R8 gives UART, R2000 and 8 channels.
     */
    public RfidSystem(Context context , EDeviceType type , IRfidEvent event)
    {
        EPortType USE_RFID_PORT = EPortType.PORT_TYPE_BLE;
        EReaderType USE_RFID_READER = EReaderType.READER_TYPE_M100;
        int USE_RFID_CHANNELS = 1;
        switch (type)
        {
            case DEV_TYPE_H1:
            case DEV_TYPE_H2:
                break;
            case DEV_TYPE_H3:
                USE_RFID_PORT = EPortType.PORT_TYPE_BLE;
                USE_RFID_READER = EReaderType.READER_TYPE_R2000;
                break;
            case DEV_TYPE_H5:
                USE_RFID_PORT = EPortType.PORT_TYPE_STREAM;
                USE_RFID_READER = EReaderType.READER_TYPE_M100;
                break;
            case DEV_TYPE_H6:
            case DEV_TYPE_H8:
            case DEV_TYPE_H9:
            case DEV_TYPE_H10:
                USE_RFID_PORT = EPortType.PORT_TYPE_UART;
                USE_RFID_READER = EReaderType.READER_TYPE_R2000;
                break;
            case DEV_TYPE_H7:
                break;
            case DEV_TYPE_R1:
                USE_RFID_PORT = EPortType.PORT_TYPE_UART;
                USE_RFID_READER = EReaderType.READER_TYPE_R2000;
            break;
            case DEV_TYPE_R4:
                USE_RFID_PORT = EPortType.PORT_TYPE_UART;
                USE_RFID_READER = EReaderType.READER_TYPE_R2000;
                USE_RFID_CHANNELS = 4;
                break;
            case DEV_TYPE_R8:
                USE_RFID_PORT = EPortType.PORT_TYPE_UART;
                USE_RFID_READER = EReaderType.READER_TYPE_R2000;
                USE_RFID_CHANNELS = 8;
                break;
            case DEV_TYPE_R16:
                USE_RFID_PORT = EPortType.PORT_TYPE_UART;
                USE_RFID_READER = EReaderType.READER_TYPE_R2000;
                USE_RFID_CHANNELS = 16;
                break;
            case DEV_TYPE_J1:
            break;
            case DEV_TYPE_J4:
                USE_RFID_PORT = EPortType.PORT_TYPE_UART;
                USE_RFID_READER = EReaderType.READER_TYPE_J2000;
                USE_RFID_CHANNELS = 4;
            break;
            case DEV_TYPE_J8:
                USE_RFID_PORT = EPortType.PORT_TYPE_UART;
                USE_RFID_READER = EReaderType.READER_TYPE_J2000;
                USE_RFID_CHANNELS = 8;
            break;
            case DEV_TYPE_J16:
                USE_RFID_PORT = EPortType.PORT_TYPE_UART;
                USE_RFID_READER = EReaderType.READER_TYPE_J2000;
                USE_RFID_CHANNELS = 16;
            break;
            case DEV_TYPE_G1:
            case DEV_TYPE_G4:
            case DEV_TYPE_G8:
            case DEV_TYPE_G16:
                break;
            case DEV_TYPE_D1:
            case DEV_TYPE_D2:
                USE_RFID_READER = EReaderType.READER_TYPE_R2000;
                USE_RFID_PORT = EPortType.PORT_TYPE_UART;
                USE_RFID_CHANNELS = 4;
                break;
            case DEV_TYPE_T1:
                USE_RFID_PORT = EPortType.PORT_TYPE_UART;
                USE_RFID_READER = EReaderType.READER_TYPE_M100;
                break;
        }

        // Every constructor follows the same order: create both managers, configure the reader,
        // call connect on the port, then give the port to the rfid manager.
        rfidManager = new RfidManager(context , USE_RFID_READER , USE_RFID_CHANNELS);
        portManager = new PortManager(context , USE_RFID_PORT);

        BaseReader reader = rfidManager.getReader();
        reader.setChannels(USE_RFID_CHANNELS);
        reader.setEvent(event);

        PortBase port = portManager.getPort();
        port.connect();

        rfidManager.setPort(port);

    }
    /**
     * Same wiring as the device-type constructor, but the reader type, port type and channel count
     * are passed in directly.
     */
    public RfidSystem(Context context, EReaderType readerType, EPortType portType, int channel , IRfidEvent event)
    {
        rfidManager = new RfidManager(context , readerType , channel);
        portManager = new PortManager(context , portType);

        BaseReader reader = rfidManager.getReader();
        reader.setChannels(channel);
        reader.setEvent(event);

        PortBase port = portManager.getPort();
        port.connect();

        rfidManager.setPort(port);
    }

    public RfidSystem(Context context, EReaderType readerType, EPortType portType, int channel , IRfidEvent evRfid, IPortEvent evPort)
    {
        rfidManager = new RfidManager(context , readerType , channel);
        portManager = new PortManager(context , portType);

        BaseReader reader = rfidManager.getReader();
        reader.setChannels(channel);
        reader.setEvent(evRfid);

        PortBase port = portManager.getPort();
        port.connect();

        rfidManager.setPort(port);
        // Also registers a port event listener on the port manager, after the port has been handed
        // over.
        portManager.setPortEvent(evPort);

    }

    /**
     * Reader and port are described by configuration strings that the managers interpret. No
     * channel count is set here. The port listener goes both to the manager and directly to the
     * port before connect.
     */
    public RfidSystem(Context context, String rfidConfig, String portConfig, IRfidEvent rfidEvent, IPortEvent portEvent)
    {
        rfidManager = new RfidManager(context , rfidConfig);
        portManager = new PortManager(context , portConfig);

        BaseReader reader = rfidManager.getReader();
        reader.setEvent(rfidEvent);
        portManager.setPortEvent(portEvent);

        PortBase port = portManager.getPort();
        port.setEvent(portEvent);
        port.connect();

        rfidManager.setPort(port);
    }
    /**
     * Queues one command on the manager; a null array is ignored, and an empty one is reported on
     * standard error and dropped.
     */
    public void portWrite(byte[] array)
    {
        if (array == null) return;
        if (array.length == 0)
        {
            System.err.println("array len is 0");
            return;
        }
        rfidManager.putCmd(array);
    }
    /**
     * Queues the arrays in list order; a null or empty list does nothing, but the elements
     * themselves are passed on unchecked.
     */
    public void portWrite(List<byte[]> list)
    {
        if (list == null) return;
        if (list.size() == 0) return;
        for (byte[] e : list)
        {
            rfidManager.putCmd(e);
        }
    }
    /**
     * wait is passed straight to putCmd; the tag operations below use true for every step.
     */
    public void portWrite(byte [] array , boolean wait)
    {
        if (array == null) return;
        if (array.length == 0) return;
        rfidManager.putCmd(array , wait);
    }
    public void portWrite(byte [] array, int waitTime)
    {
        if (array == null) return;
        if (array.length == 0) return;
        rfidManager.putCmd(array, waitTime);
    }
    /**
     * Converts the text with StringUtils.String2Array before queueing it; null or empty text is
     * ignored.
     */
    public void portWriteText(String hexText)
    {
        if (hexText == null) return;
        if (hexText.isEmpty()) return;
        rfidManager.putCmd(StringUtils.String2Array(hexText));
    }
    public void portWriteText(String hexText, int waitTime)
    {
        if (hexText == null) return;
        if (hexText.isEmpty()) return;
        rfidManager.putCmd(StringUtils.String2Array(hexText), waitTime);
    }

    /**
     * Volatile because pause and resume set it on the caller's thread while the Handler thread
     * reads it.
     */
    private volatile boolean isPause = false;
    /**
     * Set by the first inventory tick once it has queued reset and init; setInit(false) makes the
     * next tick send both again.
     */
    private boolean isInit = false;

    public boolean getInit()
    {
        return this.isInit;
    }
    public void setInit(boolean init)
    {
        isInit = init;
    }
    /**
     * Inventory polling loop: each tick queues at most two commands and schedules the next tick
     * itself.
     */
    private final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                default:
                    break;
                case MSG_CMD_INVENTORY://庫存
                {
                    // While paused, the tick neither sends nor reschedules, so the loop stays
                    // stopped until resume posts a new tick.
                    if (isPause) break;
                    BaseReader reader = rfidManager.getReader();
                    BaseCmd cmd = reader.getCmd();
                    reader.getSet().checkData();
                    // The first tick only prepares the reader (reset, then init) and sends no
                    // inventory in that tick.
                    if (!isInit)
                    {
                        isInit = true;
                        portWrite(cmd.rfid_reset());
                        portWrite(cmd.rfid_init());
                    }
                    else
                    {
                        // When isRunning is false the tick sends nothing, but it still reschedules
                        // below.
                        if (rfidManager.isRunning)
                        {
                            // Uses the counter's old value: values that are not multiples of 8
                            // send an inventory with inventory_times, and the others move to the
                            // next antenna. With one channel those ticks send nothing, so seven
                            // ticks in eight inventory.
                            if (antennaDelay++%8 != 0)
                            {
                                portWrite(cmd.rfid_inventory(reader.getSet().inventory_times));
                            }
                            else if (reader.getChannels() > 1)
                            {
                                portWrite(cmd.rfid_set_antenna(reader.getNextAntenna()));
                            }
                        }
                    }
                    // Clears any other pending tick, such as one posted by resume or by the
                    // timeout message, so that only the delayed tick posted next stays queued.
                    removeMessages(MSG_CMD_INVENTORY);
                    // The interval is 1000 / scan_times ms with integer division: 4 gives 250 ms
                    // and 3 gives 333 ms; zero or negative scan_times falls back to 20 ms.
                    if (reader.getSet().scan_times >= 1)
                    {
                        sendEmptyMessageDelayed(MSG_CMD_INVENTORY,1000 / reader.getSet().scan_times);//1秒掃描/掃描次數
                    }
                    else
                    {
                        sendEmptyMessageDelayed(MSG_CMD_INVENTORY,20);
                    }
                }
                break;
                case MSG_CMD_TIMEOUT://發送超時
                {
                    // Each time it fires it reschedules itself one second out and posts an
                    // immediate inventory tick, so once posted it repeats until removed.
                    sendEmptyMessageDelayed(MSG_CMD_TIMEOUT, 1000);
                    sendEmptyMessage(MSG_CMD_INVENTORY);
                }
                break;
            }
        }
    };
    public void start()
    {
        // isRunning is set before posting so the tick sees it; if the reader is not yet
        // initialised, the first tick still only sends reset and init.
        rfidManager.isRunning = true;
        handler.sendEmptyMessage(MSG_CMD_INVENTORY);
    }

    public void stop()
    {
        // Pending ticks are removed first, then the queue is cleared, and only then is the stop
        // command queued, so clearing cannot drop it.
        handler.removeMessages(MSG_CMD_INVENTORY);
        rfidManager.isRunning = false;
        rfidManager.cleanCmd();
        BaseReader reader = rfidManager.getReader();
        BaseCmd cmd = reader.getCmd();
        rfidManager.putCmd(cmd.rfid_stop());
    }

    public synchronized void pause()
    {
        // Clearing drops inventory commands that are already queued; the loop ends at its next
        // tick because isPause is checked first.
        isPause = true;
        rfidManager.cleanCmd();
    }

    public synchronized void resume()
    {
        isPause = false;
        // Posts an immediate tick; that tick's removeMessages keeps the loop from doubling if an
        // older tick is still pending.
        handler.sendEmptyMessage(MSG_CMD_INVENTORY);
    }

    /**
     * 標簽改碼
     * @param tag 標簽
     * @param newEpc 新編碼
     * @param MAX_COUNT 最大重發次數
     * @param BLOCK_SIZE 塊大小
     * @return 是否成功
     */
    public synchronized boolean tagChangeEPC(TagItem tag , String newEpc , int MAX_COUNT , int BLOCK_SIZE)
    {
        byte [] array = null;
        RfidManager manager = this.getRfidManager();
        BaseReader reader = manager.getReader();
        BaseCmd cmd = reader.getCmd();

        // Polling is paused and the queue emptied before stop and select are sent with wait set,
        // so no inventory command mixes into the write sequence. Polling stays paused after
        // return; call resume to restart it.
        pause();
        manager.cleanCmd();
        this.portWrite(cmd.rfid_stop() , true);
        this.portWrite(cmd.rfid_set_select(1, 0, tag.epc) , true);
        //
        try
        {
            // Encodes the new EPC with SDK.TAG_CHARSET; if that charset is unsupported, the
            // platform default encoding is used instead.
            array = newEpc.getBytes(SDK.TAG_CHARSET);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        if (array == null) array = newEpc.getBytes();

        //標簽長度為2字節的整数倍
        if (array.length % 2 != 0)
        {
            // Pads with one trailing zero byte, so an 11-byte EPC becomes 12 bytes.
            byte[] newArray = new byte[array.length + 1];
            System.arraycopy(array, 0, newArray, 0, array.length);
            array = newArray;
        }

        // Repeats the whole select-and-write sequence MAX_COUNT times without checking replies.
        // With a MAX_COUNT of 0 nothing is written, but the tag is still deselected and removed.
        for (int i = 0; i < MAX_COUNT; i++)
        {
            // The select is re-sent on every pass, still matching the tag's old EPC.
            this.portWrite(cmd.rfid_set_select(1, 0, tag.epc) , true);

            if (array.length <= BLOCK_SIZE)
            {
                // When the EPC fits in one block, no separate PC write is issued.
                this.portWrite(cmd.rfid_write(0 , 1, -1, array) , true);
            }
            else
            {
                //備份數據長度
                int len = array.length;

                byte[] arrayPC = new byte[2];
                // Sets the PC word's high byte to the EPC length in words, ((length + 1) / 2) << 3 |
                // 0x04; for 12 bytes that is 6 << 3 | 4 = 0x34.
                arrayPC[1] = (byte) (((array.length + 1) / 2) << 3 | 0x04);
                this.portWrite(cmd.rfid_write(0, 1, 2, arrayPC) , true);

                // Walks the blocks from the end: for 12 bytes with BLOCK_SIZE 4, bytes 8–11 go to
                // offset 4, bytes 4–7 to offset 8 and bytes 0–3 to offset 12. A shorter final
                // chunk comes from the start of the array.
                while (len > 0)
                {
                    int blockSize = Math.min(len, BLOCK_SIZE);
                    byte[] aBlock = new byte[blockSize];
                    // Blocks are taken from the end of the array first. The array goes out
                    // reversed (putMsb), so each offset is 4 plus where the block starts on the
                    // wire: the last block of the array is written at offset 4.
                    System.arraycopy(array, len - blockSize, aBlock, 0, blockSize);
                    this.portWrite(cmd.rfid_write(0, 1, 4 + (array.length - (len - blockSize) - aBlock.length), aBlock) , true);
                    len -= blockSize;
                }
            }
        }

        // Clears the selection with a null EPC and drops the old tag from the manager's list.
        this.portWrite(cmd.rfid_set_select(1, 0, null) , true);
        manager.remove(tag);

        // Returns true on every path; no device reply is inspected here.
        return true;
    }

    /**
     * 標簽殺除
     * @param tag 標簽
     * @return 是否成功
     */
    public synchronized boolean tagKillTag(TagItem tag)
    {
        BaseReader reader = this.getRfidManager().getReader();
        BaseCmd cmd = reader.getCmd();

        // Same pause, clear, stop and select preamble as tagChangeEPC; polling stays paused
        // afterwards.
        this.pause();
        this.getRfidManager().cleanCmd();
        this.portWrite(cmd.rfid_stop() , true);
        this.portWrite(cmd.rfid_set_select(1, 0, tag.epc) , true);
        byte [] pwd = {(byte) 0x01,(byte) 0x01,(byte) 0x01,(byte) 0x01};
        ByteStream bs = new ByteStream(pwd);
        // Writes the four password bytes to the access-password bank at offset 0; the kill command
        // then passes the same four bytes packed into one int.
        portWrite(cmd.rfid_write(BaseCmd.mAccessPassword, 0, 0, bs.getData()) , true);
        portWrite(cmd.rfid_kill(0x01010101), true);
        return true;
    }

    public void setupUpdate(Context context , boolean write)
    {
        // name is never reassigned in this class, so every instance passes the same
        // class-name-plus-TAG key to SetupReadWrite.
        SetupReadWrite srw = new SetupReadWrite(context , write, this.getClass().getName() + name);
        srw.readWrite("rfidSystem" , this);
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite s)
    {
        // The rfid manager's section comes first, then the port manager's, and each push is
        // matched by a pop before the next section starts.
        s.push("rfidManager");
        rfidManager.OnSetupUpdate(s);
        s.pop();

        s.push("portManager");
        portManager.OnSetupUpdate(s);
        s.pop();
    }
}
