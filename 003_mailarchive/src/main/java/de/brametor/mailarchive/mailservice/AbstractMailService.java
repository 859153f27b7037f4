/*
 * Base for mail services that keeps a list of mail listeners and hands each created MailDocument
 * to all of them. Registration works in both directions: adding or removing a listener also calls
 * addMailService or removeMailService on that listener, so both sides stay in step. Once destroy
 * has run, the service is stopped, every listener is detached, and later registrations and
 * deliveries are refused. The running and starting flags are only read here and are set by
 * subclasses.
 */
package de.brametor.mailarchive.mailservice;

import de.brametor.mailarchive.maildocument.DocumentId;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maillistener.FailedArchivingException;
import de.brametor.mailarchive.maillistener.IMailListener;
import de.brametor.mailarchive.maillistener.NonFailingArchivingException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Base implementation for a new mail service.
 */
public abstract class AbstractMailService implements IMailService
{

    private final static Logger LOGGER = Logger.getLogger(AbstractMailService.class);

    protected List<IMailListener> listeners;
    /**
     * volatile so that a change made on one thread is seen by other threads that call isRunning or
     * isStarting.
     */
    protected volatile boolean running = false;
    protected volatile boolean starting = false;

    /**
     * Set by destroy and never reset.
     */
    private boolean destroyed = false;

    /**
     * instantiate a new empty MailService object
     */
    public AbstractMailService()
    {
        listeners = new ArrayList<IMailListener>();
    }

    /* (non-Javadoc)
     * @see de.brametor.mailarchive.mailservice.IMailService#isDestroyed()
     */
    @Override
    public boolean isDestroyed()
    {
        return destroyed;
    }

    /* (non-Javadoc)
     * @see de.brametor.mailarchive.mailservice.IMailService#destroy()
     */
    @Override
    public synchronized void destroy()
    {
        // destroyed is set before stop and the detaching, so that addMailListener refuses new
        // listeners while the existing ones are being removed.
        destroyed = true;
        stop();
        // The loop runs over an array copy because removeMailListener removes entries from
        // listeners; iterating the ArrayList directly while removing would fail with a
        // ConcurrentModificationException.
        IMailListener[] mailListeners = new IMailListener[listeners.size()];
        mailListeners = listeners.toArray(mailListeners);
        for (IMailListener listener : mailListeners)
        {
            removeMailListener(listener);
        }
    }

    /* (non-Javadoc)
     * @see de.brametor.mailarchive.mailservice.IMailService#isRunning()
     */
    @Override
    public boolean isRunning()
    {
        return running;
    }

    /* (non-Javadoc)
     * @see de.brametor.mailarchive.mailservice.IMailService#isStarting()
     */
    @Override
    public boolean isStarting()
    {
        return starting;
    }

    /* (non-Javadoc)
     * @see de.brametor.mailarchive.mailservice.IMailService#addMailListener(de.brametor.mailarchive.maillistener.IMailListener)
     */
    @Override
    public void addMailListener(IMailListener listener)
    {
        // Null and duplicate listeners are ignored, so a listener is never added twice and
        // addMailService is not called again for it.
        if (!isDestroyed() && listener != null && !listeners.contains(listener))
        {
            listeners.add(listener);
            listener.addMailService(this);
        }
    }

    /* (non-Javadoc)
     * @see de.brametor.mailarchive.mailservice.IMailService#removeMailListener(de.brametor.mailarchive.maillistener.IMailListener)
     */
    @Override
    public void removeMailListener(IMailListener listener)
    {
        // Removing an unregistered listener does nothing, which keeps removeMailService from being
        // called on a listener this service never added.
        if (listener != null && listeners.contains(listener))
        {
            listeners.remove(listener);
            listener.removeMailService(this);
        }
    }

    /**
     * delivers a created MailDocument to all registered mailListeners
     * 
     * @param document
     *            the document to archive
     * @return false if archiving failed for any listener or the service is destroyed, true otherwise
     */
    protected boolean deliverMail(MailDocument document)
    {
    	boolean success = true;
    	if (!isDestroyed())
    	{
	        // Each listener gets the document even after an earlier one failed; a single
	        // FailedArchivingException is enough to make the result false.
	        for (IMailListener listener : listeners)
	        {
	        	try
	            {
					DocumentId did = listener.addDocument(document);
					if( LOGGER.isInfoEnabled() ) LOGGER.info("Email archived as "+did.getFullDocumentId());
				}
				catch( NonFailingArchivingException ignored){ // non-failing archiving errors are ignored
				}
				catch (FailedArchivingException e)
				{
					if( LOGGER.isInfoEnabled() ) LOGGER.info("Problem archiving email "+e);
					success = false;
				}
	        }
    	}
    	else 
    	{
            // A destroyed service delivers nothing and returns false, just as a failed delivery
            // does.
            success = false;
    	}
    	return success;
    }

    /**
     * The service's identifier is used as its string form, for example when a service is printed
     * in a log message.
     */
    public String toString()
    {
        return this.getIdentifier();
    }

}
