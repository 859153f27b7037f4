/*
 * Base class for archives that select mails by a condition and, when writable, take mail from
 * directory-watch services. The constructor stores the name, read-only flag and running state,
 * then calls configure. configure builds the condition from the config and, for writable archives,
 * sets up the services and registers this archive as listener on each newly created one. doesMatch
 * asks the condition, user lookups go through an optional authenticator, and close destroys the
 * held services. Because configure runs inside this constructor, subclass fields are not yet set
 * while it runs.
 */
package de.brametor.mailarchive.archive;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.archive.container.IContainerGenerator;
import de.brametor.mailarchive.authentication.IAuthenticator;
import de.brametor.mailarchive.authentication.IBennoUserIdentity;
import de.brametor.mailarchive.authentication.IBennoUserIdentityService;
import de.brametor.mailarchive.condition.AbstractCondition;
import de.brametor.mailarchive.condition.ConditionFactory;
import de.brametor.mailarchive.config.ConditionOrConfig;
import de.brametor.mailarchive.config.ConfigurationException;
import de.brametor.mailarchive.config.ContainerArchiveConfig;
import de.brametor.mailarchive.config.DirectoryWatchConfig;
import de.brametor.mailarchive.config.IDirectoryWatchConfig;
import de.brametor.mailarchive.maildocument.MailMetaData;
import de.brametor.mailarchive.mailservice.DirectoryWatchService;
import de.brametor.mailarchive.mailservice.IMailService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class AbstractArchive implements IArchive {

  private final Logger LOGGER = Logger.getLogger(AbstractArchive.class);
  
  private final String identifier;
  private final Benno benno;
  /**
   * Replaced on every configure call; doesMatch relies on configure having run, which the
   * constructor guarantees.
   */
  private AbstractCondition condition;

  private final boolean readOnly;
  /**
   * Nothing in this class sets it back to false once the constructor has run.
   */
  private boolean running = false;

  /**
   * Null until setAuthenticator is called; while null, loadUser and loadUsers return null.
   */
  private IAuthenticator authenticator = null;

  /**
   * Services owned by this archive; filled only for writable archives, and emptied and refilled by
   * addMailServices.
   */
  protected List<IMailService> services = new ArrayList<>();

  public AbstractArchive(Benno benno, ContainerArchiveConfig config, String name, boolean readOnly) throws ArchiveException
  {
    this.benno = benno;
    this.identifier = name;
    this.readOnly = readOnly;
    this.running = true;

    configure(config);
    
  }

  @Override
  public void configure(ContainerArchiveConfig config) throws ConfigurationException
  {
    condition = getCondition(config.getCondition());

    // Read-only archives get no mail services, so no mail is pushed to them as a listener.
    if (!readOnly)
    {
      List<IMailService> mailServices = addMailServices(config.getServices());
      // Only services created in this call get the listener; when the service count is unchanged
      // the list is empty and existing services keep their earlier registration.
      for (IMailService iMailService : mailServices) {
        iMailService.addMailListener(this);
      }
    }
  }

  /**
   * Replaces every service when the configured count differs from the held count, otherwise leaves
   * the held ones untouched even if their settings changed. Example: two held, three configured:
   * both are stopped and dropped, three are created, registered and returned.
   */
  private List<IMailService> addMailServices(List<DirectoryWatchConfig> services)
  {
    List<IMailService> newServices = new ArrayList<>();
    if ( services.size() != this.services.size() )
    {
      LOGGER.info("reloading services (number of services changed)");
    
      // Removal goes through the iterator so the list can shrink while it is walked.
      Iterator<IMailService> serviceIterator = this.services.iterator();
      while ( serviceIterator.hasNext() )
      {
        IMailService service = serviceIterator.next();
        service.stop();
        serviceIterator.remove();
      }
      
      for (IDirectoryWatchConfig serviceConfig : services) {
        // Each service comes from the context's bean factory with its config as argument, is kept
        // in the list and is registered with the Benno instance.
        IMailService service = benno.getContext().getBean(DirectoryWatchService.class, serviceConfig);
        this.services.add(service);
        benno.registerService(service);
        newServices.add(service);
      }
    }
    
    return newServices;
  }

  private AbstractCondition getCondition(ConditionOrConfig config) {
    return ConditionFactory.createCondition(config);
  }

  @Override
  public String getIdentifier() {
    return identifier;
  }

  @Override
  public final boolean doesMatch(MailMetaData metaData) {
    return condition.matches(metaData);
  }

  @Override
  public final boolean isReadOnly()
  {
    return readOnly;
  }

  public final boolean isRunning()
  {
    return running;
  }

  @Override
  public String getState()
  {
    // Example: running and read-only gives "running, readonly"; running and writable gives
    // "running".
    return (isRunning() ? "running" : "not running")
                        + (isReadOnly() ? ", readonly" : "");
  }

  public final Benno getBenno()
  {
    return benno;
  }
  
  @Override
  public final IArchive getArchive()
  {
    return this;
  }
  
  public final IContainer getContainer()
  {
    return null;
  }

  /**
   * Delegates to the authenticator, passing this archive as the source together with postfix and
   * username; returns null when no authenticator is set.
   */
  @Override
  public IBennoUserIdentity loadUser(
      IBennoUserIdentityService identityService, String postfix, String username) {
    
    IBennoUserIdentity userIdentity = null;
    
    if(authenticator != null)
    {
      userIdentity = authenticator.loadUser(this, identityService, postfix, username);
    }
    
    return userIdentity;
  }

  /**
   * Same delegation as loadUser but for all users; null when no authenticator is set.
   */
  @Override
  public Collection<IBennoUserIdentity> loadUsers(
      IBennoUserIdentityService identityService, String postfix) {
    
    Collection<IBennoUserIdentity> userIdentities = null;
    
    if(authenticator != null)
    {
      userIdentities = authenticator.loadUsers(this, identityService, postfix);
    }
    
    return userIdentities;
  }

  public IAuthenticator getAuthenticator() {
    return authenticator;
  }

  public void setAuthenticator(IAuthenticator authenticator) {
    this.authenticator = authenticator;
  }
 
  @Override
  public IContainerGenerator getContainerGenerator() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void close() {
    // Services are destroyed but stay in the list.
    for(IMailService service : services)
    {
      service.destroy();
    }
    
  }  
  
}
