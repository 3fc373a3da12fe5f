/*
 * Builds outgoing frames: stringToData and intToData encode one variable as a code byte, a length
 * byte and the value, and addHeaders joins them, prepends length, count and checksum bytes, then a
 * four-byte header ending in the caller's header byte.
 */
package com.dorleto.cabmaster.comms;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class MessagePreparation {

	// Input String
	// Returns array of bytes

	public static byte[] stringToData(String str, byte varID) {

		int strLength = str.length();
		byte[] varData = new byte[strLength];
		// Only the low eight bits of the character count are kept, so the length byte wraps above
		// 255 characters.
		byte[] varHeader = new byte[] { varID, (byte)(strLength & 0xFF)};

		// convert String
		try {
			varData = str.getBytes("ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		byte[] message = new byte[varHeader.length + varData.length];

		System.arraycopy(varHeader, 0, message, 0, varHeader.length);
		System.arraycopy(varData, 0, message, varHeader.length,
				varData.length);
		return message;

	}

	public static byte[] intToData(int number, byte varID, int varLength) {

		byte[] message = new byte[varLength + 2];
		message[0] = varID;
		message[1] = (byte) (varLength & 0xFF);
		// Values are written big-endian and truncated to the field width: 300 with length 2 gives
		// 01 2C, and any length other than 1, 2 or 4 leaves the value bytes zero.
		switch (varLength)
		{
		case 1: message[2] = (byte) (number & 0xFF);
		break;
		case 2: message[2] = (byte) (number >> 8);
		message[3] = (byte) (number & 0xFF);
		break;
		case 4: message[2] = (byte) (number >> 24);
		message[3] = (byte) (number >> 16);
		message[4] = (byte) (number >> 8);
		message[5] = (byte) (number & 0xFF);
		}
		return message;
	}

	public static byte[] calculateLength(byte[] message, int noVariables) {
		int packetLen = message.length;
		byte[] lengthBytes = new byte[]{ (byte)(packetLen >> 8), (byte)(packetLen & 0xFF), (byte)(noVariables & 0xFF)};
		return lengthBytes;
	}

	public static byte[] calculateChecksum(byte[] message) {
		int val = 0;
		for (int i =0; i < message.length; i++)
		{
			val+=message[i]&0xFF;
		}

		// Sum of unsigned bytes kept to 16 bits, big-endian: bytes 01 FF sum to 256 and give 01
		// 00.
		val = val % 65536 ;

		byte[] checksumBytes = new byte[]{ (byte)(val >> 8), (byte)(val & 0xFF)} ;
		return checksumBytes;
	}

	// pass incoming arraylist of byte values, return single byte array
	public static byte[] addHeaders(ArrayList<byte[]> array, byte headerByte)
	{
		int sum = 0;
		for (byte[] ba : array){
			sum += ba.length;
		}
		byte[] finalbuf=new byte[sum];
		int curpos=0;
		for (byte[] ba : array) {
			System.arraycopy(ba,0,finalbuf,curpos,ba.length);
			curpos+=ba.length;
		}

		// The length counts every joined byte, but the count byte is one less than the number of
		// arrays; the checksum next covers these length and count bytes and the variables, which
		// ProcessData.checkSum sums from byte 6.
		byte[] lengthBytes = calculateLength(finalbuf, array.size() - 1);
		// Append to data
		byte[] messageWithLen = Comms.bytesAppend(lengthBytes, finalbuf);

		// Calculate checksum
		byte[] chkSumBytes = calculateChecksum(messageWithLen);
		// Append to data
		byte[] messageWithCkSum = Comms.bytesAppend(chkSumBytes, messageWithLen);

		// Add message header
		byte[] header = new byte[]{ (byte)(0xAA), (byte)(0xCC), (byte)(0x88), headerByte}  ;
		byte[] finalMessage = Comms.bytesAppend(header, messageWithCkSum);
		StringBuilder str = new StringBuilder();
		for (byte cha : finalMessage)
		{
			str.append(Comms.byteToText(cha));
		}
		Log.i("sent message: ", str.toString());
		return finalMessage;

	}

}
