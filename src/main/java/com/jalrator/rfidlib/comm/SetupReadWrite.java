package com.jalrator.rfidlib.comm;

import java.util.ArrayList;
import java.util.List;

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

    private List<String> stackName = new ArrayList<String>();
    public void push(String name)
    {
        stackName.add(name);
    }
    /**
     * Popping an empty stack is a no-op.
     */
    public void pop()
    {
        if(stackName.size() > 0)
        {
            stackName.remove(stackName.size() - 1);
        }
    }
    /**
     * Rootname, then every pushed name, each followed by "_": root "root" with "a","b" pushed
     * gives "root_a_b_".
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
            // Created lazily on first use; since the context returns null here, this is retried on
            // every call.
            pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        }
        return pref;
    }

    /**
     * Always returns value unchanged; the key is built but no read or write is done.
     */
    public <T> T readWrite(String widget, T value)
    {
        if(context != null)
        {
            makePreference();
            String rootWidget = getRootName() + widget;
            if(write)
            {
            }
        }
        return value;
    }

    /**
     * Push and pop bracket the callback so keys built inside carry the name; if run throws, the
     * pop is skipped and the prefix stays.
     */
    public void readWrite(String name, ISettingEven run)
    {
        push(name);
        run.OnSetupUpdate(this);
        pop();
    }

    public class SharedPreferences
    {
    }
}
