/*
 * Keeps archives in a map keyed by identifier and answers name lookups, a combined identifier and
 * user logins over them. Subclasses change the map only through addArchive and removeArchive, or
 * supply a prepared map to the second constructor. loadUser sends a login either to one fixed
 * authentication archive or to the archive named after the '@' in the username; loadUsers gathers
 * users from every archive.
 */
package de.brametor.mailarchive.archive;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.authentication.IBennoUserIdentity;
import de.brametor.mailarchive.authentication.IBennoUserIdentityService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class AbstractMapArchiveGenerator extends AbstractArchiveGenerator {

  private static final Logger LOGGER = Logger.getLogger(AbstractMapArchiveGenerator.class);
  
  /**
   * All getters for the map return this same object, so changes made through them act on this
   * generator's archives.
   */
  private final transient Map<String,IArchive> archives;
  /**
   * Name of the archive used for every login; when null, the archive is taken from the username
   * instead.
   */
  private String authArchive = null;

  protected final Map<String, IArchive> getArchiveMap()
  {
    return archives;
  }

  @Override
  public final Map<String, IArchive> getArchiveMapFK()
  {
    return archives;
  }

  @Override
  public final Iterable<IArchive> getArchives()
  {
    return archives.values();
  }

  public AbstractMapArchiveGenerator(
      Benno benno)
  {
    super(benno);
    archives = new HashMap<>();
  }

  /**
   * The given map is used directly; authArchive is kept only when it is a key in that map,
   * otherwise logins fall back to the '@' split.
   */
  public AbstractMapArchiveGenerator(
      Benno benno,
      Map<String, IArchive> map,
      String authArchive)
  {
    super(benno);
    archives = map;
    if (authArchive != null && archives.containsKey(authArchive)) {
      this.authArchive = authArchive;
    }
  }

  /**
   * Turns a missing entry into ArchiveNotFoundException instead of returning null.
   */
  @Override
  public final IArchive getArchive(String name) throws ArchiveNotFoundException
  {
    IArchive archive = archives.get(name);
    if (archive == null) {
      throw new ArchiveNotFoundException(name);
    }
    
    return archive;
  }

  protected final void addArchive(String identifier, IArchive archive)
  {
    archives.put(identifier, archive);
  }

  protected final void removeArchive(String identifier)
  {
    archives.remove(identifier);
  }

  /**
   * Joins archive identifiers with ", ", for example "a, b", in the map's iteration order; yields
   * "no archive" when the map is empty. The local builder shadows the field of the same name.
   */
  @Override
  public String getIdentifier() {

    StringBuilder archives = null;
    for (IArchive archive : getArchives() ) {
      if ( archives == null ) {
        archives = new StringBuilder(32);
      } else {
        archives.append(", ");
      }
      archives.append(archive.getIdentifier());
    }
    
    return (archives == null ? "no archive" : archives.toString());
  }

  public String getAuthArchive() {
    return authArchive;
  }

  public void setAuthArchive(String authArchive) {
    this.authArchive = authArchive;
  }

  @Override
  public IBennoUserIdentity loadUser(
      IBennoUserIdentityService identityService, 
      String username) {
    
    IBennoUserIdentity userIdentity = null;
    
    // With a fixed authentication archive the full username is passed unchanged and the postfix is
    // empty.
    if ( authArchive != null ) {
      IArchive archive = null;
      try {
        archive = getArchive(authArchive);
      } catch(ArchiveNotFoundException ex) {
        // handled in next step
      }
      
      if ( archive == null ) {
        LOGGER.info("Archive \"" + authArchive + "\" not found for authenitfication.");
      } else {
        userIdentity = archive.loadUser(identityService, "", username);
      }
    
    } else {
      
      // The first '@' splits the name: "alice@sales" gives archive "sales", user "alice" and
      // postfix "@sales"; "a@b@c" gives archive "b@c".
      int atPos = username.indexOf("@");
      // A username without '@' only logs and returns null.
      if ( atPos < 0 ) {
        
        LOGGER.info("No archive divider \"@\" found in username, username \"" + username + "\" invalid");

      } else {
        String archiveName = username.substring(atPos+1);
        String archiveUsername = username.substring(0, atPos);
        
        IArchive archive = null;
        try {
          archive = getArchive(archiveName);
        } catch(ArchiveNotFoundException ex) {
          // handled in next step
        }
        
        if ( archive == null ) {
          LOGGER.info("Archive \"" + archiveName + "\" not found for authenitfication.");
        } else {
          userIdentity = archive.loadUser(identityService, "@" + archiveName, archiveUsername);
        }
      }
    }
    
    return userIdentity;
  }

  @Override
  public Collection<IBennoUserIdentity> loadUsers(
      IBennoUserIdentityService identityService) {
    
    ArrayList<IBennoUserIdentity> useridentities = new ArrayList<>();
    
    for ( String archiveName : getArchiveMap().keySet() )
    {
      IArchive archive = null;
      try {
        archive = getArchive(archiveName);
      } catch(ArchiveNotFoundException ex) {
        // handled in next step
      }
      if ( archive != null ) {
        // The fixed authentication archive name is passed as the postfix, and is null when none is
        // set.
        useridentities.addAll(archive.loadUsers(identityService, authArchive));
      }
    }
    
    return useridentities;
  }

  public Map<String, IArchive> getArchives_FK() {
    return archives;
  }

}
