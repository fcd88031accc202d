/*
 * Reads JSON-style text by recursive descent. parse calls readValue, which looks at the first
 * non-blank character and hands off to readObject, readArray, readString or readWord; afterwards
 * parse requires that only white space follows. The fields pos and line are shared by every
 * reader: each step leaves pos just past what it consumed, and each step counts newlines so that
 * errors can name a line. With a TokenHandler, nothing is built and each step is reported to the
 * handler instead. A false answer from the handler throws Stop, which parse turns into a null
 * result.
 */
package app.strings.parse;

import app.strings.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SettingsParser {
  //
  // Fields
  //

  private static final Object[] NO_ARGS = new Object[0];
  /**
   * Characters that unexpected reports as MODE_QUOTED rather than MODE_PLAIN.
   */
  private static final String PUNCTUATION = "{}[]:,\"";

  private String text;
  private int pos;
  private int line;
  private ListSource source;
  private TokenHandler handler;

  // thrown when the handler answers false
  private static class Stop extends RuntimeException {
  }

  //
  // Constructors
  //

  public SettingsParser (long key) {
  };

  //
  // Methods
  //

  // args: the text, the key, and optionally the caller's ListSource or TokenHandler
  public Object parse (Object[] args) throws CodedException {
    // All parse state is reset here, so one instance can run several parses one after another.
    text = (String) args[0];
    pos = 0;
    line = 1;
    // args[1] is not read here. If the third argument implements both interfaces, the handler
    // wins, because containers are only built when handler is null.
    Object caller = args.length > 2 ? args[2] : null;
    source = caller instanceof ListSource ? (ListSource) caller : null;
    handler = caller instanceof TokenHandler ? (TokenHandler) caller : null;

    try {
      if (handler != null) {
        handler.open(NO_ARGS);
      }
      Object value = readValue();
      // Trailing content is rejected: in "{} {}" the parse fails on the second '{'.
      if (skip() != -1) {
        throw unexpected();
      }
      if (handler != null) {
        handler.close(NO_ARGS);
      }
      return value;
    } catch (Stop e) {
      // A Stop thrown at any depth ends here, so close is never called after a false answer.
      return null;
    } catch (IOException | RuntimeException e) {
      throw new CodedException(line, CodedException.MODE_DETAILED, e);
    }
  }

  private Object readValue () throws CodedException, IOException {
    int c = skip();
    if (c == '{') {
      return readObject();
    }
    if (c == '[') {
      return readArray();
    }
    // Any other character goes to readWord, including a stray '}' or ']'. The empty word that
    // results then reports that character.
    Object value = (c == '"') ? readString() : readWord();
    proceed(handler == null || handler.isValid(new Object[] {value}));
    return value;
  }

  private Map readObject () throws CodedException, IOException {
    // skip only peeks at the next character, so the opening brace is consumed here.
    pos++;
    Map map = null;
    if (handler == null) {
      map = (source == null) ? null : source.getMap(NO_ARGS);
      map = (map == null) ? new Settings() : map;
    }
    proceed(handler == null || handler.readToken(NO_ARGS));
    if (skip() == '}') {
      pos++;
    } else {
      do {
        if (skip() != '"') {
          throw unexpected();
        }
        String key = readString();
        proceed(handler == null || handler.skipToken(new Object[] {key}));
        if (skip() != ':') {
          throw unexpected();
        }
        pos++;
        Object value = readValue();
        if (map != null) {
          // A repeated key overwrites the earlier value.
          map.put(key, value);
        }
        proceed(handler == null || handler.isAtEnd(NO_ARGS));
      } while (next('}'));
    }
    proceed(handler == null || handler.writeToken(NO_ARGS));
    return map;
  }

  private List readArray () throws CodedException, IOException {
    pos++;
    List list = null;
    if (handler == null) {
      list = (source == null) ? null : source.getList(NO_ARGS);
      list = (list == null) ? new ArrayList() : list;
    }
    proceed(handler == null || handler.matches(NO_ARGS));
    if (skip() == ']') {
      pos++;
    } else {
      do {
        Object value = readValue();
        if (list != null) {
          list.add(value);
        }
      } while (next(']'));
    }
    proceed(handler == null || handler.consume(NO_ARGS));
    return list;
  }

  // true after a comma, false after the closing bracket
  private boolean next (char close) throws CodedException {
    int c = skip();
    if (c != ',' && c != close) {
      throw unexpected();
    }
    pos++;
    // A trailing comma, as in "[1,]", returns true, and the next readValue then fails on the ']'.
    return c == ',';
  }

  private String readString () throws CodedException {
    StringBuilder b = new StringBuilder();
    pos++;
    while (true) {
      if (pos >= text.length()) {
        throw unexpected();
      }
      char c = text.charAt(pos++);
      if (c == '"') {
        return b.toString();
      }
      // Raw newlines are accepted inside strings and still counted.
      if (c == '\n') {
        line++;
      }
      // A backslash at the very end of the text is kept as it is, and the end-of-text check then
      // fails.
      if (c == '\\' && pos < text.length()) {
        c = text.charAt(pos++);
        // The escape letter's index picks the decoded character at 211. For example, 'n' is at
        // index 5 and becomes a newline.
        int escape = "\"\\/bfnrt".indexOf(c);
        if (c == 'u') {
          // Exactly four hex digits are read; too few or non-hex digits throw an exception that
          // parse wraps.
          c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
          pos += 4;
        } else if (escape < 0) {
          // An unknown escape reports the character itself, for example 'x' for "\x".
          throw new CodedException(line, CodedException.MODE_PLAIN, c);
        } else {
          c = "\"\\/\b\f\n\r\t".charAt(escape);
        }
      }
      b.append(c);
    }
  }

  private Object readWord () throws CodedException {
    int start = pos;
    String word = word();
    if (word.equals("true") || word.equals("false")) {
      return Boolean.valueOf(word);
    }
    if (word.equals("null")) {
      return null;
    }
    // A run of digits only gives a Long; a value beyond Long's range throws NumberFormatException.
    if (word.matches("-?\\d+")) {
      return Long.valueOf(word);
    }
    // A decimal needs digits on both sides of the point, so "1." and ".5" are rejected.
    if (word.matches("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?")) {
      return Double.valueOf(word);
    }
    // pos is rewound so that unexpected reads the same word again as its token, for example "tru".
    pos = start;
    throw unexpected();
  }

  private String word () {
    // The result is empty when the current character is not a letter, a digit or one of "+-.".
    int start = pos;
    while (pos < text.length()
        && (Character.isLetterOrDigit(text.charAt(pos)) || "+-.".indexOf(text.charAt(pos)) >= 0)) {
      pos++;
    }
    return text.substring(start, pos);
  }

  // skips white space; the next character, or -1 at the end of the text
  private int skip () {
    while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) {
      if (text.charAt(pos++) == '\n') {
        line++;
      }
    }
    return (pos < text.length()) ? text.charAt(pos) : -1;
  }

  // a character no token starts with, or else the token found (empty at the end of the text)
  private CodedException unexpected () {
    String token = word();
    // With no word, the single next character is taken: '@' gives MODE_PLAIN, while punctuation
    // such as ']' gives MODE_QUOTED.
    if (token.isEmpty() && pos < text.length()) {
      token = text.substring(pos, pos + 1);
      if (PUNCTUATION.indexOf(token) < 0) {
        return new CodedException(line, CodedException.MODE_PLAIN, token);
      }
    }
    return new CodedException(line, CodedException.MODE_QUOTED, token);
  }

  private void proceed (boolean answer) {
    if (!answer) {
      // Stop unwinds all nested readers at once.
      throw new Stop();
    }
  }

}
