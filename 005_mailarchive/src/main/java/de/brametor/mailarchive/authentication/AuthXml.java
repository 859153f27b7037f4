package de.brametor.mailarchive.authentication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;
import org.simpleframework.xml.core.Complete;
import org.simpleframework.xml.core.Persist;

/**
 * This class will be used to convert the Authentication-xml into java-logic
 *
 */
@Root(name = "authxml")
public class AuthXml {

    /**
     * These are the role-mappings from the xml
     */
    @ElementMap(entry = "role", key = "name", attribute = true, inline = true)
    private Map<String, AuthXmlRole> roles;

    /**
     * These are the user-mappings from the xml
     */
    @ElementMap(entry = "user", key = "name", attribute = true, inline = true)
    private Map<String, AuthXmlUser> users;

    private static final Logger LOGGER = LogManager.getLogger(AuthXml.class);

    /**
     * only exists to make the SimpleXML-Framework happy
     */
    @Root(name = "xmlauth")
    public AuthXml() {}

    /**
     * will be called by SimpleXML right after the deserialization of the xml-file. This method will make the
     * AuthXmlPermissionRoles with their roles, permission-info-objects.
     */
    @Commit
    @Complete
    public void convertToRoles() {
        // parse the permission-tags of all users and roles...
        for (final AbstractAuthXmlPermission permission : getAllPermissions()) {
            // find all the role-Permissions...
            if (permission instanceof AuthXmlPermissionRole) {
                // On load a role permission holds only a role name; here it is swapped for the
                // role object. A name missing from the roles map yields a null role.
                final AuthXmlPermissionRole role = (AuthXmlPermissionRole) permission;
                // ... and map the roleinfo-object to the role name
                role.role = roles.get(role.rolename);
                // Clearing the name keeps just one of rolename and role set;
                // convertToRolenames restores the name before writing.
                role.rolename = null;

            }

        }
    }

    /**
     * will be called by SimpleXML right before the serialization of the xml-file. This method will make the
     * AuthXmlPermissionRoles with only the rolename saved for later save to the file
     */
    @Persist
    public void convertToRolenames() {
        // parse the permission-tags of all users and roles...
        for (final AbstractAuthXmlPermission permission : getAllPermissions()) {
            // find all the role-Permissions...
            if (permission instanceof AuthXmlPermissionRole) {
                final AuthXmlPermissionRole rolepermission = (AuthXmlPermissionRole) permission;
                if (rolepermission == null) {
                    continue;
                }
                // ...and map the role-object to the roleinfo-objects' rolename
                for (Map.Entry<String, AuthXmlRole> role : roles.entrySet()) {
                    // Compared by identity, so only the exact objects held in the roles map
                    // are mapped back to their key.
                    if (role.getValue() == rolepermission.role) {
                        rolepermission.rolename = role.getKey();
                        rolepermission.role = null;
                    }
                }
            }
        }
    }

    /**
     * The permission-tags of all users, then those of all roles, as a role can include another role.
     */
    private List<AbstractAuthXmlPermission> getAllPermissions() {
        final List<AbstractAuthXmlPermission> permissions = new ArrayList<>();
        for (final AuthXmlUser user : users.values()) {
            permissions.addAll(user.permissions);
        }
        for (final AuthXmlRole role : roles.values()) {
            permissions.addAll(role.permissions);
        }
        return permissions;
    }

    /**
     * Key view of the users map, so removing names through it also removes the users.
     */
    public Set<String> getUsers() {
        return users.keySet();
    }

    /**
     * Returns null for an unknown username.
     */
    public AuthXmlUser getUser(String username) {
        return users.get(username);
    }
}
