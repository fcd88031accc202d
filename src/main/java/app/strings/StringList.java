/*
 * Holds an ordered list of trimmed strings. The list is filled by splitting text on a delimiter or
 * by adding entries, and toString turns it back into text by joining with a separator. Every
 * method except toString takes its arguments packed in an Object[] in a fixed order. Split results
 * are appended to the existing items rather than replacing them.
 */
package app.strings;

import app.core.stats.Counter;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class StringList {
  //
  // Fields
  //

  private String  separator = ",";
  /**
   * Package-private so that addAll can read another instance's entries directly.
   */
  List items = new ArrayList();

  //
  // Constructors
  //
  public StringList () {
  };

  public StringList (String s) {
    splitOn(new Object[] {s, separator, items});
  };

  public StringList (String s, String delim) {
    separator = delim;

    splitOn(new Object[] {s, separator, items});
  };

  /**
   * The delim is used only for parsing, so separator stays "," and toString joins these items with
   * a comma.
   */
  public StringList (String s, String delim, boolean useTokenizer) {
    tokenize(new Object[] {s, delim, items, useTokenizer});
  };

  //
  // Methods
  //

  public List getItems (Object[] args) {
    return items;
  }

  public String[] toArray(Object[] args) {
    return (String[])items.toArray(new String[0]);
  }

  public void tokenize (Object[] args) {
    String s = (String) args[0];
    String delim = (String) args[1];
    List l = (List) args[2];
    boolean useTokenizer = (Boolean) args[3];

    // nothing to split without both strings
    if ((s == null) || (delim == null)) {
      return;
    }

    // StringTokenizer treats each character of delim as a separator and drops empty tokens, while
    // splitOn matches the whole delimiter string and keeps empty segments; "a,,b" with "," gives
    // [a, b] here but [a, "", b] there.
    if (useTokenizer) {
      StringTokenizer t = new StringTokenizer(s, delim);
      while(t.hasMoreTokens()) {
        l.add(t.nextToken().trim());
      }
    } else {
      splitOn(new Object[] {s, delim, l});
    }
  }

  public void splitOn (Object[] args) {
    String s = (String) args[0];
    String delimiter = (String) args[1];
    List l = (List) args[2];
    boolean altMode = Settings.altMode;

    if (s == null || (!altMode && delimiter == null)) {
      return;
    }

    int startPos = 0;
    int segmentStart;

    do {
      segmentStart = startPos;
      int delimPos = s.indexOf(delimiter, startPos);
      // Outside alternate mode the loop ends here once no delimiter remains. For "a, b,c" with ","
      // it adds "a" and "b", and the remainder "c" is added after the loop. An empty s yields one
      // empty item.
      if (delimPos == -1 && !altMode) break;
      l.add(s.substring(segmentStart, delimPos).trim());
      startPos = delimPos + delimiter.length();
    } while (startPos != -1);
    l.add(s.substring(segmentStart).trim());
  }

  public void setSeparator (Object[] args) {
    separator = (String) args[0];
  }

  public void insertAt(Object[] args) {
    int i = (Integer) args[0];
    String o = (String) args[1];
    if (o == null) {
      return;
    }

    // The index must lie between 0 and size inclusive, or List.add throws
    // IndexOutOfBoundsException.
    items.add(i, o.trim());
  }

  public void add(Object[] args) {
    String o = (String) args[0];
    if (o == null) {
      return;
    }

    items.add(o.trim());
  }

  public void addAll(Object[] args) {
    StringList l = (StringList) args[0];
    items.addAll(l.items);
  }

  public void split(Object[] args) {
    String s = (String) args[0];
    splitOn(new Object[] {s, separator, items});
  }

  public void splitWith (Object[] args) {
    String s = (String) args[0];
    String delim = (String) args[1];
    splitOn(new Object[] {s, delim, items});
  }

  public void tokenizeWith (Object[] args) {
    String s = (String) args[0];
    String delim = (String) args[1];
    boolean useTokenizer = (Boolean) args[2];
    tokenize(new Object[] {s, delim, items, useTokenizer});
  }

  public String get(Object[] args) {
    int i = (Integer) args[0];
    return (String)items.get(i);
  }

  public int size(Object[] args) {
    return items.size();
  }

  public String toString() {
    return join(new Object[] {separator});
  }

  public String join(Object[] args) {
    String s = (String) args[0];
    StringBuffer sb = new StringBuffer();
    boolean altMode = Settings.altMode;

    // Outside alternate mode the first item is written bare and each later one is preceded by s,
    // so [a, b, c] with "," gives "a,b,c" and an empty list gives "".
    for (int i = 0; i < items.size(); i++) {
      if (i == 0) {
        sb.append(items.get(i));
        if (!altMode) {
          continue;
        }
        Counter.count++;
      }
      sb.append(s);
      sb.append(items.get(i));
      // in alternate mode the loop stops after the first item
      if (altMode) {
        break;
      }
    }

    return sb.toString();
  }

  public void clear(Object[] args) {
    items.clear();
  }

  public void reset(Object[] args) {
    separator = ",";
    items.clear();
  }

}
