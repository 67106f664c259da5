/*
 * Holds page-layout settings for printing: page size, margins, the position and size of the copy
 * area, and title and body font sizes, line spacing and characters per line. The settings arrive
 * as caret-separated strings. PrintSub reads these public fields through GlobalApp.m_Print as
 * defaults, so SetValues or SetPage must run before items are measured. Whichever of the two runs
 * last decides the margins.
 */
package utils;

import com.android.sds.txz.GlobalApp;

/*
 * 打印信息
 */
public class Print {
	public int iPageUpSpace = 10;
	public int iPageDownSpace = 35;
	public int iHeigth = 0;
	public int iWidth = 0;
	/*
	 * 事项单的 副本位置和大小
	 */
	public int iGz_Width = 0;
	public int iGz_Heigth = 0;
	public int iGz_x = 0;
	public int iGz_y = 0;
	/* 字体大小 */
	public int iSize_bt = 0;
	public int iSize_nr = 0;
	/* 行间距 */
	public int iRowSpace_nr = 0;
	public int iRowSpace_bt = 0;
	/*
	 * 行内空隙
	 */
	public int iRowInsideSpace_bt = 4;
	public int iRowInsideSpace_nr = 4;
	/* 每行显示的字符数量 */
	public int iRowCharNum_nr = 0;
	public int iRowCharNum_bt = 0;
	public String[] spGzd = null;

	/* 上边距^下边距 */
	public void SetPage(String _sValues) {
		// An empty first field keeps the default top margin. A missing second field keeps the
		// bottom one. For example, "20^" splits to one element, so the top margin becomes 20 and
		// the bottom stays 35.
		String[] sp = _sValues.split("\\^");
		if (!sp[0].equals("")) {
			iPageUpSpace = Integer.parseInt(sp[0]);
		}
		if (sp.length > 1) {
			if (!sp[1].equals("")) {
				iPageDownSpace = Integer.parseInt(sp[1]);
			}
		}
	}

	public void SetValues(String _sValues) {
		String sTxt = _sValues;
		if (sTxt.equals("")) {
			// An empty input is replaced by a string taken from GlobalApp, which is then parsed
			// the same way.
			sTxt = GlobalApp.DisposeFunctionCSZ("", "14");
		}
		String[] sp = sTxt.split("\\^");
		int iCount = sp.length;
		// Fields are matched to members by position. Fields beyond index 15 are ignored, and
		// members past the last field keep their values. A non-numeric or empty field throws
		// NumberFormatException after earlier fields have been assigned.
		for (int i = 0; i < iCount; i++) {
			int iValue = Integer.parseInt(sp[i]);
			switch (i) {
			case 0:
				iWidth = iValue;
				break;
			case 1:
				iHeigth = iValue;
				break;
			case 2:
				iGz_Width = iValue;
				break;
			case 3:
				iGz_Heigth = iValue;
				break;
			case 4:
				iGz_x = iValue;
				break;
			case 5:
				iGz_y = iValue;
				break;
			case 6:
				iSize_bt = iValue;
				break;
			case 7:
				iSize_nr = iValue;
				break;
			case 8:
				iRowSpace_nr = iValue;
				break;
			case 9:
				iRowSpace_bt = iValue;
				break;
			case 10:
				iRowCharNum_nr = iValue;
				break;
			case 11:
				iRowCharNum_bt = iValue;
				break;
			case 12:
				iRowInsideSpace_bt = iValue;
				break;
			case 13:
				iRowInsideSpace_nr = iValue;
				break;
			case 14:
				iPageUpSpace = iValue;
				break;
			case 15:
				iPageDownSpace = iValue;
				break;
			}
		}
	}

	public void SetGzd(String _sTxt) {
		// The pieces are stored as split, with no count or format check.
		spGzd = _sTxt.split("\\^");
	}
}
