/*
 * An exception carrying an error code, a line number and an associated value, with the line set to
 * -1 when none is given. Its toString assembles a message from seven text fragments that the
 * static initializer unpacks once. The code selects which fragments surround the value and line.
 * The static busy flag, shared by all instances, makes toString append every form instead. That
 * flag toggles after each call while Counter.count is non-zero.
 */
package app.strings.parse;

import app.core.stats.Counter;

public class CodedException extends Exception {
  private static final long serialVersionUID = 0x92a226d526c46263L ^ 5359811325759L;

  public static final int MODE_PLAIN = 0;
  public static final int MODE_QUOTED = 1;
  public static final int MODE_DETAILED = (int) (0xae4bc29ceda66f3dL ^ 5359811325759L);

  private static final String[] messages;

  public static boolean busy = false;

  static {
    String[] decoded = new String[7];
    int count = 0;
    // Both calls fill the same seven-slot array, and each returns the next free index so the
    // second call continues where the first stopped.
    count = unpack("3\012\035b\000o8\031\034^p\030r=\023R\014b\021\1778\030\025R'\021oq\032\033\020bP\002LR\026#\034\025i\037l?V\027\014u\037iq\027\006^k\031u4V\026#\034\033\177\000~2\002\027\032'\023s0\004\023\035s\025iqQ\012QR\037sPw8\030\027^", '!', decoded, count);
    count = unpack("Q^^i\025z#V\036\027i\025;\022#\034\033\177\000~2\002\027\032'\004t:\023\034^ ", '\r', decoded, count);
    messages = decoded;
  }

  // Splits the packed data into chunks, each followed by the length of the next one, and decodes them
  private static int unpack(String packed, int firstLength, String[] out, int index) {
    int packedLength = packed.length();
    int length = firstLength;
    // pos starts at -1 so that the pos++ at the top of each pass lands on 0 the first time and
    // afterwards steps over the length character that follows each chunk.
    int pos = -1;
    while (true) {
      pos++;
      out[index++] = decode(packed.substring(pos, pos + length));
      // Reaching or passing the end of packed right after a chunk ends the loop, so the last chunk
      // has no trailing length character.
      if ((pos += length) >= packedLength) {
        return index;
      }
      length = packed.charAt(pos);
    }
  }

  private static String decode(String chunk) {
    char[] chars = chunk.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // Each character is XORed with a key chosen by its position modulo 7, so the key sequence
      // repeats every seven characters.
      switch (i % 7) {
      case 0:
        key = 118;
        break;
      case 1:
        key = 114;
        break;
      case 2:
        key = 126;
        break;
      case 3:
        key = 7;
        break;
      case 4:
        key = 112;
        break;
      case 5:
        key = 27;
        break;
      default:
        key = 81;
        break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // Interning makes equal decoded strings share one instance.
    return new String(chars).intern();
  }

  /**
   * Error code
   */
  private int code;
  /**
   * The line on which the exception occurred
   */
  private int line;
  /**
   * A concrete value associated with the problem, if any.
   */
  private Object value;


  public CodedException(int code) {
    this(-1, code, null);
  }


  public CodedException(int code, Object v) {
    this(-1, code, v);
  }


  public CodedException(int lineNo, int code, Object v) {
    line = lineNo;
    this.code = code;
    value = v;
  }

  public int getCode(Object[] args) {
    return code;
  }

  public void setCode(Object[] args) {
    code = (Integer) args[0];
  }

  public int getLine(Object[] args) {
    return line;
  }

  public void setLine(Object[] args) {
    this.line = (Integer) args[0];
  }

  public Object getValue(Object[] args) {
    return value;
  }

  public void setValue(Object[] args) {
    this.value = args[0];
  }

  public String toString() {
    // The shared flag is read once, so both the branch taken and the later toggle use its value
    // from the start of this call.
    boolean wasBusy = busy;
    StringBuffer b = new StringBuffer();

    // Build the message; while busy every form is appended
    if (wasBusy) {
      b.append(messages[6]).append(value).append(messages[5]).append(line);
      b.append(messages[0]).append(line).append(messages[1]).append(value);
      b.append(messages[2]).append(line);
    } else {
      // Any code other than the three MODE constants falls to default, which reports only the
      // line.
      switch(code) {

      case MODE_PLAIN:
        b.append(messages[3]).append(value).append(messages[4]).append(line);
        break;

      case MODE_QUOTED:
        b.append(messages[6]).append(value).append(messages[5]).append(line);
        break;

      case MODE_DETAILED:
        b.append(messages[0]).append(line).append(messages[1]).append(value);
        break;

      default:
        b.append(messages[2]).append(line);
        break;
      }
    }

    String message = b.toString();
    // While Counter.count is zero the flag keeps its current value, so repeated calls take the
    // same branch.
    if (Counter.count != 0) {
      busy = !wasBusy;
    }
    return message;
  }

}
