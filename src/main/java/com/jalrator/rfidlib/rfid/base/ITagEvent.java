package com.jalrator.rfidlib.rfid.base;

import com.jalrator.rfidlib.rfid.TagItem;

/**
 * Callbacks for tags seen during inventory and for the results of read commands.
 */
public interface ITagEvent {

    /**
     * 读取到TAG事件
     * @param type  应答帧的类型或读写器地址
     * @param cmd  应答帧的命令码
     * @param tag  盘存的标签ID，ID格式请参考TagItem的说明
     */
    void onRfidInventory(int type, int cmd, TagItem tag);

    /**
     *
     * @param bank  读取的存储区(memBank)
     * @param epc 对应命令的EPC列表，暂时保留
     * @param data 对应命令的DATA列表
     * @param error 错误码，参考错误码表，或者错误描述表
     */
    void onRfidRead(int bank,byte[] epc,byte[] data,int error);
}
