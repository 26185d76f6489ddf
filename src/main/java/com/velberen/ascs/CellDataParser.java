package com.velberen.ascs;

import com.alphablox.server.data.utils.ErrorValue;
import com.alphablox.server.data.utils.MissingValue;
import com.alphablox.server.data.utils.NoAccessValue;
import com.velberen.abxadapter.ErrorValueCell;
import com.velberen.abxadapter.MissingValueCell;
import com.velberen.abxadapter.NoAccessValueCell;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
 * This class parses the representation of VelbeRen cell values from either XML or binary.
 *
 */
public class CellDataParser 
{	
	/**
	 * Pattern for XML date values. Text that does not match raises ParseException, which becomes
	 * the error value.
	 */
	private DateFormat myDF = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Set as a side effect by getCellObject. A value of -1 means the cell gave no index.
	 */
	private long mcellIndex;
	/**
	 * Set as a side effect by getCellObject. A count of 0 or 1 means the cell fills one slot.
	 */
	private long mrepeatCount;
	private Element mStart = null;
	private byte[] mBuf = null;

	// the object to use as an error value (if null then use internal one)
	private Object mErrorValue = null;

	// the object to use as a missing value (if null then use internal one)
	private Object mMissingValue = null;

	// the object to use as a no access value (if null then use internal one)
	private Object mNoAccessValue = null;
	
	/** 
	 * Initialize instance
	 */	
	public CellDataParser(Element start,Object errorValue,Object missingValue,Object noAccessValue)
	{
		// getResultData prefers this element over a byte buffer.
		mStart = start;
		setDefaults(errorValue,missingValue,noAccessValue);
	}

	/** 
	 * Initialize instance
	 */	
	public CellDataParser(byte[] buf,Object errorValue,Object missingValue,Object noAccessValue)
	{
		mBuf = buf;
		setDefaults(errorValue,missingValue,noAccessValue);
	}

	/**
	 * Set the error, missing and no access values, using internal ones where none are given
	 */	
	private void setDefaults(Object errorValue,Object missingValue,Object noAccessValue)
	{
		// After this method all three values are non-null, so later null checks on them never pick
		// their fallback.
		mErrorValue = errorValue;
		mMissingValue = missingValue;
		mNoAccessValue = noAccessValue;
		
		if(mMissingValue == null)
			mMissingValue = new MissingValueCell(false, false, false, "");

		if(mNoAccessValue == null)
			mNoAccessValue = new CellError(ASCSUtils.lookupMsgs("SRPM18", new Object[0]));  //$NON-LOCALIZABLE$
		
		if(mErrorValue == null)
			mErrorValue = new CellError(ASCSUtils.lookupMsgs("SRPM15", new Object[0]));  //$NON-LOCALIZABLE$
	}

	/**
	 * Parse the result data
	 * 
	 * @return Array of arrays of parsed cells
	 */	
	public Object[] getResultData(int newDim1,int newDim2,int newDim3)
	{
		Object[] resultData;
		int dim1 = newDim1;
		int dim2 = newDim2;
		
		// Only an all-zero shape yields null. newDim3 is used for nothing else.
		if(newDim1 == 0 && newDim2 == 0 && newDim3 == 0)
			return null;
		// A zero dimension is parsed as size 1 and then unwrapped at the end.
		if(dim1 == 0)
			dim1 = 1;
		if(dim2 == 0)
			dim2 = 1;
		resultData = new Object[dim1];
		for(int i = 0; i < dim1; i++)
		{
			resultData[i] = new Object[dim2];
		}

		if(mStart != null)
		    getXMLResultData(mStart,resultData,dim1,dim2);
		else if(mBuf != null)
		    getBinaryResultData(mBuf,resultData,dim1,dim2);
		else
		    return null;
		// This collapses the unused dimension. With newDim1=3 and newDim2=0, the result is three
		// cells instead of three one-element arrays.
		if(newDim1 == 0 && newDim2 == 0)
		    resultData[0] = ((Object[])resultData[0])[0];
		else if (newDim1 != 0 && newDim2 == 0)
		{
		    for (int i=0; i < dim1; i++)
		    {
		        resultData[i] = ((Object[])resultData[i])[0];
		    }
		}
		
		return resultData;	
	}
	
	/**
	 * Parse the result data from XML into the given array of arrays
	 */	
	private void getXMLResultData(Element start, Object[] resultData,int dim1,int dim2)
	{
		// Flat index of the next slot to fill. Get1stIndex and get2ndIndex map it to
		// [row][column].
		long previousCellIndex = 0;
		long total = (long)dim1 * dim2;

		ISymphonyCell cell = null;
		Object missingCell;
		
		if(mMissingValue instanceof MissingValue)
		    missingCell = new MissingValueCell();
		else
		    missingCell = new Cell(mMissingValue,false,false,false,"");

		NodeList list = start.getChildNodes();
		Node thisNode;
		for(int i = 0, n = list.getLength(); i < n; i++)
		{
			thisNode = list.item(i);
			if(thisNode.getNodeType() != Node.ELEMENT_NODE)
				continue;
			// These are reset before each cell because getCellObject sets mrepeatCount only when
			// the attribute is present.
			mcellIndex = -1;
			mrepeatCount = 0;
			cell = getCellObject((Element)thisNode);
			if(mcellIndex == -1)
				mcellIndex = previousCellIndex;
			else
			{
				// Only a forward jump skips slots, and the skipped slots become missing. An index
				// at or behind the cursor is ignored and the cell lands at the cursor.
				if(mcellIndex > previousCellIndex)
				{
					for(long l = previousCellIndex; l < mcellIndex && l < total; l++)
					{
						int index1 = get1stIndex(l, dim1, dim2);
						int index2 = get2ndIndex(l, dim1, dim2);
						Object[] array = (Object[])resultData[index1];
						array[index2] = missingCell;
					}
					previousCellIndex = mcellIndex;
				}
			}
			// Once the grid is full, any remaining elements are ignored.
			if(previousCellIndex >= total)
				break;
			int index1 = get1stIndex(previousCellIndex, dim1, dim2);
			int index2 = get2ndIndex(previousCellIndex, dim1, dim2);
			Object[] array = (Object[])resultData[index1];
			array[index2] = cell;
			previousCellIndex++;
			// A repeat count of N fills N slots in all. Index 2 with repeat 3 fills slots 2, 3 and
			// 4.
			for(int j = 0; j < mrepeatCount - 1 && previousCellIndex < total; j++)
			{
				index1 = get1stIndex(previousCellIndex, dim1, dim2);
				index2 = get2ndIndex(previousCellIndex, dim1, dim2);
				array = (Object[])resultData[index1];
				array[index2] = cell;
				previousCellIndex++;
			}

		}

		// Every trailing slot shares the same missingCell instance.
		if(previousCellIndex < dim2 * dim1)
		{
		    for(long l = previousCellIndex; l < dim2 * dim1; l++)
			{
				int index1 = get1stIndex(l, dim1, dim2);
				int index2 = get2ndIndex(l, dim1, dim2);
				Object[] array = (Object[])resultData[index1];
				array[index2] = missingCell;
			}
		}
	}

	/**
	 * Parse the result data from a binary buffer into the given array of arrays
	 * 
	 * @param buf binary buffer to parse
	 */	
	private void getBinaryResultData(byte[] buf,Object[] resultData,int dim1,int dim2)
	{
		DataInputStream dis = null;
		ISymphonyCell cell = null;
		Object missingCell;
		
		long previousCellIndex = 0;
		long total = (long)dim1 * dim2;

		if(mMissingValue instanceof MissingValue)
		    missingCell = new MissingValueCell();
		else
		    missingCell = new Cell(mMissingValue,false,false,false,"");
		
		// An empty buffer leaves every slot missing.
		if(buf.length > 0)
		{
			dis = new DataInputStream(new ByteArrayInputStream(buf));

			while(true)
			{
				mcellIndex = -1;
				mrepeatCount = 0;
				cell = getCellObject(dis);
				// A null cell means the stream ended or a read failed, and this is the only way
				// the loop ends.
				if(cell == null)
					break;
				
				// based on the last index that was set calculate what previous cell's index will be
				if(mcellIndex == -1)
					mcellIndex = previousCellIndex;
				else
				{
					if(mcellIndex > previousCellIndex) 
					{
					    for(long l = previousCellIndex; l < mcellIndex && l < total; l++)
							{
							int index1 = get1stIndex(l, dim1, dim2);
							int index2 = get2ndIndex(l, dim1, dim2);
							Object[] array = (Object[])resultData[index1];
							array[index2] = missingCell;
							}
							  previousCellIndex = mcellIndex;
					}
				}
				if(previousCellIndex >= total)
					break;
				int index1 = get1stIndex(previousCellIndex, dim1, dim2);
				int index2 = get2ndIndex(previousCellIndex, dim1, dim2);
				Object[] array = (Object[])resultData[index1];
				array[index2] = cell;
				previousCellIndex++;
				for(int j = 0; j < mrepeatCount - 1 && previousCellIndex < total; j++)
				{
					index1 = get1stIndex(previousCellIndex, dim1, dim2);
					index2 = get2ndIndex(previousCellIndex, dim1, dim2);
					array = (Object[])resultData[index1];
					array[index2] = cell;
					previousCellIndex++;
				}

			}
		}

		if(previousCellIndex < dim2 * dim1)
		{
		    for(long l = previousCellIndex; l < dim2 * dim1; l++)
			{
				int index1 = get1stIndex(l, dim1, dim2);
				int index2 = get2ndIndex(l, dim1, dim2);
				Object[] array = (Object[])resultData[index1];
				array[index2] = missingCell;
			}
		}
	}

	/** 
	 * Get a ISymphonyCell object for binary representation
	 *
	 * @param dis data stream containing single encoded cell value and its parameters
	 * 
	 * @return ISymphonyCell object for this cell
	 */
	private ISymphonyCell getCellObject(DataInputStream dis)
	{
		Number cellValue = null;
		ISymphonyCell newcell = null;
		boolean hasIndex, hasValue;
		boolean cellIsUEV;
		boolean cellCanEditUEV;
		boolean cellCanWriteBack;
		boolean repeat;
		boolean intIndicator;
		boolean intRepeatCount;
		boolean cellHasFormattingInfo;
		boolean cellHasExtraStuff;

		try
		{
			// Flag byte. 1 is int index, 2 is long index, 4 is int repeat, 8 is long repeat, 16 is
			// has value, 32 is UEV, 64 is write-back and 128 is can edit UEV.
			byte firstByte = dis.readByte();

			intIndicator = (firstByte & 1) > 0;
			intRepeatCount = (firstByte & 4) > 0;
			hasIndex = (firstByte & 2) > 0;
			repeat = (firstByte & 8) > 0;
			hasValue = (firstByte & 16) > 0;
			cellIsUEV = (firstByte & 32) > 0;
			cellCanWriteBack = (firstByte & 64) > 0;
			cellCanEditUEV = (firstByte & 128) > 0;

			// The low nibble is the type code. 32 means a format string follows, 64 means extra
			// data follows, and 128 is the boolean value for type 5.
			byte secondByte = dis.readByte();

			cellHasFormattingInfo = (secondByte & 32) > 0;
			cellHasExtraStuff = (secondByte & 64) > 0;

			// retrieve last nibble
			int nibble = secondByte & 15;
			// With no index flag the index stays 0, which never moves the cursor forward, so the
			// cell takes the next slot.
			mcellIndex = 0;
			// a long index takes precedence over an int index
			if(hasIndex)
				mcellIndex = dis.readLong();
			else if(intIndicator)
				mcellIndex = dis.readInt();
			mrepeatCount = 0;
			// a long repeat count takes precedence over an int repeat count
			if(repeat)
				mrepeatCount = dis.readLong();
			else if(intRepeatCount)
				mrepeatCount = dis.readInt();
			// now it depends what kind of cell it is
			Object representation = null;
			// The remaining fields are read in the order value, format string, extra data. The
			// writer must use the same order.
			if(hasValue)
			{
				switch(nibble)
				{
					case 1:
						// number is integer
						cellValue = new Long(dis.readInt());
						break;

					case 3:
						// number is double
						cellValue = new Double(dis.readDouble());
						break;

					case 2:
						{
						long ld = 0;
						int litemp = dis.readInt();

						//
						// Convert the Julian day number into a date.

						if(litemp < 0)
						{
							ld = Math.abs((long)Integer.MIN_VALUE) | Math.abs(litemp);
						}
						else
						{
							ld = litemp;
						}

						// Inverse of julnum, using a year that starts in March. Julian day 2451545
						// gives x=730426, yr=1999, mo=10, dy=1, which becomes 2000-01-01.
						long dayDiff = -1721119;
						long x = ld + dayDiff;
						long ogtemp = 4 * x - 1;
						long yr = ogtemp / 146097;
						long ogtemp2 = (ogtemp - (146097 * yr)) / 4;
						long ogtemp3 = 4 * ogtemp2 + 3;
						long mo = ogtemp3 / 1461;
						long dy = (ogtemp3 - (1461 * mo) + 4) / 4;

						yr = (100 * yr) + mo;
						mo = (5 * dy - 3) / 153;
						dy = (5 * dy - 3 - (153 * mo) + 5) / 5;

						if(mo < 10)
							mo += 3;
						else
						{
							mo -= 9;
							yr += 1;
						}

						// GregorianCalendar months are 0-based.
						Date tempDate = new GregorianCalendar((int)yr, (int)(mo-1), (int)dy).getTime();

						//
						// Construct a java date object as the
						// interm cell object.

						representation = new java.sql.Date(tempDate.getTime());

						break;
					}

					case 4:
						// String
						byte[] byteArray = getByteBuffer(dis);
						// Decoded with the platform default charset.
						representation = new String(byteArray);
						break;

					case 5:
						representation = new Boolean((secondByte & 128) > 0);
						break;

					case 6:
						// Binary
						byteArray = getByteBuffer(dis);
						String name = new String(byteArray);
						byte[] array = getByteBuffer(dis);
						representation = new Binary(name, array);

						break;

					case 7:
						// float array
						int length = dis.readInt();
						// Each double takes 8 bytes, so counts the buffer cannot hold are rejected
						// before allocating. The IOException ends the parse.
						if(length < 0 || length > dis.available() / 8)
							throw new IOException("Invalid float array length:" + length);  //$NON-LOCALIZABLE$
						Double[] floatArray = new Double[length];

						// read out each double array member
						for(int i = 0; i < length; i++)
						{
							floatArray[i] = new Double(dis.readDouble());
						}

						representation = new FloatArray(floatArray);
						break;

					default:
						// unknown, dump string
						representation = "Unknown value type:" + nibble;  //$NON-LOCALIZABLE$
						break;
				}

			}
			else
			{
				switch(nibble)
				{
					case 1:
						representation = mMissingValue;
						break;

					case 2:
						representation = new CellError(ASCSUtils.lookupMsgs("SRPM20", new Object[0]));  //$NON-LOCALIZABLE$
						break;

					case 3:
						representation = new CellError(ASCSUtils.lookupMsgs("SRPM19", new Object[0]));  //$NON-LOCALIZABLE$
						break;

					case 4:
						representation = new CellError(ASCSUtils.lookupMsgs("SRPM15", new Object[0]));  //$NON-LOCALIZABLE$
						break;

					case 5:
						representation = new CellError(ASCSUtils.lookupMsgs("SRPM14", new Object[0]));  //$NON-LOCALIZABLE$
						break;

					case 6:
						// mark the stream so the length can be read again
						boolean ms = dis.markSupported();
						String uDError;
						// read length to see if there's a message
						if(ms)
							dis.mark(0);
						// Peeks at the message length. A positive length rewinds the stream so
						// that getByteBuffer reads the length itself.
						int length = dis.readInt();
						if(length > 0 && ms)
						{
							// reset stream to point before length
							dis.reset();
						}
						// now check length to see if we should read bytes
						uDError = length > 0 ? new String(getByteBuffer(dis)) : null;
							representation = uDError != null ? new CellError(uDError) : new CellError(ASCSUtils.lookupMsgs("SRPM21", new Object[0]));  //$NON-LOCALIZABLE$
						break;

					case 7:
						representation = mNoAccessValue != null ? mNoAccessValue : new CellError(ASCSUtils.lookupMsgs("SRPM18", new Object[0]));  //$NON-LOCALIZABLE$
						break;

					case 8:
						representation = new CellError(ASCSUtils.lookupMsgs("SRPM12", new Object[0]));  //$NON-LOCALIZABLE$
						break;

					case 9:
						representation = new CellError(ASCSUtils.lookupMsgs("SRPM16", new Object[0]));  //$NON-LOCALIZABLE$
						break;

					case 10:
						representation = new CellError(ASCSUtils.lookupMsgs("SRPM17", new Object[0]));  //$NON-LOCALIZABLE$
						break;

					case 11:
						representation = new CellError(ASCSUtils.lookupMsgs("SRPM13", new Object[0]));  //$NON-LOCALIZABLE$
						break;

					default:
						// unknown, dump string
						representation = "Unkown cell error type:" + nibble;  //$NON-LOCALIZABLE$
						break;
				}
			}

			String formatString = "";

			// If cell has format string, read it
			if(cellHasFormattingInfo)
			{
				byte[] strBuf = getByteBuffer(dis);
				formatString = new String(strBuf);
			}

			// if cell has extra stuff, just throw it away,
			// cell extra binary data is not currently supported. 
			if(cellHasExtraStuff)
				getByteBuffer(dis);

			// Convert the value to the appropriate cell type (NumberCell* for number values)
			// based on the object type
			
			if(cellValue != null)
				newcell = new NumberCell(cellValue, cellIsUEV, cellCanWriteBack, cellCanEditUEV, formatString);
			else
			{
				if(representation instanceof MissingValue)
				    newcell = new MissingValueCell(cellIsUEV, cellCanWriteBack, cellCanEditUEV, formatString);
				else if(representation instanceof ErrorValue)
					newcell = new ErrorValueCell(cellIsUEV, cellCanWriteBack, cellCanEditUEV, formatString);
				else if(representation instanceof NoAccessValue)
					newcell = new NoAccessValueCell(cellIsUEV, cellCanWriteBack, cellCanEditUEV, formatString);
				else
					newcell = new Cell(representation, cellIsUEV, cellCanWriteBack, cellCanEditUEV, formatString);
			}
		}
		catch(IOException ioe)
		{
			// A partly read cell is discarded, and null ends the caller's loop.
			return null;
		}
		return newcell;
	}

	/**
	 * Return the Julian day number of the given date
	 *
	 * @param year year
	 * @param month month, 1 to 12
	 * @param day day of the month
	 *
	 * @return Julian day number
	 */
	private long julnum(int year, int month, int day)
	{
		// The year is counted from March so the leap day falls at the end. julnum(2000,1,1) =
		// 693960 + 36159 + 306 + 1 + 1721119 = 2451545.
		long century;

		if(month > 2)
		{
			month -= 3;
		}
		else
		{
			month += 9;
			year--;
		}

		century = year / 100;
		return 146097 * century / 4 + 1461 * (year - 100 * century) / 4 + (153 * month + 2) / 5 + day + 1721119;
	}

	/**
	 * Return buffer of 'unsigned' bytes from the stream
	 *
	 * @param dis data stream
	 *
	 * @return buffer of 'unsigned' bytes 
	 */
	private byte[] getByteBuffer(DataInputStream dis)
	{
		// The length is a 4-byte big-endian prefix. On any failure this returns an empty array,
		// never null.
		byte[] buf = null;
		int bufLen = 0;
		try
		{
			// First 4 bytes are length of buffer
			bufLen = dis.readInt();
			// The length is checked against the remaining bytes before the allocation.
			if(bufLen < 0 || bufLen > dis.available())
				throw new IOException("Invalid buffer length:" + bufLen);  //$NON-LOCALIZABLE$
			// Now we read that amount of bytes
			buf = new byte[bufLen];
			// read the string into the buffer
			int offset = 0;
			// read may return fewer bytes than requested, so the loop runs until the buffer is
			// full.
			while(bufLen > 0)
			{
				int readIn = dis.read(buf, offset, bufLen);
				offset += readIn;
				bufLen -= readIn;
			}
		}
		catch(IOException ioe)
		{
			buf = new byte[0];
		}
		return buf;
	}
	
	/**
	* converts element node cells to ISymphonyCell objects (cell is child of results)
	*/
	private ISymphonyCell getCellObject(Element cell)
	{
		ISymphonyCell newCell = null;
		Number cellValue = null; 
		boolean cellIsUEV = false;
		boolean cellCanWriteBack = false;
		boolean cellCanEditUEV = false;
		String formattingInfo = "";
		
		// get the cell's index even when it's not given
		mcellIndex = XMLUtils.getAttributeValueAsInt(cell, "index");
		// get the repeat count even when it's not given
		int repeat = XMLUtils.getAttributeValueAsInt(cell, "repeatCount");
		if(repeat > -1)
			mrepeatCount = repeat;
		
		String isUEV = XMLUtils.getAttributeValue(cell, "isUEV");
		String canWriteBack = XMLUtils.getAttributeValue(cell, "canWriteBack");
		String canEditUEV = XMLUtils.getAttributeValue(cell, "canEditUEV");
		formattingInfo = XMLUtils.getAttributeValue(cell, "formattingInfo");

		// An absent or empty flag stays false. Only "true" in any case sets it.
		if(isUEV.length() > 0)
			cellIsUEV = isUEV.equalsIgnoreCase("true");
		if(canWriteBack.length() > 0)
			cellCanWriteBack = canWriteBack.equalsIgnoreCase("true");
		if(canEditUEV.length() > 0)
			cellCanEditUEV = canEditUEV.equalsIgnoreCase("true");

		// find the element child node (or the last child if there is none)
		NodeList list = cell.getChildNodes();
		Node child = null;
		for(int i = 0; i < list.getLength(); i++)
		{
			child = list.item(i);
			if(child.getNodeType() == Node.ELEMENT_NODE)
			{
				break;
			}
		}
		String type = XMLUtils.getAttributeValue(child, "valueType");
		type = type.toLowerCase();
		Object representation = null;
		Node value = child.getFirstChild();
		String valueString = value != null ? value.getNodeValue() : "";
        
		// With no valueType, non-empty text is read as a double, and non-numeric text throws
		// NumberFormatException. Empty type with empty text falls through to "Unhandled cell type
		// ".
		if((type.length() == 0 && valueString.length() > 0) || type.equals("float"))
		{
			// If it looks like a number, parse it
			cellValue = new Double(valueString);
		}
		else
		{
			if(type.equals("date"))
			{
				try
				{
					// If it looks like a date parse it
					Date date = myDF.parse(valueString);
					representation = new java.sql.Date(date.getTime());
				}
				catch(ParseException e)
				{
					representation = (mErrorValue != null) ? mErrorValue : "InvalidDate";  //$NON-LOCALIZABLE$
				}
			}
			else
			if(type.equals("integer"))
			{
				// Non-integer text throws NumberFormatException.
				cellValue = new Long(valueString);
			}
			else
			if(type.equals("string"))
			{
				representation = valueString;
			}
			else
			if(type.equals("boolean"))
			{
				// Boolean
				representation = new Boolean(valueString);
			}
			else
			if(type.equals("null"))
			{
				representation = mMissingValue;
			}
			else
			if(type.equals("rulemissing"))
			{
				representation = new CellError(ASCSUtils.lookupMsgs("SRPM20", new Object[0]));  //$NON-LOCALIZABLE$
			}
			else
			if(type.equals("ruleconflict"))
			{
				representation = new CellError(ASCSUtils.lookupMsgs("SRPM19", new Object[0]));  //$NON-LOCALIZABLE$
			}
			else
			if(type.equals("matherror"))
			{
				representation = new CellError(ASCSUtils.lookupMsgs("SRPM15", new Object[0]));  //$NON-LOCALIZABLE$
			}
			else
			if(type.equals("invalidreference"))
			{
				representation = new CellError(ASCSUtils.lookupMsgs("SRPM14", new Object[0]));  //$NON-LOCALIZABLE$
			}
			else
			if(type.equals("userdefinederror"))
			{
				String hasErrorString = XMLUtils.getAttributeValue(child, "hasErrorString");
				// With hasErrorString true in any case, the element text becomes the message.
				// Otherwise the generic user-defined error is used.
				if("true".equals(hasErrorString.toLowerCase()))
					representation = new CellError(valueString);
				else
					representation = new CellError(ASCSUtils.lookupMsgs("SRPM21", new Object[0]));  //$NON-LOCALIZABLE$
			}
			else
			if(type.equals("noaccess"))
			{
				representation = mNoAccessValue != null ? mNoAccessValue : new CellError(ASCSUtils.lookupMsgs("SRPM18", new Object[0]));  //$NON-LOCALIZABLE$
			}
			else
			if(type.equals("datatypemismatch"))
			{
				representation = new CellError(ASCSUtils.lookupMsgs("SRPM12", new Object[0]));  //$NON-LOCALIZABLE$
			}
			else
			if(type.equals("membernotinlevel"))
			{
				representation = new CellError(ASCSUtils.lookupMsgs("SRPM16", new Object[0]));  //$NON-LOCALIZABLE$
			}
			else
			if(type.equals("multiplevalues"))
			{
				representation = new CellError(ASCSUtils.lookupMsgs("SRPM17", new Object[0]));  //$NON-LOCALIZABLE$
			}
			else
			if(type.equals("invalidparameter"))
			{
				representation = new CellError(ASCSUtils.lookupMsgs("SRPM13", new Object[0]));  //$NON-LOCALIZABLE$
			}
			else
			if(type.equals("binary"))
			{
				// The element content is not read for this type.
				representation = new Binary();
			}
			else
			if(type.equals("floatarray"))
			{
				representation = new FloatArray();
			}
			else
			{
				representation = "Unhandled cell type " + type;  //$NON-LOCALIZABLE$
			}
		}
		if(cellValue != null)
			newCell = new NumberCell(cellValue, cellIsUEV, cellCanWriteBack, cellCanEditUEV, formattingInfo);
		else
		{
			if(representation instanceof MissingValue)
				newCell = new MissingValueCell(cellIsUEV, cellCanWriteBack, cellCanEditUEV, formattingInfo);
			else if(representation instanceof ErrorValue)
				newCell = new ErrorValueCell(cellIsUEV, cellCanWriteBack, cellCanEditUEV, formattingInfo);
			else if(representation instanceof NoAccessValue)
				newCell = new NoAccessValueCell(cellIsUEV, cellCanWriteBack, cellCanEditUEV, formattingInfo);
			else
				newCell = new Cell(representation, cellIsUEV, cellCanWriteBack, cellCanEditUEV, formattingInfo);
		}
		
		return newCell;
	}

	public int get1stIndex(long index,int dim1,int dim2)
	{
		// Rows vary fastest. With dim1=3, flat index 7 maps to row 1, column 2.
		return (int)index % dim1;
	}
	
	public int get2ndIndex(long index,int dim1,int dim2)
	{
		return (int)index / dim1;
	}
}
