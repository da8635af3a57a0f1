package com.jalrator.rfidlib.comm;

/**
 * ClassName: ISettingEven
 * Function: 存储数据更新的函数.
 */
public interface ISettingEven
{
    /**
     * Called by SetupReadWrite.readWrite(String, ISettingEven) while the name is pushed, so nested
     * keys carry that prefix.
     */
    public abstract void OnSetupUpdate(SetupReadWrite writer);
}
