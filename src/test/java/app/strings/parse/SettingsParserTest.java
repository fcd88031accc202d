/*
 * Drives SettingsParser through its Object[] entry point. A nested document must come back as
 * Settings, Longs, Doubles and decoded escapes, and each malformed text must give the expected
 * mode, line and value. A ListSource must pick the container classes, and a proxy TokenHandler
 * records the order of events and stops the parse.
 */
package app.strings.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.strings.Settings;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class SettingsParserTest {
  private static final long KEY = 42L;

  private static Object parse(Object[] args) throws CodedException {
    return new SettingsParser(KEY).parse(args);
  }

  @Test
  void readsANestedDocument() throws Exception {
    Settings doc = (Settings) parse(new Object[] {
        "{\"a\": {\"b\": [1, -2.5e1, \"q\\\"\\n\\u0041\", true, false, null, []]}, \"c\": {}}", KEY});

    List b = (List) ((Settings) doc.get("a")).get("b");
    assertEquals(Arrays.asList(1L, -25.0, "q\"\nA", true, false, null, new ArrayList()), b);
    assertEquals(new Settings(), doc.get("c"));
  }

  @Test
  void malformedTextGivesItsModeLineAndValue() {
    assertError("{\n \"a\": @}", CodedException.MODE_PLAIN, 2, "@");
    // The value is the Character 'x', not a String.
    assertError("[\"\\x\"]", CodedException.MODE_PLAIN, 1, 'x');
    // The trailing comma leaves ']' as the next token, two newlines further on.
    assertError("[1,\n\n ]", CodedException.MODE_QUOTED, 3, "]");
    assertError("{\"a\" 1}", CodedException.MODE_QUOTED, 1, "1");
    assertError("[1, tru]", CodedException.MODE_QUOTED, 1, "tru");
    // Text that ends early yields an empty token.
    assertError("[1, 2", CodedException.MODE_QUOTED, 1, "");
    assertError("{} {}", CodedException.MODE_QUOTED, 1, "{");

    // A number beyond Long's range is wrapped as MODE_DETAILED; passing null skips the value
    // check.
    CodedException e = assertError("[1,\n 99999999999999999999]", CodedException.MODE_DETAILED, 2, null);
    assertInstanceOf(NumberFormatException.class, e.getValue(null));
    assertTrue(e.toString().contains("99999999999999999999"), e.toString());
  }

  private static CodedException assertError(String text, int mode, int line, Object value) {
    CodedException e = assertThrows(CodedException.class, () -> parse(new Object[] {text, KEY}));
    assertEquals(mode, e.getCode(null), text);
    assertEquals(line, e.getLine(null), text);
    if (value != null) {
      assertEquals(value, e.getValue(null), text);
      // value + "" turns a Character into text for the message check.
      assertTrue(e.toString().contains(value + "") && e.toString().contains(line + ""), e.toString());
    }
    return e;
  }

  @Test
  void aListSourceMakesTheContainers() throws Exception {
    ListSource source = new ListSource() {
      public Map getMap(Object[] args) {
        return new TreeMap();
      }

      public List getList(Object[] args) {
        // Returning null here makes the parser fall back to ArrayList, as checked below.
        return null;
      }
    };

    Map doc = (Map) parse(new Object[] {"{\"b\": {\"c\": [1]}, \"a\": 2}", KEY, source});

    assertInstanceOf(TreeMap.class, doc);
    // TreeMap sorts its keys. The nested map is a TreeMap too, since the source supplies every
    // level.
    assertEquals("{a=2, b={c=[1]}}", doc.toString());
    assertInstanceOf(ArrayList.class, ((Map) doc.get("b")).get("c"));
  }

  @Test
  void aTokenHandlerGetsTheEventsInOrderUntilItAnswersFalse() throws Exception {
    String text = "{\"k\": [1, \"s\"], \"n\": null}";
    // isValid follows each scalar, matches and consume surround the array, and isAtEnd follows
    // each member.
    assertEquals("open readToken skipToken:k matches isValid:1 isValid:s consume isAtEnd skipToken:n isValid:null"
        + " isAtEnd writeToken close", events(text, null));
    // After a false answer no further event occurs, not even close.
    assertEquals("open readToken skipToken:k matches", events(text, "matches"));
  }

  private static String events(String text, String falseAt) throws Exception {
    List<String> events = new ArrayList<>();
    TokenHandler handler = (TokenHandler) Proxy.newProxyInstance(TokenHandler.class.getClassLoader(),
        new Class<?>[] {TokenHandler.class}, (proxy, method, args) -> {
          Object[] values = (Object[]) args[0];
          events.add(method.getName() + (values.length > 0 ? ":" + values[0] : ""));
          // Every boolean method answers true except the one named falseAt; all other methods get
          // null.
          return method.getReturnType() == boolean.class ? !method.getName().equals(falseAt) : null;
        });
    // With a handler, no containers are built, so the result is null whether or not the parse
    // stops.
    assertNull(parse(new Object[] {text, KEY, handler}));
    return String.join(" ", events);
  }

}
