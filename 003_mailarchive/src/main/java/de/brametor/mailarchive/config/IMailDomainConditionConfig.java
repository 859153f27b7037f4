package de.brametor.mailarchive.config;

/**
 * Represents the element start with "mailDomain" in a new configuration.
 * <pre>
 * {@code
 * <mailDomain>
 * 	<sender exact="someone@example.com" />
 * 	<sender wildcardDelimiter="." useRegex="true">example</sender>
 * 	<from exact="someone@example.com" />
 * 	<from wildcardDelimiter="." useRegex="true">example</from>
 * </mailDomain>
 * }
 * </pre>
 *
 */
public interface IMailDomainConditionConfig extends IConditionConfig {

	/**
	 * Each isMatch flag switches one address field on or off. isMatchRegex decides how getDomain()
	 * is compared.
	 */
	boolean isMatchSender();

	boolean isMatchRecipient();

	boolean isMatchFrom();

	boolean isMatchTo();

	boolean isMatchCc();

	boolean isMatchRegex();

	String getDomain();

}
