package com.velberen.ascs;

/** 
 * Instances of this class can be used by applications to represent cells with errors in them.  
 * VelbeRen uses the standard errors known to the MDDB and then there are "user defined" errors.
 *
 * This class wraps the String that represents a the value of a user defined error.
 *
 */
public class CellError 
{	
	/**
	 * Message text. toString returns it unchanged.
	 */
	private String mType = "";

	public CellError(String type)
	{
		mType = type;
	}
	
	public String toString()
	{
		return mType;
	}
	
}
