/*
 * Collects a user's archive containers, roles, mail addresses, filters, display name and user id.
 * Values arrive either from key/value lines fed one at a time through setParameter, or from a
 * User. Each set-valued field grows with every matching line, so repeated keys accumulate and
 * duplicate values collapse. Display name and user id start empty and take the first non-empty
 * value offered. equals, hashCode and toString cover all six fields.
 */
package de.brametor.mailarchive.bennoauth.authentication;

import de.brametor.mailarchive.bennoauth.authentication.service.bennoauthd.BennoParameterKeys;
import de.brametor.mailarchive.bennoauth.user.User;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BennoUserParameter {

	private static final Logger LOGGER = LogManager.getLogger(BennoUserParameter.class);

	private Set<String> containers;
	private Set<String> roles;
	private String displayName;
	private Set<String> mails;
	private String userId;
	private Set<String> filter;
	
	/**
	 * Starts with empty, mutable sets and empty strings; setParameter relies on both, adding into
	 * the sets and testing the strings against "" before assigning.
	 */
	public BennoUserParameter() {
		this.containers = new HashSet<>();
		this.roles = new HashSet<>();
		this.displayName = "";
		this.mails = new HashSet<>();
		this.userId = "";
		this.filter = new HashSet<>();
	}
	
	/**
	 * Keeps the set references returned by the User getters as they are, so later add calls go
	 * into whatever sets those getters returned.
	 */
	public BennoUserParameter(User user) {
		this.containers = user.getContainer();
		this.mails = user.getEmail();
		this.filter = user.getFilter();
		this.displayName = user.getDisplayUsername();
		this.roles = user.getRoles();
		this.userId = user.getUsername();
	}
	
	public void setParameter(String key, String value) {
		switch (key) {
		case BennoParameterKeys.ARCHIVE: this.addContainer(value);
			break;

		case BennoParameterKeys.DISPLAYNAME: if (this.displayName.equals("")) this.setDisplayName(value);
			break;
			
		case BennoParameterKeys.FILTER: this.addFilter(value);
			break;
			
		case BennoParameterKeys.MAIL: this.addMail(value);
			break;
			
		case BennoParameterKeys.ROLE: this.addRole(value);
			break;
		
		case BennoParameterKeys.USERID: if (this.userId.equals("")) this.setUserId(value);
			break;
		
		default: LOGGER.debug("Unexpected value: {}", key);
			break;
		}
	}
	
	public Set<String> getContainers() {
		return this.containers;
	}
	
	private void addContainer(String container) {
		this.containers.add(container);
	}
	
	public void setContainers(Set<String> containers) {
		this.containers = containers;
	}
	
	public Set<String> getRoles() {
		return roles;
	}
	
	private void addRole(String role) {
		this.roles.add(role);
	}
	
	public void setRoles(Set<String> roles) {
		this.roles = roles;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public Set<String> getMails() {
		return mails;
	}
	
	private void addMail(String mail) {
		this.mails.add(mail);
	}
	
	public void setMails(Set<String> mails) {
		this.mails = mails;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public Set<String> getFilter() {
		return filter;
	}
	
	private void addFilter(String filter) {
		this.filter.add(filter);
	}
	
	@Override
	public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BennoUserParameter that = (BennoUserParameter) o;
        return Objects.equals(containers, that.containers) && Objects.equals(roles, that.roles)
                && Objects.equals(displayName, that.displayName) && Objects.equals(mails, that.mails)
                && Objects.equals(userId, that.userId) && Objects.equals(filter, that.filter);
    }

    @Override
    public int hashCode() {
        return Objects.hash(containers, roles, displayName, mails, userId, filter);
    }	
	
	@Override
	public String toString() {
		return "BennoUserParameter{containers=" + this.containers + ", roles=" + this.roles + ", displayName='" + this.displayName
				+ "', mails=" + this.mails + ", userId='" + this.userId + "', filter=" + this.filter + "}";
	}

}
