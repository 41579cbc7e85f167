/*
 * Connects to an R2000 reader over a serial line with a bus address, and keeps the native handle
 * as the client id only on success.
 */
package com.milerio.reader.vup;

import com.milerio.reader.APIResponse;
import com.milerio.reader.IReader;
import com.sun.jna.ptr.IntByReference;

public class R2000RSClient extends RS485Client {

	public R2000RSClient(String port, IReader.Baud baud, int address) {
		super(port, baud, address);
	}

	public APIResponse<Void> connect() {
		IntByReference handle = new IntByReference();
		int ret=INSTANCE.connect_r2000_rs(port, baud, address, handle);
		if (isOk(ret))
			_clientID = handle.getValue();
		return APIResponse.byCode(ret);
	}
}
