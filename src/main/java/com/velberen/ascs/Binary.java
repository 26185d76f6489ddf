/*
 * Pairs a MIME type with a byte array; the no-argument constructor leaves the type empty and the
 * data null.
 */
package com.velberen.ascs;

public class Binary
	{
	private static String display = "Binary Value";
	private String mimeStr = "";	
	private byte[] my_data = null;

	public Binary(){}

	public Binary(String mimeType, byte[] data)
		{
		mimeStr = mimeType;
		my_data = data;		
		}

	public String getMIMEString()
		{
		   return mimeStr;
		}
	
	public byte[] getData()
		{
		   return my_data;
		}
		
	public long getLength()
		{
		// A null array counts as zero length rather than throwing.
		if (my_data != null)
			return my_data.length;
		else
			return 0L;
		}
		
	/**
	 * Every instance prints the same fixed label, whatever its data.
	 */
	public String toString()
		{
		return display;
		}
	}
