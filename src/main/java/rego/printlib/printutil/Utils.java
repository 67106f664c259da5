package rego.printlib.printutil;

/**
 * 字节与十六进制文本的转换
 */
public class Utils {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * 字节数组转为以空格分隔的十六进制文本，例如 {0x1B,0x40} 为 "1B 40"
	 * @param btData 字节数组
	 * @return 十六进制文本，参数为空时为""
	 */
	public static String byte2String(byte[] btData) {
		if (btData == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < btData.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(HEX[(btData[i] >> 4) & 0x0F]).append(HEX[btData[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * 字节数组的前iLen个字节转为十六进制文本，不加分隔，例如 {0x1B,0x40} 为 "1B40"
	 * @param btData 字节数组
	 * @param iLen 转换的字节数，超出数组长度时按数组长度
	 * @return 十六进制文本
	 */
	public static String byte2HexStr(byte[] btData, int iLen) {
		if (btData == null) {
			return "";
		}
		int iCount = Math.min(iLen, btData.length);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < iCount; i++) {
			sb.append(HEX[(btData[i] >> 4) & 0x0F]).append(HEX[btData[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * 十六进制文本转为字节数组，空白字符被忽略，例如 "1B 40" 或 "1b40" 为 {0x1B,0x40}
	 * @param strHex 十六进制文本
	 * @return 字节数组；参数为空、位数为奇数或含非十六进制字符时为null
	 */
	public static byte[] stringToHex(String strHex) {
		if (strHex == null) {
			return null;
		}
		String strVal = strHex.replaceAll("\\s", "");
		if (strVal.length() % 2 != 0) {
			return null;
		}
		byte[] btRet = new byte[strVal.length() / 2];
		for (int i = 0; i < btRet.length; i++) {
			int iHigh = Character.digit(strVal.charAt(i * 2), 16);
			int iLow = Character.digit(strVal.charAt(i * 2 + 1), 16);
			if (iHigh < 0 || iLow < 0) {
				return null;
			}
			btRet[i] = (byte) (iHigh * 16 + iLow);
		}
		return btRet;
	}
}
