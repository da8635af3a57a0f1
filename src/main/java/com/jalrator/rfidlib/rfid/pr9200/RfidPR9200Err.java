/*
 * Turns a numeric status code reported for a PR9200 reader operation into a Chinese message by
 * overriding the base class's format method. The constants hold the codes. format matches its
 * argument against them in a switch and returns the matching text, or the default unknown-command
 * text for anything else.
 */
package com.jalrator.rfidlib.rfid.pr9200;

import com.jalrator.rfidlib.rfid.base.BaseErr;

public class RfidPR9200Err extends BaseErr {
    public final static int ERR_M100_CODE=0x0F;
    public final static int ERR_M100_NO_ERROR=0;
    public final static int ERR_M100_INVENTORY_FAIL=0x15;
    public final static int ERR_M100_ACCESS_FAIL=0x16;
    public final static int ERR_M100_COMMAND=0x17;
    public final static int ERR_M100_FHSS_FAIL=0x20;
    /**
     * Read, write, lock and kill each have a FAIL code and a separate ERROR code with its own
     * message. The ERROR codes, like the NXP code, all end in hex digit F.
     */
    public final static int ERR_M100_READ_FAIL=0x09;
    public final static int ERR_M100_READ_ERROR=0xAF;
    public final static int ERR_M100_WRITE_FAIL=0x10;
    public final static int ERR_M100_WRITE_ERROR=0xBF;
    public final static int ERR_M100_LOCK_FAIL=0x13;
    public final static int ERR_M100_LOCK_ERROR=0xCF;
    public final static int ERR_M100_KILL_FAIL=0x12;
    public final static int ERR_M100_KILL_ERROR=0xDF;
    public final static int ERR_M100_READ_PROTECT_FAIL=0x2A;
    public final static int ERR_M100_RESET_PROTECT_FAIL=0x2B;
    public final static int ERR_M100_CHANGE_EAS_FAIL=0x1B;
    public final static int ERR_M100_NXP_ERROR=0xEF;            // EF

    @Override
    public String format(int err) {
        // This default covers any value without a case, such as 0x30 or a negative code.
        // ERR_M100_CODE (0x0F) also has no case, so it yields this text too.
        String strError="未知命令";
        // Only exact matches count, so a code must equal one of the constants. No masking or range
        // check is applied first.
        switch(err) {
            case ERR_M100_NO_ERROR:
                strError = "没有错误";
                break;
            case ERR_M100_INVENTORY_FAIL :
                strError = "没有标签或者校验错误";
                break;
            case ERR_M100_ACCESS_FAIL :
                strError = "密码错误";
                break;
            case ERR_M100_COMMAND :
                strError = "命令错误";
                break;
            case ERR_M100_FHSS_FAIL :
                strError = "信道被占用";
                break;
            case ERR_M100_READ_FAIL :
                strError = "读取失败";
                break;
            case ERR_M100_READ_ERROR :
                strError = "读取错误";
                break;
            case ERR_M100_WRITE_FAIL :
                strError = "写入失败";
                break;
            case ERR_M100_WRITE_ERROR :
                strError = "写入错误";
                break;
            case ERR_M100_LOCK_FAIL :
                strError = "锁定失败";
                break;
            case ERR_M100_LOCK_ERROR :
                strError = "锁定错误";
                break;
            case ERR_M100_KILL_FAIL :
                strError = "灭活失败";
                break;
            case ERR_M100_KILL_ERROR :
                strError = "灭活错误";
                break;
            case ERR_M100_READ_PROTECT_FAIL :
                strError = "读保护失败";
                break;
            case ERR_M100_RESET_PROTECT_FAIL :
                strError = "复位保护失败";
                break;
            case ERR_M100_CHANGE_EAS_FAIL :
                strError = "改变EAS失败";
                break;
            case ERR_M100_NXP_ERROR :
                strError = "NXP错误";
                break;
        }
        return (strError);
    }
}
