/*
 * Parses one "~"-separated print item: text, title flag, font size, line spacing, characters per
 * line, row count and inner gap. Zero or missing numbers fall back to the title or body defaults
 * in GlobalApp.m_Print, chosen by the flag. If no row count is given, it is estimated from the
 * text's display width.
 */
package utils;

import com.android.sds.txz.GlobalApp;

/*
 * 打印子项目
 */
public class PrintSub {
	public String sTxt = "";
	public boolean bTitle = false;
	/* 字体大小 */
	public int iFontSize = 0;
	/* 行间距 */
	public int iRowSpace = 0;
	/* 每行显示的字符数量 */
	public int iRowCharNum = 0;
	public int iRowNum = 0;
	/*
	 * 行内空隙
	 */
	public int iRowInsideSpace = 0;

	// 单据名称~是否标题~字体大小~行间距~行字数~行列数~行内空隙
	public void SetValues(String _sValues) {
		// Reset first, so a reused instance carries nothing over from the previous item.
		sTxt = "";
		bTitle = false;
		iFontSize = 0;
		iRowSpace = 0;
		iRowCharNum = 0;
		iRowNum = 0;
		iRowInsideSpace = 0;
		String[] sp = _sValues.split("~");
		int iCount = sp.length;
		for (int i = 0; i < iCount; i++) {
			int iValue = 0;
			// Only fields from index 2 on are numeric. A non-numeric one throws
			// NumberFormatException.
			if (i >= 2) {
				iValue = Integer.parseInt(sp[i]);
			}
			switch (i) {
			case 0:
				sTxt = sp[i];
				break;
			case 1:
				// Lower-casing lets "TRUE" match as well as "true".
				sp[i] = sp[i].toLowerCase();
				if (sp[i].equals("是") || sp[i].equals("true")) {
					bTitle = true;
				}
				break;
			case 2:
				if (iValue > 0) {
					iFontSize = iValue;
				}
				break;
			case 3:
				if (iValue > 0) {
					iRowSpace = iValue;
				}
				break;
			case 4:
				if (iValue > 0) {
					iRowCharNum = iValue;
				}
				break;
			case 5:
				if (iValue > 0) {
					iRowNum = iValue;
				}
				break;
			case 6:
				if (iValue > 0) {
					iRowInsideSpace = iValue;
				}
				break;
			}
		}
		if (iFontSize <= 0) {
			if (bTitle) {
				iFontSize = GlobalApp.m_Print.iSize_bt;
			} else {
				iFontSize = GlobalApp.m_Print.iSize_nr;
			}
		}
		if (iRowSpace <= 0) {
			if (bTitle) {
				iRowSpace = GlobalApp.m_Print.iRowSpace_bt;
			} else {
				iRowSpace = GlobalApp.m_Print.iRowSpace_nr;
			}
		}
		if (iRowCharNum <= 0) {
			if (bTitle) {
				iRowCharNum = GlobalApp.m_Print.iRowCharNum_bt;
			} else {
				iRowCharNum = GlobalApp.m_Print.iRowCharNum_nr;
			}
		}
		if (iRowCharNum <= 0) {
			// Used only when both the item and the defaults give no character count. This needs a
			// nonzero font size; for example, width 384 with font 24 gives 16.
			iRowCharNum = GlobalApp.m_Print.iWidth / iFontSize;
		}
		if (iRowNum <= 0) {
			String sTempStr = sTxt.replaceAll(" ", "");
			int iLen = sTempStr.length();
			int iSpaceNum = sTxt.length() - iLen;
			int iChineseNum = ChineseNum(sTempStr);
			int iCharNum = iLen - iChineseNum;
			// 汉字按两个字符宽度计算，空格按半个计算
			iLen = iCharNum + iChineseNum * 2 + (iSpaceNum / 2);
			// Doubled because iRowCharNum counts full-width characters, while iLen counts
			// half-width units.
			int iTempNum = iRowCharNum * 2;
			iRowNum = iLen / iTempNum;
			if (iLen % iTempNum > 0)
				iRowNum = iRowNum + 1;
		}
		if (iRowInsideSpace <= 0) {
			if (bTitle) {
				iRowInsideSpace = GlobalApp.m_Print.iRowInsideSpace_bt;
			} else {
				iRowInsideSpace = GlobalApp.m_Print.iRowInsideSpace_nr;
			}
		}
	}

	/*
	 * 统计中文字数
	 */
	public int ChineseNum(String _sTxt) {

		int count = 0;
		// Only the range U+4E00–U+9FA5 counts; full-width punctuation is counted as a single-width
		// character.
		String Reg = "^[\u4e00-\u9fa5]{1}$"; // Unicode编码的汉字范围

		for (int i = 0; i < _sTxt.length(); i++) {
			String b = Character.toString(_sTxt.charAt(i));

			if (b.matches(Reg)) {
				count++;
			}

		}
		return count;
	}
}
