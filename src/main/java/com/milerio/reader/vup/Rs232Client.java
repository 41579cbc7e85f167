/*
 * Serial client that passes port, baud and address to the native connect_rs, and keeps the
 * returned handle as the client id only when the code is ok.
 */
package com.milerio.reader.vup;

import com.milerio.reader.APIResponse;
import com.milerio.reader.IReader;
import com.sun.jna.ptr.IntByReference;

public class Rs232Client extends VupClient {
	protected String port;
    protected IReader.Baud baud;
    protected int address;

    public Rs232Client(String port, IReader.Baud baud) {
        this.port = port;
        this.baud = baud;
        // Default address; RS485Client overwrites it after this constructor runs.
        this.address = 0;
    }

    public APIResponse<Void> connect(){
        IntByReference handle = new IntByReference();
        int ret=INSTANCE.connect_rs(port, baud, address, handle);
        if (isOk(ret))
        	_clientID = handle.getValue();
        return APIResponse.byCode(ret);
    }
}
