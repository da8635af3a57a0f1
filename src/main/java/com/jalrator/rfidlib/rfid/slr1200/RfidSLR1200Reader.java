/*
 * Builds an SLR1200 reader. The constructor fills the BaseReader fields: type, name, and the ack,
 * command, error and settings helpers.
 */
package com.jalrator.rfidlib.rfid.slr1200;

import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.EReaderType;
import com.jalrator.rfidlib.rfid.base.ITagEvent;

@SuppressWarnings({"StringBufferMayBeStringBuilder", "StringConcatenationInLoop"})
public class RfidSLR1200Reader extends BaseReader {

    // The ack and cmd helpers receive this reader. ack is created before setTagEvent so tag
    // callbacks reach tagevent, and max is passed to setChannels.
    public RfidSLR1200Reader(ITagEvent tagevent, int max ) {
        type = EReaderType.READER_TYPE_SLR1200;
        name = "SLR1200";
        ack = new RfidSLR1200Ack(this);
        cmd = new RfidSLR1200Cmd(this);
        err = new RfidSLR1200Err();
        set = new RfidSLR1200Set();
        ack.setTagEvent(tagevent);
        setChannels(max );
    }

}
