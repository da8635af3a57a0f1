/*
 * Builds a fixed table of EPC Gen2 tag chip entries in the order the constructor adds them. Each
 * entry names a vendor and product, with class id 0xE2 and zero mask and model ids.
 */
package com.jalrator.rfidlib.rfid.base;

import java.util.ArrayList;
import java.util.List;

public class TagConst {

    public static class TID_ITEM{
        /**
         * Mask and model ids are narrowed to short, so only the low 16 bits survive; 0x12345
         * becomes 0x2345.
         */
        TID_ITEM(String v,String p,int maskId,int model){
            vendor = v;
            product = p;
            // 0xE2: EPC Gen2 TID 类别标识
            classId = (byte)0xE2;
            this.maskId = (short)maskId;
            this.modelId = (short)model;
        }
        /**
         * 0xE2 stored as a signed byte reads back as -30.
         */
        byte classId;
        short maskId;
        short modelId;
        String vendor;
        String product;
    }

    private List<TID_ITEM> list = new ArrayList<>();

    public TagConst()
    {
        list.add(new TID_ITEM("IMPINJ","Monza-4",0,0));
        list.add(new TID_ITEM("IMPINJ","Monza-5",0,0));
        list.add(new TID_ITEM("IMPINJ","Monza-R6",0,0));

        list.add(new TID_ITEM("NXP","UCODE-7",0,0));
        list.add(new TID_ITEM("NXP","UCODE-8",0,0));
        list.add(new TID_ITEM("NXP","UCODE-I2C",0,0));

        list.add(new TID_ITEM("ALIEN","Higgs-3",0,0));
        list.add(new TID_ITEM("ALIEN","Higgs-4",0,0));
        list.add(new TID_ITEM("ALIEN","Higgs-EC",0,0));
    }

    public TID_ITEM getTagClass(byte[] tid){
        return null;
    }

}
