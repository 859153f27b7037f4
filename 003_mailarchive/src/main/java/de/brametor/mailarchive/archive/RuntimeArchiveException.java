/*
 * Unchecked base for archive errors, with an optional root cause.
 */
package de.brametor.mailarchive.archive;

public class RuntimeArchiveException extends RuntimeException {

  public RuntimeArchiveException(String message) {
    super(message);
  }
  
  public RuntimeArchiveException(String message, Throwable root) {
    super(message, root);
  }
  
}
