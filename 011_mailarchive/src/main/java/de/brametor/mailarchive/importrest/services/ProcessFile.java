/*
 * Writes a parsed mail into a directory under a file name built from the checksum and a container
 * name, without clobbering an existing .eml where possible. When usable containers are given, a
 * Container is built from the configured blacklist, the given containers and the configured
 * header. Its header is attached to the mail and its file name is used. Otherwise the name
 * "no-container" is used. All methods are static and read the configuration on every call.
 */
package de.brametor.mailarchive.importrest.services;

import de.brametor.mailarchive.importrest.config.yaml.ConfigurationHandler;
import de.brametor.mailarchive.importrest.models.Container;
import de.brametor.mailarchive.importrest.models.Mail;
import de.brametor.mailarchive.importrest.utils.BennoRestImportUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProcessFile {

	private static final Logger LOGGER = LogManager.getLogger(ProcessFile.class);
	private static final String fallbackContainerName = "no-container";

	public static String processFile(Mail mail, String address, String[] containers, String checksum) throws IOException, InterruptedException {
		String fileName = "";
		// Despite its name, checkContainersIfEmpty returns true when containers are present.
		if (checkContainersIfEmpty(containers, address)) {
			Container container = new Container(new ArrayList<String>(Arrays.asList(ConfigurationHandler.getInstance().getConfig().getBenno().getImporter().getRest().getContainerBlacklist())),
					new ArrayList<String>(Arrays.asList(containers)),
					ConfigurationHandler.getInstance().getConfig().getBenno().getImporter().getRest().getHeader());
			// The Container's header is written ahead of the mail body by WriteMail.
			mail.setBennoGwHeaders(container.getHeader());
			fileName = setFileName(checksum, container.getContainerFileName().toString(), address);

			saveMail(address, mail,fileName, ConfigurationHandler.getInstance().getConfig().getBenno().getImporter().getRest().getWaitTime());
			// write the tmp file
			// wait && copy the file from tmp to eml
		} else {
			fileName = setFileName(checksum, fallbackContainerName, address);
			saveMail(address, mail,fileName, ConfigurationHandler.getInstance().getConfig().getBenno().getImporter().getRest().getWaitTime());
		}
		return fileName;
	}

	/**
	 * Null entries other than a single empty one are not checked here.
	 */
	private static boolean checkContainersIfEmpty(String[] containers, String address) {
		if (containers.length == 0) {
			LOGGER.error("No containers set for: {}" , address);
			return false;
		} else {
			// A single empty string, as left by an empty configuration value, counts as no
			// container. For example, {""} gives false and {"", "a"} gives true.
			if (containers.length == 1 && containers[0].isEmpty()) {
				LOGGER.error("No containers set for: {}" , address);
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Counters are tried from 0 upward, and the first name whose .eml file does not yet exist in
	 * address is returned. The loop stops once the counter reaches 1000.
	 */
	private static String setFileName(String checksum, String containerName, String address) {
		int counter = 0;
		String fileName = BennoRestImportUtils.setFilename(checksum, containerName, counter);
		while(Files.exists(new File(address + File.separator + fileName + ".eml").toPath()) && counter < 1000) {
			counter++;
			fileName = BennoRestImportUtils.setFilename(checksum, containerName, counter);				
		}
		return fileName;
	}
	
	private static void saveMail(String address, Mail mail, String fileName, int waitTime ) throws IOException, InterruptedException {
		WriteMail writeMail = new WriteMail();
		writeMail.saveMail(address, mail, fileName, waitTime);
	}
}
