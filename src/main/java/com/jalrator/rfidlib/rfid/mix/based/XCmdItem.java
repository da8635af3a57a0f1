package com.jalrator.rfidlib.rfid.mix.based;

/**
 * Bundles one command entry: a numeric code, its generic ECmd kind, a display name, a request
 * builder and a reply parser.
 */
public class XCmdItem
{
    public int code;
    public ECmd comm;
    public String name;
    public IToStream cmd;
    public IFromStream ack;

    public XCmdItem(int _code, ECmd _comm, String _name, IToStream _cmd, IFromStream _ack)
    {
        super();
        code = _code;
        comm = _comm;
        name = _name;
        cmd = _cmd;
        ack = _ack;
    }
}
