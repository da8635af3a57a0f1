/*
 * Builds an SLR5300 reader from its Ack, Cmd, Err and Set objects and registers the tag listener
 * on the Ack, so the tags it decodes reach that listener.
 */
package com.jalrator.rfidlib.rfid.slr5300;

import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.EReaderType;
import com.jalrator.rfidlib.rfid.base.ITagEvent;

public class RfidSLR5300Reader extends BaseReader {
    public RfidSLR5300Reader(ITagEvent event, int channels) {
        type = EReaderType.READER_TYPE_SLR5600;
        name = "SLR5300";
        ack = new RfidSLR5300Ack(this);
        cmd = new RfidSLR5300Cmd(this);
        err = new RfidSLR5300Err();
        set = new RfidSLR5300Set();

        ack.setTagEvent(event);
        setChannels(channels);
    }
}
