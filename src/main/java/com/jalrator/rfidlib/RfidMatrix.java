/*
 * Groups several RfidSystem instances so their tag lists and reader responses can be handled as
 * one. Adding a system makes this matrix the event target of that system's RfidManager. Each
 * response is then forwarded unchanged to the single listener set through setEven, if there is
 * one. Settings are read or written for each system under an index-based section.
 */
package com.jalrator.rfidlib;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.rfid.IRfidEvent;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.base.BaseReader;

import java.util.ArrayList;
import java.util.List;

public class RfidMatrix implements IRfidEvent , ISettingEven {

    private List<RfidSystem> list = new ArrayList<>();
    public RfidMatrix()
    {

    }

    /**
     * Receives every forwarded response; while it is null, responses go nowhere.
     */
    private IRfidEvent even;
    public void setEven(IRfidEvent even)
    {
        this.even = even;
    }

    public synchronized void add(RfidSystem rs)
    {
        list.add(rs);
        // Routes this system manager's responses to OnRfidResponse below.
        rs.getRfidManager().setRfidEvent(this);
    }

    public synchronized void remove(RfidSystem rs)
    {
        list.remove(rs);
    }

    public synchronized void clear()
    {
        list.clear();
    }

    public int getTagSize()
    {
        // The number of tags in all the systems' lists together.
        return getTagList().size();
    }

    public ArrayList<TagItem> getTagList()
    {
        // Builds a new list on each call by concatenating the systems' tag lists in the order the
        // systems were added; entries present in two lists are not merged.
        ArrayList<TagItem> l = new ArrayList<>();
        for (int i = 0 ; i < list.size() ; i++)
        {
            l.addAll(list.get(i).getRfidManager().getList());
        }

        return l;
    }

    @Override
    public void OnRfidResponse(BaseReader reader, int type, int cmd, byte[] param, Object obj)
    {
        if (even != null)
        {
            even.OnRfidResponse(reader , type , cmd , param , obj);
        }
    }

    public void setupUpdate(Context context , boolean write)
    {
        SetupReadWrite set = new SetupReadWrite(context , write, this.getClass().getName());
        set.readWrite("Matrix" , this);
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite s)
    {
        int i = 0;
        for (RfidSystem e : list)
        {
            // Sections are named by position (RfidSystem0, RfidSystem1 and so on), so removing or
            // reordering systems changes which saved section each one gets.
            s.push("RfidSystem" + i);
            e.OnSetupUpdate(s);
            s.pop();
            i++;
        }
    }
}
