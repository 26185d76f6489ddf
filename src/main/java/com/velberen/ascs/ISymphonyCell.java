/*
 * Describes a cell value together with its UEV flags, write-back flag and format string.
 */
package com.velberen.ascs;

public interface ISymphonyCell {
  public Object getValue();
  public boolean getIsUEV();
  public boolean canEditUEV();
  public boolean getCanWriteBack();
  public String getFormatString();
  public String toString();
}
