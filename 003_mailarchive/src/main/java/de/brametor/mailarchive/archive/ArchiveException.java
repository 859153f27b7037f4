/*
 * Checked archive error tied to an optional box holder whose identifier is put in front of the
 * message.
 */
package de.brametor.mailarchive.archive;

import de.brametor.mailarchive.archive.box.IBoxHolder;

public class ArchiveException extends Exception {

  private final IBoxHolder boxHolder;

  public ArchiveException(IBoxHolder boxHolder)
  {
    this.boxHolder = boxHolder;
  }

  public ArchiveException(IBoxHolder boxHolder, Exception innerException)
  {
    super(innerException);
    this.boxHolder = boxHolder;
  }

  public ArchiveException(IBoxHolder boxHolder, String message)
  {
    super(message);
    this.boxHolder = boxHolder;
  }

  public ArchiveException(IBoxHolder boxHolder, String message, Exception innerException)
  {
    super(message, innerException);
    this.boxHolder = boxHolder;
  }

  /**
   * Example: holder "main" and message "disk full" give "main: disk full"; without a holder only
   * the message remains, and the holder-only constructor yields "main: null".
   */
  @Override
  public String getMessage()
  {
    return (boxHolder == null ? "" : boxHolder.getIdentifier() + ": ")
            + super.getMessage();
  }

}
