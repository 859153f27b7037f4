/*
 * Command-line tool that builds a license key. It validates the options, then joins the value of
 * License.getIntSec() with the host info or instance ID, expiry date, type, licensee, mail domain,
 * mailbox count and optional plugin, using underscores between them. The joined string is encoded
 * with License.encodeString, and the key is printed together with the plain fields. A missing
 * option exits with code 2, an unparseable date with 3, and a bad host info with 4 or 5.
 */
package de.brametor.mailarchive;

import de.brametor.mailarchive.utils.License;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class LicenseGenerator {

	public static void main(String[] args) throws ParseException {
		String licenseType = "";
		// Host-Info oder Instance-ID
		String hostOrInstanceId = "";
		// Ablauf-Datum der Lizenz
		String expires = "never";
		// der String, der die Lizenzdaten enthält
		String inputData = "";
		String licensee = "";
		String mailDomain = "";
		String numMailboxes = "";
		String plugin = "";
		
		// Created before parsing and used only at the end, to encode the joined string.
		License lic = new License();

		/*
		 * Parameter Auswerten
		 */
		if (args.length == 0) {
			System.err.print(getHelp());
			// With no arguments at all it exits with code 1 before any options are parsed.
			Runtime.getRuntime().exit(1);
		}

		Options options = new Options();

		// Optionen mit not null festlegen
		options.addOption("h", false, "print help");
		options.addOption("l", true, "licensee name");
		options.addOption("t", true, "license type (Evaluation|<Benno-$flavor>)");
		options.addOption("i", true, "host info string");
		options.addOption("e", true, "exires (YYYY-MM-DD)");
		options.addOption("m", true, "primary maildomain");
		options.addOption("n", true, "number of mailboxes");
		options.addOption("a", true, "instance id");
		options.addOption("p", true, "plugin");

		CommandLineParser parser = new PosixParser();
		CommandLine cmd = parser.parse(options, args);

		// gibt Hilfe aus wenn help Parameter angegeben
		if (cmd.hasOption("h")) {
			// Help is printed but parsing goes on, so -h alone still exits with code 2 because the
			// licensee is missing.
			System.out.print(getHelp());
		}

		if (cmd.hasOption("l")) {
			licensee = cmd.getOptionValue("l").trim();
		} else {
			System.err
							.print("Lizenznehmer nicht angegeben.\n");
			System.err.print(getHelp());
			Runtime.getRuntime().exit(2);
		}
		
		if (cmd.hasOption("t")) {
			licenseType = cmd.getOptionValue("t").trim();
		} else {
			System.err
							.print("Lizenztyp wurde nicht angegeben.\n");
			System.err.print(getHelp());
			Runtime.getRuntime().exit(2);
		}
		
		String descriptionHostOrInstanceIdText = "";
	
		// Exactly one of -i and -a must be given; giving both or neither falls through to the
		// error branch with exit code 2.
		if (cmd.hasOption("i") && !cmd.hasOption("a")) {
			hostOrInstanceId = cmd.getOptionValue("i").trim();
			
			// Host info must have the form address/FQDN; only the first two slash-separated parts
			// are examined.
			String[] addrHost = hostOrInstanceId.split("/");
			
			// FQDN muss . beinhalten (Domain)
			if (addrHost.length < 2 || addrHost[1].indexOf(".") == -1) {
				// Exit 4 when there is no slash or the part after it has no dot; for example
				// "host" and "addr/mailhost" both end here.
				System.err
				.print("Hostname ist kein FQDN.\n");
				Runtime.getRuntime().exit(4);			
			}
			
			// An address beginning with "127." counts as loopback and ends with exit 5.
			if (addrHost[0].startsWith("127.")) {
				System.err
				.print("IP-Adresse ist ungueltig, da Loopback-Device.\n");
				Runtime.getRuntime().exit(5);
			}
			
			descriptionHostOrInstanceIdText = "Host-Info:";
		} else if (cmd.hasOption("a") && !cmd.hasOption("i")) {
			// Unlike the host info, the instance ID is not trimmed, so any surrounding spaces
			// become part of the key input.
			hostOrInstanceId = cmd.getOptionValue("a");
			descriptionHostOrInstanceIdText = "Instance-ID:";
		} else {
			System.err
							.print("Host-Info String bzw. Instance-ID wurde nicht angegeben.\n");
			System.err.print(getHelp());
			Runtime.getRuntime().exit(2);
		}

		
		// The date is parsed only to check its format. The parsed value is discarded, and the
		// original string goes into the key. The default "never" never reaches the key, because a
		// missing -e exits here.
		if (cmd.hasOption("e")) {
			expires = cmd.getOptionValue("e").trim();

			try {
				License.getDate4String(expires);
			} catch (java.text.ParseException ex) {
				System.err
						.println("Datum ist nicht im Format \"YYYY-MM-DD\"");
				Runtime.getRuntime().exit(3);
			}
		} else {
			System.err
							.print("End-Datum der Lizenz nicht angegeben.\n");
			System.err.print(getHelp());
			Runtime.getRuntime().exit(2);
		}
		
		if (cmd.hasOption("e")) {
			expires = cmd.getOptionValue("e").trim();

			try {
				License.getDate4String(expires);
			} catch (java.text.ParseException ex) {
				System.err
						.println("Datum ist nicht im Format \"YYYY-MM-DD\"");
				Runtime.getRuntime().exit(3);
			}
		} else {
			System.err
							.print("End-Datum der Lizenz nicht angegeben.\n");
			System.err.print(getHelp());
			Runtime.getRuntime().exit(2);
		}
	
		if (cmd.hasOption("m")) {
			mailDomain = cmd.getOptionValue("m").trim();
		} else {
			System.err
							.print("Primäre Maildomain nicht angegeben.\n");
			System.err.print(getHelp());
			Runtime.getRuntime().exit(2);
		}
		
		if (cmd.hasOption("n")) {
			numMailboxes = cmd.getOptionValue("n").trim();
		} else {
			System.err
							.print("Anzahl der Mailboxen nicht angegeben.\n");
			System.err.print(getHelp());
			Runtime.getRuntime().exit(2);
		}
		
		// The plugin is optional; when it is absent, neither the key input nor the printed block
		// gets a plugin field.
		if (cmd.hasOption("p")) {
			plugin = cmd.getOptionValue("p").trim();
		}
		
		/*
		 * Start mit der Erzeugung der Lizenz
		 */

		inputData = License.getIntSec() + "_" + hostOrInstanceId + "_"
				+ expires + "_" + licenseType + "_" + licensee + "_" + mailDomain + "_"
				+ numMailboxes;

		// The plugin is appended last, so the seven preceding fields keep the same positions
		// whether or not a plugin is given.
		if (cmd.hasOption("p")) {
			inputData = inputData
			+ "_" + plugin;
		}
		
		// The key is computed from the whole joined string, and the lines printed below repeat the
		// inputs as they were given.
		String encodedInfo = lic.encodeString(inputData);

		System.out.println("## Lizenzdaten ###################################");
		System.out.println("Type:" + licenseType);
		// The label is "Host-Info:" or "Instance-ID:", depending on which option was accepted
		// above.
		System.out.println(descriptionHostOrInstanceIdText + hostOrInstanceId);
		System.out.println("Expires:" + expires);
		System.out.println("LicenseKey:" + encodedInfo);
		System.out.println("Licensee:" + licensee);
		System.out.println("PrimaryMaildomain:" + mailDomain);
		System.out.println("Mailboxes:" + numMailboxes);
		if (cmd.hasOption("p")) {
			System.out.println("Plugin:" + plugin);
		}
		System.out.println("##################################################");
	}

	public static String getHelp() {
		String help = "Aufruf: benno-license -t <license type> -l '<licensee>' (-i <IP-Adresse/FQDN> | -a <instance id>) -m <primary maildomain>' -n <number of mailboxes> -p <plugin> -e <YYYY-MM-DD>\n";
		return help;
	}
}
