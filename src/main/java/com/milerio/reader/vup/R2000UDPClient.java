/*
 * Connects to an R2000 reader over UDP through connect_r2000_udp, using the inherited ip and port,
 * and keeps the handle only on success.
 */
package com.milerio.reader.vup;

import com.milerio.reader.APIResponse;
import com.sun.jna.ptr.IntByReference;

public class R2000UDPClient extends UDPClient {

	public R2000UDPClient(String ip, int port) {
		super(ip, port);
	}

	public APIResponse<Void> connect() {
		IntByReference handle = new IntByReference();
		int code=INSTANCE.connect_r2000_udp(ip, port, handle);
		if (isOk(code))
			_clientID = handle.getValue();
		return APIResponse.byCode(code);
	}
}
