/*
 * Declares the command builders that a concrete reader module implements, each returning the raw
 * bytes for one operation such as init, inventory, read, write, lock, kill, power, region, GPIO,
 * antenna or SELECT. It also fixes the constants these builders and their callers share: command
 * codes, regions, sessions, inventory targets, memory banks, lock areas, lock modes and inventory
 * types. The static bank, address and password fields belong to the class, so a value set through
 * one reader is seen by every instance. cmd_make_selParam packs target, session and bank into one
 * parameter byte.
 */
package com.jalrator.rfidlib.rfid.base;

public abstract class BaseCmd {

    /**
     * Command codes are offsets from this base, so they run from 0x1000 to 0x1010, with
     * RFID_CMD_ERROR at 0x10FF.
     */
    private static final int RFID_CMD_BEGIN         = 0x00001000;
    public static final int RFID_CMD_UNKNOW         = RFID_CMD_BEGIN + 0x0000;
    public static final int RFID_CMD_INIT           = RFID_CMD_BEGIN + 0x0001;
    public static final int RFID_CMD_INVENTORY      = RFID_CMD_BEGIN + 0x0002;
    public static final int RFID_CMD_STOP           = RFID_CMD_BEGIN + 0x0003;
    public static final int RFID_CMD_READ           = RFID_CMD_BEGIN + 0x0004;
    public static final int RFID_CMD_WRITE          = RFID_CMD_BEGIN + 0x0005;
    public static final int RFID_CMD_LOCK           = RFID_CMD_BEGIN + 0x0006;

    public static final int RFID_CMD_KILL           = RFID_CMD_BEGIN + 0x0007;
    public static final int RFID_CMD_SET_POWER      = RFID_CMD_BEGIN + 0x0008;
    public static final int RFID_CMD_GET_POWER      = RFID_CMD_BEGIN + 0x0009;
    public static final int RFID_CMD_SET_ANTENNA    = RFID_CMD_BEGIN + 0x000A;
    public static final int RFID_CMD_SET_GPIO       = RFID_CMD_BEGIN + 0x000B;
    public static final int RFID_CMD_GET_GPIO       = RFID_CMD_BEGIN + 0x000C;
    public static final int RFID_CMD_SET_REGION     = RFID_CMD_BEGIN + 0x000D;
    public static final int RFID_CMD_GET_REGION     = RFID_CMD_BEGIN + 0x000E;

    public static final int RFID_CMD_SET_SELECT     = RFID_CMD_BEGIN + 0x000F;
    public static final int RFID_CMD_GET_SELECT     = RFID_CMD_BEGIN + 0x0010;



    public static final int RFID_CMD_ERROR          = RFID_CMD_BEGIN + 0x00FF;


    public static final int RFID_REGION_UNKNOW 		= 0x00;
    public static final int RFID_REGION_CHINA1 		= 0x01;
    public static final int RFID_REGION_CHINA2 		= 0x02;
    public static final int RFID_REGION_USA 		= 0x03;
    public static final int RFID_REGION_EUROP 		= 0x04;
    public static final int RFID_REGION_KOREAN      = 0x05;


    /**
     * 当S1-S3会话过程，SL过程将不受影响，不过还需要参照文档完成 SELECT
     */
    public static final int RFID_SESSION_S0			= 	0x00;// 可重复读取的场合
    public static final int RFID_SESSION_S1         =   0x01;// 常规类型
    public static final int RFID_SESSION_S2			= 	0x02;// 当S2处于触发状态时，不会响应调制不频繁的标签，需要间断性反转会话目标
    public static final int RFID_SESSION_S3			= 	0x03;// 当S3处于触发状态时，不会响应调制不频繁的标签，需要间断性反转会话目标
    public static final int RFID_SESSION_SL			= 	0x04;// 伪会话，只在inventory时间后等待时间内触发，暂时未实现


    /**
     * session模式，这时间标签的InventoryFlag标识为A或者B
     */
    public static final int RFID_TARGET_A 			= 	0x00;
    public static final int RFID_TARGET_B 			= 	0x01;
    public static final int RFID_TARGET_AUTO 		= 	0x02;
    /**
     * 0x03 0x04 预留
     */
    public static final int RFID_TARGET_RFU1 		= 	0x05;
    public static final int RFID_TARGET_RFU2 		= 	0x06;
    public static final int RFID_TARGET_RFU3 		= 	0x07;

    /**
     * As an int, 0xFFFFFFFF equals -1, which lies outside the 0 to 3 range of the other bank
     * constants.
     */
    public static final int RFID_BANK_NULL			= 	0xFFFFFFFF;
    public static final int RFID_BANK_RFU 			= 	0x00000000;
    public static final int RFID_BANK_EPC 			= 	0x00000001;
    public static final int RFID_BANK_TID 			= 	0x00000002;
    public static final int RFID_BANK_USR 			= 	0x00000003;

    /**
     * Lock-area numbers differ from the bank numbers above. USR is 1 here but 3 as a bank, and EPC
     * is 3 here but 1 as a bank, so the two sets cannot be used in place of each other.
     */
    public static final int RFID_LOCK_USR			= 	0x00000001;
    public static final int RFID_LOCK_TID 			= 	0x00000002;
    public static final int RFID_LOCK_EPC 			= 	0x00000003;
    public static final int RFID_LOCK_ACCESS_PWD	= 	0x00000004;
    public static final int RFID_LOCK_KILL_PWD      = 	0x00000005;


    public static final int RFID_TYPE_FLASH_OPEN 	= 0;
    public static final int RFID_TYPE_FLASH_LOCK 	= 1;
    public static final int RFID_TYPE_OTP_OPEN 		= 2;
    public static final int RFID_TYPE_OTP_LOCK 		= 3;

    public static final int INVENTORY_TYPE_REAL 			= 0;
    public static final int INVENTORY_TYPE_SESSION 		= 1;
    public static final int INVENTORY_TYPE_FAST_SWITCH 	= 2;
    public static final int INVENTORY_TYPE_BUFFER 		= 3;

    protected static final int RFID_BYTE_TO_BITS = 8;
    public static final int RFID_EPC_MAX_LEN		= 60;

    /**
     * These fields are static, so one value is shared by every command builder in the process.
     * mAddress starts at -1 and mMemBank starts at the RFU bank.
     */
    public static int mMemBank 			= 	RFID_BANK_RFU;
    public static byte mAddress 		= 	-1;
    public static int mAccessPassword 	= 0;
    public static int mKillPassword 	= 0;


    /**
     * Per-instance state reported by toString. It starts as real-time inventory with read state 0.
     */
    protected int mInventoryType 		= 	INVENTORY_TYPE_REAL;
    public BaseReader reader;
    protected int mReadState 			= 	0;

    public BaseCmd(BaseReader v)
    {
        this.reader = v;
    }

    public abstract String toText(int cmd);

    /**
     * 初始化RFID
     */
    public abstract byte[] rfid_init();

    /**
     * 重置RFID
     */
    public abstract byte[] rfid_reset();

    /**
     * 执行一次盘存
     */
    public abstract byte[] rfid_inventory(int ant);


    public abstract byte[] rfid_ninventory(int ant);


    /**
     * 停止RFID运行
     */
    public abstract byte[] rfid_stop();
    /**
     * 设置SELECT，高级用户才会使用
     *
     * @param target 目标标签
     * @param session 会话
     * @param targetMask 参数掩码
     * @return 返回值
     */
    public abstract byte[] rfid_set_select(int target, int session, byte[] targetMask);

    /**
     * 获取SELECT的结果
     */
    public abstract byte[] rfid_get_select();

    /**
     * 单个标签读操作
     *
     * @param memBank 选择的memBank区，可以是RFID_BANK_USR这类
     * @param address 读取的字地址，按字(2字节)为单位，范围查看标准协议
     * @param length 读取的长度，也是按字为单位，范围查看标准协议
     * @param password RFID OPCode访问密码，注意，并非标签的KILL跟LOCK密码
     * @return 返回值
     */
    public abstract byte[] rfid_read(int memBank,int address,int length,int password);

    /**
     * 单个标签的写操作
     *
     * @param memBank 选择的memBank区，可以是RFID_BANK_USR这类
     * @param address 写入的字地址，按字(2字节)为单位，范围查看标准协议
     * @param password RFID OPCode访问密码，注意，并非标签的KILL跟LOCK密码
     * @param newPwd 写新密码的时候使用
     * @return 返回值
     */
    public abstract byte[] rfid_write(int memBank,int address,int password,byte[] newPwd);

    /**
     * 单个标签的锁定，如果需要操作KillPassword密码，不支持的RFID模块请<b>不要</b>进行操作。
     * 行为是无法挽回的
     *
     * @param lockMode 锁定模式，查看常量表
     * @param actionMode 操作模式，查看常量表
     * @param password RFID OPCode访问密码，注意，并非标签的KILL跟LOCK密码
     * @return 返回值
     */
    public abstract byte[] rfid_lock(int lockMode, int actionMode, int password);

    /**
     * 单个标签的KILL操作，如果需要操作KillPassword密码，不支持的RFID模块请不要进行操作。
     * 行为是无法挽回的
     *
     * @param lockPassword 对应Tag的KILL密码
     * @return 返回值
     */
    public abstract byte[] rfid_kill(int lockPassword);

    /**
     * 设置RFID模块发射功率
     * @param value 功率值
     * @return 返回值
     */
    public abstract byte[] rfid_set_tx_power(int value);

    /**
     * 获取RFID模块发射功率
     */
    public abstract byte[] rfid_get_tx_power();

    /**
     * RFID模块GPIO设置
     *
     * @param num 端口，注意，并非所有RFID模块都支持多个端口，查阅硬件文档
     * @param value 值，0～1，对应低功耗／高功耗
     * @return 返回值
     */
    public abstract byte[] rfid_set_gpio(int num, int value);

    /**
     * RFID模块频段设置
     *
     * @param region 值，参考常量表
     * @return 返回值
     */
    public abstract byte[] rfid_set_region(int region);

    /**
     * 天线切换命令,需要天线支持才能使用，值为掩码方式
     *
     * @param antennas 1＜＜n
     * @return 返回值
     */
    public abstract byte[] rfid_set_antenna(int antennas);


    /**
     * 获取当前可支持的最大功率值
     */
        public abstract int rfid_get_power_max();


    /**
     * Packs the SELECT parameter byte: target goes in bits 7-5, session in bits 4-2 and bank in
     * bits 1-0. Each value is masked to its width first, so no field spills into another. Example:
     * RFID_TARGET_B (1), RFID_SESSION_S2 (2) and RFID_BANK_EPC (1) give (1<<5)|(2<<2)|1 = 0x29.
     * RFID_BANK_NULL masks to 3, which is the same bits as RFID_BANK_USR.
     */
    protected static byte cmd_make_selParam(int target, int session, int memBank)
    {
        int d0 = target & 7;
        int d1 = session & 7;
        int d2 = memBank & 3;

        // The 0xFF mask and cast keep the low eight bits. A target of 7 sets 0xE0, which reads
        // back as -32 in a signed byte.
        return (byte)(0xFF & ((d0 << 5) | (d1 << 2) | (d2 << 0)));
    }




    @Override
    public String toString() {
        return "Cmd{" +
                "inventoryType=" + mInventoryType +
                ",readState=" + mReadState +
                '}';
    }
}
