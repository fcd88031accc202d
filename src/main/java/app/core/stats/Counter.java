/*
 * Holds one program-wide counter as a static int that starts at zero.
 */
package app.core.stats;

public class Counter {
  //
  // Fields
  //

  public static int count = 0;

}
