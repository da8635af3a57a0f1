/*
 * Holds a reader's tunable inventory, session and device settings as public fields, and checkData
 * keeps them within limits. getCurrentTarget and invertCurrentTarget drive the session target:
 * with inversion enabled the target alternates between 0 and 1, otherwise the fixed session_target
 * is used. PropertyChange updates a list of named ByteObject entries and notifies varEvent. A
 * subset of the fields is loaded or saved through SetupReadWrite, either on its own or nested
 * inside a reader's settings.
 */
package com.jalrator.rfidlib.rfid.base;

import com.jalrator.rfidlib.bytes.ByteObject;
import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.SetupReadWrite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BaseSet implements ISettingEven {

    /**
     * These are the names of ByteObject entries. PropertyChange can only match the names added in
     * the constructor, so FILTER, RF_PROFILE and TAG_COUNT match nothing.
     */
    public static final String PROF_GET_TX_POWER = "TX_POWER";
    public static final String PROF_GET_RX_POWER = "RX_POWER";
    public static final String PROF_GET_REGION = "REGION";
    public static final String PROF_GET_GPIO = "GPIO";
    public static final String PROF_GET_FILTER = "FILTER";
    public static final String PROF_GET_ANTANNA = "ANTANNA";
    public static final String PROF_GET_TEMPERATURE = "TEMPERATURE";
    public static final String PROF_GET_DETECT_ANT = "DETECT_ANT";
    public static final String PROF_GET_VERSION = "VERSION";
    public static final String PROF_GET_IDENTIFY = "IDENTIFY";
    public static final String PROF_GET_FAST_TID = "FAST_TID";
    public static final String PROF_GET_RETURN_LOSS = "RETURN_LOSS";

    public static final String PROF_GET_RF_PROFILE = "RF_PROFILE";
    public static final String PROF_GET_TAG_COUNT = "TAG_COUNT";


    public int sw_interval = 5;//间断扫描时间间隔
    public int inventory_times = 10;//任务触发下，每个天线累计盘存时间（毫秒）
    public int scan_times = 10;//扫码盘存时间
    public int antanna_switch_times = 32;//天线切换周期（毫秒）

    public int inventory_Q = 6;//Q值

    public int tx_power = 26;//发射功率
    public int rx_power = 26;//接收功率

    public boolean session_onoff = true;//是否开启S0-S3会话过程
    public int session_mode = 1;//S0-S3会话过程中读取块，暂时只支持EPC区速度比USR快
    public int session_target = 0;//标签会话目标//该选项较为暴力，不可随意更改该项，系统会自动结合无目标反转自动调整
    public int session_scan_time = 5;//短时间盘存时间，只在触发下触发，单位毫秒
    public boolean session_invert_enable = true;//目标反转使能开关
    public int session_invert_number = 10;//非触发状态下，自动反转周期

    public int current_no_tag_count = 0;//连续无标签计数，此参数不可改动，系统自动计数
    public int current_target_set = 0;//标签会话目标，此参数不可改动，系统自动转换

    public byte  set_mode = 0;//快速模式，0表示指令模式，通常用于POS模式，防止收到PC的指令，1表示透传模式，用于调试透传
    public boolean  set_power_save = false;//省电设置
    public String   set_wifi_ssid = "ssid";//wifi名称
    public String   set_wifi_pwd  = "12345678";//wifi密码
    public byte     set_beeper = 0;//蜂鸣器模式
    public boolean  set_auto_read = false;//开机自动触发
    public byte[]   set_wifi_host = {(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF};//wifi连接服务器主机地址
    public int      set_wifi_port = 7000;//wifi连接服务器主机
    public String   set_con_type  = "GPRS";//优先连接的连接协议
    public String   set_apn_name  = "DNMS";// GPRS接入名称
    public String   set_dev_name  = "DOOR-01";// WIFI通道名称和连接的id

    public IVarEvent varEvent;

    private List<ByteObject> values = new ArrayList<>();

    public BaseSet()
    {
        // The power entries take the field values at construction, which is 26 each. The other
        // entries start at 0. Later assignments to the tx_power or rx_power fields do not change
        // these entries, since ints are passed by value.
        values.add(new ByteObject(PROF_GET_TX_POWER,tx_power));
        values.add(new ByteObject(PROF_GET_RX_POWER,rx_power));

        values.add(new ByteObject(PROF_GET_REGION,0));
        values.add(new ByteObject(PROF_GET_GPIO,0));

        values.add(new ByteObject(PROF_GET_ANTANNA,0));
        values.add(new ByteObject(PROF_GET_RETURN_LOSS,0));
        values.add(new ByteObject(PROF_GET_TEMPERATURE,0));

        values.add(new ByteObject(PROF_GET_FAST_TID,0));
        values.add(new ByteObject(PROF_GET_VERSION,0));
        values.add(new ByteObject(PROF_GET_IDENTIFY,0));
        values.add(new ByteObject(PROF_GET_DETECT_ANT,0));
    }

    /**
     * Clamps each timing field and Q into range: inventory_times 1-255, scan_times 1-1000,
     * sw_interval 0-10000, antanna_switch_times 1-200, session_scan_time 0-200 and inventory_Q
     * 0-15. Example: inventory_Q 20 becomes 15 and scan_times 0 becomes 1. tx_power, rx_power and
     * session_invert_number are left unchanged.
     */
    public void checkData()
    {
        if(inventory_times < 1)
            inventory_times = 1;
        else if(inventory_times > 255)
            inventory_times = 255;

        if(scan_times < 1)
            scan_times = 1;
        else if(scan_times > 1000)
            scan_times = 1000;

        if(sw_interval < 0)
            sw_interval = 0;
        else if(sw_interval > 10000)
            sw_interval = 10000;

        if(antanna_switch_times < 1)
            antanna_switch_times = 1;
        else if(antanna_switch_times > 200)
            antanna_switch_times = 200;

        if(session_scan_time < 0)
            session_scan_time = 0;
        else if(session_scan_time > 200)
            session_scan_time = 200;

        if(inventory_Q < 0)
            inventory_Q = 0;
        else if(inventory_Q > 15)
            inventory_Q = 15;
    }

    /**
     * With session_invert_enable on, the target comes from the automatically toggled
     * current_target_set. Otherwise it comes from the fixed session_target.
     */
    public int  getCurrentTarget()
    {
        if(session_invert_enable)
            return current_target_set;
        else
            return session_target;
    }

    /**
     * Flips the target 0 -> 1 -> 0 and restarts the no-tag count. Any value other than 0 becomes
     * 0.
     */
    public void invertCurrentTarget()
    {
        current_no_tag_count = 0;
        if(current_target_set == 0)
            current_target_set = 1;
        else
            current_target_set = 0;
    }



    /**
     * Only writes act; a read (isReadProf true) does nothing. The first entry whose name matches,
     * ignoring case, takes the new value, and varEvent is told with isReadAction false. The search
     * then stops. An unknown name is ignored without notice.
     */
    public void PropertyChange(boolean isReadProf,ByteObject value)
    {
        if(!isReadProf)
        {
            for (ByteObject e:
                 values) {
                if(e.getName().equalsIgnoreCase(value.getName()))
                {
                    e.setValue(value.getValue());
                    if(varEvent != null)
                    {
                        varEvent.OnValueChangeEvent(this,false,e,value);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Uses BaseSet's class name as the key, so every set saved this way shares one store, unlike
     * the copy nested under a reader's key.
     */
    public void setupReadWrite(Context context,boolean isWrite)
    {
        SetupReadWrite s = new SetupReadWrite(context,isWrite, BaseSet.class.getName());
        OnSetupUpdate(s);
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite s) {
        // Only these fields persist. rx_power, set_power_save, set_auto_read and the host, port,
        // connection type, APN and device name fields keep their in-memory values. Loaded values
        // are not clamped, so checkData may be needed afterwards.
        inventory_times = s.readWrite("inventory_times",inventory_times);
        inventory_Q = s.readWrite("inventory_Q",inventory_Q);
        scan_times = s.readWrite("scan_times",scan_times);
        sw_interval = s.readWrite("sw_interval",sw_interval);
        tx_power = s.readWrite("tx_power",tx_power);
        session_onoff = s.readWrite("session_onoff",session_onoff);
        session_mode = s.readWrite("session_mode",session_mode);
        session_target = s.readWrite("session_target",session_target);
        session_scan_time = s.readWrite("session_scan_time",session_scan_time);
        session_invert_enable = s.readWrite("session_invert_enable",session_invert_enable);
        session_invert_number = s.readWrite("session_invert_number",session_invert_number);
        antanna_switch_times = s.readWrite("antanna_switch_times",antanna_switch_times);

        set_mode = s.readWrite("set_mode",set_mode);
        set_wifi_ssid = s.readWrite("set_wifi_ssid",set_wifi_ssid);
        set_wifi_pwd = s.readWrite("set_wifi_pwd",set_wifi_pwd);
        set_beeper = s.readWrite("set_beeper",set_beeper);
    }

    @Override
    public String toString() {
        return "Set{" +
                "sw_interval=" + sw_interval +
                ",inventory_times=" + inventory_times +
                ",scan_times=" + scan_times +
                ",antanna_switch_times=" + antanna_switch_times +
                ",inventory_Q=" + inventory_Q +
                ",tx_power=" + tx_power +
                ",session_onoff=" + session_onoff +
                ",session_mode=" + session_mode +
                ",session_target=" + session_target +
                ",session_scan_time=" + session_scan_time +
                ",session_invert_enable=" + session_invert_enable +
                ",session_invert_number=" + session_invert_number +
                ",current_no_tag_count=" + current_no_tag_count +
                ",current_target_set=" + current_target_set +
                ",set_mode=" + set_mode +
                ",set_power_save=" + set_power_save +
                ",set_wifi_ssid='" + set_wifi_ssid + '\'' +
                ",set_wifi_pwd='" + set_wifi_pwd + '\'' +
                ",set_beeper=" + set_beeper +
                ",set_auto_read=" + set_auto_read +
                ",set_wifi_host=" + Arrays.toString(set_wifi_host) +
                ",set_wifi_port=" + set_wifi_port +
                '}';
    }
}
