/*
 * Base of the three page senders. The constructor moves the collected commands into its own list
 * and empties the caller's list. Subclasses only choose the chunk size they hand to SendChunked,
 * which writes the commands in order from a start index, splitting each one into port writes no
 * larger than that size.
 */
package rego.printlib.printcontentorganizer.pageprint;

import java.util.ArrayList;

import rego.printlib.printdeviceorganizer.interacion.PortObjects;

/**
 * 页数据发送：把一页的命令集合写到端口
 * 构造时取走命令集合中的命令并清空该集合，下一页从空集合开始，
 * 取走的命令留在本对象中，可以再次发送
 * 
 */
public abstract class PageModules {

	/**
	 * 端口
	 */
	protected PortObjects mPort;
	/**
	 * 本页的命令
	 */
	protected ArrayList<byte[]> mCmdList;

	public PageModules(PortObjects port, ArrayList<byte[]> cmdList) {
		mPort = port;
		mCmdList = new ArrayList<byte[]>();
		if (cmdList != null) {
			mCmdList.addAll(cmdList);
			// Clearing the caller's list is what gives the next page an empty start.
			cmdList.clear();
		}
	}

	/**
	 * 发送页数据
	 * @param iStart 从第几条命令开始发送
	 * @return 发送的数据量；没有数据或端口写失败时为0
	 */
	public abstract int SendPage(int iStart);

	/**
	 * 按块发送命令
	 * @param iStart 从第几条命令开始发送
	 * @param iChunk 每次写端口的最大字节数，不大于0时每条命令整块写入
	 * @return 发送的数据量；没有数据或端口写失败时为0
	 */
	protected int SendChunked(int iStart, int iChunk) {
		if (mPort == null || !mPort.IsConnected()) {
			return 0;
		}
		int iTotal = 0;
		// A negative start counts as 0, and a start past the end sends nothing and returns 0.
		for (int i = Math.max(iStart, 0); i < mCmdList.size(); i++) {
			byte[] btCmd = mCmdList.get(i);
			int iPos = 0;
			while (iPos < btCmd.length) {
				int iLen = btCmd.length - iPos;
				// Example with a chunk of 1024: a 2500-byte command goes out as writes of 1024,
				// 1024 and 452 bytes.
				if (iChunk > 0 && iLen > iChunk) {
					iLen = iChunk;
				}
				// A failed write returns 0 at once, even if earlier commands were already written.
				if (mPort.WriteToPort(btCmd, iPos, iLen) <= 0) {
					return 0;
				}
				iPos += iLen;
			}
			// The total counts whole commands, so it equals the byte count only when every write
			// succeeded.
			iTotal += btCmd.length;
		}
		return iTotal;
	}
}
