/*
 * Holds the integer each transfer mode is passed as (printway). regoPrinter matches these values
 * and treats any other number as TM_NONE.
 */
package rego.printlib.export;

/**
 * 打印库的预定义值
 */
public class preDefiniation {

	/**
	 * 页数据的传输模式
	 */
	public static enum TransferMode {
		/** 每条命令整块发送 */
		TM_NONE(0),
		/** 分块发送（V1） */
		TM_DT_V1(1),
		/** 分块发送（V2） */
		TM_DT_V2(2);

		private int iValue;

		TransferMode(int value) {
			iValue = value;
		}

		public int getValue() {
			return iValue;
		}
	}
}
