/*
 * Declares access to data as a Map or a List, each method taking an argument array.
 */
package app.strings.parse;

import java.util.List;
import java.util.Map;

public interface ListSource {
  //
  // Methods
  //

  public Map getMap (Object[] args);

  public List getList (Object[] args);

}
