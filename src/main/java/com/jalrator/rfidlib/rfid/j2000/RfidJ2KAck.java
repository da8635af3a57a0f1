/*
 * Turns raw J2000 reader replies into parsed objects and events. findPackage finds a frame in the
 * receive pipe by trying each start offset until the length byte and trailing CRC agree.
 * checkParser then splits the frame into length, address, command, status and parameters, checks
 * the CRC again, and hands the parameters to parser, which picks a decoder by command code.
 * Inventory results go to the tag event one tag at a time and drive the reader settings' no-tag
 * counter. Each checked frame is offered whole to the RFID event, with its command mapped by
 * convertLocalToCommon.
 */
package com.jalrator.rfidlib.rfid.j2000;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.base.BaseAck;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseReader;

import java.util.ArrayList;
import java.util.List;

public class RfidJ2KAck extends BaseAck {

	private final static String TAG = "RfidJ2KAck";
	private final static boolean DEBUG = false;
	private final static boolean DEBUG_ERROR = false;

	public class AckPacket {
		byte PacketParam;
		byte Len;
		byte [] Data;
		byte Rssi;
	}

	public class AckEPCData {
		byte Ant;
		byte Len;
		byte [] Data;
		byte Rssi;
		byte Count;
	}

	/**
	 * Inventory reply. ack_inventory fills Ant, ReadRate and TotalCount for a total-count packet,
	 * or Ant, Num and tagItems for a tag list. checkParser looks only at tagItems.
	 */
	public class AckInventory {
		byte Ant;
		byte Num;
		short ReadRate;
		int TotalCount;
		List<TagItem> tagItems;

		short Count;
		short BufferCount;
		short TagNum;
		List<AckPacket> PackList;
		int PackNo;

		int AntStatus;
	}

	public class AckReadWriteLockKill {
		byte [] readData;
	}

	/**
	 * Shared result holder for the settings replies. Each decoder fills only the fields of its own
	 * reply and leaves the rest at their defaults, so a reader of this object must know which
	 * command produced it.
	 */
	public class AckSetting {
		short Version;
		byte type;
		byte Tr_Type;
		byte dMaxFre;
		byte dMinFre;
		byte Power;
		byte ScanTime;
		byte AntCfg0;
		byte BeepEn;
		byte AntCfg1;
		byte Reserved1;
		byte Reserved2;
		byte CheckAnt;
		byte MaxFre;
		byte MinFre;
		byte OutputPin;

		int SeriaNo;
		byte InlayType;
		byte ReturnLoss;
		byte SaveLen;
		byte ReadMode;
		byte TagProtocol;
		byte ReadPauseTime;
		byte FliterTime;
		byte QValue;
		byte Session;
		byte MaskMem;
		byte MaskAddr;
		byte MaskLen;
		byte [] MaskData;
		byte AdrTid;
		byte LenTid;
		byte HeartBeatTime;

		byte WritePower;
		byte RetryTimes;

		int UserPwd;

		byte profile;

		byte UID;
		int SensorData;
		int UTC;
		byte [] SpiResData;

		byte DRMMode;

		/**
		 * Created with 16 entries because ack_get_reader_power reads exactly Pwrs.length bytes.
		 */
		byte [] Pwrs = new byte[16];
		byte Count;

		byte PlusMinus;      //read_temperature
		byte Temp;
		byte ReadPro;

		byte NC;
		byte QTcontrol;
		byte lockState;
	}

	public class Ack6BInventory {
		byte Ant;
		byte [] UID;
	}

	public class Ack6BReadWriteLock {
		byte [] data;
	}

	public class AckNormal {
		byte status;
	}

	//////////////////////////////////////////////////////////////////////////

	public RfidJ2KAck(BaseReader bp) {
		super(bp);
	}


    /**
     * Scans forward one byte at a time and treats the byte at posHead as the length l. A frame is
     * that byte plus l more bytes, with the CRC low byte at posHead + l - 1 and the high byte at
     * posHead + l, computed over the first l - 1 bytes. Example: bytes 05 A C S lo hi give l = 5,
     * a CRC over 4 bytes, posEnd = posHead + 6 and posLen = 5. Returns null when fewer than 4
     * bytes are buffered or no offset matches.
     */
    @Override
    public synchronized FindResult findPackage(DataPipe _pipe, int _len) {
        FindResult result = new FindResult();

        // 逐字节向后查找，直到长度和校验码吻合为止。

        int posHead = 0;
        if (_len < 4)	// 单个包最小的长度，小于该长度不可能拿到完整包。
            return null;

        // Each failed try moves the head by one byte, so at most _len offsets are tested.
        for (int i = 0; i < _len; ++i)
        {
            int l = _pipe.getAt(posHead) & 0xff;

            short crc16 = (short) (_pipe.getAt(posHead + l - 1) & 0xff);
            crc16 |= ((short) (_pipe.getAt(posHead + l) & 0xff) << 8);
            int posLen = (l + 1);
            int posEnd = posHead + posLen;

            short newCrc = RfidJ2KCmd.make_crc(_pipe, posHead, l - 1);
            if (newCrc == crc16)
            {
                result.posHead = posHead;
                result.posEnd = posEnd;
                // posLen holds the length byte's value l, which is one less than the frame span
                // posEnd - posHead.
                result.posLen = l;
                return result;
            }
            ++posHead;
        }
		return null;
	}

    /**
     * Decodes one frame at start. Returns 1 only when the CRC matched and the frame reached the
     * RFID event with errorCode 0; every other path returns 0. Indexes wrap with % array.length,
     * so a frame may run past the array's end back to its start.
     */
    @Override
    public int checkParser(byte[] array, int start, int len) {
        // A reply without parameters gives an empty array, since the parsers read its length.
        byte [] param = new byte[0];

        int pos = start;
        // Needs a non-negative start with at least five bytes from pos to the array's end.
        if ((pos + 4) >= array.length || pos < 0)
            return 0;

        //************************数据的最小长度必须大于4个字节****************
        if (len < 4)
            return 0;

        //**********************读数据**********************
        int posBegin = pos;

        if ((pos + 2) >= array.length)
            return 0;

        int rf_len = (array[pos++ % array.length] & 0xff);
        byte rf_addr = (array[pos++ % array.length]);
        byte rf_cmd = (array[pos++ % array.length]);
        byte rf_status = (array[pos++ % array.length]);

        if (rf_len > array.length)
            return 0;

        // Example: rf_len = 0x11 gives 12 parameter bytes, while rf_len = 5 keeps the empty array.
        if (rf_len > 5) {
            param = new byte[rf_len - 5]; // 去掉地址、命令、状态和两字节校验码
            for (int i = 0; i < rf_len - 5; ++i)
                param[i] = (array[pos++ % array.length]);
        }

        short rf_crc = (short) (array[pos++ % array.length] & 0xff);
        rf_crc |= (short) (((array[pos % array.length] & 0xff)) << 8 & 0xffff);

        // The CRC covers rf_len - 1 bytes, from the length byte through the last parameter byte,
        // which is the same span findPackage checks.
        short new_crc = RfidJ2KCmd.make_crc(array, posBegin, rf_len - 1);

        if (rf_crc == new_crc) {
        	Object obj = parser(rf_cmd & 0xff, rf_status, param);

        	//------------- 单个标签
        	if (obj instanceof TagItem && getTagEvent() != null) {
        		getTagEvent().onRfidInventory(rf_addr, rf_cmd, (TagItem)obj);
        	}

        	//------------- 标签集合独立出来
        	if (obj instanceof AckInventory) {
        		AckInventory a = (AckInventory) obj;
				// A null tagItems, as from a total-count packet or an empty reply, skips both tag
				// delivery and the no-tag counter.
				if (getTagEvent() != null && a.tagItems != null) {
					// The counter tracks inventory replies in a row that carry no tags. Any tag
					// resets it, and once it exceeds session_invert_number, invertCurrentTarget is
					// called. Example: with session_invert_number = 3, the fourth empty reply in a
					// row triggers it.
					if (a.tagItems.size() > 0)
					{
						for (TagItem e : a.tagItems) {
							getTagEvent().onRfidInventory(rf_addr, rf_cmd, e);
						}

						reader.set.current_no_tag_count = 0;
					}
					else
					{
						reader.set.current_no_tag_count++;
						if (reader.set.current_no_tag_count > reader.set.session_invert_number)
						{
							reader.set.invertCurrentTarget();
						}
					}
				}
        	}

        	//------------- 读数据，EPC 取自读命令所带的掩码
        	if (obj instanceof AckReadWriteLockKill && (rf_cmd & 0xff) == RfidJ2KCmd.CMD_J2K_READ && getTagEvent() != null) {
        		// The EPC and memory bank come from static state set when the read command was
        		// built, not from this reply. So the event reports those of the most recently
        		// built read command.
        		getTagEvent().onRfidRead(BaseCmd.mMemBank, RfidJ2KCmd.selectMask.Data, ((AckReadWriteLockKill) obj).readData, rf_status);
        	}
        	//------------- 提交整帧数据
			if (getRfidEvent() != null && errorCode == 0)
			{
				// Reached only with a listener and errorCode 0, which parser resets on entry. The
				// listener gets the common command code, the raw parameter bytes and the parsed
				// object.
				getRfidEvent().OnRfidResponse(reader, RESPONSE_TYPE_RESPONSE, convertLocalToCommon(rf_cmd), param, obj);
				return 1;
			}
			else
			{
				// Without a listener, or with a nonzero errorCode, the frame is only logged and 0
				// is returned, even though its CRC matched.
				System.err.println("未处理 - " + rf_cmd);
			}
        } else {
			// On a CRC mismatch, logs the received and computed values as four hex digits each.
			System.err.printf("效验码不对!(%04x / %04x)\n", (rf_crc & 0xffff), (new_crc & 0xffff));
		}
        return 0;
    }

    //////////////////////////////////////////////////////////////////////////////////

	@Override
	public int convertLocalToCommon(int cmd) {

		// Maps J2000 command codes onto the library's common codes. All nine inventory variants
		// become RFID_CMD_INVENTORY and both write forms become RFID_CMD_WRITE. Any code not
		// listed is returned unchanged, so listeners see the raw J2000 code for other commands.
		switch (cmd) {

			case RfidJ2KCmd.CMD_J2K_INVENTORY:
			case RfidJ2KCmd.CMD_J2K_INVENTORY_1:
			case RfidJ2KCmd.CMD_J2K_INVENTORY_BUFFER:
			case RfidJ2KCmd.CMD_J2K_INVENTORY_MIX:
			case RfidJ2KCmd.CMD_J2K_INVENTORY_EPC:
			case RfidJ2KCmd.CMD_J2K_INVENTORY_QT:
			case RfidJ2KCmd.CMD_J2K_INVENTORY_NXP_FAST_BID:
			case RfidJ2KCmd.CMD_J2K_INVENTORY_NXP_FAST_TID:
			case RfidJ2KCmd.CMD_J2K_INVENTORY_ANT_EPC:
				return BaseCmd.RFID_CMD_INVENTORY;

			case RfidJ2KCmd.CMD_J2K_READ:
				return BaseCmd.RFID_CMD_READ;

			case RfidJ2KCmd.CMD_J2K_WRITE:
			case RfidJ2KCmd.CMD_J2K_WRITE_EPC:
				return BaseCmd.RFID_CMD_WRITE;

			case RfidJ2KCmd.CMD_J2K_KILL:
				return BaseCmd.RFID_CMD_KILL;

			case RfidJ2KCmd.CMD_J2K_LOCK:
				return BaseCmd.RFID_CMD_LOCK;

			case RfidJ2KCmd.CMD_J2K_SET_POWER:
				return BaseCmd.RFID_CMD_SET_POWER;

			case RfidJ2KCmd.CMD_J2K_SET_CUSTOMER_TAG:
				return BaseCmd.RFID_CMD_SET_SELECT;

			case RfidJ2KCmd.CMD_J2K_GET_READER_POWER:
				return BaseCmd.RFID_CMD_GET_POWER;

			default:
				return cmd;
		}
	}

	@Override
	public Object parser(int cmd, int status, byte[] param) {
		errorCode = 0;
		// Chooses the decoder by command code and passes status through so decoders can branch on
		// it. Any unlisted command falls back to ack_normal, which reads at most one byte.
		switch (cmd) {

			case RfidJ2KCmd.CMD_J2K_INVENTORY:
			case RfidJ2KCmd.CMD_J2K_INVENTORY_1:
			case RfidJ2KCmd.CMD_J2K_INVENTORY_BUFFER:
			case RfidJ2KCmd.CMD_J2K_INVENTORY_MIX:
			case RfidJ2KCmd.CMD_J2K_INVENTORY_EPC:
			case RfidJ2KCmd.CMD_J2K_INVENTORY_QT:
			case RfidJ2KCmd.CMD_J2K_INVENTORY_NXP_FAST_BID:
			case RfidJ2KCmd.CMD_J2K_INVENTORY_NXP_FAST_TID:
			case RfidJ2KCmd.CMD_J2K_INVENTORY_ANT_EPC:
				return ack_inventory(status, param);

			case RfidJ2KCmd.CMD_J2K_READ:
			case RfidJ2KCmd.CMD_J2K_WRITE:
			case RfidJ2KCmd.CMD_J2K_WRITE_EPC:
			case RfidJ2KCmd.CMD_J2K_KILL:
			case RfidJ2KCmd.CMD_J2K_LOCK:
				return ack_read_write_lock_kill(status, param);

			case RfidJ2KCmd.CMD_J2K_IS_LOCKED:
				return ack_get_read_protect(status, param);

			case RfidJ2KCmd.CMD_J2K_EAS_TESTING:
			case RfidJ2KCmd.CMD_J2K_GET_M4QT_PARAM:
				return ack_normal(status, param);

			case RfidJ2KCmd.CMD_J2K_GET_INFOMATION:
				return ack_get_infomation(status, param);

			case RfidJ2KCmd.CMD_J2K_GET_GPIO:
				return ack_get_gpio(status, param);
				
			case RfidJ2KCmd.CMD_J2K_GET_SN:
				return ack_get_sn(status, param);

			case RfidJ2KCmd.CMD_J2K_6B_INVENTORY:
			case RfidJ2KCmd.CMD_J2K_6B_nINVENTORY:
				return ack_6b_inventory(status, param);

			case RfidJ2KCmd.CMD_J2K_6B_READ:
			case RfidJ2KCmd.CMD_J2K_6B_WRITE:
			case RfidJ2KCmd.CMD_J2K_6B_CHECK_LOCK:
			case RfidJ2KCmd.CMD_J2K_6B_LOCK:
				return ack_6b_read_write_lock(status, param);

			case RfidJ2KCmd.CMD_J2K_GET_EPC_TID_LEN:
				return ack_get_epc_tid_len(status, param);

			case RfidJ2KCmd.CMD_J2K_BUFFER_READ:
				// Buffered reads share the live inventory layout, so they also yield tag events
				// through checkParser, but convertLocalToCommon leaves their command code raw.
				return ack_inventory(status, param);
				
			case RfidJ2KCmd.CMD_J2K_BUFFER_GET_COUNT:
				return ack_get_buffer_count(status, param);

			case RfidJ2KCmd.CMD_J2K_GET_WORK_MODE:
				return ack_get_work_mode(status, param);

			case RfidJ2KCmd.CMD_J2K_RW_INVENTORY_TIME:
				return ack_rw_work_mode(status, param);

			case RfidJ2KCmd.CMD_J2K_GET_WRITE_POWER:
				return ack_get_write_power(status, param);

			case RfidJ2KCmd.CMD_J2K_RW_WRITE_RETRY_TM:
				return ack_rw_write_retry_tm(status, param);

			case RfidJ2KCmd.CMD_J2K_GET_CUST_USER_PASSWORD:
					return ack_get_user_password(status, param);

			case RfidJ2KCmd.CMD_J2K_RW_PROFILE_CMD:
				return ack_rw_profile_cmd(status, param);

			case RfidJ2KCmd.CMD_J2K_GET_EM4325_TEMP: // EM4325 温度
				return ack_get_em4325_temp(status, param);

			case RfidJ2KCmd.CMD_J2K_GET_EM4325_SPI_DATA: // 获取EM4325空中透传SPI数据
				return ack_get_em4325_spi_data(status, param);

			case RfidJ2KCmd.CMD_J2K_RW_DRM: // DRM开关
				return ack_rw_drm(status, param);

			case RfidJ2KCmd.CMD_J2K_GET_ANTANA_LOSS: // 获取天线回波损耗
				return ack_get_return_loss(status, param);

			case RfidJ2KCmd.CMD_J2K_GET_READER_TEMP: // 读写器温度
				return ack_get_reader_temperature(status, param);

			case RfidJ2KCmd.CMD_J2K_GET_READER_POWER: // 读写器输出功率
				return ack_get_reader_power(status, param);

			default:
				return ack_normal(status, param);
		}
	}

	/**
	 * Needs at least 11 bytes: one antenna byte followed by a 10-byte UID. Shorter replies leave
	 * Ant at 0 and UID null.
	 */
	private Ack6BInventory ack_6b_inventory(int status, byte[] param) {
		ByteStream bs = new ByteStream(param);
		Ack6BInventory a = new Ack6BInventory();

		if (param.length >= 11) {
			a.Ant = bs.get(a.Ant);    // 天线号
			a.UID = bs.get(a.UID, 10);  // 连续读取 10 个数据
		}
		return a;
	}

	private Ack6BReadWriteLock ack_6b_read_write_lock(int status, byte[] param) {
		ByteStream bs = new ByteStream(param);
		Ack6BReadWriteLock a = new Ack6BReadWriteLock();

		// An empty reply leaves data null. Otherwise data is filled by getData on a stream over
		// the parameters.
		if (param.length > 0) {
			a.data = bs.getData();
		}
		return a;
	}

	private AckSetting ack_get_user_password(int status, byte[] param) {
		ByteStream bs = new ByteStream(param);
		AckSetting a = new AckSetting();

		a.UserPwd = bs.get(a.UserPwd);

		return a;
	}

	private AckSetting ack_get_reader_power(int status, byte[] param) {
		ByteStream bs = new ByteStream(param);
		AckSetting a = new AckSetting();

		// Assigns whatever ByteStream returns for Pwrs.length, which is 16 bytes.
		a.Pwrs = bs.get(a.Pwrs, a.Pwrs.length);

		return a;
	}

	private AckSetting ack_get_return_loss(int status, byte[] param) {
		ByteStream bs = new ByteStream(param);
		AckSetting a = new AckSetting();

		a.ReturnLoss = bs.get(a.ReturnLoss);

		return a;
	}

	private AckSetting ack_rw_drm(int status, byte[] param) {
		ByteStream bs = new ByteStream(param);
		AckSetting a = new AckSetting();

		a.DRMMode = bs.get(a.DRMMode);

		return a;
	}

	private AckSetting ack_get_em4325_spi_data(int status, byte[] param) {
		ByteStream bs = new ByteStream(param);
		AckSetting a = new AckSetting();

		// Takes every parameter byte as the SPI response.
		a.SpiResData = bs.get(a.SpiResData, param.length);

		return a;
	}

	private AckSetting ack_get_em4325_temp(int status, byte[] param) {
		ByteStream bs = new ByteStream(param);
		AckSetting a = new AckSetting();

		// Read in the order UID, SensorData, UTC, with no length check on the reply.
		a.UID = bs.get(a.UID);
		a.SensorData = bs.get(a.SensorData);
		a.UTC = bs.get(a.UTC);

		return a;
	}

	private AckSetting ack_rw_profile_cmd(int status, byte[] param) {
		ByteStream bs = new ByteStream(param);
		AckSetting a = new AckSetting();

		a.profile = bs.get(a.profile);

		return a;
	}

	private AckSetting ack_rw_write_retry_tm(int status, byte[] param) {
		ByteStream bs = new ByteStream(param);
		AckSetting a = new AckSetting();

		a.RetryTimes = bs.get(a.RetryTimes);

		return a;
	}

	private AckSetting ack_get_write_power(int status, byte[] param) {
		ByteStream bs = new ByteStream(param);
		AckSetting a = new AckSetting();

		a.WritePower = bs.get(a.WritePower);

		return a;
	}

	private AckSetting ack_rw_work_mode(int status, byte[] param) {
		ByteStream bs = new ByteStream(param);
		AckSetting a = new AckSetting();
		
		return a;
	}

	private AckSetting ack_get_work_mode(int status, byte[] param) {
		ByteStream bs = new ByteStream(param);
		AckSetting a = new AckSetting();

		a.ReadMode = bs.get(a.ReadMode);
		a.TagProtocol = bs.get(a.TagProtocol);
		a.ReadPauseTime = bs.getMsb(a.ReadPauseTime);
		a.FliterTime = bs.get(a.FliterTime);
		a.QValue = bs.get(a.QValue);
		a.Session = bs.get(a.Session);
		a.MaskMem = bs.get(a.MaskMem);
		a.MaskAddr = bs.get(a.MaskAddr);
		a.MaskLen = bs.get(a.MaskLen);
		// MaskData takes MaskLen / 2 bytes, for example 4 bytes when MaskLen is 8. The two TID
		// fields after it shift with that length.
		a.MaskData = bs.get(a.MaskData, a.MaskLen / 2);
		a.AdrTid = bs.get(a.AdrTid);
		a.LenTid = bs.get(a.LenTid);

		return a;
	}

	private AckSetting ack_get_buffer_count(int status, byte[] param) {
		ByteStream bs = new ByteStream(param);
		AckSetting a = new AckSetting();

		a.Count = bs.get(a.Count);

		return a;
	}

	private AckSetting ack_get_epc_tid_len(int status, byte[] param) {
		ByteStream bs = new ByteStream(param);
		AckSetting a = new AckSetting();

		a.SaveLen = bs.get(a.SaveLen);

		return a;
	}

	private AckSetting ack_get_sn(int status, byte[] param) {
		ByteStream bs = new ByteStream(param);
		AckSetting a = new AckSetting();

		a.SeriaNo = bs.get(a.SeriaNo);

		return a;
	}

	private AckSetting ack_get_gpio(int status, byte[] param) {
		ByteStream bs = new ByteStream(param);
		AckSetting a = new AckSetting();

		// OutputPin is read only for status 0; otherwise it stays 0.
		if (status == 0x00)
			a.OutputPin = bs.get(a.OutputPin);

		return a;
	}

	private AckSetting  ack_get_infomation(int status, byte[] param) {
		ByteStream bs = new ByteStream(param);
		AckSetting  a = new AckSetting();

		// Reserved1, Reserved2, MaxFre and MinFre are not read. CheckAnt comes from the byte right
		// after AntCfg1, which is offset 11 by the offsets noted alongside.
		if (status == 0x00) {
			a.Version = bs.get(a.Version);                                      // 0-1
			a.type = bs.get(a.type);                                            // 2
			a.Tr_Type = bs.get(a.Tr_Type);                                      // 3
			a.dMaxFre = bs.get(a.dMaxFre);                                      // 4
			a.dMinFre = bs.get(a.dMinFre);                                      // 5 
			a.Power = bs.get(a.Power);                                          // 6
			a.ScanTime = bs.get(a.ScanTime);                                    // 7
			a.AntCfg0 = bs.get(a.AntCfg0);                                      // 8
			a.BeepEn = bs.get(a.BeepEn);                                        // 9
			a.AntCfg1 = bs.get(a.AntCfg1);                                      // 10
			a.CheckAnt = bs.get(a.CheckAnt);
		}
		return a;
	}

	private AckNormal ack_normal(int status, byte[] param) {
		ByteStream bs = new ByteStream(param);
		AckNormal a = new AckNormal();

		// Reads one leading byte when parameters exist; an empty array leaves status at 0.
		if (param != null && param.length > 0) {
			a.status = bs.get(a.status);
		}

		return a;
	}
	
	private AckSetting ack_get_reader_temperature(int status, byte[] param) {
		ByteStream bs = new ByteStream(param);
		AckSetting a = new AckSetting();

		// Two bytes in order: PlusMinus, then Temp.
		a.PlusMinus = bs.getMsb(a.PlusMinus);
		a.Temp = bs.getMsb(a.Temp);
		
		return a;
	}
	
	private AckSetting ack_read_gpio_value(int status, byte[] param) {
		ByteStream bs = new ByteStream(param);
		AckSetting a = new AckSetting();

		a.OutputPin = bs.getMsb(a.OutputPin);
		
		return a;
	}
	
	private AckSetting ack_get_read_protect(int status, byte[] param) {
		AckSetting a = new AckSetting();

		// ReadPro comes from the first parameter byte; a null or empty reply leaves it at 0.
		if (param != null) {
			ByteStream bs = new ByteStream(param);
			if (param.length > 0) {
				a.ReadPro = bs.getMsb(a.ReadPro);
			}
		}
		return a;
	}

	/**
	 * 解析盘存应答：总数统计包或标签列表
	 * 
	 * @param status
	 * @param param
	 * @return
	 */
	private AckInventory ack_inventory(int status, byte[] param) {
		// Returns null for an empty reply, which checkParser then ignores. Status
		// ERR_J2K_TOTAL_TAG marks a summary packet of antenna, read rate and total count, and
		// leaves tagItems null. Any other status means a tag list: antenna, count, then Num
		// records.
		AckInventory a = null;

		if (param.length > 0) {
			ByteStream bs = new ByteStream(param);

			a = new AckInventory();

			if (status == RfidJ2KErr.ERR_J2K_TOTAL_TAG) { // 38
				a.Ant = bs.getMsb(a.Ant);
				a.ReadRate = bs.getMsb(a.ReadRate);
				a.TotalCount = bs.getMsb(a.TotalCount);
			} else {

				a.Ant = bs.getMsb(a.Ant);
				a.Num = bs.getMsb(a.Num);

				if (a.tagItems == null)
					a.tagItems = new ArrayList<TagItem>();

				int pos = 2; // Ant | Num
				for (int i = 0; i < a.Num; ++i)
				{
					if (pos >= param.length)
						break;
					// Checks each record's span before ack_read_epc_id reads it. The low 7 bits of
					// the length byte are the EPC plus TID length, and the top bit adds a 12-byte
					// TID. The record takes tagLen + 2 bytes, counting the length and RSSI bytes.
					// Example: 0x98 gives tagLen 24, TID 12 and a 26-byte record. A record that is
					// too short or runs past the end stops the loop and keeps the tags parsed so
					// far.
					int tagLen = param[pos] & 0x7f;
					int tidLen = ((param[pos] & 0x80) != 0) ? 12 : 0;
					if (tagLen < tidLen || pos + tagLen + 2 > param.length)
						break;
					// pos advances by exactly what ack_read_epc_id takes from bs, which keeps the
					// check and the stream aligned.
					pos += tagLen + 2; // Len | EPC | TID | RSSI

					TagItem e = ack_read_epc_id(bs);
					// Every tag in the packet gets the packet's single antenna number.
					e.ant = a.Ant;
					a.tagItems.add(e);
				}
			}
		}
		return a;
	}

	/**
	 * 读取单个标签
	 * Len | EPC | TID | RSSI
	 *
	 * @param bs
	 * @return
	 */
	private TagItem ack_read_epc_id(ByteStream bs) {
		// Reads one record from bs: a length byte, the EPC, an optional TID and the RSSI. The PC
		// and CRC are not in the reply; TagItem computes them from the EPC. Example: length 0x98
		// gives tid_len 12 and epc_len 24 - 12 = 12.
		byte[] _epc = null;
		byte[] _tid = null;
		short _pc = 0;
		byte _rssi = 0;
		short _crc = 0;

		byte len = 0;

		int epc_len = 0;
		int tid_len = 12; // 默认读取 12 个字节 TID 值
		len = bs.getMsb(len);

		// A clear top bit means no TID, so the whole 7-bit length is EPC.
		if ((len & 0x80) == 0)
			tid_len = 0;

		len &= 0x7f;
		epc_len = len - tid_len;

		_epc = bs.getMsb(_epc, epc_len);
		_tid = bs.getMsb(_tid, tid_len);

		_rssi = bs.getMsb(_rssi);             // rssi always in the last

		_pc = TagItem.makePC(_epc);           // generate pc
		_crc = (short) TagItem.makeCrc(_pc, _epc); // generate crc

		return new TagItem(_rssi, _pc, _epc, _tid, _crc);
	}

	private AckReadWriteLockKill ack_read_write_lock_kill(int status, byte[] param) {
		// Returns all parameter bytes as readData for read, write, kill and lock replies; a null
		// or empty reply leaves readData null.
		AckReadWriteLockKill a = new AckReadWriteLockKill();
		if (param != null) {
			ByteStream bs = new ByteStream(param);
			if (param.length > 0) {
				a.readData = bs.getMsb(a.readData, param.length);
			}
		}
		return a;
	}
}
