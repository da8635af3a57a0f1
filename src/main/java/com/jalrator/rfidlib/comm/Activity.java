/*
 * Declares an empty Activity class, which SettingUtils.update takes as a parameter.
 */
package com.jalrator.rfidlib.comm;

public class Activity {
}
