/*
 * A String-keyed HashMap, which SettingsParser builds for each object, plus a shared static flag.
 */
package app.strings;

import java.util.HashMap;

public class Settings extends HashMap<String, Object> {
  //
  // Fields
  //

  public static boolean altMode = false;

}
