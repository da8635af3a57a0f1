/*
 * Configures a BaseReader for the M100 by setting its type and name and installing the M100 ack,
 * command, error and settings objects.
 */
package com.jalrator.rfidlib.rfid.m100;

import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.EReaderType;
import com.jalrator.rfidlib.rfid.base.ITagEvent;

public class RfidM100Reader extends BaseReader {

	/**
	 * The tag event is handed to ack only after ack is created; channels is applied last.
	 */
	public RfidM100Reader( ITagEvent event, int channels ) {
		super();
		type = EReaderType.READER_TYPE_M100;
		name = "M100";
		ack = new RfidM100Ack(this);
		cmd = new RfidM100Cmd(this);
		err = new RfidM100Err();
		set = new RfidM100Set();
		ack.setTagEvent(event);
		setChannels(channels);
	}

}
