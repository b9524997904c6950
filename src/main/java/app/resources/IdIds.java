/*
 * Holds fifty-one int constants, id01 to id51, that other code reads by name. Values rise strictly
 * from 2131296377 to 2131296826, and none equals a value in the color, dimen, drawable, layout,
 * misc or string classes, so any one of these ints traces back to exactly one named constant.
 */
package app.resources;

/**
 * Final and with no declared constructor, so Java supplies a public no-argument one; no instance
 * is needed because every member is static.
 */
public final class IdIds {
  /**
   * Each initializer is a constant expression, so classes reading these fields keep their own copy
   * of the number from when they were built; a changed value reaches them only after they are
   * rebuilt.
   */
  public static final int id01 = 2131296377;
  public static final int id02 = 2131296402;
  public static final int id03 = 2131296409;
  public static final int id04 = 2131296416;
  public static final int id05 = 2131296431;
  public static final int id06 = 2131296433;
  public static final int id07 = 2131296434;
  public static final int id08 = 2131296594;
  public static final int id09 = 2131296595;
  public static final int id10 = 2131296596;
  public static final int id11 = 2131296598;
  public static final int id12 = 2131296599;
  public static final int id13 = 2131296601;
  public static final int id14 = 2131296602;
  public static final int id15 = 2131296604;
  public static final int id16 = 2131296612;
  public static final int id17 = 2131296616;
  public static final int id18 = 2131296618;
  public static final int id19 = 2131296619;
  public static final int id20 = 2131296620;
  public static final int id21 = 2131296621;
  public static final int id22 = 2131296623;
  public static final int id23 = 2131296624;
  public static final int id24 = 2131296625;
  public static final int id25 = 2131296626;
  public static final int id26 = 2131296627;
  public static final int id27 = 2131296628;
  public static final int id28 = 2131296631;
  public static final int id29 = 2131296632;
  public static final int id30 = 2131296633;
  public static final int id31 = 2131296634;
  public static final int id32 = 2131296638;
  public static final int id33 = 2131296640;
  public static final int id34 = 2131296644;
  public static final int id35 = 2131296645;
  public static final int id36 = 2131296649;
  public static final int id37 = 2131296650;
  public static final int id38 = 2131296651;
  public static final int id39 = 2131296652;
  /**
   * Neighbouring names need not hold neighbouring values: id39 to id40 jumps from 2131296652 to
   * 2131296705, so never derive one constant from another by arithmetic.
   */
  public static final int id40 = 2131296705;
  public static final int id41 = 2131296735;
  public static final int id42 = 2131296747;
  public static final int id43 = 2131296748;
  public static final int id44 = 2131296808;
  public static final int id45 = 2131296810;
  public static final int id46 = 2131296811;
  public static final int id47 = 2131296812;
  public static final int id48 = 2131296813;
  public static final int id49 = 2131296814;
  public static final int id50 = 2131296815;
  public static final int id51 = 2131296826;
}
