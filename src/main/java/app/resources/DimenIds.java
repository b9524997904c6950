/*
 * Holds eight int constants, dimen01 to dimen08, rising strictly from 2131230881 to 2131231042;
 * none repeats a value held by the other six classes here.
 */
package app.resources;

public final class DimenIds {
  public static final int dimen01 = 2131230881;
  public static final int dimen02 = 2131231023;
  public static final int dimen03 = 2131231025;
  public static final int dimen04 = 2131231033;
  public static final int dimen05 = 2131231034;
  public static final int dimen06 = 2131231036;
  public static final int dimen07 = 2131231038;
  public static final int dimen08 = 2131231042;
}
