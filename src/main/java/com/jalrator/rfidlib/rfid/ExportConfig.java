/*
 * Holds export options: which record fields to write, and the text placed before and after a
 * value, with a fixed CRLF line end and tab joiner. OnSetupUpdate runs each adjustable option
 * through setup under a key equal to its field name and keeps the returned value. The newline and
 * joiner are final and are not stored in setup.
 */
package com.jalrator.rfidlib.rfid;

import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.SetupReadWrite;

public class ExportConfig implements ISettingEven {

    /**
     * By default the index, PC, EPC and count fields are on, and the rest are off.
     */
    public boolean EXPORT_FILE_IDX = true;
    public boolean EXPORT_FILE_PC = true;
    public boolean EXPORT_FILE_EPC = true;
    public boolean EXPORT_FILE_TID = false;
    public boolean EXPORT_FILE_USR = false;
    public boolean EXPORT_FILE_CRC = false;
    public boolean EXPORT_FILE_ANT = false;
    public boolean EXPORT_FILE_RSSI = false;
    public boolean EXPORT_FILE_CNT = true;
    public boolean EXPORT_FILE_TIME = false;
    /**
     * With these defaults, a value ABC wrapped in prefix and suffix reads ="ABC".
     */
    public String EXPORT_TEXT_PREFIX = "=\"";
    public String EXPORT_TEXT_ENDFIX = "\"";
    public final String EXPORT_FILE_NEWLINE = "\r\n";
    public final String EXPORT_FILE_JOINER = "\t";

    @Override
    public void OnSetupUpdate(SetupReadWrite setup) {

        this.EXPORT_FILE_IDX = setup.readWrite("EXPORT_FILE_IDX", this.EXPORT_FILE_IDX);
        this.EXPORT_FILE_PC = setup.readWrite("EXPORT_FILE_PC", this.EXPORT_FILE_PC);
        this.EXPORT_FILE_EPC = setup.readWrite("EXPORT_FILE_EPC", this.EXPORT_FILE_EPC);
        this.EXPORT_FILE_TID = setup.readWrite("EXPORT_FILE_TID", this.EXPORT_FILE_TID);
        this.EXPORT_FILE_USR = setup.readWrite("EXPORT_FILE_USR", this.EXPORT_FILE_USR);
        this.EXPORT_FILE_CRC = setup.readWrite("EXPORT_FILE_CRC", this.EXPORT_FILE_CRC);
        this.EXPORT_FILE_ANT = setup.readWrite("EXPORT_FILE_ANT", this.EXPORT_FILE_ANT);
        this.EXPORT_FILE_RSSI = setup.readWrite("EXPORT_FILE_RSSI", this.EXPORT_FILE_RSSI);
        this.EXPORT_FILE_CNT = setup.readWrite("EXPORT_FILE_CNT", this.EXPORT_FILE_CNT);
        this.EXPORT_FILE_TIME = setup.readWrite("EXPORT_FILE_TIME", this.EXPORT_FILE_TIME);
        this.EXPORT_TEXT_PREFIX = setup.readWrite("EXPORT_TEXT_PREFIX", this.EXPORT_TEXT_PREFIX);
        this.EXPORT_TEXT_ENDFIX = setup.readWrite("EXPORT_TEXT_ENDFIX", this.EXPORT_TEXT_ENDFIX);

    }

}
