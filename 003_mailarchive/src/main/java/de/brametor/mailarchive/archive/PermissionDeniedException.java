/*
 * Unchecked archive error for access that is not permitted.
 */
package de.brametor.mailarchive.archive;

public class PermissionDeniedException extends RuntimeArchiveException {

  public PermissionDeniedException(String message) {
    super(message);
  }
  
}
