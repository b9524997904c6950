/*
 * Holds four int constants, drawable01 to drawable04, the lowest values among all seven classes.
 */
package app.resources;

public final class DrawableIds {
  public static final int drawable01 = 2130837505;
  public static final int drawable02 = 2130837506;
  public static final int drawable03 = 2130837522;
  public static final int drawable04 = 2130837523;
}
