/*
 * Sends a page in port writes of at most 256 bytes, so a 600-byte command takes writes of 256, 256
 * and 88.
 */
package rego.printlib.printcontentorganizer.pageprint;

import java.util.ArrayList;

import rego.printlib.printdeviceorganizer.interacion.PortObjects;

/**
 * 页数据发送：按256字节分块写入
 */
public class PageModulesDTV2 extends PageModules {

	private static final int CHUNK = 256;

	public PageModulesDTV2(PortObjects port, ArrayList<byte[]> cmdList) {
		super(port, cmdList);
	}

	@Override
	public int SendPage(int iStart) {
		return SendChunked(iStart, CHUNK);
	}
}
