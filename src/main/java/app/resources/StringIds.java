/*
 * Holds sixty-five int constants, string01 to string65, that other code reads by name. Values rise
 * strictly from 2131165291 to 2131165576 in runs of consecutive numbers broken by gaps, and none
 * equals a value in the other six classes.
 */
package app.resources;

/**
 * Final with no declared constructor, so Java adds a public no-argument one, though every member
 * is static and no instance is needed.
 */
public final class StringIds {
  /**
   * Each field is a compile-time constant, so callers hold their own copy of the number from when
   * they were built; after a value changes, every class reading it must be rebuilt too.
   */
  public static final int string01 = 2131165291;
  public static final int string02 = 2131165292;
  public static final int string03 = 2131165293;
  public static final int string04 = 2131165296;
  public static final int string05 = 2131165298;
  public static final int string06 = 2131165299;
  public static final int string07 = 2131165301;
  public static final int string08 = 2131165302;
  public static final int string09 = 2131165306;
  public static final int string10 = 2131165310;
  public static final int string11 = 2131165311;
  public static final int string12 = 2131165316;
  public static final int string13 = 2131165330;
  public static final int string14 = 2131165331;
  public static final int string15 = 2131165337;
  public static final int string16 = 2131165364;
  public static final int string17 = 2131165365;
  public static final int string18 = 2131165366;
  public static final int string19 = 2131165371;
  /**
   * string20 through string29 form the longest run of consecutive values, 2131165378 to
   * 2131165387, ten in a row.
   */
  public static final int string20 = 2131165378;
  public static final int string21 = 2131165379;
  public static final int string22 = 2131165380;
  public static final int string23 = 2131165381;
  public static final int string24 = 2131165382;
  public static final int string25 = 2131165383;
  public static final int string26 = 2131165384;
  public static final int string27 = 2131165385;
  public static final int string28 = 2131165386;
  public static final int string29 = 2131165387;
  public static final int string30 = 2131165390;
  public static final int string31 = 2131165391;
  public static final int string32 = 2131165393;
  public static final int string33 = 2131165394;
  public static final int string34 = 2131165395;
  public static final int string35 = 2131165396;
  public static final int string36 = 2131165398;
  public static final int string37 = 2131165399;
  public static final int string38 = 2131165400;
  public static final int string39 = 2131165401;
  public static final int string40 = 2131165405;
  public static final int string41 = 2131165407;
  public static final int string42 = 2131165438;
  public static final int string43 = 2131165439;
  public static final int string44 = 2131165441;
  public static final int string45 = 2131165445;
  public static final int string46 = 2131165446;
  public static final int string47 = 2131165447;
  public static final int string48 = 2131165459;
  public static final int string49 = 2131165460;
  public static final int string50 = 2131165461;
  public static final int string51 = 2131165462;
  public static final int string52 = 2131165463;
  public static final int string53 = 2131165485;
  public static final int string54 = 2131165486;
  public static final int string55 = 2131165488;
  /**
   * After string55 the value jumps by 31, from 2131165488 to 2131165519, one of the widest gaps;
   * names stay sequential where values do not, so never compute one value from a neighbour.
   */
  public static final int string56 = 2131165519;
  public static final int string57 = 2131165520;
  public static final int string58 = 2131165521;
  public static final int string59 = 2131165553;
  public static final int string60 = 2131165565;
  public static final int string61 = 2131165570;
  public static final int string62 = 2131165573;
  public static final int string63 = 2131165574;
  public static final int string64 = 2131165575;
  /**
   * string65 holds the largest value, 2131165576; an added entry keeps the rising order only if
   * its value is greater.
   */
  public static final int string65 = 2131165576;
}
