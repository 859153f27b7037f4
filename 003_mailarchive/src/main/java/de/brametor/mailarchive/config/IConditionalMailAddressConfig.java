/*
 * A mail address condition with five flags that select sender, recipient, From, To and Cc
 * matching.
 */
package de.brametor.mailarchive.config;

public interface IConditionalMailAddressConfig extends IConditionConfig {
	public boolean isMatchSender();

	public boolean isMatchRecipient();

	public boolean isMatchFrom();

	public boolean isMatchTo();

	public boolean isMatchCc();

	public String getMailAddress();
}
