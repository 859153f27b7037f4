package de.brametor.mailarchive.s3tool.Service;

import de.brametor.mailarchive.s3tool.Benno.Container.BennoContainer;
import de.brametor.mailarchive.s3tool.Mail.FSMails;

/**
 * Service class for handling operations related to repository mails within the s3tool application.
 * Provides functionality to list open repository mails within the Benno container.
 *
 * <p>This class interacts with the {@link FSMails} utility to list open mails
 * from the mail container's repository.</p>
 */
public class RepoMailService {

    /**
     * Lists all open mails within the specified Benno container.
     *
     * @param bennoContainer the Benno container in which mails are located
     */
    public void listOpenRepoMails(BennoContainer bennoContainer) {
        // The whole container-to-box map goes to FSMails, which does the listing and printing
        // itself. Nothing is returned.
        FSMails fsMails = new FSMails();
        fsMails.listOpenMails(bennoContainer.getBennoBoxes().getContainerBoxMap());
    }
}
