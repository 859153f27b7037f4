/*
 * Command-line tool that reads a license file and prints the result of each check. An Evaluation
 * license is checked for expiry and any other type against the installed build, and then every
 * license is checked against the given host info and address. A failed check is only printed and
 * the next one still runs; only missing arguments end the process early.
 */
package de.brametor.mailarchive;

import de.brametor.mailarchive.utils.ILicense;
import de.brametor.mailarchive.utils.License;
import de.brametor.mailarchive.utils.LicenseException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class LicenseCheck {

	public static void main(String[] args) throws ParseException {

		String licenseFile = "";
		String hostInfo = "";
		String address = "";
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
		options.addOption("f", true, "license file");
		options.addOption("i", true, "host info string");
		options.addOption("a", true, "host address");
		options.addOption("d", true, "date to check (YYYY-MM-DD)");

		CommandLineParser parser = new PosixParser();
		// A parse failure leaves main through its declared ParseException.
		CommandLine cmd = parser.parse(options, args);

		// gibt Hilfe aus wenn help Parameter angegeben
		if (cmd.hasOption("h")) {
			// Help is printed but processing goes on, so -h alone still ends with exit code 2 for
			// the missing license file.
			System.out.print(getHelp());
		}

		if (cmd.hasOption("f")) {
			licenseFile = cmd.getOptionValue("f");
		} else {

			System.err.print("Lizenz-Datei wurde nicht angegeben.\n");
			System.err.print(getHelp());
			// Each missing required option prints its own message and the usage line, then exits
			// with code 2.
			Runtime.getRuntime().exit(2);
		}

		if (cmd.hasOption("i")) {
			// trim, da der Host-Info String mit Leerzeichen
			// angegeben werden kann
			hostInfo = cmd.getOptionValue("i").trim();
		} else {

			System.err
					.print("Host-Info String wurde nicht angegeben.\n");
			System.err.print(getHelp());
			Runtime.getRuntime().exit(2);
		}

		if (cmd.hasOption("d")) {
			cmd.getOptionValue("d").trim();
		} else {

			System.err
					.print("Prüf-Datum wurde nicht angegeben.\n");
			System.err.print(getHelp());
			Runtime.getRuntime().exit(2);
		}

		if (cmd.hasOption("a")) {
			address = cmd.getOptionValue("a").trim();
		} else {

			System.err.print("IP-Adresse des Hosts wurde nicht angegeben.\n");
			System.err.print(getHelp());
			Runtime.getRuntime().exit(2);
		}

		System.out.println("Prüfe Lizenz: " + licenseFile);

		// TODO: ggf. noch Überprüfung auf Protected Plugins mit aufnehmen
		try {
			ILicense bennoLicense = new License(licenseFile);
			// The type comparison is exact and case-sensitive; any type other than exactly
			// "Evaluation" is checked against the build instead of for expiry.
			if (bennoLicense.getType().equals("Evaluation")) {
				System.out.println("Lizenztyp: Evaluation");
				try {
					bennoLicense.checkExpire();
				} catch (LicenseException ex) {
					System.out.println("FEHLER - Lizenz ist abgelaufen: "
							+ ex.getMessage());
				}
			} else {
				try {
					bennoLicense.checkBuild();
				} catch (LicenseException ex) {
					System.out
							.println("FEHLER - Lizenz ist für die installierte Version ungültig: "
									+ ex.getMessage());
				}
			}
			// The host check runs whatever the expiry or build check reported, since those
			// failures are only printed.
			try {

				bennoLicense.checkValid(hostInfo, address);
			} catch (LicenseException ex) {
				System.out.println("FEHLER - Lizenz ist für diesen Host ungültig: "
						+ ex.getMessage());
			}
		} catch (Exception ex) {
			// Reached when reading the license file fails, or when anything other than a
			// LicenseException is thrown; no further checks run after this.
			System.out.println("FEHLER - Kann Lizenz nicht prüfen: "
					+ ex.getMessage());
		}
	}

	public static String getHelp() {
		String help = "Aufruf: benno-licensecheck -f <license file> -i <host-info> -d <YYYY-MM-DD>\n";
		return help;
	}
}
