/*
 * Decodes a reply frame into a map from variable code to text value. processStream rejects frames
 * whose checksum fails, splitVars slices the variable records after byte 8, and
 * processIncomingVariables decodes each by the type its code has in the table chosen by the
 * frame's header byte. varTypeArray is built in the constructor and indexed by header byte minus
 * 240.
 */
package com.dorleto.cabmaster.comms;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProcessData {

	/**
	 * Indexes 0 to 4 follow the add order below; each map gives a code's type, and ONE_BYTE and
	 * BOOL_TYPE share the value 1, so both decode as one unsigned byte.
	 */
	List<HashMap<Integer, Integer>> varTypeArray;
	final static int BOOL_TYPE = 1;
	final static int STRING = 5;
	
	final static int ONE_BYTE = 1;
	final static int TWO_BYTES = 2;
	final static int FOUR_BYTES = 4;

	public ProcessData()
	{
		HashMap<Integer, Integer> jobBookVarTypes = new HashMap<Integer, Integer>(4);
		jobBookVarTypes.put(1, BOOL_TYPE);
		jobBookVarTypes.put(2, BOOL_TYPE);
		jobBookVarTypes.put(3, FOUR_BYTES);
		jobBookVarTypes.put(4, FOUR_BYTES);

		HashMap<Integer, Integer> fareCalcVarTypes = new HashMap<Integer, Integer>(1);
		fareCalcVarTypes.put(1, FOUR_BYTES);

		HashMap<Integer, Integer> updateJobVarTypes = new HashMap<Integer, Integer>(16);
		updateJobVarTypes.put(1, FOUR_BYTES);
		updateJobVarTypes.put(2, STRING);
		updateJobVarTypes.put(3, STRING);
		updateJobVarTypes.put(4, STRING);
		updateJobVarTypes.put(5, STRING);
		updateJobVarTypes.put(6, STRING);
		updateJobVarTypes.put(7, STRING);
		updateJobVarTypes.put(8, FOUR_BYTES);
		updateJobVarTypes.put(9, ONE_BYTE);
		updateJobVarTypes.put(10, ONE_BYTE);
		updateJobVarTypes.put(11, ONE_BYTE);
		updateJobVarTypes.put(12, ONE_BYTE);
		updateJobVarTypes.put(13, TWO_BYTES);
		updateJobVarTypes.put(14, ONE_BYTE);
		updateJobVarTypes.put(15, STRING);
		updateJobVarTypes.put(16, STRING);
		
		HashMap<Integer, Integer> cancelJobVarTypes = new HashMap<Integer, Integer>(1);
		cancelJobVarTypes.put(1, ONE_BYTE);

		HashMap<Integer, Integer> GPSVarTypes = new HashMap<Integer, Integer>(5);
		GPSVarTypes.put(1, ONE_BYTE);
		GPSVarTypes.put(2, TWO_BYTES);
		GPSVarTypes.put(3, FOUR_BYTES);
		GPSVarTypes.put(4, FOUR_BYTES);
		GPSVarTypes.put(5, ONE_BYTE);

		varTypeArray = new ArrayList<HashMap<Integer,Integer>>();
		varTypeArray.add(jobBookVarTypes);
		varTypeArray.add(fareCalcVarTypes);
		varTypeArray.add(updateJobVarTypes);
		varTypeArray.add(cancelJobVarTypes);
		varTypeArray.add(GPSVarTypes);

	}

	public HashMap<String, String> processStream(byte[] stream, byte header)
	{	
		Log.i("passed Checksum?", Boolean.toString(ProcessData.checkSum(stream)));
		if (!ProcessData.checkSum(stream))
		{
			// A corrupted packet gives no values, as a reply without the fields does
			return new HashMap<String, String>();
		}
		ProcessData.checkSize(stream);
		// This takes the stream and breaks it out to the incoming variables
		ArrayList<byte[]> list = splitVars(stream);

		// Process the variables individually
		int commsType = (header & 0xFF) - 240;
		HashMap<String, String> variableMap = processIncomingVariables(list, commsType);

		Log.i("map: ", variableMap.toString());
		return variableMap;
	}

	private static boolean checkSize(byte[] stream) {

		return false;

	}

	private static boolean checkSum(byte[] stream) {

		boolean matches = true;

		// Frames shorter than six bytes have no checksum field and fail at once.
		if (stream.length < 6)
		{
			return false;
		}

		int val = 0;
		// Sums unsigned bytes from byte 6 to the end and keeps 16 bits; both sides compare as
		// signed shorts, so a sum of 0xFFFF matches stored FF FF.
		for (int i =6; i < stream.length; i++)
		{
			val+=stream[i]&0xFF;
		}

		short mod = (short) (val % 65536) ;

		// Get the checksum out of the stream

		ByteBuffer bb = ByteBuffer.wrap(new byte[]{stream[4],stream[5]});

		short checkSum = bb.getShort();

		Log.i("counted:parsed",String.format("%s:%s", mod, checkSum));

		if (mod != checkSum)
		{
			matches = false;
		}

		return matches;
	}

	private ArrayList<byte[]> splitVars(byte[] stream) {

		// Find number of variables

		int vars = stream.length > 8 ? stream[8]&0xFF : 0;

		// Skip the header
		int start = 9;

		// Create storage array
		ArrayList<byte[]> variableList = new ArrayList<byte[]>();

		// Each record is code, size, then size value bytes: 03 04 00 00 01 F4 at byte 9 makes a
		// 6-byte slice and the next starts at 15. The loop stops early, keeping earlier records,
		// if a size byte or record would run past the stream.
		for (int i = 0; i < vars; i++)
		{
			if (start + 1 >= stream.length)
			{
				break;
			}
			int varsize = stream[start+1]&0xFF;

			int end = varsize + 2;

			if (start + end > stream.length)
			{
				break;
			}

			byte[] variable = new byte[end];
			System.arraycopy(stream, start, variable, 0, end);

			StringBuilder str = new StringBuilder();
			for (byte cha : variable)
			{
				str.append(Comms.byteToText(cha));
			}
			Log.i("Variable: ", str.toString());

			variableList.add(variable);

			start += end;
		}

		return variableList;

	}

	public HashMap<String,String> processIncomingVariables(ArrayList<byte[]> varList, int commsType)
	{
		HashMap<String, String> variableHashMap = new HashMap<String, String>();
		
		for (byte[] variable: varList)
		{
			if (variable.length < 2)
			{
				continue;
			}
			// Get variable code
			int varCode = variable[0]&0xFF;
			// Get variable size
			int varSize = variable[1]&0xFF;
			// Records whose size byte claims more bytes than the slice holds are skipped.
			if (varSize > variable.length - 2)
			{
				continue;
			}
			// Extract just the variable bytes
			byte[] variable_NoHeader = new byte[varSize];
			System.arraycopy(variable, 2, variable_NoHeader, 0, varSize);
			ByteBuffer bb = ByteBuffer.wrap(variable_NoHeader);
			((Buffer) bb).rewind();
			try {
				// An unknown code gives a null length whose unboxing throws, and a value shorter
				// than its type makes the buffer read throw; either way the catch drops just that
				// variable.
				HashMap<Integer, Integer> operationType = varTypeArray.get(commsType);
				Integer varLength = operationType.get(varCode);
				switch (varLength){
				case BOOL_TYPE : variableHashMap.put(String.valueOf(varCode), String.valueOf(variable_NoHeader[0]&0xFF));
				break;
				// Four-byte and two-byte values are read big-endian and signed, so FF FF under
				// TWO_BYTES gives -1.
				case FOUR_BYTES : variableHashMap.put(String.valueOf(varCode), String.valueOf(bb.getInt()));
				break;
				case TWO_BYTES : variableHashMap.put(String.valueOf(varCode), String.valueOf(bb.getShort()));
				break;
				case STRING : 
					try 
				{
					variableHashMap.put(String.valueOf(varCode), new String(variable_NoHeader, "ASCII"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				break;
				}
			} catch (Exception e) {
				// Swallow exception
				e.printStackTrace();
			}

		}

		return variableHashMap;

	}

}
