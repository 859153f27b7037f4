package de.brametor.mailarchive.bennoimport.core.services;

import de.brametor.mailarchive.bennoimport.core.models.Mail;
import de.brametor.mailarchive.bennoimport.core.utils.BennoImportUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The {@code CalculateChecksumService} class implements the {@link ICalculateChecksum} interface
 * and provides functionality to calculate the checksum of a {@link Mail} object.
 */
public class CalculateChecksumService implements ICalculateChecksum {

    private static final Logger LOGGER = LogManager.getLogger(CalculateChecksumService.class);

    /**
     * Calculates the checksum of the raw mail for the given {@link Mail}.
     *
     * @param mail the {@link Mail} object for which the checksum will be calculated
     * @return the checksum as a {@link String}
     */
    @Override
    public String calculateMailChecksum(Mail mail) {

        // Only the raw mail bytes are hashed; the secret and gateway headers that fullMail also
        // holds do not affect the result.
        String checksum = BennoImportUtils.calculateMailChecksum(mail.getRawMail());
        LOGGER.debug("Calculated checksum for mail is: {}", checksum);
        return checksum;
    }
}
