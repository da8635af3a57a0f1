/*
 * Builds a reader whose ack decoder, command builder, error table and settings belong to this
 * device type, then hands the tag event to the ack decoder and sets the channel count.
 */
package com.jalrator.rfidlib.rfid.g2000;

import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.EReaderType;
import com.jalrator.rfidlib.rfid.base.ITagEvent;

public class RfidG2KReader extends BaseReader {

    public RfidG2KReader(ITagEvent event,int channels) {
        type = EReaderType.READER_TYPE_G2000;
        name = "G2000";
        ack = new RfidG2KAck(this);
        cmd = new RfidG2KCmd(this);
        err = new RfidG2KErr();
        set = new RfidG2KSet();

        ack.setTagEvent(event);
        setChannels(channels);
    }

}
