/*
 * Builds a J2000 reader by placing the J2000 reply parser, command builder, error table and
 * settings in the base reader's fields, then registers the tag event on the parser and sets the
 * channel count.
 */
package com.jalrator.rfidlib.rfid.j2000;

import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.EReaderType;
import com.jalrator.rfidlib.rfid.base.ITagEvent;

public class RfidJ2KReader extends BaseReader {

    public RfidJ2KReader(ITagEvent event, int channels)
    {
        type = EReaderType.READER_TYPE_J2000;
        name = "J2000";
        // ack must exist before setTagEvent is called on it in the next steps.
        ack = new RfidJ2KAck(this);
        cmd = new RfidJ2KCmd(this);
        err = new RfidJ2KErr();
        set = new RfidJ2KSet();
        ack.setTagEvent(event);

        setChannels(channels);
    }
}
