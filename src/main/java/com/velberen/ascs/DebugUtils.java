package com.velberen.ascs;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** 
 * This class contains methods needed for debugging and trouble shooting of ASCSAdapter code.
 * It also contains methods to generate test reports that are human readable so they
 * can be compared manually and quickly.
 *
 * General principal used here is that a statement can be wrapped into a call to this
 * class to have it printed with tag information if so desired.
 * 
 * This is done in order to allow consistent test reports to be generated only when
 * desired.  That is to say when test output is turned off no test output is generated.
 * 
 */
public class DebugUtils
{
	// Indicates whether or not test output is printed.
	private static boolean mDoTestOutput = false;

	// Hastable that holds substitute strings. It tracks an id string and a value to substitute whenever
	// the id identifies element or element text. 
	private static Hashtable mSubstitutes = new Hashtable();

	// Hastable that holds substitute strings for XML Tags. It tracks an tag string and a value to 
	// substitute whenever the tag identifies element. 
	private static Hashtable mTagSubstitutes = new Hashtable();

	private static PrintStream mPrintStream = null;
	private static Document mDocument = null;
	private static boolean mLoggingToFile = false;  // do logfiles

    private static String mString = null;  // for test cases

	private static Document mConfigDoc = null;
	private static String mConfigFileName = null;

	/** 
	 * Specifies an optional config document file name override.
	 */
	public static void setConfigFileName( String fileName )
	{
		// Null or empty names are ignored. The name only matters before the document is first
		// loaded.
		if ( null != fileName && !fileName.equals("") )
			mConfigFileName = fileName;
	}


	private static Document getConfigDocument()
	{
		// if no config document is cached then load it from file
		if ( mConfigDoc == null )
		{
			// Falls back to the VelbeRen_config_file system property. The name found is kept
			// for later calls.
			if ( mConfigFileName == null )
			{
				mConfigFileName = System.getProperty("VelbeRen_config_file");
			}
			if(mConfigFileName != null)
			{
				try
				{
					// A load failure leaves mConfigDoc null, so every later call tries the load
					// again.
					mConfigDoc = XMLUtils.loadDocument(mConfigFileName);
				}
				catch (Exception e)
				{
				}
			}		
		}

		return mConfigDoc;
	}


	/**
	 * Returns the text of the root's child element with this name. Returns null when there is no
	 * document or no such element, or when reading fails.
	 */
	public static String getConfigValue( String name )
	{
		String domValue = null;

		// look up param value from DOM
		if ( getConfigDocument() != null )
		{
			Element el = XMLUtils.getElementChild( getConfigDocument().getDocumentElement(), name );
			if ( el != null )
			{
				try 
				{
					domValue = XMLUtils.getElementString( el );
				}
				catch (Exception e)
				{ 
				} 
			} 
		}

		return domValue;
	}
	public static String getConfigValue( String name, String defaultValue )
	{
		String value = getConfigValue( name );
		if ( null == value )
		{
			value = defaultValue;
		}
		return value;
	}


	private static PrintStream getPrintStream()
	{
		if ( null == mPrintStream )
		{
			String logFilename = null;
			try
			{
				logFilename = getConfigValue( "logFileName" );
				if(logFilename != null) 
				{
					// An existing file is overwritten. Timestamps are only added when logging to a
					// file.
					mPrintStream = new PrintStream( new FileOutputStream( logFilename ) );
					mLoggingToFile = true;
				}
				else
				{
					mPrintStream = System.out;
				}
			}
			catch ( Exception e )
			{
				// The stream is assigned before println, so println does not call back into
				// opening the file.
				mPrintStream = System.out;
				println("Unable to setup log file from config file: " + logFilename);
				e.printStackTrace();
			}
		}

		return mPrintStream;		
	}

    public static void setPrintToString()
    {
        // From here on all println output goes to this string. Nothing in this class clears it.
        mString = new String();  // collect output in a string from now on
    }
    public static String getString()
    {
        return mString;
    }


	/** 
	 * Will replace any substrings within string that match keys picked up from the 
	 * table of known aliases, and will enclose any substrings that match known tags 
	 * in same said table.
	 */
	public static String substitute(String sourceStr)
	{
		String resultStr = sourceStr;

		// swap in all occurrences of id substrings
		String id;  
		String idSubstitute;
		Enumeration keys = mSubstitutes.keys();
		while ( keys.hasMoreElements() )
		{
			id = (String)keys.nextElement();
			idSubstitute = (String)mSubstitutes.get(id);
			int start = resultStr.indexOf(id);
			// Each pass searches on after the text just put in, so a substitute may contain its own id.
			while ( start >= 0 )
			{
				resultStr = resultStr.substring(0,start) + idSubstitute + resultStr.substring(start+id.length(),resultStr.length());
				start = resultStr.indexOf(id, start+idSubstitute.length());
			}
		}


		// swap in all occurrences of substrings within XML tags
		String substring;
		String replaceWith;
		int end;
		keys = mTagSubstitutes.keys();
		while ( keys.hasMoreElements() )
		{
			substring = (String)keys.nextElement();
			replaceWith = (String)mTagSubstitutes.get(substring);
			// Only the text between an opening tag and the next matching closing tag is replaced.
			// With tag "id" and value "X", "<id>1</id>" becomes "<id>X</id>". Every opening tag
			// needs a closing tag.
			int start = resultStr.indexOf("<"+substring+">");
			while ( start >= 0 )
			{
				end = resultStr.indexOf("</"+substring+">", start);
				resultStr = resultStr.substring(0,start+2+substring.length()) + replaceWith + resultStr.substring(end,resultStr.length());
				start = resultStr.indexOf("<"+substring+">", start+2+substring.length());
			}
		}

		return resultStr;
	}


	public static void substituteAndPrint(String begTag,String xmlData)
	{
		if(mDoTestOutput)
			println("<"+begTag+">"+substitute(xmlData)+"</"+begTag+">");
	}

	public static void addSubstitution(String id,String newValue)
	{
		mSubstitutes.put(id,newValue);
	}

	public static void addTagSubstitution(String id,String newValue)
	{
		mTagSubstitutes.put(id,newValue);
	}

	public static void setDoTestOutput(boolean doTestOutput)
	{
		mDoTestOutput = doTestOutput;
	}

	public static boolean getDoTestOutput()
	{
		return mDoTestOutput;
	}

	public static void println( String text)
	{
		String stampText = "";
		// The stream is opened first, so the log file's first line is stamped too.
		PrintStream stream = ( null == mString ) ? getPrintStream() : null;
		if ( mLoggingToFile )
		{
			Date now = new Date();
			stampText = now.toString() + "\t";
		}

        // String mode adds no timestamp.
        if ( null != mString )  // don't output to println()
        {
            mString = "" + mString + text + "\n";
        }
        else
        {
		    stream.println(stampText+text); 
        }
	}

	public static void printError(PrintStream stream, Exception e, String text)
	{
		stream.println(text);
		e.printStackTrace(stream);
		stream.println();
		stream.flush();
	}

	/**
	 * The error goes to the log stream and also to System.err.
	 */
	public static void printError(Exception e, String text)
	{
		printError( getPrintStream(), e, text );
		printError( System.err, e, text );
	}
}
