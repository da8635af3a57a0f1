/*
 * Sets up a PR9200 reader by installing its type, name, reply, command, error and settings
 * handlers, then the tag callback and channel count.
 */
package com.jalrator.rfidlib.rfid.pr9200;

import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.EReaderType;
import com.jalrator.rfidlib.rfid.base.ITagEvent;

public class RfidPR9200Reader extends BaseReader {
    public RfidPR9200Reader(ITagEvent tag,int chanels) {
        this.type = EReaderType.READER_TYPE_PR9200;
        this.name = "PR9200";    // 阅读器类型

        this.ack = new RfidPR9200Ack(this);
        this.cmd = new RfidPR9200Cmd(this);
        this.err = new RfidPR9200Err();
        this.set = new RfidPR9200Set();

        // This must follow the creation of the ack handler above, since that handler receives the
        // tag callback.
        this.ack.setTagEvent(tag);           // 注册标签事件处理器
        this.setChannels(chanels);
    }
}
