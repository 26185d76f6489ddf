package com.velberen.abxadapter;

import com.alphablox.server.data.utils.ErrorValue;
import com.velberen.ascs.ISymphonyCell;

import java.io.ObjectStreamException;

/**
 *	Alphablox ErrorValue implementation for VelbeRen Analytic Server.
 *
 *	The default ErrorValue class does implement a value, but it is (not necessarily) preferable
 *	for us to implement our own version of this class that will contain more parameters because it constructs the major
 *	part of a Cell object in the result set.
 */
public class ErrorValueCell extends ErrorValue implements ISymphonyCell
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
	 *	<br>
	 *	@param boolean IsUEV true if this cell is a user entered value
	 *	@param boolean CanWB true if this cell can be written back
	 *	@param boolean CanEditUEV true if the user can edit this UEV
	 *	@param String FormatString the format string for this error value
	 */
	public ErrorValueCell(boolean IsUEV, boolean CanWB, boolean CanEditUEV, String FormatString)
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
	public ErrorValueCell()
	{
	}
	
	/**
	 *	Overrides the parent class method.
	 *	@return Object the object in this cell, an ErrorValue object.
	 *	Shouldn't be any need to override that, the cell object we're passing back contains all the
	 *	data it needs.
	 */
	public Object getValue()
	{
		// Returns the cell itself rather than a plain value, so readers of the value can still
		// reach the flags and format string through ISymphonyCell.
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
	 *	Returns a flag indicating the WriteBack Permission.
	 *	@return boolean true if the user can write to this cell.
	 */
	public boolean getCanWriteBack()
	{
		return mCanWB;
	}

	/**
	 *	Returns a flag indicating if the user can edit the UEVs.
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
	 *	Serializes this cell as a plain ErrorValue.
	 */
	public Object writeReplace() throws ObjectStreamException {
		// Serialization swaps in a plain ErrorValue. The flags and format string are not written,
		// and the stream reads back as an ErrorValue, not an ErrorValueCell.
		return new ErrorValue();
	}
}
