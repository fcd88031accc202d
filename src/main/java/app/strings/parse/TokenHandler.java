/*
 * Declares a token stream handler: opening and closing, reading, writing and skipping tokens, end
 * and validity checks, and matching or consuming. Every method takes an Object[] argument array
 * and may throw CodedException or IOException.
 */
package app.strings.parse;

import java.io.IOException;

public interface TokenHandler {
  //
  // Methods
  //

  public void open (Object[] args) throws CodedException, IOException;
  public void close (Object[] args) throws CodedException, IOException;

  public boolean readToken (Object[] args) throws CodedException, IOException;
  public boolean writeToken (Object[] args) throws CodedException, IOException;
  public boolean skipToken (Object[] args) throws CodedException, IOException;

  public boolean isAtEnd (Object[] args) throws CodedException, IOException;

  public boolean matches (Object[] args) throws CodedException, IOException;
  public boolean consume (Object[] args) throws CodedException, IOException;

  public boolean isValid (Object[] args) throws CodedException, IOException;

}
