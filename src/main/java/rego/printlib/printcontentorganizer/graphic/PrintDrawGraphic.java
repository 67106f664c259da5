package rego.printlib.printcontentorganizer.graphic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.InputStream;

import rego.printlib.printdeviceorganizer.interacion.PortObjects;

/**
 * 图形页：在白色页面上绘制文字和图片，页结束时转换为打印机的光栅位图数据
 * 页面按打印点计算，坐标乘以拉伸比例后为打印点
 * 
 */
public class PrintDrawGraphic {

	/**
	 * 页面宽度（拉伸前）
	 */
	private int mWidth;
	/**
	 * 页面位图，大小为打印点
	 */
	private Bitmap mBitmap;
	/**
	 * 页面画布
	 */
	private Canvas mCanvas;

	private PrintDrawGraphic(int width, int length, float stretchX, float stretchY) {
		mWidth = width;
		int iDotsX = Math.max(1, Math.round(width * stretchX));
		int iDotsY = Math.max(1, Math.round(length * stretchY));
		mBitmap = Bitmap.createBitmap(iDotsX, iDotsY, Bitmap.Config.ARGB_8888);
		mBitmap.eraseColor(Color.WHITE);
		mCanvas = new Canvas(mBitmap);
		mCanvas.scale(stretchX, stretchY);
	}

	/**
	 * 生成图形页
	 * @param width 页面宽度
	 * @param length 页面长度
	 * @param stretchX X方向拉伸比例
	 * @param stretchY Y方向拉伸比例
	 * @return 图形页对象，宽度或长度不大于0时为null
	 */
	public static PrintDrawGraphic GetInterfaceObject(int width, int length,
			float stretchX, float stretchY) {
		if (width <= 0 || length <= 0 || stretchX <= 0 || stretchY <= 0) {
			return null;
		}
		return new PrintDrawGraphic(width, length, stretchX, stretchY);
	}

	/**
	 * 绘制文字：(x,y)为第一行文字的左上角，超过页面宽度时折行，折行后的行从x开始，行距为字体的行高
	 * @param x 横坐标
	 * @param y 纵坐标（文字顶部）
	 * @param text 文字
	 * @param size 字体大小
	 * @return 绘制的行数
	 */
	public int DrawText(int x, int y, String text, int size) {
		if (text == null || text.length() == 0 || size <= 0) {
			return 0;
		}
		Paint paint = TextPaint(size);
		Paint.FontMetrics fm = paint.getFontMetrics();
		float fLineHeight = paint.getFontSpacing();
		float fMaxWidth = mWidth - x;
		float fBaseline = y - fm.ascent;
		int iLines = 0;
		int iStart = 0;
		int iEnd = text.length();
		while (iStart < iEnd) {
			int iCount = fMaxWidth > 0 ? paint.breakText(text, iStart, iEnd, true, fMaxWidth, null) : 0;
			if (iCount <= 0) {
				// 一个字符也放不下时仍绘制一个字符，避免死循环
				iCount = 1;
			}
			mCanvas.drawText(text, iStart, iStart + iCount, x, fBaseline + iLines * fLineHeight, paint);
			iStart += iCount;
			iLines++;
		}
		return iLines;
	}

	/**
	 * 绘制文字的画笔，折行时按它测量文字宽度
	 * @param size 字体大小
	 */
	public static Paint TextPaint(int size) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(size);
		return paint;
	}

	/**
	 * 绘制图片
	 * @param in 图片数据流（png、jpg等）
	 * @param x 左上角横坐标
	 * @param y 左上角纵坐标
	 * @param w 区域宽度
	 * @param h 区域高度
	 * @param bFill true 时图片拉伸填满w×h；false 时保持比例缩放到w×h以内，靠左上角
	 * @return 1 为成功，0 为图片无法解码或区域为空
	 */
	public int DrawPicture(InputStream in, int x, int y, int w, int h, boolean bFill) {
		if (in == null || w <= 0 || h <= 0) {
			return 0;
		}
		Bitmap bmp = BitmapFactory.decodeStream(in);
		if (bmp == null) {
			return 0;
		}
		int iBmpW = bmp.getWidth();
		int iBmpH = bmp.getHeight();
		RectF rcDest;
		if (bFill) {
			rcDest = new RectF(x, y, x + w, y + h);
		} else {
			float fScale = Math.min((float) w / iBmpW, (float) h / iBmpH);
			rcDest = new RectF(x, y, x + iBmpW * fScale, y + iBmpH * fScale);
		}
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		mCanvas.drawBitmap(bmp, new Rect(0, 0, iBmpW, iBmpH), rcDest, paint);
		bmp.recycle();
		return 1;
	}

	/**
	 * 生成光栅位图命令 GS v 0：1D 76 30 00 xL xH yL yH，之后为yL+yH*256行，
	 * 每行xL+xH*256个字节，每字节8个点，高位在左，1为黑点（灰度小于128），行末不足8点补0
	 * @param printerType 打印机图形模式（各模式使用同一命令）
	 * @return 命令数据
	 */
	public byte[] GetBuffer(int printerType) {
		int iDotsX = mBitmap.getWidth();
		int iDotsY = mBitmap.getHeight();
		int iBytesX = (iDotsX + 7) / 8;
		byte[] btRet = new byte[8 + iBytesX * iDotsY];
		btRet[0] = 0x1D;
		btRet[1] = 0x76;
		btRet[2] = 0x30;
		btRet[3] = 0x00;
		btRet[4] = (byte) (iBytesX % 256);
		btRet[5] = (byte) (iBytesX / 256);
		btRet[6] = (byte) (iDotsY % 256);
		btRet[7] = (byte) (iDotsY / 256);
		int[] iRow = new int[iDotsX];
		int iPos = 8;
		for (int j = 0; j < iDotsY; j++) {
			mBitmap.getPixels(iRow, 0, iDotsX, 0, j, iDotsX, 1);
			for (int i = 0; i < iDotsX; i++) {
				if (IsDark(iRow[i])) {
					btRet[iPos + i / 8] |= (byte) (0x80 >> (i % 8));
				}
			}
			iPos += iBytesX;
		}
		return btRet;
	}

	/**
	 * 照片的光栅位图数据，与GetBuffer相同
	 * @param printerType 打印机图形模式
	 * @return 命令数据
	 */
	public byte[] GetBuffer1(int printerType) {
		return GetBuffer(printerType);
	}

	/**
	 * 把光栅位图数据直接写到端口
	 * @param printerType 打印机图形模式
	 * @param port 端口
	 * @param transferMode 传输模式（preDefiniation.TransferMode的值），数据整块写入
	 * @return 写入的数据大小，端口为空时为0
	 */
	public int GetBuffer2(int printerType, PortObjects port, int transferMode) {
		if (port == null) {
			return 0;
		}
		byte[] btData = GetBuffer(printerType);
		return port.WriteToPort(btData, 0, btData.length);
	}

	/**
	 * 判断是否为黑点：按灰度（0.299R+0.587G+0.114B）小于128，透明点按白色
	 */
	private static boolean IsDark(int color) {
		int a = Color.alpha(color);
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		// 与白色底合成
		r = (r * a + 255 * (255 - a)) / 255;
		g = (g * a + 255 * (255 - a)) / 255;
		b = (b * a + 255 * (255 - a)) / 255;
		return (r * 299 + g * 587 + b * 114) / 1000 < 128;
	}
}
