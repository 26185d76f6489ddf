/*
 * Holds one cell's value with its UEV, write-back and UEV-edit flags and a format string, and
 * replaces itself when serialized.
 */
package com.velberen.ascs;

import java.io.ObjectStreamException;

public class Cell implements ISymphonyCell, java.io.Serializable
	{
	private Object mValue;
	private boolean mIsUEV = false;
	private boolean mCanEditUEV = false;
	private boolean mCanWB = false;
	private String mFmtStr= "";
	
	/**
	 * Note the order: canWB comes before canEditUEV here, unlike the field order.
	 */
	public Cell(Object value, boolean isUEV, boolean canWB, boolean canEditUEV, String fmt)
		{
		mValue = value;
		mIsUEV = isUEV;
		mCanWB = canWB;
		mFmtStr = fmt;
		mCanEditUEV = canEditUEV;		
		}
	
	public Object getValue()
		{
		return mValue;
		}
		
	public boolean getIsUEV()
		{
		return mIsUEV;
		}
	
	public boolean getCanWriteBack()
		{
		return mCanWB;
		}
		
	public boolean canEditUEV()
		{
		return mCanEditUEV;
		}

	public String getFormatString()
		{
		return mFmtStr;
		}
		
	/**
	 * Throws NullPointerException for a null value; writeReplace relies on this for error, Binary
	 * and FloatArray values.
	 */
	public String toString()
		{
		return mValue.toString();
		}
		
	/**
	 * For Serialization
	 */	
	public Object writeReplace() throws ObjectStreamException
		{
		/*
		* only exported for types with no strict serial form
		* (send String representation) or since string is program dependent
		* (i.e., error messages)
		*/		
		boolean export = ((mValue instanceof CellError) ||
		                (mValue instanceof Binary) ||
		                 (mValue instanceof FloatArray));

		// A Binary value is therefore written as the text "Binary Value", losing bytes and MIME
		// type; other values go out as themselves, so the stream never holds a Cell.
		if (export)
			return toString();
		else
			return mValue;		
		}	
	}
