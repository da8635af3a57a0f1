/*
 * Holds one named parameter with a typed value, or a head marker that names a parameter set. The
 * typed constructors set the kind directly, while the (int, String) constructor parses one text
 * fragment, and toString writes that same text form back, so the two round-trip: "sn='AB'",
 * "baud=115200", "on=true" and "x=3.0" each reparse to the kind they came from. Only the field
 * matching the kind is given a value; the others keep their defaults of null, false or zero.
 * ParaBuilder joins these fragments into a full Head#a=1,b=2 line.
 */
package com.jalrator.rfidlib.comm;

import static com.jalrator.rfidlib.comm.ParaItem.ParaType.PARAM_TYPE_PARAM_BOOL;
import static com.jalrator.rfidlib.comm.ParaItem.ParaType.PARAM_TYPE_PARAM_FLOAT;
import static com.jalrator.rfidlib.comm.ParaItem.ParaType.PARAM_TYPE_PARAM_HEAD;
import static com.jalrator.rfidlib.comm.ParaItem.ParaType.PARAM_TYPE_PARAM_INT;
import static com.jalrator.rfidlib.comm.ParaItem.ParaType.PARAM_TYPE_PARAM_STRING;

public class ParaItem
{
    /**
     * HEAD names the set and prints as "Name#"; each other kind prints as name=value.
     */
    public static enum ParaType
    {
        PARAM_TYPE_PARAM_HEAD,
        PARAM_TYPE_PARAM_BOOL,
        PARAM_TYPE_PARAM_INT,
        PARAM_TYPE_PARAM_FLOAT,
        PARAM_TYPE_PARAM_STRING,
    }
    /**
     * These separators are passed to String.split as regular expressions; "#", "," and "=" carry
     * no special meaning there, so they match literally.
     */
    public static final String HEAD_END_FIX = "#";
    public static final String PARAM_SPLITER = ",";
    public static final String PARAM_EQUE = "=";
    private ParaType type;
    private String name;
    private String textValue;
    private boolean boolValue;
    private int intValue;
    private float floatValue;

    public ParaItem(String name)
    {
        type = PARAM_TYPE_PARAM_HEAD;
        this.name = name;
    }
    public ParaItem(String name, String value)
    {
        type = PARAM_TYPE_PARAM_STRING;
        this.name = name;
        this.textValue = value;
    }
    public ParaItem(String name, int value)
    {
        type = PARAM_TYPE_PARAM_INT;
        this.name = name;
        this.intValue = value;
    }
    public ParaItem(String name, boolean value)
    {
        type = PARAM_TYPE_PARAM_BOOL;
        this.name = name;
        this.boolValue = value;
    }
    public ParaItem(String name, float value)
    {
        type = PARAM_TYPE_PARAM_FLOAT;
        this.name = name;
        this.floatValue = value;
    }
    /**
     * kind is not read, so the fragment alone picks the type. Text with neither "=" nor a trailing
     * "#" leaves type and name null, and numeric text that fails to parse, such as "baud=abc",
     * throws NumberFormatException out of this constructor.
     */
    public ParaItem(int kind, String fmString)
    {
        fromText(fmString);
    }
    public ParaType getType() {
        return type;
    }
    public String getName()
    {
        return name;
    }
    /**
     * Each getValue overload returns its stored field as is and does not consult defval, so
     * reading an int from a string item gives 0.
     */
    public int getValue(int defval)
    {
        return intValue;
    }
    public float getValue(float defval)
    {
        return floatValue;
    }
    public boolean getValue(boolean defval)
    {
        return boolValue;
    }
    public String getValue(String defval)
    {
        return textValue;
    }
    public boolean getBoolValue()
    {
        return boolValue;
    }
    public int getIntValue()
    {
        return intValue;
    }
    public float getFloatValue()
    {
        return floatValue;
    }
    public String getTextValue()
    {
        return textValue;
    }
    /**
     * Fills type, name and one value field from a fragment such as "ch=4"; surrounding spaces are
     * trimmed first, so " ch=4 " works too.
     */
    private boolean fromText(String value)
    {
        value = value.trim();
        // A trailing "#" makes a head item: "BLE#" gives the name BLE.
        if(value.endsWith(HEAD_END_FIX))
        {
            type = PARAM_TYPE_PARAM_HEAD;
            name = value.substring(0, value.length() - 1);
            return true;
        }
        else
        if(value.contains(PARAM_EQUE))
        {
            // Split at the first "=" only, so "a='b=c'" keeps "b=c" and "a=" gives an empty value.
            String[] arr = value.split(PARAM_EQUE, 2);
            // A quote anywhere, or an empty value, makes a string, and the first and last chars of
            // arr[1] are stripped: "sn='AB'" yields "AB", "sn=" yields "".
            if(value.contains("'") || arr[1].isEmpty())
            {
                type = PARAM_TYPE_PARAM_STRING;
                name = arr[0];
                textValue = arr[1].length() < 2 ? "" : arr[1].substring(1, arr[1].length() - 1);
            }
            else
            if(arr[1].contains("true") || arr[1].contains("false"))
            {
                // Any value containing true or false lands here; Boolean.parseBoolean ignores case
                // and gives true only for exactly "true", so "x=trueish" reads as false.
                type = PARAM_TYPE_PARAM_BOOL;
                name = arr[0];
                boolValue = Boolean.parseBoolean(arr[1]);
            }
            else
            if(arr[1].contains("."))
            {
                // A "." anywhere makes a float: "index=5.00" gives 5.0, while Float.parseFloat
                // throws on text such as "1.2.3".
                type = PARAM_TYPE_PARAM_FLOAT;
                name = arr[0];
                floatValue = Float.parseFloat(arr[1]);
            }
            else
            {
                // Everything else must be a decimal int: "ch=4" gives 4, while "ch=0x10" or a
                // value beyond int range throws NumberFormatException.
                type = PARAM_TYPE_PARAM_INT;
                name = arr[0];
                intValue = Integer.parseInt(arr[1]);
            }
            return true;
        }
        return false;
    }

    /**
     * Writes the text form that fromText reads back; floats print through %s, that is
     * Float.toString, so 5.00f shows as 5.0 and still contains the "." that marks a float.
     */
    @Override
    public String toString()
    {
        switch(type)
        {
        case PARAM_TYPE_PARAM_HEAD:
            return String.format("%s%s", name, HEAD_END_FIX);
        case PARAM_TYPE_PARAM_INT:
            return String.format("%s=%s", name, intValue);
        case PARAM_TYPE_PARAM_BOOL:
            return String.format("%s=%s", name, boolValue);
        case PARAM_TYPE_PARAM_FLOAT:
            return String.format("%s=%s", name, floatValue);
        case PARAM_TYPE_PARAM_STRING:
            // textValue is written between quotes without escaping, so a quote or comma inside it
            // changes how the text parses again.
            return String.format("%s=%s%s%s", name, "'", textValue, "'");
        default:
            return String.format("%s=%s", name, "(ERROR)");
        }
    }

    /**
     * Demonstration that prints one item of each kind in its text form.
     */
    public static void main(String[] argv)
    {
        ParaItem item1 = new ParaItem("BLE");
        ParaItem item2 = new ParaItem("text","50:51:52:53:54:55");
        ParaItem item3 = new ParaItem("bool",true);
        ParaItem item4 = new ParaItem("float",3.00f);
        ParaItem item5 = new ParaItem("int",30);
        System.err.println("item:" + item1);
        System.err.println("item:" + item2);
        System.err.println("item:" + item3);
        System.err.println("item:" + item4);
        System.err.println("item:" + item5);
    }

}
