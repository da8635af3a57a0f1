/*
 * Holds the integer identifiers handed to add in an ArrayList, in call order and with repeats
 * kept.
 */
package com.jalrator.rfidlib.comm;

import java.util.ArrayList;
import java.util.List;

/**
 * ClassName: SettingUtils
 * Function: Setting Tools.
 */
public class SettingUtils
{
    private List<Integer> listText = new ArrayList<>();
    public SettingUtils()
    {
    }
    public void update(Activity act, boolean write)
    {

    }
    public void add(int spinner)
    {
        listText.add(spinner);
    }
}
