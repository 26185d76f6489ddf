/*
 * Feeds CellDataParser hand-built XML results and binary cell streams and compares each grid,
 * formatted by HostExample, with expected text. In both formats cell slot s lands at row s % dim1
 * and column s / dim1, and a dim2 of 0 gives one cell per row. Two further tests check that a grid
 * serializes and that two threads parsing dates at once each get their own date.
 */
package com.velberen.ascs;

import static org.junit.Assert.assertEquals;

import com.alphablox.server.data.utils.ErrorValue;
import com.alphablox.server.data.utils.MissingValue;
import com.alphablox.server.data.utils.NoAccessValue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

import standin.HostExample;

public class CellDataParserTest
{
	private static Object[] parseXML(String cells, int dim1, int dim2) throws Exception
	{
		// Wraps the cells in a results root and passes dim3 as 1.
		return new CellDataParser(XMLUtils.parseXMLString("<results>" + cells + "</results>").getDocumentElement(),
								  new ErrorValue(), new MissingValue(), new NoAccessValue()).getResultData(dim1, dim2, 1);
	}

	private static Object[] parseBytes(ByteArrayOutputStream bytes, int dim1, int dim2)
	{
		return new CellDataParser(bytes.toByteArray(), new ErrorValue(), new MissingValue(), new NoAccessValue())
			.getResultData(dim1, dim2, 1);
	}

	private static void writeString(DataOutputStream out, String text) throws Exception
	{
		// Writes the length as an int, then one byte per char, since writeBytes keeps only each
		// char's low byte.
		out.writeInt(text.length());
		out.writeBytes(text);
	}

	@Test
	public void xmlCellsFillTheGridRowsFastest() throws Exception
	{
		Object[] grid = parseXML(
			"<c isUEV='true' canWriteBack='TRUE' canEditUEV='true' formattingInfo='#0'><v valueType='integer'>7</v></c>"
			+ "<c repeatCount='2'><v valueType='float'>1.5</v></c>"
			+ "<c index='4'><v valueType='date'>not a date</v></c>"
			+ "<c><v valueType='noaccess'/></c>"
			+ "<c canWriteBack='true'><v valueType='null'/></c>", 2, 4);
		// Slots fill down each column first: 7 at slot 0, the repeated 1.5 at slots 1 and 2, slot
		// 3 left empty by index 4, the unparseable date as #error at slot 4, no access at 5 and
		// the flagged null at 6.
		assertEquals("7|uwe|#0\t1.5||\t#error||\t|w|\n"
					 + "1.5||\t||\t#noaccess||\t||\n", HostExample.format(grid));
	}

	@Test
	public void xmlValueTypesCollapseAZeroDimension() throws Exception
	{
		String[] types = { "integer", "float", "", "date", "string", "boolean", "rulemissing", "ruleconflict", "matherror",
						   "invalidreference", "userdefinederror", "userdefinederror' hasErrorString='TRUE", "datatypemismatch",
						   "membernotinlevel", "multiplevalues", "invalidparameter", "binary", "floatarray", "other" };
		StringBuffer cells = new StringBuffer();
		for( int i = 0; i < types.length; i++ )
			cells.append("<c><v valueType='" + types[i] + "'>" + (i < 3 ? "-2" : i < 5 ? "2024-01-31" : "true") + "</v></c>");
		// integer keeps -2, float and the empty type give -2.0, and an unknown type yields a
		// message that names it.
		assertEquals("-2||\n-2.0||\n-2.0||\n2024-01-31||\n2024-01-31||\ntrue||\n#Rule missing||\n#Rule conflict||\n"
					 + "#Math error||\n#Invalid reference||\n#User defined error||\ntrue||\n#Data type mismatch||\n"
					 + "#Member not in level||\n#Multiple values||\n#Invalid parameter||\nBinary Value||\nData Array||\n"
					 + "Unhandled cell type other||\n", HostExample.format(parseXML(cells.toString(), types.length, 0)));
	}

	@Test
	public void binaryCellsReadFlagsIndexesRepeatsAndFormats() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// every flag, an int value and a format string
		out.write(new byte[] { (byte) 0xF0, 0x21 });
		out.writeInt(5);
		writeString(out, "#0");
		// int index 2 (slot 1 missing), int repeat 2
		out.write(new byte[] { 21, 3 });
		out.writeInt(2);
		out.writeInt(2);
		out.writeDouble(2.5);
		// user-defined error with an empty message
		out.write(new byte[] { 0, 6 });
		out.writeInt(0);
		// long index 5, long repeat 1, a string with extra data that is skipped
		out.write(new byte[] { 26, 4 | 64 });
		out.writeLong(5);
		out.writeLong(1);
		writeString(out, "x");
		writeString(out, "?");
		// user-defined error without a message, then no access
		out.write(new byte[] { 0, 6 });
		out.writeInt(-1);
		out.write(new byte[] { 0, 7 });
		// With dim1 3: 5 at slot 0, slot 1 empty, 2.5 at slots 2 and 3, the errors at 4 and 6, x
		// at 5, no access at 7 and slot 8 empty.
		assertEquals("5|uwe|#0\t2.5||\t#User defined error||\n"
					 + "||\t#User defined error||\t#noaccess||\n"
					 + "2.5||\tx||\t||\n", HostExample.format(parseBytes(bytes, 3, 3)));
	}

	@Test
	public void binaryValueTypesCollapseAZeroDimension() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { 16, 2 });
		out.writeInt(2451545);
		out.write(new byte[] { 16, (byte) (5 | 128), 16, 5, 16, 6 });
		writeString(out, "text/plain");
		writeString(out, "hi");
		out.write(new byte[] { 16, 7 });
		out.writeInt(2);
		out.writeDouble(1.5);
		out.writeDouble(2);
		out.write(new byte[] { 16, 9 });
		// Error codes 1 to 12 in turn; only code 6 carries a message string, and that string
		// becomes the cell's text.
		for( int type = 1; type <= 12; type++ )
		{
			out.write(new byte[] { 0, (byte) type });
			if( type == 6 )
				writeString(out, "oops");
		}
		assertEquals("2000-01-01||\ntrue||\nfalse||\nBinary Value||\nData Array||\nUnknown value type:9||\n||\n"
					 + "#Rule missing||\n#Rule conflict||\n#Math error||\n#Invalid reference||\noops||\n#noaccess||\n"
					 + "#Data type mismatch||\n#Member not in level||\n#Multiple values||\n#Invalid parameter||\n"
					 + "Unkown cell error type:12||\n||\n", HostExample.format(parseBytes(bytes, 19, 0)));
	}

	@Test
	public void gridHoldingCellsSerializes() throws Exception
	{
		Object[] grid = parseXML("<c><v valueType='string'>a</v></c><c><v valueType='null'/></c>", 1, 2);
		// writeObject throws NotSerializableException if any cell in the grid cannot be
		// serialized.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(grid);
	}

	@Test
	public void parsersOnTwoThreadsReadTheirOwnDates() throws Exception
	{
		final String[] dates = { "2024-01-31", "1999-12-01" };
		final String[] wrong = new String[2];
		Thread[] threads = new Thread[2];
		for( int t = 0; t < 2; t++ )
		{
			final int which = t;
			threads[t] = new Thread() {
				public void run()
				{
					try
					{
						// Stops at the first wrong grid, which is kept for the assertion.
						for( int i = 0; i < 2000 && wrong[which] == null; i++ )
						{
							String grid = HostExample.format(parseXML("<c><v valueType='date'>" + dates[which] + "</v></c>", 1, 0));
							if( !grid.equals(dates[which] + "||\n") )
								wrong[which] = grid;
						}
					}
					catch( Exception e )
					{
						// An exception also counts as a failure and is stored as its text.
						wrong[which] = e.toString();
					}
				}
			};
			threads[t].start();
		}
		for( int t = 0; t < 2; t++ )
		{
			threads[t].join();
			// Joined before wrong is read, so each thread's result is complete.
			assertEquals(null, wrong[t]);
		}
	}
}
