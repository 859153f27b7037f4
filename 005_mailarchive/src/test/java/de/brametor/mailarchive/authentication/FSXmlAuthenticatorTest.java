/*
 * Writes a small authentication XML into a temporary folder and loads two users through
 * FSXmlAuthenticator. A lambda identity service captures the role list that each load passes on.
 * The expected list shows that a role which includes another role yields the included role's
 * domains before its own. Loading the inactive user leaves the captured roles unset.
 */
package de.brametor.mailarchive.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Logins looked up in an authentication file.
 */
public class FSXmlAuthenticatorTest {

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loginResolvesIncludedRolesAndRefusesInactiveUsers() throws Exception {
        File file = tmp.newFile("auth.xml");
        Files.writeString(file.toPath(), "<authxml>"
                + "<role name=\"base\"><role><domain name=\"example.org\"/></role></role>"
                + "<role name=\"sales\"><role><role name=\"base\"/><domain name=\"sales.example.org\"/></role></role>"
                + "<user name=\"alice\"><user password=\"pw\"><role name=\"sales\"/></user></user>"
                + "<user name=\"bob\"><user password=\"pw\" active=\"false\"><domain name=\"example.org\"/></user></user>"
                + "</authxml>");
        FSXmlAuthenticator authenticator = new FSXmlAuthenticator(null, file);
        // A one-slot array, because a lambda can only capture effectively final locals; it carries
        // the roles out of the callback.
        String[][] roles = new String[1][];
        IBennoUserIdentityService identities = (archive, name, password, userRoles) -> {
            roles[0] = userRoles;
            return null;
        };

        authenticator.loadUser(null, identities, null, "alice");
        assertEquals(List.of("domain:example.org", "domain:sales.example.org"), Arrays.asList(roles[0]));
        // Reset, so the null check below reflects bob's load and not alice's roles left over.
        roles[0] = null;
        authenticator.loadUser(null, identities, null, "bob");
        assertNull(roles[0]);
    }
}
