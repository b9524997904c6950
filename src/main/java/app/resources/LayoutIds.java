/*
 * Holds forty-two int constants, layout01 to layout42, rising strictly from 2130968616 to
 * 2130969562, with no value shared with the other six classes.
 */
package app.resources;

public final class LayoutIds {
  /**
   * These are compile-time constants, so any class that reads one stores the number itself when
   * built; after editing a value here, every class that uses it has to be rebuilt to see the
   * change.
   */
  public static final int layout01 = 2130968616;
  public static final int layout02 = 2130968628;
  public static final int layout03 = 2130968635;
  public static final int layout04 = 2130968677;
  public static final int layout05 = 2130968678;
  public static final int layout06 = 2130968679;
  public static final int layout07 = 2130968726;
  public static final int layout08 = 2130968739;
  public static final int layout09 = 2130968754;
  public static final int layout10 = 2130968788;
  public static final int layout11 = 2130968789;
  public static final int layout12 = 2130968797;
  public static final int layout13 = 2130968798;
  public static final int layout14 = 2130968801;
  public static final int layout15 = 2130968805;
  public static final int layout16 = 2130968911;
  public static final int layout17 = 2130968913;
  public static final int layout18 = 2130968914;
  public static final int layout19 = 2130968916;
  /**
   * The widest gap in this class sits here: layout19 is 2130968916 and layout20 is 2130969050, a
   * step of 134, so a position in the name sequence says nothing about value spacing.
   */
  public static final int layout20 = 2130969050;
  public static final int layout21 = 2130969180;
  public static final int layout22 = 2130969185;
  public static final int layout23 = 2130969186;
  public static final int layout24 = 2130969198;
  public static final int layout25 = 2130969201;
  public static final int layout26 = 2130969203;
  public static final int layout27 = 2130969204;
  public static final int layout28 = 2130969271;
  public static final int layout29 = 2130969341;
  public static final int layout30 = 2130969401;
  public static final int layout31 = 2130969402;
  public static final int layout32 = 2130969403;
  public static final int layout33 = 2130969423;
  public static final int layout34 = 2130969424;
  public static final int layout35 = 2130969425;
  public static final int layout36 = 2130969426;
  public static final int layout37 = 2130969427;
  public static final int layout38 = 2130969450;
  public static final int layout39 = 2130969497;
  public static final int layout40 = 2130969518;
  public static final int layout41 = 2130969529;
  /**
   * layout42 holds the largest value; an entry appended after it keeps the rising order only if
   * its value exceeds 2130969562.
   */
  public static final int layout42 = 2130969562;
}
