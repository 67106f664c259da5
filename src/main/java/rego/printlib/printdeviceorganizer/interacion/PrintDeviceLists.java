/*
 * Checks a USB vendor and product id pair against the configured allow list. The configuration
 * text is read again on every call, split into entries, and each entry's two hex fields are
 * compared with the ids.
 */
package rego.printlib.printdeviceorganizer.interacion;

import rego.printlib.printutil.XMLParser;

/**
 * 可用的USB打印设备列表，来自printconf.xml里general打印机的usbdevices标签
 * 格式：厂商号:产品号（十六进制），多个设备用分号隔开，例如 0483:5720;0fe6:811e
 * 
 */
public class PrintDeviceLists {

	/**
	 * 判断USB设备是否为可用的打印设备
	 * 
	 * @param vendorId
	 *            厂商号
	 * @param productId
	 *            产品号
	 * @return true 为可用，没有配置usbdevices时都不可用
	 */
	public static boolean getValidUSB(int vendorId, int productId) {
		XMLParser mXmlParser = new XMLParser();
		mXmlParser.SetParserType(XMLParser.ParserType.PT_CONFIG);
		String strList = mXmlParser.GetXMLText("general", "usbdevices");
		if (strList == null) {
			return false;
		}
		// Empty pieces, for example from a trailing semicolon, fail the two-field check below and
		// are skipped.
		String[] strDevices = strList.split(";");
		for (int i = 0; i < strDevices.length; i++) {
			String[] strIds = strDevices[i].trim().split(":");
			// Entries without exactly one colon are ignored rather than treated as errors.
			if (strIds.length != 2) {
				continue;
			}
			try {
				// Ids are compared as numbers, so "0FE6" and "fe6" both match vendor 0x0FE6. A
				// malformed number only skips that entry.
				if (Integer.parseInt(strIds[0].trim(), 16) == vendorId
						&& Integer.parseInt(strIds[1].trim(), 16) == productId) {
					return true;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
