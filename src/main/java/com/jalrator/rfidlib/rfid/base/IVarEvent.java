package com.jalrator.rfidlib.rfid.base;

import com.jalrator.rfidlib.bytes.ByteObject;

/**
 * Receives changes made through BaseSet.PropertyChange.
 */
public interface IVarEvent {

    /**
     * 当参数改变的时候响应
     *
     * @param sender 调用的发送器
     * @param isReadAction 是读动作还是写动作
     * @param property  处理的属性
     * @param newValue  新属性值
     */
    void OnValueChangeEvent(BaseSet sender, boolean isReadAction, ByteObject property, Object newValue);
}
