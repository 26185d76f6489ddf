package com.velberen.ascs;

/** 
 * This class is a holding place for SOAP data and included attachments, all in binary form.
 *
 */

class CompoundSOAP
{
	private byte[] mSoapBytes;

	private byte[][] mAttachments;

	public CompoundSOAP(byte[] soap, byte[][] attachments)
	{
		mSoapBytes = soap;
		mAttachments = attachments;
	}

	/**
	 * Both fields start null.
	 */
	public CompoundSOAP()
	{
		mSoapBytes = null;
		mAttachments = null;
	}

	/**
	 * Attachments stay null unless numAttachment is positive. The inner arrays are left null for
	 * the caller to fill.
	 */
	public CompoundSOAP(int length, int numAttachment)
	{
		mSoapBytes = new byte[length];
		if(numAttachment > 0)
			mAttachments = new byte[numAttachment][];
	}

	public byte[] getSoapBytes()
	{
		return mSoapBytes;
	}

	public byte[][] getAttachments()
	{
		return mAttachments;
	}
}
