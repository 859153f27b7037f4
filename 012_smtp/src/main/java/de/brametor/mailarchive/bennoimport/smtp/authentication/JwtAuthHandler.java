/*
 * Mints a JWT for the recipient when the REST endpoint configuration has a JWT section, and
 * returns it as a bearer-token header. Otherwise control passes to the next handler through
 * tryNext, which throws BennoImportSmtpException if no handler is set. When this handler is
 * chosen, it also appends the URL-encoded recipient to the endpoint path.
 */
package de.brametor.mailarchive.bennoimport.smtp.authentication;

import de.brametor.mailarchive.bennoimport.core.config.yaml.Jwt;
import de.brametor.mailarchive.bennoimport.core.utils.BennoHeaderUtils;
import de.brametor.mailarchive.bennoimport.core.utils.JwtUtil;
import de.brametor.mailarchive.bennoimport.smtp.config.Benno;
import de.brametor.mailarchive.bennoimport.smtp.exceptions.BennoImportSmtpException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

import org.subethamail.smtp.MessageContext;

public class JwtAuthHandler extends BaseAuthenticationHandler {

    private final Benno bennoConfig;
    private final Jwt jwtConfig;

    public JwtAuthHandler(Benno bennoConfig, Jwt jwtConfig) {
        this.bennoConfig = bennoConfig;
        this.jwtConfig = jwtConfig;
    }

    @Override
    public AuthResult authenticate(MessageContext messageContext, String recipient) throws BennoImportSmtpException {
        // The presence check reads the Benno config, but the secret and expiry used below come
        // from the Jwt object passed in separately.
        if (bennoConfig.getRestEndpoint().getJwt() != null) {
            String token = JwtUtil.generateJwtToken(
                    recipient,
                    jwtConfig.getSharedSecret(),
                    jwtConfig.getExpirationMinutes());

            Map<String, String> headers = BennoHeaderUtils
                    .createBearerTokenHeader(token);

            return new AuthResult(headers, this);
        }
        return tryNext(messageContext, recipient);
    }

    @Override
    public StringBuilder modifyUrl(StringBuilder endpoint, String recipient) {
        // Mutates the given builder in place and returns that same instance.
        appendRecipientToUrl(recipient, endpoint);
        return endpoint;
    }

    /**
     * Appends the recipient to the URL.
     *
     * @param recipient: message recipient
     * @param url:       Import-endpoint
     */
    private void appendRecipientToUrl(String recipient, StringBuilder url) {
        // A null recipient or url throws NullPointerException before anything is appended.
        Objects.requireNonNull(recipient, "Recipient cannot be null");
        Objects.requireNonNull(url, "URL cannot be null");
        url.append("/")
                .append(URLEncoder.encode(recipient, StandardCharsets.UTF_8));
    }
}
