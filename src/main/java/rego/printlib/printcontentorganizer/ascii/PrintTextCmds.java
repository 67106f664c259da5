/*
 * Builds raw printer command bytes. A named command's hex text is looked up for the printer in the
 * command XML and turned into bytes. One builder then appends single-byte numeric parameters and
 * an optional encoded string, and the other appends a list of encoded string parameters. Both
 * return null when the command is unknown, its text is not valid hex, or an encoding is
 * unsupported, so callers must check for null before sending anything.
 */
package rego.printlib.printcontentorganizer.ascii;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import rego.printlib.printutil.Utils;
import rego.printlib.printutil.XMLParser;

/**
 * 基本打印命令：命令字节取自printcmd.xml，标签文本为十六进制字节，例如 &lt;status&gt;10 04 01&lt;/status&gt;
 * 
 */
public class PrintTextCmds {

	/**
	 * 打印命令xml解析对象
	 */
	private XMLParser mXmlParser;

	/**
	 * Command mode makes GetXMLText read command texts instead of configuration values, and it
	 * must be set before any lookup.
	 */
	public PrintTextCmds() {
		mXmlParser = new XMLParser();
		mXmlParser.SetParserType(XMLParser.ParserType.PT_COMMAND);
	}

	/**
	 * 取得打印机的命令字节
	 * @param printName 打印机名称，没有该打印机时取general
	 * @param cmd 命令名称
	 * @return 命令字节；命令不存在或不是十六进制文本时为null
	 */
	private byte[] GetCommand(String printName, String cmd) {
		if (cmd == null) {
			return null;
		}
		// A null here means neither the printer nor the fallback has this command name.
		String strCmd = mXmlParser.GetXMLText(printName, cmd);
		if (strCmd == null) {
			return null;
		}
		// Whitespace is dropped first, so "10 04 01" gives three bytes. An odd digit count or a
		// non-hex character gives null, which both builders pass on.
		return Utils.stringToHex(strCmd);
	}

	/**
	 * 生成命令数据：命令字节，之后每个参数一个字节（取低8位），再加按encode编码的字符串
	 * @param printName 打印机名称
	 * @param cmd 命令名称
	 * @param paras 命令参数，可为null
	 * @param str 附加的字符串，可为null
	 * @param encode 字符串编码，为null时按系统默认编码
	 * @return 命令数据，命令不存在或编码不支持时为null
	 */
	public byte[] GetCommandBuffer(String printName, String cmd,
			Integer[] paras, String str, String encode) {
		// Command bytes always come first, so parameters and text follow the command prefix in the
		// output.
		byte[] btCmd = GetCommand(printName, cmd);
		if (btCmd == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(btCmd, 0, btCmd.length);
		if (paras != null) {
			for (int i = 0; i < paras.length; i++) {
				if (paras[i] != null) {
					// Only the low 8 bits are written, so 300 (0x12C) goes out as 0x2C. Null
					// entries are skipped, not written as zero.
					out.write(paras[i] & 0xFF);
				}
			}
		}
		if (str != null) {
			byte[] btStr = GetStringBytes(str, encode);
			// An unsupported encoding drops the whole buffer rather than sending the command
			// without its text.
			if (btStr == null) {
				return null;
			}
			out.write(btStr, 0, btStr.length);
		}
		return out.toByteArray();
	}

	/**
	 * 生成命令数据：命令字节，之后依次加按encode编码的各参数
	 * @param printName 打印机名称
	 * @param cmd 命令名称
	 * @param paras 命令参数，可为null
	 * @param encode 参数编码，为null时按系统默认编码
	 * @return 命令数据，命令不存在或编码不支持时为null
	 */
	public byte[] GetCommandBuffer(String printName, String cmd,
			ArrayList<String> paras, String encode) {
		byte[] btCmd = GetCommand(printName, cmd);
		if (btCmd == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(btCmd, 0, btCmd.length);
		if (paras != null) {
			for (String strPara : paras) {
				if (strPara == null) {
					continue;
				}
				// Parameters are written one after another with no separator or length byte, and
				// null entries are skipped.
				byte[] btPara = GetStringBytes(strPara, encode);
				if (btPara == null) {
					return null;
				}
				out.write(btPara, 0, btPara.length);
			}
		}
		return out.toByteArray();
	}

	/**
	 * 按编码转换字符串
	 * @return 编码不支持时为null
	 */
	private byte[] GetStringBytes(String str, String encode) {
		// With no encoding named, the platform default charset is used, which can differ between
		// devices.
		if (encode == null) {
			return str.getBytes();
		}
		try {
			return str.getBytes(encode);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
}
