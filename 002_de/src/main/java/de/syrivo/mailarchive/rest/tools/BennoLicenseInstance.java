/*
 * Derives an instance identifier from one mail stored in the SYSDATA container. getInstanceId
 * searches the container's Lucene index, and iterateMailHits picks the first hit whose headers
 * include the system-recipient header. findLicenseInstanceIdMail then rebuilds that mail's file
 * path from the box storage layout, and createInstanceIdKey hashes the hit id, the file's
 * modification time and a fixed salt. instanceInfo is written only in that last step, so
 * getInstanceInfo returns null until getInstanceId has found an existing file.
 * initializeNewInstallationMail works on its own and creates an initialization mail when no
 * indexed mail carries the current core and REST build times.
 */
package de.syrivo.mailarchive.rest.tools;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.MailDocumentId;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.config.FSBoxStorageConfig;
import de.brametor.mailarchive.maildocument.Header;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.rest.servlets.ServletTools;
import de.brametor.mailarchive.search.BadRequestException;
import de.brametor.mailarchive.search.IEmailIndex;
import de.brametor.mailarchive.search.IFullSearchHit;
import de.brametor.mailarchive.search.ISearchResult;
import de.brametor.mailarchive.search.NoSuchObjectException;
import de.brametor.mailarchive.search.lucene.LuceneEmailIndex;
import de.brametor.mailarchive.utils.BennoBuildTime;
import de.brametor.mailarchive.utils.CompressionUtil;
import de.brametor.mailarchive.utils.ConversionUtil;
import de.brametor.mailarchive.utils.InitizalizationMail;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;
import org.apache.lucene.queryParser.ParseException;

/**
 * This class is used to get the correct Instance ID in examined system.
 * Therefore it must fetch the right mail corresponding to the INSTANCE-ID-Mail-Header
 * in Benno System index.
 * 
 */
public class BennoLicenseInstance {
    /**
     * Each header of a hit is compared with this name ignoring case, and the first mail that
     * carries it is the one hashed.
     */
    private final String licenseKeyHeader = "X-BENNO-System-Recipient";
    private final String searchContainer = "SYSDATA";
    
    /**
     * Appended as bytes to the SHA-256 input, so the resulting id depends on this value as well as
     * on the hit id and timestamp.
     */
    private final String instanceSalt = "cf83e1357eefb8bdf1542850d66d8007d620e4050b5715dc83f4a921d36ce9ce47d0d13c5d85f2b0ff8318d2877eec2f63b931bd47417a81a538327af927da3e";
    
    /**
     * Set only by createInstanceIdKey when the mail file exists, so it stays null before that and
     * after a missing file.
     */
    private String instanceInfo;
    private IContainer myContainer;
    private IEmailIndex index;
    private Benno benno;
    
    private static final Logger LOGGER = Logger.getLogger(BennoLicenseInstance.class);
    
    /**
     * Constructor of BennoLicenseInstance
     *
     * @param benno
     * @throws ContainerNotFoundException thrown if container not existing
     */
    public BennoLicenseInstance(Benno benno) throws ContainerNotFoundException {
        this.benno = benno;
        // Container lookup can throw ContainerNotFoundException, so construction fails without a
        // SYSDATA container; the index is bound to that same container and name.
        this.myContainer = ServletTools.getContainer(searchContainer,benno);
        this.index = new LuceneEmailIndex(myContainer, searchContainer);
    }
    
    /**
     * This function returns the created Instance ID or errors
     * @return instanceID or error String
     * @throws ArchiveException
     * @throws ContainerNotFoundException thrown if container not exists
     * @throws IOException
     * @throws NoSuchAlgorithmException 
     */
    public String getInstanceId() throws ArchiveException, ContainerNotFoundException, IOException, NoSuchAlgorithmException {
        Iterable<IFullSearchHit> hits;
        try {
            // Up to 100000 hits are fetched, starting at the first. Any exception here, including
            // one caused by a null search result, yields an empty string instead of propagating.
            hits = getMailListResult("(From:*@* To:*@* Recipient:*@* Sender:*@*)").getFullHits(0, 100000);
        } catch (Exception nso) {
            return "";
        }
        return iterateMailHits(hits, this.myContainer);
    }

    /**
     * Runs the query sorted by IndexTS with the same broad filter. A missing index object is
     * logged and null is returned, which getInstanceId turns into an empty id.
     */
    private ISearchResult getMailListResult(String query) throws BadRequestException, ParseException, IOException {
        ISearchResult result = null;

        try {
            result = index.search("License","IndexTS",query,"(From:*@* To:*@* Recipient:*@* Sender:*@*)",0L, false);
        } catch (NoSuchObjectException nso) {
            LOGGER.error(nso);
            return null;
        }

        return result;
    }
    
    /**
     * Loads each hit's document from its box in hit order and passes the first one carrying the
     * system-recipient header on to path resolution. Returns an empty string when hits is empty or
     * no hit has that header.
     */
    private String iterateMailHits(Iterable<IFullSearchHit> hits, IContainer container) throws ArchiveException, IOException, NoSuchAlgorithmException {
        for(IFullSearchHit hit: hits) {
            final MailDocumentId documentId = new MailDocumentId(hit.getId(),"");
            final IBox box = container.getBox(documentId.getInternalBoxIndentifier());
            final MailDocument myDoc = box.getDocument(documentId);
            final Header[] ausgabe = myDoc.getMetaData().getHeaders();
            for (Header header : ausgabe) {
            
                if(header.getName().equalsIgnoreCase(licenseKeyHeader)) {
                    // Returning here stops at the first matching mail, so later matches are never
                    // hashed.
                    return findLicenseInstanceIdMail(myDoc, hit, box);
                }
            }
            
        }
        return "";
    }
    
    /**
     * Rebuilds the mail's on-disk location from four pieces in order: repository path, box
     * identifier, checksum prefixes as nested directories, then the rest of the checksum plus the
     * compression suffix.
     */
    private String findLicenseInstanceIdMail(MailDocument myDoc, IFullSearchHit hit, IBox box) throws IOException, NoSuchAlgorithmException {
        final IBox.CompressionType compression = box.getBoxConfig().getCompression();
        String repoPath = box.getRepoPath() + "/" + box.getIdentifier();
        // Requires a file-system storage config; any other storage config type throws
        // ClassCastException at this cast.
        FSBoxStorageConfig sysBoxStorageConfig = ((FSBoxStorageConfig)(Object)box.getBoxConfig().getBoxStorageConfig());
        MailDocumentId documentId = new MailDocumentId(hit.getId(),"");
        int separatorIndex = documentId.toString().indexOf(":");
            
        // Everything after the first colon of the document id string is used as the checksum that
        // names the file.
        String instanceIdMailChecksum = documentId.toString().substring(separatorIndex +1);
        
        // The loop runs subdirs times, and each pass moves the next dirLength characters into a
        // directory level. With dirLength 2, subdirs 3 and checksum abcdef1234, it gives /ab/cd/ef
        // and leaves 1234. A checksum shorter than dirLength times subdirs makes substring throw.
        for (int i = 0; i < sysBoxStorageConfig.getDirLength() * sysBoxStorageConfig.getSubdirs(); i += sysBoxStorageConfig.getDirLength()) {
                repoPath += "/" + instanceIdMailChecksum.substring(0,sysBoxStorageConfig.getDirLength());
                instanceIdMailChecksum = instanceIdMailChecksum.substring(sysBoxStorageConfig.getDirLength(), instanceIdMailChecksum.length());
        }
        
        // In the example, the final path ends in /ab/cd/ef/1234 followed by the suffix for the
        // box's compression type.
        repoPath+= "/" + instanceIdMailChecksum + CompressionUtil.getCompressionSuffix(compression);
        Path licenseInstanceIdMail = Paths.get(repoPath);
        return createInstanceIdKey(hit, licenseInstanceIdMail);
    }
    
    /**
     * Hashes the hit id, the file's modification time and the salt with SHA-256, then runs MD5
     * over that digest and returns the 16-byte result as hex. A missing file returns the literal
     * error instead.
     */
    private String createInstanceIdKey(IFullSearchHit hit, Path InstanceIdMailPath) throws NoSuchAlgorithmException, IOException {
        MessageDigest isha = MessageDigest.getInstance("SHA-256");
        MessageDigest imd = MessageDigest.getInstance("MD5");
        Long lastModifiedTime = 0L;

        if (Files.exists(InstanceIdMailPath)) {
            BasicFileAttributes  attr = Files.readAttributes(InstanceIdMailPath, BasicFileAttributes.class);
            // Eight bytes hold the millisecond timestamp as a long, in ByteBuffer's default
            // big-endian order.
            ByteBuffer buffer = ByteBuffer.allocate(8);

            lastModifiedTime = attr.lastModifiedTime().toMillis();
            buffer.putLong(lastModifiedTime);

            // String.getBytes uses the platform default charset, so for non-ASCII ids the key
            // depends on that charset.
            isha.update(hit.getId().getBytes());
            isha.update(buffer.array());

            isha.update(instanceSalt.getBytes());
            
            imd.update(isha.digest());
            String instanceId = ConversionUtil.fromBytesToHex(imd.digest());
            // The stored value doubles the timestamp: a modification time of 1000 ms gives 2000,
            // then a colon, then the hex id.
            this.instanceInfo = (lastModifiedTime*2+":"+instanceId);
            return instanceId;
        }
        else {
            LOGGER.error("Cannot get instance id from system because "+InstanceIdMailPath.toAbsolutePath().toString()+" doesn't exists");
            return ("error");
        }
    }
    
    public String getInstanceInfo() {
        return this.instanceInfo;
    }
    
    /**
     * Looks for any indexed mail whose core and REST version headers both equal the running build
     * times. If there is no hit, or the search throws, a new initialization mail is created, and
     * the exception is logged rather than rethrown.
     */
    public void initializeNewInstallationMail() {
        try{
            // check if build is as same as version in header, else create initialization mail
            String query = "(From:*@* To:*@* Recipient:*@* Sender:*@*) AND (HEADER-X-BENNO-CORE-VERSION:"+BennoBuildTime.coreBuildTime()+" AND HEADER-X-BENNO-REST-VERSION:"+BennoBuildTime.restBuildTime()+")";
            ISearchResult result = index.search("License","IndexTS",query,"(From:*@* To:*@* Recipient:*@* Sender:*@*)",0L, false);

            if( result.getHitCount() < 1 ){
                 InitizalizationMail.createInitializationMailMessage(benno);
            }
        } catch (Exception nso) {
            LOGGER.error(nso);
            InitizalizationMail.createInitializationMailMessage(benno);
        }
    }
}
