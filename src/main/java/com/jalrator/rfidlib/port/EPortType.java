package com.jalrator.rfidlib.port;

/**
 * Port kinds; PortManager builds its ports in this order and stores the ordinal in its settings.
 */
public enum EPortType
{
    /**
     * Settings store the ordinal, so inserting or reordering constants changes what saved values
     * mean.
     */
    PORT_TYPE_UART,
    PORT_TYPE_BLE,
    PORT_TYPE_USB,
    PORT_TYPE_UDP,
    PORT_TYPE_TCP,
    PORT_TYPE_STREAM,
}
