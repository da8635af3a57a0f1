/*
 * Lists six memory-bank choices, from X_BANK_RFU to X_BANK_PASS_KILL.
 */
package com.jalrator.rfidlib.rfid.mix.based;

public enum EBank
{
    X_BANK_RFU,
    X_BANK_EPC,
    X_BANK_TID,
    X_BANK_USR,
    X_BANK_PASS_ACCESS,
    X_BANK_PASS_KILL
}
