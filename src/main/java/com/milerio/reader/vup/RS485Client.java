/*
 * Serial client that replaces the zero address set by the base constructor.
 */
package com.milerio.reader.vup;

import com.milerio.reader.IReader;

public class RS485Client extends Rs232Client{
	public RS485Client(String port, IReader.Baud baud, int address) {
		super(port, baud);
		this.address = address;
	}
}
