/*
 * Exposes three native audio routines through one eagerly created instance, whose private
 * constructor loads the native library before any of them can be called. The library name and the
 * load-failure message are both rebuilt at runtime from a byte table. A load failure becomes an
 * IllegalStateException that keeps the original cause.
 */
package com.elrario.sdk.core;

public class CoreSDK
{
	public native double audioConvert(byte[][] rawData, int bytesToRead, int sampleRate, double[] timestamps);
	public native byte[]  getLiveFP(double[] audioData);
	public native byte[]  getRecFP(double[] audioData);
	
	private static final byte[] decodeTable = {
			65, -122, -53, 120, -12, -3, 13, -14, 15, -7, -25, 13, -1, -10, 7, 69, -84, 5, 79, -73, -5, 5, -11, 84, -35, -44, -3, 13, 69, -78, 13, -19, 11, -13, 17, 69, -76, 3, 7
	};
	/**
	 * Built during class initialization, so a failed library load makes initializing CoreSDK fail.
	 */
	public static CoreSDK instance = new CoreSDK();
	
	private CoreSDK()
	{
		String libName = null;
		try {
			libName = decodeString(
					decodeTable[12]+1,
					decodeTable[12]+1,
					-decodeTable[12]
			).intern();
			
			System.loadLibrary(libName);
		}
		catch(Throwable throwable) {
			libName = decodeString(
					-decodeTable[12],
					-decodeTable[12],
					-decodeTable[12]-1
					).intern();
			throw new IllegalStateException(libName, throwable);
		}
	}
	
	private static String decodeString(int shift, int delta, int rounds)
	{
		return decode(shift, delta, rounds, decodeTable, 4);
	}
	
	// Rebuilds an obfuscated string: each character is the previous one minus the next table entry.
	private static String decode(int shift, int delta, int rounds, byte[] table, int index)
	{
		// The output holds 30 - 23*rounds bytes, one per round, counting round zero.
		int lastRound = ((-23*rounds+30)-1);
		byte[] trail = new byte[lastRound+1];
		// Reading starts six entries per unit of shift past the given base index.
		int tableIndex = 6*shift+index;
		// Seeds the first output byte.
		int decodeDelta = -14*delta+99;
		for(int round=0; ; tableIndex++) {
			byte[] charTable = trail;
			charTable[round] = (byte) decodeDelta;
			if (round == lastRound)
				break;
			decodeDelta += -table[tableIndex];
			round++;
		}
		// Uses zero as the high byte, so each char is its byte read as unsigned.
		return new String(trail, 0);
	}
}
