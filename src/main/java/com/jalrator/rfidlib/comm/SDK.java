package com.jalrator.rfidlib.comm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SDK
{
    public static final boolean DEBUG = false;
    private static final String COPYRIGHT = "Example Corp";
    private static final String VERSION_NAME = "1.0.0";
    public static String RFID_FILE_PROVIDER = "com.tszn.rfid.fileprovider";
    public static String TAG_CHARSET = "UTF-8";

    public static String getVersion()
    {
        return VERSION_NAME;
    }

    public static String getCopyright()
    {
        return COPYRIGHT;
    }

    public static int getYear()
    {
        // Calendar.getInstance uses the default time zone and locale, so these getters report
        // local time.
        Calendar cd = Calendar.getInstance();
        return cd.get(Calendar.YEAR);
    }

    public static int getMonth()
    {
        Calendar cd = Calendar.getInstance();

        // Jan = 0, not 1
        return cd.get(Calendar.MONTH) + 1;
    }

    public static int getDay()
    {
        Calendar cd = Calendar.getInstance();

        return cd.get(Calendar.DAY_OF_MONTH);
    }

    public static int getHour()
    {
        Calendar cd = Calendar.getInstance();
        // HOUR_OF_DAY runs 0 to 23, not the 12-hour clock.
        return cd.get(Calendar.HOUR_OF_DAY);
    }

    public static int getMinute()
    {
        Calendar cd = Calendar.getInstance();

        return cd.get(Calendar.MINUTE);
    }

    public static int getSecond()
    {
        Calendar cd = Calendar.getInstance();

        return cd.get(Calendar.SECOND);
    }

    /**
     * Returns false when the source is missing or when any exception is thrown, which is printed;
     * an existing target file is overwritten from the start.
     */
    public static boolean copyFile(String pathFrom, String pathTo)
    {
        int byteSum = 0;
        int byteRead = 0;
        try
        {
            // 检查文件是否存在
            File oldFile = new File(pathFrom);
            if (!oldFile.exists())
            {
                return false;
            }

            // 读入原文件
            InputStream inStream = new FileInputStream(pathFrom);

            // 写入目标文件
            FileOutputStream fs = new FileOutputStream(pathTo);
            byte[] buffer = new byte[1024];
            // read returns -1 only at end of file; each pass writes just the byteRead bytes
            // filled, since the last chunk can be shorter than 1024.
            while ((byteRead = inStream.read(buffer)) != -1)
            {
                byteSum += byteRead; // 字节数 文件大小
                fs.write(buffer, 0, byteRead);
            }
            inStream.close();
            fs.flush();
            fs.close();
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Formats as Array[n]={xx,...} with a comma after every byte, so bytes -64,-88,0,1 give
     * "Array[4]={c0,a8,00,01,}"; null gives "Array[0]={null}".
     */
    public static String arrayToText(byte[] array)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Array[");
        if (array == null)
        {
            sb.append(0);
        }
        else
        {
            sb.append(array.length);
        }
        sb.append("]={");
        if (array == null)
        {
            sb.append("null");
        }
        else
        {
            for (byte b : array)
            {
                // %x on a Byte prints a negative value in unsigned form, so -1 shows as ff, the
                // same as dumpArray's masked int.
                sb.append(String.format("%02x,", b));
            }
        }
        sb.append("}");
        return sb.toString();
    }
    /**
     * Same digits as arrayToText without the length prefix; null gives "(x)".
     */
    public static String dumpArray(byte[] array)
    {
        StringBuilder sb = new StringBuilder();
        if (array == null)
        {
            sb.append("(x)");
        }
        else
        {
            sb.append("{");
            for (byte b : array)
            {
                sb.append(String.format("%02x,", b & 0xFF));
            }
            sb.append("}");
        }
        return sb.toString();
    }
    /**
     * delimiter follows every byte, the last one included: {1,2} with ":" gives "01:02:".
     * delimiter becomes part of the format string, so a "%" in it is read as a format specifier.
     */
    public static String dumpSimplyArray(byte[] array, String delimiter)
    {
        StringBuilder sb = new StringBuilder();
        if (array == null)
        {
            sb.append("(x)");
        }
        else
        {
            sb.append("");
            for (byte b : array)
            {
                sb.append(String.format("%02x" + delimiter, b & 0xFF));
            }
            sb.append("");
        }
        return sb.toString();
    }

    /**
     * castList: casts every element of a List to the given type.
     * @param obj the List to cast
     * @param clazz List type
     * @return List of T, or null if obj is no List or an element does not fit
     */
    public static synchronized <T> List<T> castList(Object obj, Class<T> clazz)
    {
        List<T> result = new ArrayList<T>();
        try
        {
            // A non-List obj falls through to the null return; null elements pass clazz.cast and
            // stay null in the result.
            if (obj instanceof List<?>)
            {
                for (Object o : (List<?>) obj)
                {
                    // clazz.cast throws ClassCastException at the first element of another type,
                    // which lands in the catch and gives null rather than a partial list.
                    result.add(clazz.cast(o));
                }
                return result;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a new array of the first len bytes when src is longer, else src itself rather than a
     * copy: a 6-byte src with len 4 gives its first 4 bytes, while a 3-byte src comes back as the
     * same object.
     */
    public static synchronized byte[] checkArrayLen(byte[] src, int len)
    {
        byte[] result;
        if(src.length > len)
        {
            result = new byte[len];
            System.arraycopy(src, 0, result, 0, result.length);
        }
        else
        {
            result = src;
        }
        return result;
    }
}
