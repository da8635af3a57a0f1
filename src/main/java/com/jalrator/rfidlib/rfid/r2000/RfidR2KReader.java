package com.jalrator.rfidlib.rfid.r2000;

import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.BaseSet;
import com.jalrator.rfidlib.rfid.base.EReaderType;
import com.jalrator.rfidlib.rfid.base.ITagEvent;

public class RfidR2KReader extends BaseReader {

    /**
     * Wires the R2000 ack parser, command builder, error table and settings to this reader, and
     * routes tag callbacks to the given event.
     */
    public RfidR2KReader(ITagEvent event, int channels)
    {
        type = EReaderType.READER_TYPE_R2000;
        name = "R2000";
        ack = new RfidR2KAck(this);
        cmd = new RfidR2KCmd(this);
        err = new RfidR2KErr();
        set = new BaseSet();
        // Tag reports come in through the ack parser, so the event is set on it.
        ack.setTagEvent(event);

        // Applied last, once ack, cmd, err and set are assigned.
        setChannels(channels);
    }
}
