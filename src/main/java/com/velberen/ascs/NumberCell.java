/*
 * Holds a number with its cell flags and format string, and acts as a Number by passing every
 * conversion on to the wrapped value.
 */
package com.velberen.ascs;

import java.io.ObjectStreamException;

public class NumberCell extends java.lang.Number 
implements ISymphonyCell
{
  private Number mValue = null;
  private boolean mCanEditUEV = false;
  private boolean mIsUEV = false;
  private boolean mCanWB = false;
  private String mFmtStr = "";

  /**
   * The arguments come in the order UEV, write-back, then UEV editability, which differs from the
   * field order.
   */
  public NumberCell(Number val, boolean isUev, boolean canWB, boolean canEditUEV, String fmt)
  {
    mValue = val;
    mIsUEV = isUev;
    mCanWB = canWB;
    mFmtStr = fmt;
    mCanEditUEV = canEditUEV;
  }

  /**
   * With this constructor the value stays null, and toString then returns "null".
   */
  public NumberCell() {}


  public byte byteValue() { return mValue.byteValue(); }
  public short shortValue() { return mValue.shortValue(); }
  public int intValue() { return mValue.intValue(); }
  public long longValue() { return mValue.longValue(); }
  public float floatValue() { return mValue.floatValue(); }
  public double doubleValue() { return mValue.doubleValue(); }

  public Object getValue() { return mValue; }
  public boolean getIsUEV() { return mIsUEV; }
  public boolean canEditUEV() { return mCanEditUEV; }
  public boolean getCanWriteBack() { return mCanWB; }
  public String getFormatString() { return mFmtStr; }

  // serialized as the plain wrapped value
  public Object writeReplace()
      throws ObjectStreamException
  {
    // Readers of the stream get the wrapped Number back, not a NumberCell, so the flags and format
    // string are lost.
    return mValue;
  }

  public String toString() { return String.valueOf(mValue); }

}
