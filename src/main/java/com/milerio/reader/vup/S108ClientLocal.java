/*
 * Connects to a local S108 device through connect_local_s108, and ignores the empty port, null
 * baud and zero address that it passes to its parent.
 */
package com.milerio.reader.vup;

import com.milerio.reader.APIResponse;
import com.sun.jna.ptr.IntByReference;

public class S108ClientLocal extends R2000RSClient {
	public S108ClientLocal() {
		super("", null, 0);
	}

	@Override
	public APIResponse<Void> connect() {
		IntByReference handle = new IntByReference();
		int ret=INSTANCE.connect_local_s108(handle);
		if (isOk(ret))
			_clientID = handle.getValue();
		return APIResponse.byCode(ret);
	}
}
