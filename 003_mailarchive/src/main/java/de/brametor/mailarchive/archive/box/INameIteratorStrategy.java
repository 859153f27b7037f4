/*
 * Maps a date to a box name and lists box names over time.
 */
package de.brametor.mailarchive.archive.box;

import java.util.Date;
import java.util.Iterator;

public interface INameIteratorStrategy {
	public String getBoxNameForDate(Date date);

	public Iterator<String> getIterator();
}
