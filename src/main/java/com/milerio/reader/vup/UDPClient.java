/*
 * Reuses the TCP client's ip and port but calls connect_net with the UDP transport type. The
 * handle becomes the client id only on success.
 */
package com.milerio.reader.vup;

import com.milerio.reader.APIResponse;
import com.milerio.reader.IReader;
import com.sun.jna.ptr.IntByReference;

public class UDPClient extends TCPClient {
	public UDPClient(String ip, int port) {
		super(ip, port);
	}

	public APIResponse<Void>  connect(){
		IntByReference handle = new IntByReference();
		int code=INSTANCE.connect_net(ip, port, IReader.TransportProtoType.udp, handle);
		if (isOk(code))
			_clientID = handle.getValue();
		return APIResponse.byCode(code);
	}

}
