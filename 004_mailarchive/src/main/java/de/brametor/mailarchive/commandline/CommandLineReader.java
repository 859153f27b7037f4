/*
 * Turns the program's command-line arguments into one CommandLineParameters object. The
 * constructor seeds defaults and registers the options with Commons CLI. parseOptions turns a raw
 * argument array into a CommandLine. getParameters then reads that CommandLine option by option:
 * it fills in default paths, checks tag and numeric values, and asks for typed confirmation before
 * delete mode is switched on. Callers go constructor, parseOptions, getParameters, then
 * getCommandLineParameters, and every step works on the same parameters instance held by this
 * reader.
 */
package de.brametor.mailarchive.commandline;

import java.io.File;
import java.util.Scanner;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * this object represents the parser for the commandline-arguments
 *
 */
public class CommandLineReader {

	private CommandLineParser parser;
	/**
	 * Single result object, filled with defaults in the constructor and updated in place by
	 * getParameters; getCommandLineParameters hands out this same instance.
	 */
	private CommandLineParameters commandLineParameters;
	private static final Logger LOGGER = LogManager
			.getLogger(CommandLineReader.class);
	private Scanner scanner;
	/**
	 * Option definitions used both for parsing and for the usage text printed on -h.
	 */
	private Options options;

	public CommandLineReader() {

		parser = new PosixParser();
		commandLineParameters = new CommandLineParameters();
		// set the defaults
		commandLineParameters.setSubDirs(3);
		// These defaults stay in force unless -s, -sl or -fe override them later; an unparsable
		// number for -s or -sl also leaves them in place.
		commandLineParameters.setSubDirLen(2);
		commandLineParameters.setFileExtension(".gz");
		options = new Options();

		// add option
		OptionBuilder.withArgName("MAIL");
		// OptionBuilder keeps its settings in static state until create builds the option and
		// resets the builder, so each block of calls must end in create before the next option's
		// calls begin.
		OptionBuilder.withLongOpt("mailid");
		OptionBuilder.withDescription("Select mailid");
		OptionBuilder.hasArg();
		OptionBuilder.withType(String.class);
		options.addOption(OptionBuilder.create("m"));

		// add option
		OptionBuilder.withArgName("MAILLIST");
		OptionBuilder.withLongOpt("maillist");
		OptionBuilder.withDescription("Select maillist file with mailids");
		OptionBuilder.hasArg();
		OptionBuilder.withType(String.class);
		// create() without a short name makes this option reachable only as --maillist, which is
		// why getParameters looks it up by that long name.
		options.addOption(OptionBuilder.create());

		// add option
		OptionBuilder.withArgName("MAILDATE");
		OptionBuilder.withLongOpt("maildate");
		OptionBuilder.withDescription("Take as retention period parameter the mail date");
		// No hasArg call, so -md is a plain switch that takes no value; the same holds for -D, -f,
		// -h, -Do and -id below.
		options.addOption(OptionBuilder.create("md"));

		// add option
		OptionBuilder.withArgName("DELETE");
		OptionBuilder.withLongOpt("delete");
		OptionBuilder.withDescription("Delete mails from index and repo");
		options.addOption(OptionBuilder.create("D"));
		
		// add option
		OptionBuilder.withArgName("FORCE");
		OptionBuilder.withLongOpt("force");
		OptionBuilder.withDescription("Delete mails without checking retention period");
		options.addOption(OptionBuilder.create("f"));
		
		// add option
		OptionBuilder.withArgName("INDEXPATH");
		OptionBuilder.withLongOpt("indexpath");
		OptionBuilder
				.withDescription("Path of Index directory (default: /srv/benno/archive/index)");
		OptionBuilder.hasArg();
		OptionBuilder.withType(String.class);
		options.addOption(OptionBuilder.create("i"));

		// add option
		OptionBuilder.withArgName("TAGKEY");
		OptionBuilder.withLongOpt("tagkey");
		OptionBuilder
				.withDescription("Set Tagkey name here (Currently only invisible possible)");
		OptionBuilder.hasArg();
		OptionBuilder.withType(String.class);
		options.addOption(OptionBuilder.create("tk"));

		// add option
		OptionBuilder.withArgName("TAGVALUE");
		OptionBuilder.withLongOpt("tagvalue");
		OptionBuilder
				.withDescription("Set Tagvalue name here (Currently only 1 or 0 possible)");
		OptionBuilder.hasArg();
		OptionBuilder.withType(String.class);
		options.addOption(OptionBuilder.create("tv"));


		// add option
		OptionBuilder.withArgName("INDEXPATH");
		OptionBuilder.withLongOpt("indexpath");
		OptionBuilder
				.withDescription("Path of Index directory (default: /srv/benno/archive/index)");
		OptionBuilder.hasArg();
		OptionBuilder.withType(String.class);
		options.addOption(OptionBuilder.create("i"));

		// add option
		OptionBuilder.withArgName("REPOPATH");
		OptionBuilder.withLongOpt("repopath");
		OptionBuilder
				.withDescription("Path of Repo directory (default: /srv/benno/archive/repo)");
		OptionBuilder.hasArg();
		OptionBuilder.withType(String.class);
		options.addOption(OptionBuilder.create("r"));

		// add option
		OptionBuilder.withArgName("JOURNALPATH");
		OptionBuilder.withLongOpt("journalpath");
		OptionBuilder
				.withDescription("Path of Journal directory (default: /srv/benno/archive/repo)");
		OptionBuilder.hasArg();
		OptionBuilder.withType(String.class);
		options.addOption(OptionBuilder.create("j"));

		// add option
		OptionBuilder.withArgName("SUBDIRS");
		OptionBuilder.withLongOpt("subdirs");
		OptionBuilder.withDescription("Set the total amount of Subdirectories");
		OptionBuilder.hasArg();
		OptionBuilder.withType(String.class);
		options.addOption(OptionBuilder.create("s"));

		// add option
		OptionBuilder.withArgName("SUBDIRLEN");
		OptionBuilder.withLongOpt("subdirlen");
		OptionBuilder.withDescription("Subdirlength");
		OptionBuilder.hasArg();
		OptionBuilder.withType(String.class);
		options.addOption(OptionBuilder.create("sl"));

		// add option
		OptionBuilder.withArgName("FILEEXTENSION");
		OptionBuilder.withLongOpt("fileextension");
		OptionBuilder.withDescription("File extension of the mail");
		OptionBuilder.hasArg();
		OptionBuilder.withType(String.class);
		options.addOption(OptionBuilder.create("fe"));

		// add option
		OptionBuilder.withArgName("JOURNALYEAR");
		OptionBuilder.withLongOpt("journalyear");
		OptionBuilder
				.withDescription("Current year to determine the current.journal");
		OptionBuilder.hasArg();
		OptionBuilder.withType(String.class);
		options.addOption(OptionBuilder.create("jy"));

		// add option
		OptionBuilder.withLongOpt("help");
		OptionBuilder.withDescription("print this description");
		options.addOption(OptionBuilder.create("h"));

		// add option
		OptionBuilder.withArgName("DELETEORPHANS");
		OptionBuilder.withLongOpt("deleteorphans");
		OptionBuilder.withDescription("Delete orphan entries from index");
		options.addOption(OptionBuilder.create("Do"));

		// add option
		OptionBuilder.withLongOpt("INDEX-DELETE");
		// The long name is the upper-case INDEX-DELETE, while getParameters checks this option
		// through its short name id.
		OptionBuilder
				.withDescription("Delete only index entry without checking repo");
		options.addOption(OptionBuilder.create("id"));
	}

	public CommandLine parseOptions(String[] args) {
		CommandLine cmdl = null;

		// try to parse the commandline
		try {
			// The third argument makes parsing stop at the first token that is not a known option,
			// leaving it and everything after it as plain arguments instead of raising an error.
			cmdl = parser.parse(options, args, true);
		} catch (ParseException pe) {
			LOGGER.error("Commandline Parameters cannot be parsed", pe);
			// Returns null when parsing fails, for example when -i is given without a value, so
			// callers must check the result before passing it to getParameters, which reads cmdl
			// directly.
			return null;
		}
		return cmdl;
	}

	public void getParameters(CommandLine cmdl) {

		// Help is handled first and ends the JVM, so none of the parameters below are set when -h
		// is present.
		if (cmdl.hasOption("h")) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("java -jar benno-archive-tool.jar", options);
			Runtime.getRuntime().exit(0);
		} else {

			// parse the parameters
			if (cmdl.hasOption("i")) {
				// getParsedOptionValue converts through the String type set on the option, and
				// toString feeds that value to the File constructor.
				try {
					// set the indexpath for the commandlineparameters

					commandLineParameters.setIndexPath(new File((cmdl
							.getParsedOptionValue("i")).toString()));
				} catch (ParseException pe) {
					LOGGER.error(
							"Index path does not exist or was not specified",
							pe);
				}
			} else {
				commandLineParameters.setIndexPath(new File(
						"/srv/benno/archive/index"));
			}
			LOGGER.info("Index path is : " + commandLineParameters.getIndexPath());

			if (cmdl.hasOption("r")) {
				try {

					commandLineParameters.setRepoPath(new File((cmdl
							.getParsedOptionValue("r")).toString()));
				} catch (ParseException pe) {
					LOGGER.error("Repo path does not exist or was not specified", pe);
				}
			} else {
				commandLineParameters.setRepoPath(new File(
						"/srv/benno/archive/repo"));
			}
			LOGGER.info("Repo path is : " + commandLineParameters.getRepoPath());


			if (cmdl.hasOption("j")) {
				try {
					commandLineParameters.setJournalPath(new File((cmdl
							.getParsedOptionValue("j")).toString()));
				} catch (ParseException pe) {
					LOGGER.error(
							"Journal path does not exist or was not specified",
							pe);
				}
			} else {
				// The journal path falls back to the repo path, so the repo block above must run
				// first; with neither -r nor -j, both end up as /srv/benno/archive/repo.
				commandLineParameters
						.setJournalPath(commandLineParameters.getRepoPath());
			}
			LOGGER.info("Journal path is : "
					+ commandLineParameters.getJournalPath());

			// The mail id and the mail list are read only when the index directory exists on disk;
			// otherwise -m and --maillist are silently ignored.
			if (commandLineParameters.getIndexPath().exists()) {

				if (cmdl.hasOption("m")) {
					try {
						commandLineParameters.setMail(cmdl
								.getParsedOptionValue("m").toString());
						LOGGER.info("MailID is "
								+ commandLineParameters.getMail());
					} catch (ParseException pe) {
						LOGGER.error("MailID is missing", pe);
					}
				}

				if (cmdl.hasOption("maillist")) {
					try {
						// The cast to String holds because the option was registered with
						// withType(String.class).
						commandLineParameters.setMailList(new File(
								(String) cmdl.getParsedOptionValue("maillist")));

						LOGGER.info("Text file with MailIDs was transferred");

					} catch (ParseException pe) {
						LOGGER.error("Text file with MailIDs is missing", pe);
					}
				}
			}
			if (cmdl.hasOption("s")) {
				try {
					// For -s 4, parseInt gives 4 and replaces the default 3; for -s four, the
					// NumberFormatException is caught and logged, and the default 3 remains.
					commandLineParameters.setSubDirs(Integer.parseInt(cmdl
							.getParsedOptionValue("s").toString()));
				} catch (ParseException | NumberFormatException pe) {
					LOGGER.error("Subdir value is not a number", pe);
				}
			}
			LOGGER.info("Number of subdirs are : "
					+ commandLineParameters.getSubDirs());

			if (cmdl.hasOption("sl")) {
				try {
					commandLineParameters.setSubDirLen(Integer.parseInt(cmdl
							.getParsedOptionValue("sl").toString()));
				} catch (ParseException | NumberFormatException pe) {
					LOGGER.error("Subdir length value is not a number", pe);
				}
			}
			LOGGER.info("Length of subdirs is : "
					+ commandLineParameters.getSubDirLen());

			if (cmdl.hasOption("fe")) {
				try {
					commandLineParameters.setFileExtension(cmdl
							.getParsedOptionValue("fe").toString());
				} catch (ParseException pe) {
					LOGGER.error("File extension is not a valid value", pe);
				}
			}
			LOGGER.info("File extension is : "
					+ commandLineParameters.getFileExtension());

			if (cmdl.hasOption("tk")) {
				// The tag key is accepted only as the exact word invisible; any other value logs
				// an error and ends the program with status 0. getOptionValue supplies the raw
				// string for this comparison, and getParsedOptionValue supplies the value that is
				// stored.
				if (cmdl.getOptionValue("tk").equals("invisible")) {
					try {
						commandLineParameters.setTagKey(cmdl
								.getParsedOptionValue("tk").toString());
						LOGGER.info("Tag key name is: "
								+ commandLineParameters.getTagKey());
					} catch (ParseException pe) {
						LOGGER.error("Tag key name is missing", pe);
						System.exit(0);
					}

					// -tv is only looked at inside the -tk branch, so a tag value given without a
					// tag key has no effect.
					if (cmdl.hasOption("tv")) {
						if (cmdl.getOptionValue("tv").equals("1")
								|| cmdl.getOptionValue("tv").equals("0")) {
							try {
								commandLineParameters.setTagValue(cmdl
										.getParsedOptionValue("tv").toString());
								LOGGER.info("Tag Value is: "
										+ commandLineParameters.getTagValue());
								// A valid tag value of 1 or 0 also turns on the same force-delete
								// flag that -f sets.
								commandLineParameters.setForceDelete(true);
							} catch (ParseException pe) {
								LOGGER.error("Tag value is missing", pe);
								System.exit(0);
							}
						} else {
							LOGGER.error("Tag value for invisible must be 1 or 0");
							// Any tag value other than 1 or 0, for example 2, ends the program
							// with status 0 before the remaining options are read.
							System.exit(0);

						}
					}
				} else {
					LOGGER.error("Tag key name must be invisible");
					System.exit(0);
				}
			}

			if (cmdl.hasOption("jy")) {
				try {
					// Same pattern as -s: a non-numeric year is logged and leaves whatever year
					// CommandLineParameters already held.
					commandLineParameters.setJournalYear(Integer.parseInt(cmdl
							.getParsedOptionValue("jy").toString()));
				} catch (ParseException | NumberFormatException pe) {
					LOGGER.error("Journal year is not a number", pe);
				}
			}
			LOGGER.info("Current journal is in year box : "
					+ commandLineParameters.getJournalYear());

			// -md switches the retention basis to the string Date; without it the logged value is
			// whatever CommandLineParameters already holds.
			if (cmdl.hasOption("md")) {
				// Change retention period parameter to Date
				commandLineParameters.setIndexOrMailDate("Date");
			}
			LOGGER.info("Take as retention period parameter "
					+ commandLineParameters.getIndexOrMailDate()
					+ ", if deletion is active");

			// Force delete may already be on from a valid -tv, so -f only ever turns it on, never
			// off.
			if (cmdl.hasOption("f")) {
				// enable force delete
				commandLineParameters.setForceDelete(true);
				LOGGER.info("Delete mail/s without checking retention period is enabled");
			}
			
			if (cmdl.hasOption("D")) {
				String input;
				Scanner s = new Scanner(System.in);
				// The prompt repeats until the next whitespace-separated token is exactly delete.
				// The word exit ends the program, and any other word, for example yes, just prints
				// the prompt again.
				do {
					System.out.print("Are you sure you want to delete the selected mails from the archive? You do this at your own risk. Type the word delete and press enter, or type exit and leave the program: ");
					input = s.next();
					if (input.equals("exit")) {
						LOGGER.info("Close the program");
						System.exit(0);
					}
				} while (!input.equals("delete"));
				// enable delete mail
				commandLineParameters.setDelete(true);
				LOGGER.info("Delete mail/s is enabled");
			}
			
			// Index-delete mode is set independently of -D; this method does not require the two
			// to appear together.
			if (cmdl.hasOption("id")) {
				// enable index delete (no check in repo)
				commandLineParameters.setIndexDelete(true);
				LOGGER.info("Index-delete mode enabled");
			}
		}
	}

	/**
	 * Returns the shared instance, so calling this before getParameters yields only the
	 * constructor defaults.
	 */
	public CommandLineParameters getCommandLineParameters() {
		return commandLineParameters;
	}

	/**
	 * Exposes the registered options so callers can print usage themselves, for instance after
	 * parseOptions returns null.
	 */
	public Options getOptions() {
		return options;
	}
}
