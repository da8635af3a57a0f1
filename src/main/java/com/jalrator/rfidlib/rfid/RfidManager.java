/*
 * Connects a byte port to a set of RFID reader protocol handlers and keeps the list of tags they
 * report. Received bytes go through dataIn into a DataPipe. A worker thread sends one queued
 * command at a time, then drains the pipe through checkData, which hands it first to RfidConfig
 * and then to the reader chosen by readerType. Reader callbacks (ITagEvent) add tags or fill in
 * their TID, user or RFU memory, and each change is forwarded to the reader's IRfidEvent listener.
 * The class also writes the tags to UTF-16 CSV files and saves settings and tags through
 * SetupReadWrite, under a key built from the class name and mName.
 */
package com.jalrator.rfidlib.rfid;

import com.jalrator.rfidlib.bytes.ByteFile;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.CmdsPipe;
import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.comm.ParaItem;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.comm.StringUtils;
import com.jalrator.rfidlib.data.TagNode;
import com.jalrator.rfidlib.data.TagTree;
import com.jalrator.rfidlib.port.IPortStream;
import com.jalrator.rfidlib.port.PortBase;
import com.jalrator.rfidlib.port.PortManager;
import com.jalrator.rfidlib.rfid.base.BaseAck;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.EReaderType;
import com.jalrator.rfidlib.rfid.base.ITagEvent;
import com.jalrator.rfidlib.rfid.g2000.RfidG2KReader;
import com.jalrator.rfidlib.rfid.j2000.RfidJ2KReader;
import com.jalrator.rfidlib.rfid.m100.RfidM100Reader;
import com.jalrator.rfidlib.rfid.pr9200.RfidPR9200Reader;
import com.jalrator.rfidlib.rfid.r2000.RfidR2KReader;
import com.jalrator.rfidlib.rfid.slr1200.RfidSLR1200Reader;
import com.jalrator.rfidlib.rfid.slr5300.RfidSLR5300Reader;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as the tag event sink for every reader, the stream sink for the port, and the settings node
 * for SetupReadWrite. Methods that change or read listTags are synchronized on the manager;
 * waitResponse gives up that same lock while it waits.
 */
@SuppressWarnings("IntegerConstructorCall")
public class RfidManager implements ITagEvent, IPortStream, ISettingEven {

    // 开启调试模式
    private final static boolean DEBUG = false;
    private final static boolean DEBUG_RFID = false;

    // 外部导出配置
    public ExportConfig exportConfig = new ExportConfig();

    private static final String TAG = "RfidManager";// 标签
    /**
     * Part of the storage root key (class name + mName), so managers with different names keep
     * separate settings and tag lists.
     */
    private String mName;

    private final static boolean SUPPORT_CONFIG = true;
    /**
     * Given the received-data pipe before the reader in checkData. It is assigned only after the
     * worker thread has started, so it can still be null during the first polls.
     */
    public RfidConfig config;
    /**
     * Number of one-millisecond polls in a worker pass and in waitResponse(), which is about 200
     * ms.
     */
    private final int DELAY_WAIT_TIME = 200;

    private Context mContext;

    private final static boolean SUPPORT_SHOW_BATTERY = true;
    /**
     * While false, onRfidInventory drops reported tags, so inventory results reach listTags only
     * while this is set.
     */
    public boolean isRunning = false;

    /**
     * Selects which entry of listReader getReader() returns; that reader parses incoming data and
     * receives the battery level.
     */
    private EReaderType readerType;

    /**
     * One handler per supported protocol. Each is built with this manager as its tag event sink.
     */
    private List<BaseReader> listReader;
    private List<TagItem> listTags;

    /**
     * Returns the live list that add, remove and the update methods change, not a copy.
     */
    public List<TagItem> getList() {
        return listTags;
    }

    /**
     * The given list becomes the one that later add, remove, update and dataUpdate calls work on;
     * it is not copied.
     */
    public void setList(List<TagItem> listTags) {
        this.listTags = listTags;
    }

    public void setType(EReaderType type) {
        System.out.println(">>>指令集 : " + type);
        this.readerType = type;
    }

    public EReaderType getType() {
        return this.readerType;
    }

    /**
     * Linear search by type that returns null when no reader reports that type. Callers of
     * getReader() use the result without a null check, so readerType must match a type some reader
     * in listReader reports.
     */
    public BaseReader getReader(EReaderType type) {
        for (BaseReader e : listReader) {
            if (e.getType() == type) {
                return e;
            }
        }
        return null;
    }


    /**
     * Builds all readers with the given channel count and starts the worker thread; type selects
     * the active reader.
     */
    public RfidManager(Context context, EReaderType type, int channels) {
        this.Init(context, type, channels);
    }

    /**
     * Parses a parameter string whose head becomes mName and whose "type" and "ch" items select
     * the reader and its channel count. The defaults are M100 with one channel. The type is
     * applied before "ch" so that the channel count lands on the reader that was chosen. If no
     * reader name matches "type", the M100 default stays.
     */
    public RfidManager(Context context, String config) {
        this.Init(context, EReaderType.READER_TYPE_M100, 1);

        final ParaBuilder paraBuilder = new ParaBuilder(config);
        this.mName = paraBuilder.getHead();
        final ParaItem itemType = paraBuilder.get("type");
        if (null != itemType) {
            boolean isFound = false;
            for (BaseReader e : listReader) {
                // Reader names are compared ignoring case, and the first reader that matches wins.
                if (e.getName().equalsIgnoreCase(itemType.getTextValue())) {
                    this.setType(e.getType());
                    System.out.println(">>>找到类型 : " + itemType.getTextValue());
                    isFound = true;
                    break;
                }
            }

        } else {
            System.err.println("错误 : 读写器类型为空！");
        }

        final ParaItem itemCh = paraBuilder.get("ch");
        if (null != itemCh) {
            // Only the active reader gets the new channel count; the other readers keep the one
            // channel set by Init.
            final BaseReader reader = this.getReader();
            reader.setChannels(itemCh.getIntValue());
            System.out.println(">>>通道 : " + itemCh.getIntValue());
        } else {
            System.err.println("错误 : 未设置通道!");
        }
    }

    /**
     * Shared setup for both constructors. It resets the tag and reader lists, registers the seven
     * protocol readers in a fixed order, starts the worker and creates the config parser.
     */
    private void Init(Context context, EReaderType type, int channels)
    {
        this.mName = TAG;
        this.mContext = context;
        this.readerType = type;
        this.listTags = new ArrayList<>();
        this.listReader = new ArrayList<>();
        this.listReader.add(new RfidM100Reader(this, channels));
        this.listReader.add(new RfidR2KReader(this, channels));
        this.listReader.add(new RfidJ2KReader(this, channels));
        this.listReader.add(new RfidG2KReader(this, channels));
        this.listReader.add(new RfidPR9200Reader(this, channels));
        this.listReader.add(new RfidSLR5300Reader(this, channels));
        this.listReader.add(new RfidSLR1200Reader(this, channels));

        // Instance field initializers run before any constructor body, so thread has already been
        // built here even though it is declared further down. The isAlive check keeps start() from
        // being called twice on the same thread.
        if (null != this.thread) {
            if (!this.thread.isAlive()) {
                this.thread.start();
            }
        }
        // Created after the thread starts, which is why checkData checks config for null.
        this.config = new RfidConfig(this);
    }


    /**
     * Collects received bytes until the reader parses complete frames out of them; it is built
     * with 8192.
     */
    private DataPipe pipe = new DataPipe(8192);

    /**
     * Takes a received chunk. A battery frame is consumed here and never queued. The test only
     * matches when the whole array is exactly that 8-byte frame, and it ignores start and len.
     * Example: FF EE FE EF 01 50 00 FF sets battery to 0x50, which is 80.
     */
    private void dataIn(byte[] array, int start, int len) {
        /*
            FF EE FE EF 01 xx xx FF  (xx at index 5 = battery level)
         */
        if (array.length == 8
                && (array[0] & 0xFF) == 0xFF
                && (array[2] & 0xFF) == 0xFE
                && (array[1] & 0xFF) == 0xEE
                && (array[3] & 0xFF) == 0xEF
                && (array[4] & 0xFF) == 0x01
                && (array[7] & 0xFF) == 0xFF) {
            // 更新电池电量
            this.getReader().battery = (array[5] & 0xFF);
            System.err.printf("电池电量:%d\n", this.getReader().battery);
            return;
        }
        // Every other chunk is appended to the pipe for the worker to parse.
        this.pipe.pipeIn(array, start, len);
    }

    private void dataIn(byte[] array) {
        this.dataIn(array, 0, array.length);
    }
    ///////////////////////////////////////////////////

    private boolean checkData() {
        if (SUPPORT_CONFIG) {
            if (null != this.config) {
                this.config.findConfigPackage(this.pipe, this.pipe.size());
            }
        }
        if (this.pipe.size() > 0) {
            return this.getReader().checkData(this.pipe);
        }
        return false;
    }

    ///////////////////////////////////////////////////

    public synchronized void clear() {
        final BaseReader reader = this.getReader();
        this.listTags.clear();
        if (null != reader.getEvent()) {
            reader.getEvent().OnRfidResponse(reader, BaseAck.RESPONSE_TYPE_NOTIFY, BaseCmd.RFID_CMD_INVENTORY, null, null);
        }
    }

    /**
     * Returns true only for a new tag; null, missing or empty EPCs are rejected without any event.
     * A repeat of a known tag updates the stored entry's antenna, RSSI, count and time and reports
     * a WARING event carrying the incoming tag. Example: a tag seen three times ends with count
     * equal to its starting count plus 2.
     */
    public synchronized boolean add(TagItem tag) {
        final BaseReader reader = this.getReader();
        if (null == tag) {
            return false;
        }
        if (null == tag.epc) {
            return false;
        }
        if (tag.epc.length == 0) {
            return false;
        }

        for (TagItem e : this.listTags) {
            if (e.equal(tag)) {
                e.ant = tag.ant;
                e.rssi = tag.rssi;
                e.count = e.count + 1;
                e.time = System.currentTimeMillis();
                if (null != reader.getEvent()) {
                    reader.getEvent().OnRfidResponse(reader, BaseAck.RESPONSE_TYPE_WARING, BaseCmd.RFID_CMD_INVENTORY, null, tag);
                }
                return false;
            }
        }
        // Only new tags are stamped with the time here; repeats update the time of the stored
        // entry instead.
        tag.time = System.currentTimeMillis();
        this.listTags.add(tag);
        if (null != reader.getEvent()) {
            reader.getEvent().OnRfidResponse(reader, BaseAck.RESPONSE_TYPE_RESPONSE, BaseCmd.RFID_CMD_INVENTORY, null, tag);
        }
        return true;
    }

    /**
     * Attaches TID data to tags with the given EPC. If an entry already has this TID the loop
     * stops there. Otherwise every matching entry whose TID is null or empty gets a copy, and the
     * last one filled is the one reported. It returns true whenever both arrays are non-null, even
     * when nothing matched, and logs an error in that case.
     */
    synchronized boolean updateTid(byte[] epc, byte[] tid) {
        boolean isMatched = false;
        TagItem matchItem = null;
        final BaseReader reader = this.getReader();
        if (null == epc) {
            return false;
        }
        if (null == tid) {
            return false;
        }
        for (TagItem e : this.listTags) {
            if (e.isMatchEpc(epc)) {
                if (e.isMatchTid(tid)) {
                    isMatched = true;
                    matchItem = e;
                    break;
                } else {
                    // setTid refreshes tidCrc, which equal and isMatchTid compare.
                    if (null == e.tid) {
                        e.setTid(tid.clone());
                        isMatched = true;
                        matchItem = e;
                    } else if (e.tid.length == 0) {
                        e.setTid(tid.clone());
                        isMatched = true;
                        matchItem = e;
                    }
                }
            }
        }
        if (isMatched) {
            if (null != reader.getEvent()) {
                reader.getEvent().OnRfidResponse(reader, BaseAck.RESPONSE_TYPE_RESPONSE, BaseCmd.RFID_CMD_READ, epc, matchItem);
            }
        } else {
            System.err.println("错误 : 未找到匹配的TID和EPC!");
        }
        return true;
    }

    /**
     * Fills user memory only on entries with the given EPC whose user data is null or empty, so
     * user data that is already set is kept. The loop does not stop early, so every matching entry
     * is visited and the last one is reported as a WARING read event.
     */
    synchronized boolean updateUsr(byte[] epc, byte[] user) {
        boolean isMatched = false;
        TagItem matchItem = null;
        final BaseReader reader = this.getReader();
        if (null == epc) {
            return false;
        }
        if (null == user) {
            return false;
        }
        for (TagItem e : this.listTags) {
            if (!e.isMatchEpc(epc)) {
                continue;
            }
            if (e.isMatchTid(user)) {
                isMatched = true;
                matchItem = e;
            }
            if (null == e.user) {
                e.user = user.clone();
                isMatched = true;
                matchItem = e;
            } else if (e.user.length == 0) {
                e.user = user.clone();
                isMatched = true;
                matchItem = e;
            }
        }
        if (isMatched) {
            if (null != reader.getEvent()) {
                reader.getEvent().OnRfidResponse(reader, BaseAck.RESPONSE_TYPE_WARING, BaseCmd.RFID_CMD_READ, null, matchItem);
            }
        }
        return true;
    }

    /**
     * Unlike TID and user data, RFU data overwrites the stored value on every entry with the given
     * EPC, whether or not it was set before.
     */
    synchronized boolean updateRfu(byte[] epc, byte[] rfu) {
        boolean isMatched = false;
        TagItem matchItem = null;
        final BaseReader reader = this.getReader();
        if (null == epc) {
            return false;
        }
        if (null == rfu) {
            return false;
        }
        for (TagItem e : this.listTags) {
            if (!e.isMatchEpc(epc)) {
                continue;
            }
            e.rfu = rfu.clone();
            isMatched = true;
            matchItem = e;
        }
        if (isMatched) {
            if (null != reader.getEvent()) {
                reader.getEvent().OnRfidResponse(reader, BaseAck.RESPONSE_TYPE_WARING, BaseCmd.RFID_CMD_READ, null, matchItem);
            }
        }
        return true;
    }

    /**
     * Removes the first entry equal to tag and reports a WARING inventory event with the tag that
     * was passed in. It returns false for null or empty EPCs and when nothing matches.
     */
    public synchronized boolean remove(TagItem tag) {
        final BaseReader reader = this.getReader();
        if (null == tag) {
            return false;
        }
        if (null == tag.epc) {
            return false;
        }
        if (tag.epc.length == 0) {
            return false;
        }
        for (TagItem e : this.listTags) {
            if (e.equal(tag)) {
                // The method returns right after this removal, so the for-each iterator never
                // advances past the structural change.
                this.listTags.remove(e);
                if (null != reader.getEvent()) {
                    reader.getEvent().OnRfidResponse(reader, BaseAck.RESPONSE_TYPE_WARING, BaseCmd.RFID_CMD_INVENTORY, null, tag);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The file name has one-second resolution, so a second export within the same second replaces
     * the earlier file. Its time uses '-' rather than ':', which external storage rejects.
     */
    public synchronized String exportToFile(Context context, List<TagItem> list) {

        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        final String dateText = df.format(Calendar.getInstance().getTime());
        final String filePath = "rfid_" + dateText + ".csv";

        {
            // Without an external cache directory the method returns null and writes nothing.
            final File parentDir = context.getExternalCacheDir();
            if (null != parentDir) {
                final File file = new File(parentDir.getAbsolutePath() + "/" + filePath);
                try {
                    if (file.exists()) {
                        // A failed delete is ignored. createNewFile then returns false and no data
                        // is written, but the path is still returned.
                        if (!file.delete()) {

                        }
                    }
                    if (file.createNewFile()) {
                        final FileOutputStream fos = new FileOutputStream(file);
                        final StringBuilder sb = new StringBuilder();
                        // Each enabled column adds its header and a joiner, so header and data
                        // rows both end with a trailing joiner.
                        if (this.exportConfig.EXPORT_FILE_IDX) {
                            sb.append("IDX" + this.exportConfig.EXPORT_FILE_JOINER);
                        }
                        if (this.exportConfig.EXPORT_FILE_PC) {
                            sb.append("PC" + this.exportConfig.EXPORT_FILE_JOINER);
                        }
                        if (this.exportConfig.EXPORT_FILE_EPC) {
                            sb.append("EPC" + this.exportConfig.EXPORT_FILE_JOINER);
                        }
                        if (this.exportConfig.EXPORT_FILE_TID) {
                            sb.append("TID" + this.exportConfig.EXPORT_FILE_JOINER);
                        }
                        if (this.exportConfig.EXPORT_FILE_USR) {
                            sb.append("USR" + this.exportConfig.EXPORT_FILE_JOINER);
                        }
                        if (this.exportConfig.EXPORT_FILE_CRC) {
                            sb.append("CRC" + this.exportConfig.EXPORT_FILE_JOINER);
                        }
                        if (this.exportConfig.EXPORT_FILE_ANT) {
                            sb.append("ANT" + this.exportConfig.EXPORT_FILE_JOINER);
                        }
                        if (this.exportConfig.EXPORT_FILE_RSSI) {
                            sb.append("RSSI" + this.exportConfig.EXPORT_FILE_JOINER);
                        }
                        if (this.exportConfig.EXPORT_FILE_CNT) {
                            sb.append("CNT" + this.exportConfig.EXPORT_FILE_JOINER);
                        }
                        if (this.exportConfig.EXPORT_FILE_TIME) {
                            sb.append("TIME" + this.exportConfig.EXPORT_FILE_JOINER);
                        }
                        sb.append(this.exportConfig.EXPORT_FILE_NEWLINE);
                        // Row numbers start at 1 and only advance when the IDX column is on.
                        int i = 0;
                        for (TagItem o : list) {
                            if (this.exportConfig.EXPORT_FILE_IDX) {
                                sb.append(String.format(
                                        "%d" + this.exportConfig.EXPORT_FILE_JOINER,
                                        i + 1));
                                i++;
                            }
                            if (this.exportConfig.EXPORT_FILE_PC) {
                                // Written as a ="…" text formula so a spreadsheet keeps leading
                                // zeros. The mask keeps the low 16 bits, so a sign-extended value
                                // such as 0xFFFF8000 prints as 8000 and not ffff8000.
                                sb.append(String.format(
                                        "=\"%04x\"" + this.exportConfig.EXPORT_FILE_JOINER,
                                        o.pc & 0x0000FFFF));
                            }
                            if (this.exportConfig.EXPORT_FILE_EPC) {
                                sb.append(String.format(
                                        this.exportConfig.EXPORT_TEXT_PREFIX + "%s" + this.exportConfig.EXPORT_TEXT_ENDFIX + this.exportConfig.EXPORT_FILE_JOINER,
                                        o.getTextEpc()));
                            }
                            if (this.exportConfig.EXPORT_FILE_TID) {
                                sb.append(String.format(
                                        this.exportConfig.EXPORT_TEXT_PREFIX + "%s" + this.exportConfig.EXPORT_TEXT_ENDFIX + this.exportConfig.EXPORT_FILE_JOINER,
                                        o.getTextTidMsb()));
                            }
                            if (this.exportConfig.EXPORT_FILE_USR) {
                                sb.append(String.format(
                                        this.exportConfig.EXPORT_TEXT_PREFIX + "%s" + this.exportConfig.EXPORT_TEXT_ENDFIX + this.exportConfig.EXPORT_FILE_JOINER,
                                        o.getTextUsrMsb()));
                            }
                            if (this.exportConfig.EXPORT_FILE_CRC) {
                                sb.append(String.format(
                                        "=\"%04x\"" + this.exportConfig.EXPORT_FILE_JOINER,
                                        o.crc & 0x0000FFFF));
                            }
                            if (this.exportConfig.EXPORT_FILE_ANT) {
                                sb.append(String.format(
                                        "%d" + this.exportConfig.EXPORT_FILE_JOINER,
                                        o.ant));
                            }
                            if (this.exportConfig.EXPORT_FILE_RSSI) {
                                sb.append(String.format(
                                        "%d" + this.exportConfig.EXPORT_FILE_JOINER,
                                        o.rssi));
                            }
                            if (this.exportConfig.EXPORT_FILE_CNT) {
                                sb.append(String.format(
                                        "%d" + this.exportConfig.EXPORT_FILE_JOINER,
                                        o.count));
                            }
                            // Time is the epoch millisecond value set by add, written as a text
                            // formula like the PC column.
                            if (this.exportConfig.EXPORT_FILE_TIME) {
                                sb.append(String.format(
                                        "=\"%d\"" + this.exportConfig.EXPORT_FILE_JOINER,
                                        o.time));
                            }
                            sb.append(this.exportConfig.EXPORT_FILE_NEWLINE); // 导出文件换行符
                        }
                        // The UTF_16LE charset writes no byte order mark, so FF FE is written
                        // first to mark the file as little-endian UTF-16.
                        final byte[] BOM = {(byte) 0xFF, (byte) 0xFE};
                        fos.write(BOM);
                        fos.write(sb.toString().getBytes(StandardCharsets.UTF_16LE)); // 导出字符编码
                        fos.flush();
                        fos.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The path is returned even when writing failed and the exception was only
                // printed.
                return file.getPath();
            } else {
                return null;
            }
        }
    }

    /**
     * Writes the tree from doExport as CSV using the same headers and encoding as the list export,
     * with the file named by the current epoch milliseconds. Only entries whose tag is a TagNode
     * produce a row: the index, one empty cell per level as indentation, the name, then the node
     * count. Example: with joiner "," and IDX off, a level-2 node gives two empty cells, its
     * wrapped name, then its count.
     */
    public synchronized String exportToFile(Context context, TagTree tree) {
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
        final String dateText = df.format(Calendar.getInstance().getTime());
        final String filePath = "rfid_" + System.currentTimeMillis() + ".csv";

        {
            final File parentDir = context.getExternalCacheDir();
            if (null != parentDir) {
                final File file = new File(parentDir.getAbsolutePath() + "/" + filePath);
                try {
                    if (file.exists()) {
                        if (!file.delete()) {

                        }
                    }
                    if (file.createNewFile()) {
                        final FileOutputStream fos = new FileOutputStream(file);
                        final StringBuilder sb = new StringBuilder();
                        if (this.exportConfig.EXPORT_FILE_IDX) {
                            sb.append("IDX" + this.exportConfig.EXPORT_FILE_JOINER);
                        }
                        if (this.exportConfig.EXPORT_FILE_PC) {
                            sb.append("PC" + this.exportConfig.EXPORT_FILE_JOINER);
                        }
                        if (this.exportConfig.EXPORT_FILE_EPC) {
                            sb.append("EPC" + this.exportConfig.EXPORT_FILE_JOINER);
                        }
                        if (this.exportConfig.EXPORT_FILE_TID) {
                            sb.append("TID" + this.exportConfig.EXPORT_FILE_JOINER);
                        }
                        if (this.exportConfig.EXPORT_FILE_USR) {
                            sb.append("USR" + this.exportConfig.EXPORT_FILE_JOINER);
                        }
                        if (this.exportConfig.EXPORT_FILE_CRC) {
                            sb.append("CRC" + this.exportConfig.EXPORT_FILE_JOINER);
                        }
                        if (this.exportConfig.EXPORT_FILE_ANT) {
                            sb.append("ANT" + this.exportConfig.EXPORT_FILE_JOINER);
                        }
                        if (this.exportConfig.EXPORT_FILE_RSSI) {
                            sb.append("RSSI" + this.exportConfig.EXPORT_FILE_JOINER);
                        }
                        if (this.exportConfig.EXPORT_FILE_CNT) {
                            sb.append("CNT" + this.exportConfig.EXPORT_FILE_JOINER);
                        }
                        if (this.exportConfig.EXPORT_FILE_TIME) {
                            sb.append("TIME" + this.exportConfig.EXPORT_FILE_JOINER);
                        }
                        sb.append(this.exportConfig.EXPORT_FILE_NEWLINE);
                        int i = 0;

                        final ArrayList<TagNode> list = tree.doExport();
                        for (TagNode e : list) {
                            if (e.tag instanceof TagNode) {
                                if (this.exportConfig.EXPORT_FILE_IDX) {
                                    sb.append(String.format("%d" + this.exportConfig.EXPORT_FILE_JOINER, i + 1));
                                    i++;
                                }
                                // 按层级缩进
                                for (int j = 0; j < e.level; j++) {
                                    sb.append("" + this.exportConfig.EXPORT_FILE_JOINER);
                                }
                                sb.append(String.format(
                                        this.exportConfig.EXPORT_TEXT_PREFIX + "%s" + this.exportConfig.EXPORT_TEXT_ENDFIX + this.exportConfig.EXPORT_FILE_JOINER,
                                        e.getName()));
                            }
                            if (e.tag instanceof TagNode) {
                                final TagNode tag = (TagNode) e.tag;
                                sb.append(String.format(
                                        "%d" + this.exportConfig.EXPORT_FILE_JOINER,
                                        tag.getCount()));
                            } else if (e.tag instanceof TagItem) {
                                final TagItem o = (TagItem) e.tag;
                                sb.append("");
                            } else {
                                sb.append("");
                            }
                            if (e.tag instanceof TagNode) {
                                // 导出文件换行符
                                sb.append(this.exportConfig.EXPORT_FILE_NEWLINE);
                            }
                        }
                        final byte[] BOM = {(byte) 0xFF, (byte) 0xFE};
                        fos.write(BOM);
                        fos.write(sb.toString().getBytes(StandardCharsets.UTF_16LE)); // 导出字符编码
                        fos.flush();
                        fos.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return file.getAbsolutePath();
            } else {
                return null;
            }
        }
    }

    /**
     * Whether the first-run flag was saved before; with write it is saved now. A null context
     * gives false.
     */
    public boolean isInit(Context context, boolean write) {
        // The stored value is read before it is written, so the first call with write returns
        // false and every later call returns true.
        boolean r = false;
        // 是否初始化过
        final String PF_DATA_INIT = "is_system_init";
        if (null == context) {
            return false;
        }
        // Same root key as dataUpdate and setupUpdate, so the flag is kept per manager name.
        final String root = this.getClass().getName() + this.mName;
        r = new SetupReadWrite(context, false, root).readWrite(PF_DATA_INIT, false);
        if (write) {
            new SetupReadWrite(context, true, root).readWrite(PF_DATA_INIT, true);
        }
        return r;
    }

    /**
     * With write, saves the tag list: its size, then each tag as the hex text of what
     * TagItem.OnReadWrite writes. Without, replaces the list with the saved one.
     */
    public void dataUpdate(Context context, boolean write) {
        final String PF_TAG_ITEM = "tag_item";
        final String PF_TAG_COUNT = "tag_item_count";
        final String PF_TAG_JSON = "tag_item_json";
        if (null == context) {
            return;
        }
        // Both directions use the same root, so a list saved under one mName is only restored by a
        // manager with the same name.
        final SetupReadWrite set = new SetupReadWrite(context, write, this.getClass().getName() + this.mName);
        synchronized (this) {
            if (write) {
                // The count is saved first and bounds the read loop. Items left from an earlier,
                // longer save stay in storage but are never read back.
                set.readWrite(PF_TAG_COUNT, this.listTags.size());
                for (int i = 0; i < this.listTags.size(); i++) {
                    final ByteFile bf = new ByteFile(null, 0, true);
                    bf.readWrite(this.listTags.get(i));
                    set.readWrite(PF_TAG_ITEM + i, StringUtils.Array2String(bf.getWriteBuffer()));
                }
            } else {
                final int count = set.readWrite(PF_TAG_COUNT, 0);
                final List<TagItem> list = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    final byte[] array = StringUtils.String2Array(set.readWrite(PF_TAG_ITEM + i, ""));
                    // Entries with an empty or unreadable string are skipped, so the restored list
                    // can be shorter than the saved count.
                    if (null != array && array.length > 0) {
                        final TagItem tag = new TagItem(0, (short) 0, null, 0);
                        new ByteFile(array).readWrite(tag);
                        list.add(tag);
                    }
                }
                // Refilled in place, so anyone holding the list from getList sees the restored
                // tags.
                this.listTags.clear();
                this.listTags.addAll(list);
            }
        }
    }

    @Override
    public void onRfidInventory(int type, int cmd, TagItem tag) {
        if (this.isRunning) {
            this.add(tag);
        }
    }

    @Override
    public void onRfidRead(int bank, byte[] epc, byte[] data, int error) {
        switch (bank) {
            case BaseCmd.RFID_BANK_RFU: {
                this.updateRfu(epc, data);
                break;
            }
            case BaseCmd.RFID_BANK_TID: {
                this.updateTid(epc, data);
                break;
            }
            case BaseCmd.RFID_BANK_USR: {
                this.updateUsr(epc, data);
                break;
            }
        }
    }

    /**
     * Active reader chosen by readerType; null if no registered reader has that type.
     */
    public BaseReader getReader() {
        return this.getReader(this.readerType);
    }

    /**
     * Every reader gets the listener, not just the active one, so switching readerType keeps
     * events flowing.
     */
    public void setRfidEvent(IRfidEvent e) {
        for (BaseReader o : this.listReader) {
            if (null != o) {
                o.setEvent(e);
            }
        }
    }

    private IPortStream streamHook = null;
    /**
     * Set by the worker when checkData parses something, and cleared by waitResponse before it
     * starts waiting.
     */
    private boolean isResponse = false;

    public PortBase getPort() {
        return this.port;
    }

    /**
     * Registers this manager as the port's stream so received bytes reach OnReceive and then
     * dataIn.
     */
    public void setPort(PortBase port) {
        this.port = port;
        this.port.setStream(this);
    }


    private PortBase port = null;
    private PortManager portManager = null;

    /**
     * A null manager is ignored. Otherwise this manager takes the manager's current port and
     * registers as the stream on both the manager and the port.
     */
    public void setPortManager(PortManager manager) {
        if (null != manager) {
            this.portManager = manager;
            this.portManager.setPortStream(this);
            this.port = this.portManager.getPort();
            this.port.setStream(this);
        }
    }

    @Override
    public void OnReceive(byte[] data) {
        this.dataIn(data);
    }

    @Override
    public void OnSended(byte[] data) {
    }

    /**
     * Polls isResponse once per millisecond, up to DELAY_WAIT_TIME times (about 200 ms). Each poll
     * waits on the manager, releasing the lock its caller putCmd holds, so the worker can parse
     * the reply meanwhile. It returns on a response, on timeout, or after more than 20 interrupts.
     */
    private void waitResponse() {
        int limit = 0;
        synchronized (this) {
            this.isResponse = false;
        }
        for (int i = 0; i < DELAY_WAIT_TIME; i++) {
            try {
                this.wait(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
                if (limit++ > 20) {
                    return;
                }
            }
            if (this.isResponse) {
                return;
            }
        }
    }

    /**
     * Same as waitResponse() but waits up to delay polls, about delay milliseconds.
     */
    private void waitResponse(int delay) {
        int limit = 0;
        synchronized (this) {
            this.isResponse = false;
        }
        for (int i = 0; i < delay; i++) {
            try {
                this.wait(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
                if (limit++ > 20) {
                    return;
                }
            }
            if (this.isResponse) {
                return;
            }
        }
    }

    /**
     * Queue of outgoing commands, filled by putCmd and emptied one entry per worker pass.
     */
    private CmdsPipe cmdsPipe = new CmdsPipe();

    /**
     * Queues a command without waiting. Once the queue size passes 512, everything pending is
     * dropped before this command is added, which caps the backlog.
     */
    public synchronized void putCmd(byte[] array) {
        final int MAX_PIPE_SIZE = 512;
        if (MAX_PIPE_SIZE < this.cmdsPipe.getSize()) {
            this.cmdsPipe.clear();
        }
        this.cmdsPipe.pipeIn(array);
    }

    /**
     * With wait, any pending commands are discarded so this command goes out next, and the caller
     * blocks for up to about 200 ms for a parsed response. Without wait it behaves like
     * putCmd(array).
     */
    public synchronized void putCmd(byte[] array, boolean wait) {
        final int MAX_PIPE_SIZE = 512;
        if (wait) {
            this.cmdsPipe.clear();
            this.cmdsPipe.pipeIn(array);
            this.waitResponse();
        } else {
            if (MAX_PIPE_SIZE < this.cmdsPipe.getSize()) {
                this.cmdsPipe.clear();
            }
            this.cmdsPipe.pipeIn(array);
        }
    }

    /**
     * A positive wait works like the boolean version but blocks for up to wait polls, about wait
     * milliseconds. Zero or negative only queues the command.
     */
    public synchronized void putCmd(byte[] array, int wait) {
        final int MAX_PIPE_SIZE = 512;
        if (wait > 0) {
            this.cmdsPipe.clear();
            this.cmdsPipe.pipeIn(array);
            this.waitResponse(wait);
        } else {
            if (MAX_PIPE_SIZE < this.cmdsPipe.getSize()) {
                this.cmdsPipe.clear();
            }
            this.cmdsPipe.pipeIn(array);
        }
    }

    /**
     * Discards commands that are queued but not yet sent; a command already taken by the worker is
     * not affected.
     */
    public synchronized void cleanCmd() {
        this.cmdsPipe.clear();
    }

    /**
     * Worker loop. Each pass sends at most one queued command, and only if the port is connected.
     * It then polls for up to DELAY_WAIT_TIME (200) one-millisecond sleeps, parsing received data.
     * It leaves early once isResponse is set, or, in a pass that took no command, once a command
     * is queued, so a command put with wait goes out within that wait.
     */
    private Thread thread = new Thread() {
        @Override
        public void run() {
            while (!isInterrupted()) {
                boolean idle = true;
                if (null != cmdsPipe) {
                    if (!cmdsPipe.isEmpty()) {
                        idle = false;
                        // The command leaves the queue even when the port is null or disconnected,
                        // so in that case it is never sent.
                        final byte[] cmd = cmdsPipe.pipeOut();
                        if (null != port) {
                            if (port.isConnected()) {
                                port.sendData(cmd);
                            }
                        }
                    }
                }
                for (int i = 0; i < DELAY_WAIT_TIME; i++) {
                    try {
                        sleep(1);
                    } catch (InterruptedException e) {
                    }
                    // Parses every complete frame now in the pipe before checking the exit
                    // conditions.
                    while (checkData()) {

                        // Here "this" is the Thread object, not the manager, so setting isResponse
                        // does not take the manager lock.
                        synchronized (this) {
                            isResponse = true;
                        }
                    }
                    if (isResponse) {
                        break;
                    }
                    // Only a pass that sent nothing leaves early for new work, so a command queued
                    // during the wait after a send waits for that pass to end.
                    if (idle && !cmdsPipe.isEmpty()) {
                        break;
                    }
                }
            }
        }
    };

    @Override
    public void OnSetupUpdate(SetupReadWrite set) {
        int i = this.readerType.ordinal();
        i = set.readWrite("readerType", i);
        if (!set.isWrite()) {
            this.readerType = EReaderType.values()[i];
        }
        set.readWrite("exportConfig", this.exportConfig);
        for (BaseReader e : this.listReader) {
            set.push("Reader" + e.getName());
            e.OnSetupUpdate(set);
            set.pop();
        }
    }

    /**
     * Does nothing when no context was given. The root key matches isInit and dataUpdate.
     */
    public void setupUpdate(boolean write) {
        if (null != this.mContext) {
            final SetupReadWrite set = new SetupReadWrite(
                    this.mContext,
                    write,
                    this.getClass().getName() + this.mName
            );
            this.OnSetupUpdate(set);
        }
    }
}
