/*
 * Turns SLR5300 reply status codes into Chinese messages. The reply parser calls format when a
 * frame carries a nonzero status and sends the text with its error response, so these messages are
 * what the reader listener shows for failed commands.
 */
package com.jalrator.rfidlib.rfid.slr5300;

import com.jalrator.rfidlib.rfid.base.BaseErr;

public class RfidSLR5300Err extends BaseErr {

    public static final int ERR_SLR5300_CODE = 15;

    /**
     * Status codes as they arrive in the two status bytes of a reply frame; the values are mixed
     * decimal and hexadecimal literals.
     */
    public static final int ERR_SLR5300_NO_ERROR = 0;
    public static final int ERR_SLR5300_INVENTORY_FAIL = 0x15;
    public static final int ERR_SLR5300_ACCESS_FAIL = 0x16;
    public static final int ERR_SLR5300_COMMAND = 0x17;
    public static final int ERR_SLR5300_FHSS_FAIL = 0x20;
    
    /**
     * Read, write, lock and kill each have a FAIL code and a separate ERROR code, and each code
     * gets its own message.
     */
    public static final int ERR_SLR5300_READ_FAIL = 0x09;
    public static final int ERR_SLR5300_READ_ERROR = 0xAF;
    public static final int ERR_SLR5300_WRITE_FAIL = 0x10;
    public static final int ERR_SLR5300_WRITE_ERROR = 0xBF;
    public static final int ERR_SLR5300_LOCK_FAIL = 0x13;
    public static final  int ERR_SLR5300_LOCK_ERROR = 0xCF;
    public static final int ERR_SLR5300_KILL_FAIL = 0x12;
    public static final int ERR_SLR5300_KILL_ERROR = 0xDF;

    public static final int ERR_SLR5300_READ_PROTECT_FAIL = 0x2A;
    public static final int ERR_SLR5300_RESET_PROTECT_FAIL = 0x2B;
    public static final int ERR_SLR5300_CHANGE_EAS_FAIL = 0X1B;
    public static final int ERR_SLR5300_NXP_ERROR = 0xEF;


    @Override
    public String format(int code) {
        switch (code) {
            case ERR_SLR5300_NO_ERROR:
                return "没有错误";
           case ERR_SLR5300_INVENTORY_FAIL:
                return "没有标签或者校验错误";
            case    ERR_SLR5300_ACCESS_FAIL:
               return "密码错误";
            case   ERR_SLR5300_COMMAND:
               return "命令错误";
             case ERR_SLR5300_FHSS_FAIL:
                return "信道被占用";

            case ERR_SLR5300_READ_FAIL:
                return "读取失败";
            case ERR_SLR5300_READ_ERROR:
                return "读取错误";
            case ERR_SLR5300_WRITE_FAIL:
                return "写入失败";
            case ERR_SLR5300_WRITE_ERROR:
                return "写入错误";
            case ERR_SLR5300_LOCK_FAIL:
                return "锁定失败";
            case ERR_SLR5300_LOCK_ERROR:
                return "锁定错误";
            case ERR_SLR5300_KILL_FAIL:
                return "灭活失败";
            case ERR_SLR5300_KILL_ERROR:
                return "灭活错误";

            case ERR_SLR5300_READ_PROTECT_FAIL:
               return "读保护失败";
            case ERR_SLR5300_RESET_PROTECT_FAIL:
               return "复位保护失败";
            case ERR_SLR5300_CHANGE_EAS_FAIL:
               return "改变EAS失败";
            case ERR_SLR5300_NXP_ERROR:
               return "NXP错误";
        }
        // Codes not listed, including any unknown status, give an empty string rather than null.
        return "";
    }

}
