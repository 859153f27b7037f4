/*
 * Checked error for an archive name that has no entry.
 */
package de.brametor.mailarchive.archive;

public class ArchiveNotFoundException extends Exception {

  private final String name;

  public ArchiveNotFoundException(String name)
  {
    this.name = name;
  }

  @Override
  public String getMessage()
  {
    // Example: name "sales" gives "No Archive found named 'sales'".
    return "No Archive found named '" + name + "'";
  }

}
