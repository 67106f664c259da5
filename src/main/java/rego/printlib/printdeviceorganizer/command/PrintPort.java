/*
 * Builds a 13-byte command: five fixed leading bytes, then eight bytes made by passing a
 * time-derived 8-byte block twice through the native EncipherFromJNI. The unenciphered block is
 * kept in m_btCode. The static block loads the native library when the class initializes, so the
 * native methods can be called afterwards.
 */
package rego.printlib.printdeviceorganizer.command;

public class PrintPort
{
	/**
	 * Holds the plain 8-byte block from the most recent GetEncipherCodeV2 call, filled only after
	 * both encipher passes have run.
	 */
	public byte[] m_btCode = new byte[8];

	static
	{
		System.loadLibrary("PrintPort");
	}

	public byte[] GetEncipherCodeV1()
	{
		return null;
	}

	public byte[] GetEncipherCodeV2()
	{
		byte[] btCmd = new byte[13];
		btCmd[0] = 0x1f;
		btCmd[1] = 0x0c;
		btCmd[2] = 0x1d;
		btCmd[3] = 0x2f;
		btCmd[4] = 0x3e;

		byte[] btCode = new byte[8];
		long sysTime = System.currentTimeMillis();

		// The low 32 bits of the current time fill bytes 0-3, most significant first, and bytes
		// 4-7 repeat them; for low bits 0x12345678 the block is 12 34 56 78 12 34 56 78.
		btCode[0] = (byte) (sysTime >> 24  & 0xff);
		btCode[1] = (byte) (sysTime >> 16  & 0xff);
		btCode[2] = (byte) (sysTime >> 8  & 0xff);
		btCode[3] = (byte) (sysTime  & 0xff);
		btCode[4] = (byte) (sysTime >> 24  & 0xff);
		btCode[5] = (byte) (sysTime >> 16  & 0xff);
		btCode[6] = (byte) (sysTime >> 8  & 0xff);
		btCode[7] = (byte) (sysTime  & 0xff);
		
		byte[] btCode1 = new byte[8];
		EncipherFromJNI(btCode, btCode1);
		
		byte[] btCode2 = new byte[8];
		// The second pass takes the first pass's output as its input, so the command carries the
		// block enciphered twice.
		EncipherFromJNI(btCode1, btCode2);

		for (int i = 0; i < 8; i++)
		{
			btCmd[i + 5] = btCode2[i];
			m_btCode[i] = btCode[i];
		}
		return btCmd;
	}

	/**
	 * XORs input byte i with key byte i modulo the key length; outBlock must be at least as long
	 * as inBlock.
	 */
	void _Decipher1(byte[] inBlock, byte[] outBlock)
	{
		String key = "KEY_HERE";
		int keylen = key.length();
		byte[] code = key.getBytes();

		byte[] charArray = inBlock;
		for (int i = 0; i < charArray.length; i++)
		{
			outBlock[i] = (byte) (charArray[i] ^ code[i % keylen]);
		}
	}

	/**
	 * EncipherFromJNI
	 * 
	 * @param btCode
	 *            byte[8]
	 */
	public native byte[] EncipherFromJNI(byte[] btCode, byte[] outBlock);

	/**
	 * DecipherFromJNI
	 * 
	 * @param btCode
	 *            byte[8]
	 */
	public native byte[] DecipherFromJNI(byte[] btCode, byte[] outBlock);


}
