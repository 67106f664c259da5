/*
 * Passes a chunk size of 0, so SendChunked writes each command in a single port write whatever its
 * length.
 */
package rego.printlib.printcontentorganizer.pageprint;

import java.util.ArrayList;

import rego.printlib.printdeviceorganizer.interacion.PortObjects;

/**
 * 页数据发送：每条命令整块写入
 */
public class PageModulesNone extends PageModules {

	public PageModulesNone(PortObjects port, ArrayList<byte[]> cmdList) {
		super(port, cmdList);
	}

	@Override
	public int SendPage(int iStart) {
		return SendChunked(iStart, 0);
	}
}
