/*
 * Checks StringList splitting, editing, joining and resetting over one list's life.
 */
package app.strings;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class StringListTest {

  @Test
  void splitsInsertsAndJoins() {
    StringList list = new StringList("a; b;;c", ";");
    // Items are trimmed and empty ones are kept: " b" becomes "b", and ";;" yields "".
    assertEquals(Arrays.asList("a", "b", "", "c"), list.getItems(null));

    list.insertAt(new Object[] {0, " z "});
    list.add(new Object[] {"d"});
    // With true, the second list drops its empty item, so only x and y are appended.
    list.addAll(new Object[] {new StringList("x,, y", ",", true)});
    // toString joins with the list's own separator ";", while join takes the separator it is
    // given.
    assertEquals("z;a;b;;c;d;x;y", list.toString());
    assertEquals("z|a|b||c|d|x|y", list.join(new Object[] {"|"}));
    assertEquals(8, list.size(null));
    assertEquals("x", list.get(new Object[] {6}));
    assertArrayEquals(new String[] {"z", "a", "b", "", "c", "d", "x", "y"}, list.toArray(null));

    list.reset(null);
    list.split(new Object[] {"1,2"});
    assertEquals("1,2", list.toString());
  }

}
