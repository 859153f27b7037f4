/*
 * Contract for a mail service with a start and stop lifecycle, listener registration, a state
 * string and a destroy step, as implemented by DirectoryWatchService.
 */
package de.brametor.mailarchive.mailservice;

import de.brametor.mailarchive.maillistener.IMailListener;

public interface IMailService {

	public abstract String getIdentifier();

	public abstract void addMailListener(IMailListener listener);

	public abstract void removeMailListener(IMailListener listener);

	public abstract boolean isRunning();

	public abstract boolean isStarting();

	public abstract void start();

	public abstract void stop();

	public abstract boolean isDestroyed();

	public abstract void destroy();

	public abstract String getState();

}
