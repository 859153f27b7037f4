/*
 * JPA entity that also acts as the Spring Security user. Only username (the primary key),
 * displayUsername, password and the parameter JSON are stored as columns. The sets are transient:
 * they hold values only on an instance built through the full constructor, and an instance loaded
 * from the database has them null. The constructor copies the values out of BennoUserParameter and
 * then freezes them into the parameter string, so that string is the form that outlives the
 * instance.
 */
package de.brametor.mailarchive.bennoauth.user;

import de.brametor.mailarchive.bennoauth.authentication.BennoUserParameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Transient;

import org.json.JSONObject;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.util.Assert;

@Entity
public class User implements UserDetails, Serializable {
    private String displayUsername;
    @Id
    private String username;
    @Transient
    private Set<String> email;

    @Column(columnDefinition = "TEXT")
    private String parameter;
    private String password;

    @Transient
    private Set<String> container;

    @Transient
    private Set<String> filter;

    @Transient
    private Set<String> roles;

    /**
     * Starts as an empty list so the no-argument constructor used by JPA yields empty authorities
     * rather than null.
     */
    @Transient
    private List<GrantedAuthority> grantedAuthorities = new ArrayList<>();

    public User() {
    }

    public User(String username, String password, BennoUserParameter bennoUserParameter, List<GrantedAuthority> grantedAuthorities) {
        Assert.notNull(username, "username cannot be null");
        Assert.notNull(username, "password cannot be null");
        Assert.notNull(username, "bennoUserParameter cannot be null");
        Assert.notNull(username, "grantedAuthorities cannot be null");

        this.username = username;
        this.password = password;
        // Each requireNonNull makes a null display name, mail set, container set, filter set or
        // role set from the parameter object throw a NullPointerException here, before anything is
        // serialised.
        this.displayUsername = Objects.requireNonNull(bennoUserParameter.getDisplayName());
        this.email = Objects.requireNonNull(bennoUserParameter.getMails());
        this.container = Objects.requireNonNull(bennoUserParameter.getContainers());
        this.filter = Objects.requireNonNull(bennoUserParameter.getFilter());
        this.roles = Objects.requireNonNull(bennoUserParameter.getRoles());

        this.grantedAuthorities = grantedAuthorities;

        // Must run last because buildJsonParameter reads the fields assigned above.
        this.parameter = buildJsonParameter();
    }

    public Collection<? extends GrantedAuthority> getAuthorities() {
        return grantedAuthorities;
    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayUsername() {
        return displayUsername;
    }

    public Set<String> getEmail() {
        return email;
    }

    public Set<String> getRoles() {
        return roles;
    }

    public Set<String> getContainer() {
        return container;
    }

    public Set<String> getFilter() {
        return filter;
    }

    /**
     * Produces the keys containers, displayUsername, username, mails and role. The filter set is
     * not written.
     */
    private String buildJsonParameter() {
        JSONObject bennoParameters = new JSONObject();
        bennoParameters.put("containers", container);
        bennoParameters.put("displayUsername", displayUsername);
        bennoParameters.put("username", username);
        bennoParameters.put("mails", email);

        // Only the first role in the set's iteration order is written. For example, roles {"User"}
        // gives "role":"User", and an empty set gives "role":"".
        if (roles.iterator().hasNext()) {
            bennoParameters.put("role", roles.iterator().next());
        } else {
            bennoParameters.put("role", "");
        }

        return bennoParameters.toString();
    }

    /**
     * These four status flags always return true, so account expiry, lock, credential expiry and
     * disabled checks never block a login.
     */
    @Override
    public boolean isAccountNonExpired() {
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        return true;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    public String getParameterJsonString() {
        return this.parameter;
    }
}
