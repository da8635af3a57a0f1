package com.jalrator.rfidlib.rfid.base;

import com.jalrator.rfidlib.rfid.TagItem;

/**
 * Callbacks for tags seen during inventory and for the results of read commands.
 */
public interface ITagEvent {

    /**
     * 读取到TAG事件
     * @param antenna  盘存的天线ID
     * @param rssi  盘存的强度值
     * @param tag  盘存的标签ID，ID格式请参考TagItem的说明
     */
    void onRfidInventory(int antenna, int rssi, TagItem tag);

    /**
     *
     * @param antenna  盘存的天线ID
     * @param epc 对应命令的EPC列表，暂时保留
     * @param data 对应命令的DATA列表
     * @param error 错误码，参考错误码表，或者错误描述表
     */
    void onRfidRead(int antenna,byte[] epc,byte[] data,int error);
}
