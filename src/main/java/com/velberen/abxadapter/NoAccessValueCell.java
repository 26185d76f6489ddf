package com.velberen.abxadapter;

import com.alphablox.server.data.utils.NoAccessValue;
import com.velberen.ascs.ISymphonyCell;

import java.io.ObjectStreamException;

/**
 *	Alphablox NoAccessValue implementation for VelbeRen Analytic Server.
 *
 *	The default NoAccessValue class does implement a value, but it is (not necessarily) preferable
 *	for us to implement our own version of this class that will contain more parameters because it constructs the major
 *	part of a Cell object in the result set.
 */
public class NoAccessValueCell extends NoAccessValue implements ISymphonyCell
{
	/**
	 * Defaults for the no-argument constructor: every flag false and an empty format string.
	 */
	private boolean mIsUEV = false;
	private boolean mCanWB = false;
	
	private boolean mCanEditUEV = false;
	private String mFmtStr = "";
	
	/**
	 *	Constructor.
	 *	The unique information that we want to keep is stored here.
	 */
	public NoAccessValueCell(boolean IsUEV, boolean CanWB, boolean CanEditUEV, String FormatString)
	{
		mIsUEV = IsUEV;
		mCanWB = CanWB;
		
		// The format string is stored as passed, so a null here replaces the "" default.
		mFmtStr = FormatString;
		mCanEditUEV = CanEditUEV;
	}
	
	/**
	 *	Constructor.
	 *	Parameter data is optional for not setting all this stuff up.
	 */
	public NoAccessValueCell()
	{
	}
	
	/**
	 *	Overrides the parent class method.
	 *	@return Object the object in this cell, a NoAccessValue object.
	 *	Shouldn't be any need to override that, the cell object we're passing back contains all the
	 *	data it needs.
	 */
	public Object getValue()
	{
		// Returns the cell itself, so readers of the value can still reach the flags and format
		// string through ISymphonyCell.
		return this;
	}

	/**
	 *	Returns a flag indicating if this is a user entered value.
	 *	@return boolean IsUEV true if this is a user entered value at this level in the data dimension.
	 */
	public boolean getIsUEV()
	{
		return mIsUEV;
	}
	
	/**
	 *	Returns a flag indicating if this the user can write to this.
	 *	@return boolean CanWriteBack true if the user can write to this cell.
	 */
	public boolean getCanWriteBack()
	{
		return mCanWB;
	}

	/**
	 *	Returns a flag indicating if this the user can edit the UEV.
	 *	@return boolean CanEditUEV true if the user can edit the UEV.
	 */
	public boolean canEditUEV()
	{
		return mCanEditUEV;
	}
	
	/**
	 *	Returns a format string for this cell.
	 *	@return String format string for this object
	 */
	public String getFormatString()
	{
		return mFmtStr;
	}

	/**
	 *	Serializes this cell as a plain NoAccessValue.
	 */
	public Object writeReplace() throws ObjectStreamException {
		// Serialization swaps in a plain NoAccessValue. The flags and format string are not
		// written, and the stream reads back as a NoAccessValue.
		return new NoAccessValue();
	}

}
