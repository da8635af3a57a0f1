/*
 * Lists region choices, with X_REGION_UNKNOW as the first constant.
 */
package com.jalrator.rfidlib.rfid.mix.based;

public enum ERegion
{
    X_REGION_UNKNOW,
    X_REGION_CHINA1,
    X_REGION_CHINA2,
    X_REGION_USA,
    X_REGION_EROUP,
    X_REGION_KOREAN,
    X_REGION_GLOBAL
}
