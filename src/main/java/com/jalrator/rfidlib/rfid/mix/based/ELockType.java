package com.jalrator.rfidlib.rfid.mix.based;

/**
 * Lists four lock choices, open or locked, for flash and OTP.
 */
public enum ELockType
{
    X_TYPE_FLASH_OPEN,
    X_TYPE_FLASH_LOCK,
    X_TYPE_OTP_OPEN,
    X_TYPE_OTP_LOCK
}
