/*
 * Holds two int constants, misc01 and misc02, the highest values in all seven classes.
 */
package app.resources;

public final class MiscIds {
  public static final int misc01 = 2131361794;
  public static final int misc02 = 2131361820;
}
