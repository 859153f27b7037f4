/*
 * Finds a license mail in the SYSDATA container and validates it against this machine. The
 * constructor builds a BennoLicenseInstance and runs the search at once, so the valid flag and
 * both license objects are fixed when construction returns. Each hit, in SortableDate order, is
 * checked for a host-info or instance-id header whose value equals the local host string or the
 * derived instance id, and its second MIME body part is parsed as a License. The first hit that
 * passes both the host or instance check and the build check sets valid, and the REST-side
 * BennoLicense is built from that same part.
 */
package de.syrivo.mailarchive.rest.tools;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.MailDocumentId;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.maildocument.Header;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.rest.api.MultipartItem;
import de.brametor.mailarchive.rest.servlets.ServletTools;
import de.brametor.mailarchive.rest.utils.MimeUtils;
import de.brametor.mailarchive.search.BadRequestException;
import de.brametor.mailarchive.search.IEmailIndex;
import de.brametor.mailarchive.search.IFullSearchHit;
import de.brametor.mailarchive.search.ISearchResult;
import de.brametor.mailarchive.search.NoSuchObjectException;
import de.brametor.mailarchive.search.lucene.LuceneEmailIndex;
import de.brametor.mailarchive.utils.ILicense;
import de.brametor.mailarchive.utils.InitizalizationMail;
import de.brametor.mailarchive.utils.License;
import de.brametor.mailarchive.utils.LicenseException;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

import org.apache.lucene.queryParser.ParseException;

public class BennoLicenseMail {
    /**
     * The value of this header is compared with the local host string; a match on this header name
     * runs only the host-based check.
     */
    private final String searchHostHeader = "X-BENNO-Host-Info";
    /**
     * A match on this header name tries the instance-bound check first and falls back to the host
     * check.
     */
    private final String searchInstanceIdHeader = "X-BENNO-Instance-ID";
    private final String searchContainer = "SYSDATA";
    private ILicense bennoLicense;
    private IBennoLicense bennoLicenseRest;
    private BennoLicenseInstance bennoLicenseInstance;
    /**
     * Filled from BennoLicenseInstance before hits are scanned; it may be empty or error when no
     * id could be derived.
     */
    String instanceId = "";
    /**
     * Stays false unless some hit passes both checks, and once true the remaining hits are
     * skipped.
     */
    private boolean valid = false;

    public BennoLicenseMail(Benno benno) throws LicenseException, BadRequestException, MessagingException, ArchiveException, ParseException, ContainerNotFoundException, IOException, NoSuchAlgorithmException {
        this.bennoLicenseInstance = new BennoLicenseInstance(benno);
        getLicenseMail(benno);
    }
    
    public boolean isLicenseValid() {
        return valid;
    }

    /**
     * A NoSuchObjectException from the search or from fetching hits leaves both license references
     * null, and valid stays false.
     */
    private void getLicenseMail(Benno benno) throws ArchiveException, ContainerNotFoundException, BadRequestException, ParseException, IOException, MessagingException, LicenseException, NoSuchAlgorithmException {
        IContainer myContainer = null;
        myContainer = ServletTools.getContainer(searchContainer,benno);

        try {
            // Up to one million hits are requested, starting at the first, in the SortableDate
            // order used by searchLicenseMail.
            final Iterable<IFullSearchHit> hits = searchLicenseMail(benno,myContainer).getFullHits(0, 1000000);
            findLicenseFile(hits, myContainer, benno);
        } catch (NoSuchObjectException nso) {
            this.bennoLicenseRest = null;
            this.bennoLicense = null;
        }
    }

    private ISearchResult searchLicenseMail(Benno benno, IContainer myContainer) throws NoSuchObjectException, BadRequestException, ParseException, IOException {
        final IEmailIndex index = new LuceneEmailIndex(myContainer, searchContainer);
        ISearchResult result=null;
        try {
            // The Sender wildcard selects mails with any sender, sorted by SortableDate with the
            // last flag set to true. A failed search or zero hits triggers an initialization mail.
            result = index.search("License mail","SortableDate","Sender:*@*","(From:*@* To:*@* Recipient:*@* Sender:*@*)",0L, true);
        } catch(Exception ex) {
            // search failed -> create initialization mail
            InitizalizationMail.createInitializationMailMessage(benno);
        }

        if(result.getHitCount() < 1) {
            InitizalizationMail.createInitializationMailMessage(benno);
        }

        return result;
    }

    private void findLicenseFile(Iterable<IFullSearchHit> hits, IContainer myContainer, Benno benno) throws IOException, ArchiveException, MessagingException, BadRequestException, NoSuchAlgorithmException, ParseException, ContainerNotFoundException {
        // The host string is the local address and canonical name joined by a slash, and a header
        // body must equal it ignoring case.
        InetAddress iaddr = InetAddress.getLocalHost();
        String hostname = iaddr.getHostAddress()+"/"+ iaddr.getCanonicalHostName();
        // The instance id is derived once here, before any hit is opened, and reused for every
        // header comparison.
        this.instanceId = this.bennoLicenseInstance.getInstanceId();
        for(IFullSearchHit hit: hits) {
            if(!this.valid) {
                final MailDocumentId documentId = new MailDocumentId(hit.getId(),"");
                final IBox box = myContainer.getBox(documentId.getInternalBoxIndentifier());
                final MailDocument myDoc = box.getDocument(documentId);
                final Header[] ausgabe = myDoc.getMetaData().getHeaders();
                for (Header header : ausgabe) {
                    if (header.getName().equalsIgnoreCase(searchHostHeader) || header.getName().equalsIgnoreCase(searchInstanceIdHeader)) {
                        // Either header name pairs with either value, so a host header carrying
                        // the instance id also matches; the header name alone then decides which
                        // check runs below.
                        if (header.getBody().equalsIgnoreCase(hostname) || header.getBody().equalsIgnoreCase(instanceId)){
                            try {
                                MimeMultipart multipart = null;
                                List<MultipartItem> attachmentList = new ArrayList<>();
                                ArrayList<MultipartItem> bodyList = new ArrayList<>();
                                // Only messages whose content is not a plain String are split into
                                // a multipart and resolved into body and attachment lists.
                                if (!MimeUtils.getMimeMesage(myDoc).getContent().getClass().equals(String.class)) {
                                    multipart = JsonBuilder.buildMimeMultipart(myDoc,multipart, attachmentList);
                                }
                            
                                if (multipart!=null) {
                                    MimePartResolver.resolveMimeParts(multipart,attachmentList,bodyList,0);
                                }
                                
                                ArrayList<BodyPart> bodyParts = new ArrayList<>();
                                MimePartResolver.getBodyPartList(multipart,bodyParts);
                                // The license comes from the second part of the flattened body
                                // part list; with fewer than two parts, IndexOutOfBoundsException
                                // leaves this method.
                                InputStream mailLicenseStream = bodyParts.get(1).getInputStream();
                                
                            
                                // bennoLicense keeps the last parsed license even when that
                                // license then fails validation.
                                this.bennoLicense = new License(mailLicenseStream, hit.getId());
                                
                                if (header.getName().equalsIgnoreCase(searchInstanceIdHeader)) {
                                    // Instance-bound validation gets the instance id, host string
                                    // and address; if it fails, host-only validation gets a second
                                    // chance.
                                    this.valid = bennoLicense.checkValid(instanceId,hostname,iaddr.getHostAddress());
                                    if (this.valid!=true) {
                                        this.valid = bennoLicense.checkValid(hostname, iaddr.getHostAddress());
                                    }
                                } else if (header.getName().equalsIgnoreCase(searchHostHeader)) {
                                    this.valid = bennoLicense.checkValid(hostname, iaddr.getHostAddress());
                                }
                                // The build check applies to either outcome, so a license that
                                // matches the host but fails checkBuild leaves valid false and
                                // scanning continues.
                                this.valid = bennoLicense.checkBuild() && this.valid;
                                if(this.valid) {
                                    // A fresh stream is opened from the same body part because
                                    // License consumed the first one. The break leaves only the
                                    // header loop, and the outer loop then skips the remaining
                                    // hits through the valid flag.
                                    this.bennoLicenseRest = new BennoLicense(bodyParts.get(1).getInputStream(), hit.getId(), benno);
                                    break;
                                }
                            } catch(LicenseException ex) {
                                // A LicenseException from parsing or checking marks this hit
                                // invalid, and scanning moves on to the next header and hits.
                                this.valid = false;
                            }
                        }
                    }
                }
            }
        }
    }

    public IBennoLicense getBennoLicenseRest() {
        return bennoLicenseRest;
    }

    public ILicense getBennoLicense() {
        return bennoLicense;
    }
}
