/*
 * Lists the device models a RfidSystem can be built for; its constructor maps each value to a port
 * type, reader type and channel count.
 */
package com.jalrator.rfidlib;

public enum EDeviceType
{
    DEV_TYPE_UNKNOW,
    DEV_TYPE_H1,
    DEV_TYPE_H2,
    DEV_TYPE_H3,
    DEV_TYPE_H5,
    DEV_TYPE_H6,
    DEV_TYPE_H7,
    DEV_TYPE_H8,
    DEV_TYPE_H9,
    DEV_TYPE_H10,
    DEV_TYPE_R1,
    DEV_TYPE_R4,
    DEV_TYPE_R8,
    DEV_TYPE_R16,
    DEV_TYPE_J1,
    DEV_TYPE_J4,
    DEV_TYPE_J8,
    DEV_TYPE_J16,
    DEV_TYPE_G1,
    DEV_TYPE_G4,
    DEV_TYPE_G8,
    DEV_TYPE_G16,
    DEV_TYPE_D1,
    DEV_TYPE_D2,
    DEV_TYPE_T1,
}
