/*
 * Reads or writes settings through one code path chosen by the write flag, so a settings routine
 * written once can both load and save. Keys are built from the root name, a stack of section names
 * pushed and popped around nested callbacks, and the widget name, all joined by underscores.
 * Values live as strings in a SharedPreferences store that Context caches by the context's package
 * name, so instances on the same context share one store and file. On reading, stored text is
 * converted back to the runtime type of the default passed in.
 */
package com.jalrator.rfidlib.comm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class SetupReadWrite
{
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_SETUP = false;
    private Context context;
    private SharedPreferences pref;
    private boolean write;
    private String rootName;

    public String getName()
    {
        return rootName;
    }
    public void setName(String name)
    {
        rootName = name;
    }

    /**
     * Section names, innermost last; getRootName joins them in push order.
     */
    private List<String> stackName = new ArrayList<String>();
    public void push(String name)
    {
        stackName.add(name);
    }
    /**
     * Does nothing on an empty stack, so an extra pop cannot throw.
     */
    public void pop()
    {
        if(stackName.size() > 0)
        {
            stackName.remove(stackName.size() - 1);
        }
    }
    /**
     * Example: rootName "root" with "uart" pushed gives "root_uart_", so widget "baud" is stored
     * under "root_uart_baud".
     */
    public String getRootName()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(rootName);
        sb.append("_");
        for(int i = 0;i < stackName.size();i ++)
        {
            sb.append(stackName.get(i));
            sb.append("_");
        }
        return sb.toString();
    }
    public boolean isWrite()
    {
        return write;
    }

    /**
     * write is set only in the constructors, so each instance either only reads or only writes.
     */
    public SetupReadWrite(Context context, boolean write)
    {
        this.context = context;
        this.write = write;
        rootName = "root";
    }
    public SetupReadWrite(Context context, boolean write, String rootName)
    {
        this.context = context;
        this.write = write;
        this.rootName = rootName;
    }

    private SharedPreferences makePreference()
    {
        if(pref == null)
        {
            // Created lazily on first use, then kept for this reader/writer.
            pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        }
        return pref;
    }

    /**
     * Writing stores String.valueOf(value) under getRootName() + widget (nothing for null) and
     * returns value; reading returns the stored text converted to value's own type, or value
     * itself when nothing is stored.
     */
    @SuppressWarnings("unchecked")
    public <T> T readWrite(String widget, T value)
    {
        // Without a context nothing is read or stored, and value comes back unchanged.
        if(context != null)
        {
            makePreference();
            String rootWidget = getRootName() + widget;
            if(write)
            {
                if(value != null)
                {
                    pref.putString(rootWidget, String.valueOf(value));
                }
            }
            else
            {
                // The writer stored String.valueOf(value), so reading with a default of the same
                // type restores it: an Integer default 9600 with "115200" stored yields 115200.
                String text = pref.getString(rootWidget, null);
                if(text != null && value != null)
                {
                    return (T) fromText(text, value);
                }
            }
        }
        return value;
    }

    /**
     * Picks the parser from value's runtime class; bad numeric text prints a message and returns
     * value, and types not listed also come back as value. Boolean.valueOf never throws: anything
     * but "true", in any case, reads as false.
     */
    private static Object fromText(String text, Object value)
    {
        try
        {
            if(value instanceof Integer) return Integer.valueOf(text);
            if(value instanceof Long) return Long.valueOf(text);
            if(value instanceof Short) return Short.valueOf(text);
            if(value instanceof Byte) return Byte.valueOf(text);
            if(value instanceof Boolean) return Boolean.valueOf(text);
            if(value instanceof Float) return Float.valueOf(text);
            if(value instanceof Double) return Double.valueOf(text);
            if(value instanceof String) return text;
        }
        catch(NumberFormatException e)
        {
            System.err.println("设置值错误:" + text);
        }
        return value;
    }

    /**
     * Pushes name for the length of the callback, so keys used inside it gain that section:
     * readWrite("uart", cb) makes cb's "baud" key root_uart_baud, and nested calls stack further
     * sections.
     */
    public void readWrite(String name, ISettingEven run)
    {
        push(name);
        run.OnSetupUpdate(this);
        pop();
    }

    /**
     * String values by key, kept in a file named after the preference root in the context's
     * external cache folder: read when created, written whenever a value is put.
     */
    public static class SharedPreferences
    {
        private final File file;
        private final Properties values = new Properties();

        /**
         * A missing file is left alone until the first put creates it; a read error is printed and
         * the store keeps whatever was loaded.
         */
        public SharedPreferences(File dir, String name)
        {
            file = new File(dir, name + ".prefs");
            if(file.exists())
            {
                try(InputStream is = new FileInputStream(file))
                {
                    values.load(is);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        public String getString(String key, String defValue)
        {
            return values.getProperty(key, defValue);
        }

        /**
         * Each put rewrites the whole file with every value, so after a successful store the file
         * matches memory.
         */
        public synchronized void putString(String key, String value)
        {
            values.setProperty(key, value);
            try(OutputStream os = new FileOutputStream(file))
            {
                values.store(os, null);
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
