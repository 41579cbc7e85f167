/*
 * Network client that holds ip and port for its subclasses. connect asks connect_net for a TCP
 * link, and keeps the handle only when the code is ok.
 */
package com.milerio.reader.vup;

import com.milerio.reader.APIResponse;
import com.milerio.reader.IReader;
import com.sun.jna.ptr.IntByReference;

public class TCPClient extends VupClient{

	protected String ip;
	protected int port;

	public TCPClient(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	public APIResponse<Void> connect(){
		IntByReference handle = new IntByReference();
		int ret=INSTANCE.connect_net(ip, port, IReader.TransportProtoType.tcp, handle);
		if (isOk(ret))
			_clientID = handle.getValue();
		return APIResponse.byCode(ret);
	}
}
