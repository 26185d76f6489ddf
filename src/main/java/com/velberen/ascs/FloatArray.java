/*
 * Wraps a Double array for indexed reading; item returns null for any position outside the array
 * instead of throwing.
 */
package com.velberen.ascs;

public class FloatArray {
  private static String display = "Data Array";
  private Double[] my_array = null;

  public FloatArray() {}

  public FloatArray(Double[] array) { my_array = array; }

  public int size() { return my_array.length; }

  public Double item(int pos) {
    if (pos >= 0 && pos < my_array.length)
      return my_array[pos];
    else
      return null;
  }

  /**
   * Always returns the fixed label, never the array contents.
   */
  public String toString() { return display; }

}
