package com.jalrator.rfidlib.rfid.mix.based;

/**
 * Names generic reader command kinds: an unknown placeholder, then init through kill, plus get/set
 * pairs for values, antenna, GPIO and select.
 */
public enum ECmd
{
    X_CMD_UNKNOW,
    X_CMD_INIT,
    X_CMD_RESET,
    X_CMD_INVENTORY,
    X_CMD_START,
    X_CMD_STOP,
    X_CMD_READ,
    X_CMD_WRITE,
    X_CMD_LOCK,
    X_CMD_KILL,
    X_CMD_SET_VALUE,
    X_CMD_GET_VALUE,
    X_CMD_SET_ANTENNA,
    X_CMD_GET_ANTENNA,
    X_CMD_SET_GPIO,
    X_CMD_GET_GPIO,
    X_CMD_SET_SELECT,
    X_CMD_GET_SELECT
}
