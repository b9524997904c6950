/*
 * Holds seven public static final int constants, color01 to color07, whose values rise strictly in
 * declaration order with no repeats.
 */
package app.resources;

public final class ColorIds {
  public static final int color01 = 2131099803;
  public static final int color02 = 2131099831;
  public static final int color03 = 2131099934;
  public static final int color04 = 2131099961;
  public static final int color05 = 2131099984;
  public static final int color06 = 2131099985;
  public static final int color07 = 2131099988;
}
