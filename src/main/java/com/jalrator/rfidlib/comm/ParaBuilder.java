/*
 * Builds and parses parameter strings of the form Head#name=value,name=value, keeping an ordered
 * list of ParaItem entries; make and fromText put a head item first. fromText splits text at "#"
 * and then at ",", handing each piece to ParaItem to be typed, and toText joins the items back in
 * list order, so parsing then printing keeps the same shape while ParaItem re-renders the values.
 * get and getHead scan the list in order and return the first match or null. The list is the only
 * state and is not synchronized.
 */
package com.jalrator.rfidlib.comm;

import static com.jalrator.rfidlib.comm.ParaItem.HEAD_END_FIX;
import static com.jalrator.rfidlib.comm.ParaItem.PARAM_SPLITER;
import static com.jalrator.rfidlib.comm.ParaItem.ParaType.PARAM_TYPE_PARAM_HEAD;

import java.util.ArrayList;
import java.util.List;

public class ParaBuilder
{
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_THIS = DEBUG & false;
    private List<ParaItem> list;
    public ParaBuilder()
    {
        list = new ArrayList<ParaItem>();
        list.clear();
    }
    public ParaBuilder(String text)
    {
        list = new ArrayList<ParaItem>();
        list.clear();
        // Parses text as fromText does; if text has no "#" or nothing after it, the builder starts
        // empty.
        fromText(text);
    }
    public void reset()
    {
        list.clear();
    }
    /**
     * Keeps only head items, so the builder can be refilled with new parameters under the same
     * device name.
     */
    public void clear()
    {
        list.removeIf(it -> it.getType() != PARAM_TYPE_PARAM_HEAD);
    }

    public void add(ParaItem item)
    {
        list.add(item);
    }
    public void add(List<ParaItem> items)
    {
        list.addAll(items);
    }
    public void add(ParaItem[] items)
    {
        for(int i = 0;i < items.length;i ++)
        {
            list.add(items[i]);
        }
    }
    /**
     * Replaces the whole list with a head item named deviceName followed by items in their given
     * order.
     */
    public void make(String deviceName, List<ParaItem> items)
    {
        list.clear();
        list.add(new ParaItem(deviceName));
        list.addAll(items);
    }
    /**
     * Returns the name of the first head item in list order, or null when none is present.
     */
    public String getHead()
    {
        for(int i = 0;i < list.size();i ++)
        {
            if(list.get(i).getType() == PARAM_TYPE_PARAM_HEAD)
            {
                return list.get(i).getName();
            }
        }
        return null;
    }
    /**
     * Matches names ignoring case, so get("Vid") finds an item parsed from "vid=192"; returns the
     * first match or null.
     */
    public ParaItem get(String name)
    {
        for(int i = 0;i < list.size();i ++)
        {
            if(list.get(i).getName().equalsIgnoreCase(name))
            {
                return list.get(i);
            }
        }
        return null;
    }
    /**
     * Returns false and leaves the list untouched unless line holds "#" with text after it; "BLE#"
     * splits into a single element because String.split drops trailing empty strings. Text after a
     * second "#" is ignored: "a#b#c" keeps only b.
     */
    public boolean fromText(String line)
    {
        if (line.contains(HEAD_END_FIX))
        {
            String[] arr = line.split(HEAD_END_FIX);
            if (arr.length > 1)
            {
                list.clear();
                list.add(new ParaItem(arr[0]));
                // A remainder without a comma is a single parameter, so
                // "BLE#dev='50:51:52:53:54:55'" yields head BLE and one string item dev.
                if (arr[1].contains(PARAM_SPLITER))
                {
                    // The split has no quote handling, so a comma inside a quoted value cuts that
                    // value into two fragments.
                    String[] params = arr[1].split(PARAM_SPLITER);
                    for (String param : params)
                    {
                        list.add(new ParaItem(0, param));
                    }
                }
                else
                {
                    list.add(new ParaItem(0, arr[1]));
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Head items print as "Name#" with no comma after them; every other item gets a comma unless
     * it is last. Example: Device, dev, baud=115200 and index=5.00f give
     * "Device#dev='50:51:52:53:54:55:56',baud=115200,index=5.0".
     */
    public String toText()
    {
        StringBuilder sb = new StringBuilder();
        for(int i = 0;i < list.size();i ++)
        {
            sb.append(list.get(i).toString());
            if(list.get(i).getType() != PARAM_TYPE_PARAM_HEAD)
            {
                if(i < list.size() - 1)
                {
                    sb.append(",");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Prints each element as name[index]=value to standard error, for checking split results.
     */
    public static void dumpStringArray(String name, String[] arr)
    {
        int index = 0;
        for(String sa : arr)
        {
            System.err.printf("%s[%d]=%s\n", name, index ++, sa);
        }
    }
    @Override
    public String toString() {
        return toText();
    }
    /**
     * Demonstration: builds one set by hand, then reparses several transport strings, each
     * fromText replacing the previous list, and finally reads typed values back by name with mixed
     * case.
     */
    public static void main(String[] argv)
    {
        ParaBuilder pb = new ParaBuilder();
        pb.add(new ParaItem("Device"));
        pb.add(new ParaItem("dev", "50:51:52:53:54:55:56"));
        pb.add(new ParaItem("baud", 115200));
        pb.add(new ParaItem("index", 5.00f));
        System.err.println(pb.toString());
        pb.fromText("Reader#type='R2000',ch=4");
        System.err.println(pb.toString());
        pb.fromText("UART#path='/dev/ttyS4',baud=115200");
        System.err.println(pb.toString());
        pb.fromText("BLE#dev='50:51:52:53:54:55'");
        System.err.println(pb.toString());
        pb.fromText("UDP#ip='192.168.1.1',port=7000");
        System.err.println(pb.toString());
        pb.fromText("TCP#Ip='192.168.2.2',Port=4000");
        System.err.println(pb.toString());
        pb.fromText("USB#vid=192,pid=7755,sn='ABCD-EFG-HIJ-KLMN'");
        System.err.println(pb.toString());
        System.err.println(pb.get("Vid").getIntValue());
        System.err.println(pb.get("Pid").getIntValue());
        System.err.println(pb.get("sn").getTextValue());

    }
}
