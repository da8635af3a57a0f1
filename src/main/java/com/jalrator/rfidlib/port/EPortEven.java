/*
 * Lists the port lifecycle events passed to IPortEvent listeners: power, scanning, connecting,
 * disconnecting, and device and service discovery, plus an unknown value and a generic error
 * value.
 */
package com.jalrator.rfidlib.port;

public enum EPortEven
{
    PORT_EVENT_UNKNOW,
    PORT_EVENT_POWER_OFF,
    PORT_EVENT_POWER_ON  ,

    PORT_EVENT_SCANNING    ,
    PORT_EVENT_SCAN_START  ,
    PORT_EVENT_SCAN_OFF    ,
    PORT_EVENT_SCAN_FAILED ,

    PORT_EVENT_CONNECTING  ,
    PORT_EVENT_CONNECTED    ,
    PORT_EVENT_CONNECT_FAILED ,

    PORT_EVENT_DISCONNECTING,
    PORT_EVENT_DISCONNECTED,
    PORT_EVENT_DISCONNECT_FAILED ,

    PORT_EVENT_FIND_SEVICE,
    PORT_EVENT_FIND_DEVICE,
    PORT_EVENT_NOFIND_DEVICE,

    PORT_EVENT_ERROR
};
