/*
 * Authenticates by running an external program: the credentials go to its standard input as two
 * lines, and each "FIELD value" line it prints sets a property on a BennoAuthResultBuilder. Each
 * process serves one authentication; the constructor starts the first, and gatherAuthInfo starts a
 * replacement after each use, whether it succeeded, timed out or failed.
 */
package de.brametor.mailarchive.authentication.protocol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BennoAuthenticator {

    private static final Logger LOGGER = LogManager.getLogger(BennoAuthenticator.class);

    /**
     * The field is the leading run of word characters and the value is everything after the
     * whitespace, so "ROLE admin" gives ROLE and admin; a line without a value does not match.
     */
    public static final Pattern LINE_PATTERN = Pattern.compile("(\\w+)\\s+(.+)");

    /**
     * How long gatherAuthInfo waits for the program to exit once its output has ended.
     */
    private static final long BENNO_AUTH_TIMEOUT = 3; // seconds

    private final Path path;
    private final Map<String, String> errorMessages;
    private Process process;
    private BufferedReader reader;

    /**
     * Starts the program at once, so a path that cannot be started fails here with a
     * RuntimeException wrapping the IOException.
     */
    BennoAuthenticator(final Path path, final Map<String, String> errorMessages) {
        this.path = path;
        this.errorMessages = errorMessages;
        restartProcess();
    }

    private void restartProcess() {
        final ProcessBuilder processBuilder = new ProcessBuilder();
        processBuilder.command(this.path.toString());
        try {
            this.process = processBuilder.start();
            this.reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void gatherAuthInfo(final String username, final String password, final BennoAuthResultBuilder builder) {
        try {
            final OutputStream out = this.process.getOutputStream();
            // Username, then password, each ending in a newline and encoded with the platform
            // default charset; flushing sends them before the output is read.
            out.write((username + "\n" + password + "\n").getBytes());
            out.flush();
            // Blocks until the program closes its output, so all fields are parsed before the wait
            // for exit.
            parseAuth(this.reader, builder);
            final boolean didFinish = this.process.waitFor(BENNO_AUTH_TIMEOUT, TimeUnit.SECONDS);
            if (didFinish) {
                this.reader.close();
                out.close();
                // A nonzero exit is only logged; fields already parsed stay in the builder.
                if (this.process.exitValue() != 0) {
                    LOGGER.error("Process " + path.toString() + " finished with return value != 0");
                }
            } else {
                LOGGER.error("Process " + path.toString() + " did not finish, destroying...");
                this.process.destroyForcibly();
            }
            // Restarts in both branches so the next call gets an unused process.
            restartProcess();
        } catch (InterruptedException | IOException e) {
            // On an I/O error or interruption the process is killed and replaced before the error
            // is rethrown unchecked.
            this.process.destroyForcibly();
            restartProcess();
            throw new RuntimeException(e);
        }
    }

    private void parseAuth(final BufferedReader reader, final BennoAuthResultBuilder builder) throws IOException {
        // Non-matching lines and unknown fields are skipped; a repeated field calls the builder
        // again each time.
        reader.lines().forEach(line -> {
            final Matcher matcher = LINE_PATTERN.matcher(line);
            if (!matcher.matches()) {
                return;
            }

            final String field = matcher.group(1);
            final String value = matcher.group(2);

            switch (field) {
                case "ARCHIVE":
                    builder.withArchive(value);
                    break;
                case "ROLE":
                    builder.withRole(value);
                    break;
                case "DISPLAYNAME":
                    builder.withDisplayName(value);
                    break;
                case "MAIL":
                    builder.withEmail(value);
                    break;
                case "USERID":
                    builder.withUserId(value);
                    break;
                case "WARN":
                    builder.withWarning(value);
                    break;
                case "AUTH":
                    // Only the exact value "OK" marks the result valid; "BREAK" marks it invalid
                    // and also sets broken.
                    builder.withValid(value.equals("OK"));
                    if (value.equals("BREAK")) {
                        builder.withBroken(true);
                    }
                    break;
                case "RESTUSER":
                    builder.withRestUser(value);
                    break;
                case "RESTURL":
                    builder.withRestUrl(value);
                    break;
                case "RESTPASS":
                    builder.withRestPassword(value);
                    break;
                case "ERROR":
                    // The error code is kept together with the message that errorMessages gives
                    // for it.
                    builder.withError(new BennoAuthError(value, this.errorMessages.get(value)));
                    break;
            }
        });
        reader.close();
    }
}
