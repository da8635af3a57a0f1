/*
 * Ties one reader module's ack, cmd, err and set objects together and tracks which antenna
 * channels are enabled. The enabled mask and the channel count are turned into a list of channel
 * indices, which getNextAntenna walks round-robin. Both setters and setupUpdate rebuild that list.
 * Channels, antennas and the nested settings object are persisted.
 */
package com.jalrator.rfidlib.rfid.base;

import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.rfid.IRfidEvent;

import java.util.ArrayList;
import java.util.List;

public class BaseReader implements ISettingEven {

    private static final String TAG = BaseReader.class.getSimpleName();
    private static final boolean DEBUG = false;

    protected EReaderType type;
    protected String name = TAG;
    public BaseAck ack;
    public BaseCmd cmd;
    public BaseErr err;
    public BaseSet set;

    /**
     * Bit n enables channel n. The default enables channels 0 to 15, but only bits below channels
     * are used.
     */
    private long antennas = 0xFFFF;//< 当前天线集合的掩码
    private int antennaIndex = 0;
    private int channels = 1;//< 通道总数

    public int  battery = 0;//< 当前电池

    /**
     * The constructor does not fill this list, so a new reader returns 0 from getNextAntenna and
     * getAntennaCount until a setter or setupUpdate runs.
     */
    private List<Integer> listAntenna = new ArrayList<>();

    public EReaderType getType() {
        return type;
    }
    public String getName() {
        return name;
    }

public BaseReader()
    {

    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
        resetAntenna();
    }

    /**
     * The shift is on an int, so Java uses ch modulo 32: a ch of 33 tests bit 1.
     */
    public boolean checkAntennas(int ch) {
        return (antennas & (1 << ch)) != 0;
    }

    public long getAntennas() {
        return antennas;
    }

    public void setAntennas(long enabledAtennas) {
        this.antennas = enabledAtennas;
        resetAntenna();
    }

    /**
     * Example: channels 4 with antennas 0b1010 gives the list [1, 3], and the rotation restarts
     * from its first entry.
     */
    private void resetAntenna() {
        antennaIndex = 0;
        listAntenna.clear();
        for (int i = 0; i < channels; ++i)
        {
            if((antennas & (1 << i)) != 0 )
                listAntenna.add(i);
        }
    }

    /**
     * With the list [1, 3], successive calls return 1, 3, 1, 3. An empty list yields channel 0.
     */
    public int getNextAntenna() {
        if(listAntenna.size() > 0) {
            return listAntenna.get(antennaIndex++ % listAntenna.size());
        }
        return 0;
    }

    public int getAntennaCount() {
        return  listAntenna.size();
    }

    /**
     * Forwards to ack, so ack must be assigned before this is called.
     */
    public void setEvent(IRfidEvent eventProc)
    {
        ack.setRfidEvent(eventProc);
    }

    public IRfidEvent getEvent()
    {
      return  ack.getRfidEvent();
    }

    public boolean checkData(DataPipe dp){
        return ack.checkData(dp);

    }


    public BaseAck getAck() {
        return ack;
    }
    public BaseCmd getCmd() {
        return cmd;
    }
    public BaseSet getSet() {
        return set;
    }
    public BaseErr getErr() {
        return err;
    }

    /**
     * The storage key joins the concrete class name with name, which keeps readers of different
     * types or names apart.
     */
    public void setupUpdate(Context c, boolean isWrite) {
        SetupReadWrite s = new SetupReadWrite(c,isWrite, getClass().getName() + name);
        OnSetupUpdate(s);
        resetAntenna();
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite s) {
        channels = s.readWrite("channels", channels);
        antennas = s.readWrite("antennas", antennas);
        //读写变量
        if (null != set) {
            s.push("set");
            set.OnSetupUpdate(s);
            s.pop();
        }
    }

    @Override
    public String toString() {
        return "Reader{" +
                "type=" + type +
                ",name='" + name + '\'' +
                ",ack=" + ack +
                ",cmd=" + cmd +
                ",err=" + err +
                ",ch=" + channels + '}';
    }
}
