/*
 * Connects to an R2000 reader over TCP through connect_r2000_tcp, and keeps the returned handle as
 * the client id only on success.
 */
package com.milerio.reader.vup;

import com.milerio.reader.APIResponse;
import com.sun.jna.ptr.IntByReference;

public class R2000TCPClient extends TCPClient {

	public R2000TCPClient(String ip, int port) {
		super(ip, port);
	}

	public APIResponse<Void> connect() {
		IntByReference handle = new IntByReference();
		int ret=INSTANCE.connect_r2000_tcp(ip, port, handle);
		if (isOk(ret))
			_clientID = handle.getValue();
		return APIResponse.byCode(ret);
	}
}
