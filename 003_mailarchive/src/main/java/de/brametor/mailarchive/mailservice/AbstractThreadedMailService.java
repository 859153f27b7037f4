package de.brametor.mailarchive.mailservice;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Base implementation for a new mail service which runs a background thread for periodical operations
 * 
 */
public abstract class AbstractThreadedMailService extends AbstractMailService implements Runnable
{
  private static final Logger LOGGER = Logger.getLogger(AbstractThreadedMailService.class);

  private Thread myThread;

  /**
   * instantiate a new empty MailService object
   */
  public AbstractThreadedMailService()
  {
    super();
  }

  /*
   * (non-Javadoc)
   * @see de.brametor.mailarchive.mailservice.IMailService#start()
   */
  @Override
  public synchronized void start()
  {
    if (!isDestroyed())
    {
      if (!starting)
      {
        starting = true;
      }
      // A Thread cannot be started twice, so a finished thread is replaced. An alive one is kept.
      if (myThread == null || !myThread.isAlive())
      {
        myThread = new Thread(this, this.getIdentifier());
        // A non-daemon thread keeps the JVM alive until the loop in run ends.
        myThread.setDaemon(false);
      }
      // Calling start on a service that is already running leaves its live thread alone.
      if (myThread != null && !myThread.isAlive())
      {
        myThread.start();
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see de.brametor.mailarchive.mailservice.IMailService#stop()
   */
  @Override
  public synchronized void stop()
  {
    if (starting)
    {
      starting = false;
    }
    doStop();

  }

  /**
   * thread loop - calls doRun repeatedly while the service is started
   */
  @Override
  public void run()
  {
    try
    {
      // Ends only when stop clears starting or doRun throws.
      while (starting)
      {
        running = true;
        doRun();
      }
    }
    catch (Exception e)
    {
      // An exception ends the loop and marks the service as not started, so a later start creates
      // a fresh thread.
      starting = false;
      LOGGER.log(Level.ERROR, "Exception in Thread " + this.getIdentifier(), e);
    }
    finally
    {
      running = false;
    }
  }

  /**
   * this is the implementation of the daemon action - have to be defined in the subclasses
   */
  protected abstract void doRun() throws Exception;

  /**
   * this implementation have to shut down the daemon action
   */
  protected void doStop()
  {
    synchronized (this)
    {
      // Wakes one thread waiting on this object's monitor, such as a doRun sleeping in wait().
      // notify needs that monitor to be held.
      this.notify(); // wake up and stop directly instead of waiting and sleeping
    }
  }

  /*
   * (non-Javadoc)
   * @see de.brametor.mailarchive.mailservice.IMailService#getState()
   */
  @Override
  public String getState()
  {
    String result;
    if (starting)
    {
      if (myThread != null && myThread.isAlive())
      {
        result = "running";
      }
      else
      {
        result = "starting";
      }
    }
    else
    {
      if (myThread != null && myThread.isAlive())
      {
        result = "stopping";
      }
      else
      {
        result = "stopped";
      }
    }
    return result;
  }
}
