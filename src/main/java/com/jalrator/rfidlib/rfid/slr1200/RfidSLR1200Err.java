/*
 * Maps SLR1200 reader status codes to Chinese message text. The constants give each code a name,
 * and format switches on the raw value to pick its message. By their message texts, the codes fall
 * into groups: 0x01xx are command and parameter errors, 0x0200 is CRC, 0x0302 is flash, 0x04xx are
 * tag operations, 0x05xx are frequency and RF output, 0x7F00 is a severe unknown fault, and 0xFFxx
 * are start-up initialisation failures.
 */
package com.jalrator.rfidlib.rfid.slr1200;

import com.jalrator.rfidlib.rfid.base.BaseErr;

@SuppressWarnings({"unused", "PointlessBitwiseExpression"})
public class RfidSLR1200Err extends BaseErr {
    //===================error
    public final static int ERROR_SUCCESS = 0x0000;
    // The data's actual length differs from the value in its length byte.
    public final static int ERROR_LENGHT_NOT_MATCH = 0x0100;
    public final static int ERROR_INVALID_COMMAND = 0x0101;
    public final static int ERROR_UNIMPLEMENTED_OPCODE = 0x0102;
    public final static int ERROR_POWER_TOO_HIGH = 0x0103;
    public final static int ERROR_INVALID_FREQ_RECEIVED = 0x0104;
    public final static int ERROR_INVALID_PARAM = 0x0105;
    public final static int ERROR_POWER_TOO_LOW = 0x0106;
    public final static int ERROR_UNIMPLEMENTED_FEATURE = 0x0109;
    public final static int ERROR_INVALID_BAUDRATE = 0x010A;
    public final static int ERROR_INVALID_REGION = 0x010B;
    public final static int ERROR_INVALID_CRC = 0x0200;

    public final static int ERROR_FLASH_ERROR = 0x0302;
    // Codes from 0x0400 up report failures while reading, writing, locking or killing a tag, such
    // as no tag found or memory locked.
    public final static int ERROR_NOFOUND_TAG = 0x0400;
    public final static int ERROR_INVALID_PROTOCOL = 0x0402;
    public final static int ERROR_TAG_ERROR = 0x040A;
    public final static int ERROR_LENGTH_OVER = 0x040B;
    public final static int ERROR_KILL_FAILED = 0x040C;
    public final static int ERROR_GEN2_ERROR = 0x0420;
    public final static int ERROR_MEMORY_OVERRUN_BAD_PC = 0x0423;
    public final static int ERROR_MEMORY_LOCKED = 0x0424;
    public final static int ERROR_INSUFFICIENT_POWER = 0x042B;
    public final static int ERROR_NON_SPECIFIC_ERR = 0x042F;
    public final static int ERROR_UNKNOW_ERROR = 0x0430;
    // 0x0500 to 0x0505 cover an unusable frequency, over-temperature, and excessive reflection or
    // abnormal RF output.
    public final static int ERROR_INVALID_FREQ = 0x0500;
    public final static int ERROR_TEMPORATE_OVER = 0x0504;
    public final static int ERROR_FREQ_OVER = 0x0505;
    public final static int ERROR_HARD_FAILED = 0x7F00;
    // The 0xFF01 to 0xFF0E block reports module initialisation failures: timers and flash, OEM,
    // MAC registers, the R2000 to ARM7 link, GPIO, serial port and the main handler.
    public final static int ERROR_INIT_TIMER = 0xFF01;
    public final static int ERROR_OEM_INIT_FAILED = 0xFF02;
    public final static int ERROR_API_INIT_FAILED = 0xFF03;
    public final static int ERROR_MAC_RW_INIT_FILED = 0xFF04;
    public final static int ERROR_MAC_REG_INIT_FILED = 0xFF05;
    public final static int ERROR_INIT_R2000_AND_ARM7 = 0xFF06;
    public final static int ERROR_ARM7_AND_R2000_COMM = 0xFF07;
    public final static int ERROR_ARM7_AND_R2000_COMB = 0xFF08;
    public final static int ERROR_GPIO_CONFIG = 0xFF09;
    public final static int ERROR_R2000_INIT = 0xFF0A;
    // format reports 0xFF0B as a failure to initialise the EPC protocol function interfaces.
    public final static int ERROR_EPC_SUCCESS = 0xFF0B;
    public final static int ERROR_OEM_MAC_FIALD = 0xFF0C;
    public final static int ERROR_SERIAL_INIT = 0xFF0D;
    public final static int ERROR_MAIN_PORT = 0xFF0E;

    // Every case after the first is written as a hex literal equal to a constant rather than by
    // its name. Changing a constant's value therefore leaves its case matching the old number.
    @Override
    public String format(int err) {
        // Codes with no case fall to the default and read the same as 0x0430.
        switch (err) {
            case ERROR_SUCCESS:
                return "操作成功";
            case 0x0100:
                return "数据实际长度跟长度字节的值不一样";
            case 0x0101:
                return "不可用命令";
            case 0x0102:
                return "未实现的操作码";
            case 0x0103:
                return "功率值过高";
            case 0x0104:
                return "收到不可用的频率值";
            case 0x0105:
                return "不可用参数值";
            case 0x0106:
                return "功率值过低";
            case 0x0109:
                return "未实现的功能";
            case 0x010A:
                return "不可用波特率";
            case 0x010B:
                return "不可用区域选择(北美，中国，欧洲等)";
            case 0x0200:
                return "应用层程序CRC 不正确,校验应用层程序CRC 错误。";
            case 0x0302:
                return "FLASH 未定义错误,FLASH 写入失败.";
            case 0x0400:
                return "未找到标签(读写LOCK 等操作失败,没找到标签)";
            case 0x0402:
                return "协议不可用(GEN2 或6B什么的)";
            case 0x040A:
                return "一般标签错误(读写LOCK, KILL 命令)";
            case 0x040B:
                return "读内存的长度值超限.(如只能读96 个字一次,";
            case 0x040C:
                return "不可用的KILL密码";
            case 0x0420:
                return "GEN2 其他错误";
            case 0x0423:
                return "MEMORY OVERRUN BAD PC";
            case 0x0424:
                return "内存锁定";
            case 0x042B:
                return "INSUFFICIENT POWER";
            case 0x042F:
                return "NON SPECIFIC ERR";
            case 0x0430:
                return "未知错误";
            case 0x0500:
                return "不可用频率值";
            case 0x0504:
                return "温度超限";
            case 0x0505:
                return "反射过大或射频输出异常";
            case 0x7F00:
                return "系统不知道的错误,严重错误。";
            case 0xFF01:
                return "初始化定时器,读写FLASH函数,GPIO配置函数时出错；";
            case 0xFF02:
                return "OEM 初始化失败";
            case 0xFF03:
                return "模块命令接口函数初始化失败";
            case 0xFF04:
                return "MAC 寄存器读写函数初始化失败";
            case 0xFF05:
                return "MAC 寄存器初始化失败";
            case 0xFF06:
                return "R2000与ARM7通信接口初始化失败";
            case 0xFF07:
                return "R2000与ARM7通信检测失败";
            // 0xFF07 and 0xFF08 return identical text, so the message alone cannot tell them
            // apart.
            case 0xFF08:
                return "R2000与ARM7通信检测失败";
            case 0xFF09:
                return "GPIO配置出错";
            case 0xFF0A:
                return "R2000芯片寄存器初始化失败";
            case 0xFF0B:
                return "EPC 协议各种函数接口初始化失败";
            case 0xFF0C:
                return "OEM 映射MAC 寄存器初始化失败";
            case 0xFF0D:
                return "串口初始化失败";
            case 0xFF0E:
                return "应用程序主处理函数接口出错";
            default:
                return "未知错误";
        }
    }

}
