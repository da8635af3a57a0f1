/*
 * Converts between text and fixed-size byte fields, dotted decimal addresses, port numbers and
 * space-separated hex. makeFixData and makeStringNoZero form a pair: text goes into a zero-padded
 * UTF-8 field and comes back by reading up to the first zero byte. IpFromString and IpToString
 * pair up in the same way for 4- or 6-part addresses, as do String2Array and Array2String for hex
 * text. The methods keep no state between calls.
 */
package com.jalrator.rfidlib.comm;

import java.nio.charset.StandardCharsets;

/**
 * ClassName: StringUtils
 * Function: String Tools
 */
public class StringUtils
{
    /**
     * Copies the UTF-8 bytes of src into a len-byte array, cutting at len or padding with zeros:
     * "AB" with len 4 gives 41 42 00 00. The cut is made by byte, so a character of several bytes
     * can be split at the end.
     */
    public static byte[] makeFixData(String src, int len)
    {
        byte[] dx = new byte[len];

        // 原始字符串
        // 在Android值中 1个中文=3个字节
        byte[] d = src.getBytes(StandardCharsets.UTF_8);

        for(int i = 0;i < len;i ++)
        {
            if(i < d.length)
            {
                dx[i] = d[i];
            }
            else
            {
                // 多余的空间用空数据填充
                dx[i] = 0;
            }
        }
        return dx;
    }
    /**
     * Stops at the first 0 byte and decodes as UTF-8, as makeFixData encodes.
     */
    public static String makeStringNoZero(byte[] dst)
    {
        // len counts the bytes before the first zero, or the whole array when no byte is zero:
        // {41,42,00,43} gives "AB", and a leading zero gives "". A character cut by makeFixData
        // decodes as a replacement character.
        int len = 0;
        for(byte b : dst)
        {
            if(b == 0) break;
            len ++;
        }
        if(len > 0)
        {
            byte[] d = new byte[len];
            System.arraycopy(dst, 0, d, 0, d.length);
            return new String(d, StandardCharsets.UTF_8);
        }
        else
        {
            return "";
        }
    }

    // 0x00 和 0xFF 视为无效字节
    private static boolean isUtf8Byte(int b)
    {
        // b arrives masked to 0..255, so 0xFF matches a byte of -1.
        if (b == 0)
            return false;

        if (b == 0xFF)
            return false;

        return true;
    }

    // 无效字节只允许出现在末尾
    private static boolean isValidString(byte[] text)
    {
        if (text == null)
            return false;

        // True when every 0x00 or 0xFF byte sits in the trailing run: {41,42,00,FF} counts 2 in
        // all and 2 at the end, so true; {41,00,42} counts 1 and 0, so false. An empty array
        // counts 0 and 0 and passes.
        int len = text.length;
        int countAll = 0;
        int countLast = 0;

        for (byte b : text)
        {
            int vb = b & 0xFF;
            if (isUtf8Byte(vb) == false)
                ++countAll;
        }
        // Walks back from the end and stops at the first valid byte, so countLast is the length of
        // the trailing run of invalid bytes.
        for (int i = len - 1; i >= 0; i--)
        {
            byte b = text[i];
            int vb = b & 0xFF;
            if (isUtf8Byte(vb) == true)
                break;
            ++countLast;
        }
        if (countAll == countLast)
            return true;

        return false;
    }

    /**
     * Cuts at the first char with value 0, so "AB" followed by char 0 and "C" gives "AB"; null
     * stays null and "" stays "".
     */
    public static synchronized String trimZero(String strValue)
    {
        if(strValue == null)
        {
            return null;
        }
        else
        if(strValue.length() > 0)
        {
            char[] in = strValue.toCharArray();

            int len = 0;
            for(char c : in)
            {
                if(c == 0) break;
                len ++;
            }

            char[] out = new char[len];

            System.arraycopy(in, 0, out, 0, out.length);

            return new String(out);
        }
        else
        {
            return "";
        }
    }
    public static String IpToString(byte[] ips)
    {
        if(ips == null) return "";
        if((ips.length == 4) || (ips.length == 6))
        {
            StringBuilder sb = new StringBuilder();
            for(int i = 0;i < ips.length;i ++)
            {
                sb.append(String.format("%d", (0x00FF & ips[i])));
                if(i < (ips.length - 1))
                {
                    sb.append(".");
                }
            }
            return sb.toString();
        }
        else
        {
            return "";
        }
    }
    /**
     * Masks to the low 16 bits, so -1 prints 65535 and 70000 prints 4464.
     */
    public static String PortToString(int port)
    {
        return String.format("%d", port & 0xFFFF);
    }
    /**
     * Logs its input and parts to standard error. Needs a dot and exactly 4 or 6 parts, else
     * returns null; "1.2.3.4." still counts 4 parts, since split drops the trailing empty one.
     */
    public static byte[] IpFromString(String ipString)
    {
        System.err.println("ip=" + ipString);
        if(ipString.contains("."))
        {
            String[] ipStringArray = ipString.split("\\.");
            for(int i = 0;i < ipStringArray.length;i ++)
            {
                System.err.println("Array[" + i + "] = " + ipStringArray[i]);
            }

            if ((ipStringArray.length == 4) || (ipStringArray.length == 6))
            {
                byte[] bytes = new byte[ipStringArray.length];
                for(int i = 0;i < bytes.length;i ++)
                {
                    // Keeps the low 8 bits, so "256" stores 0 and "300" stores 44; a part that is
                    // not a decimal number throws NumberFormatException.
                    bytes[i] = (byte) (0xFF & Integer.parseInt(ipStringArray[i]));
                }
                return bytes;
            }
            else
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Spaces are dropped first, so "77 88 99 AA BB dd cc ee " becomes 16 hex digits and then 8
     * bytes; an odd digit count prints a message and returns null.
     */
    public static byte[] String2Array(String src)
    {
        src = src.replace(" ", "");
        int len = src.length();
        if(len % 2 != 0)
        {
            System.err.println("长度错误:" + src);
            return null;
        }
        byte[] array = new byte[len / 2];
        for(int i = 0;i < len / 2;i ++)
        {
            String s = src.substring(i * 2, i * 2 + 2);
            // Each pair is read in base 16 with either letter case; "ff" gives 255, which the cast
            // turns into -1. A pair that is not hex throws NumberFormatException.
            array[i] = (byte) Integer.parseInt(s, 16);
        }
        return array;
    }
    public static String Array2String(byte[] src)
    {
        StringBuilder sb = new StringBuilder();
        for(int i = 0;i < src.length;i ++)
        {
            // A byte prints as two hex digits, -1 as "ff", so String2Array reads the text back.
            sb.append(String.format("%02x", src[i]));
            if(i < src.length - 1)
            {
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * Demonstration of dotted address parsing for 4 and 6 parts and of hex text parsing, printed
     * with SDK.arrayToText.
     */
    public static void main(String[] argv)
    {
        String ipA = "192.168.0.1";
        byte[] ipBytesA = IpFromString(ipA);
        System.err.println("IP(" + ipA + ") = " + SDK.arrayToText(ipBytesA));

        String ipB = "255.255.255.255";
        byte[] ipBytesB = IpFromString(ipB);
        System.err.println("IP(" + ipB + ") = " + SDK.arrayToText(ipBytesB));

        String ipC = "255.255.255.255.0.1";
        byte[] ipBytesC = IpFromString(ipC);
        System.err.println("IP(" + ipC + ") = " + SDK.arrayToText(ipBytesC));

        String arrText = "77 88 99 AA BB dd cc ee ";
        byte[] arrOut = String2Array(arrText);
        System.err.println("arrOut(" + ipC + ") = " + SDK.arrayToText(arrOut));
    }
}
