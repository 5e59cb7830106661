/*
 * Command-line tool that turns options into a license and writes it with LicenseManager. main
 * parses the arguments into a CliConfig. generateLicense then resolves the customer uid, builds
 * the License and hands it, together with the key file paths, to LicenseManager to write the
 * target file. Finally main prints the license. Any parse or validation error in parseCli prints a
 * message and ends the process with status 1, so generateLicense only sees a config that passed
 * those checks. The single positional argument is the output file path.
 */
package com.daldatix.license;

import com.daldatix.license.cli.CliConfig;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * 
 * Daldatix license generator. Builds a license from the customer's challenge code
 * and writes it to a license file.
 * 
 * 
 */
public class LicenseGenerator {
	public static final String CUSTOMER_NAME = "customerName";
	private static final String CHALLENGE = "challenge";
	private static final String STANDARD_DEVICE_COUNT = "devices";
	private static final String SPECIAL_DEVICE_COUNT = "specialDevices";
	private static final String EXPIRATION_DATE = "expirationDate";
	private static final String PUBLIC_KEY = "publicKey";
	private static final String PRIVATE_KEY = "privateKey";
	private static final String LICENSE_TYPE = "licenseType";
	/**
	 * Five hex groups of 8-4-4-4-12 with each dash optional. It is matched against the whole
	 * string, so a 36-character dashed uuid and a 32-character bare hex string both qualify.
	 */
	private static final String UUID_REGEX = "[a-fA-F0-9]{8}-?[a-fA-F0-9]{4}-?[a-fA-F0-9]{4}-?[a-fA-F0-9]{4}-?[a-fA-F0-9]{12}";
	HelpFormatter formatter = new HelpFormatter();

	Options options = new Options();
	CommandLineParser parser = new DefaultParser();
	{
		// Every option except specialDevices and -r is marked required. DefaultParser therefore
		// throws MissingOptionException when one is absent, and parseCli reports it.
		options.addOption(Option.builder(PUBLIC_KEY).argName("public key file").desc("public key used for license gen").required().hasArg().build());
		options.addOption(Option.builder(PRIVATE_KEY).argName("private key file").desc("private key used for license gen").required().hasArg().build());
		options.addOption(Option.builder(CUSTOMER_NAME).argName("name").desc("customer name").required().hasArg().build());
		options.addOption(Option.builder(CHALLENGE).argName("challenge").desc("challenge code").required().hasArg().build());
		options.addOption(Option.builder(STANDARD_DEVICE_COUNT).argName("standard devices count").desc("number of devices").required().hasArg().build());
		options.addOption(Option.builder(SPECIAL_DEVICE_COUNT).argName("special devices count").desc("number of devices").optionalArg(true).hasArg().build());
		options.addOption(Option.builder(LICENSE_TYPE).argName("[trial|standard|enterprise]").desc("license type").required().hasArg().build());
		options.addOption(Option.builder(EXPIRATION_DATE).argName("YYYY/MM/DD").desc("License Expiration date (in YYYY/MM/DD format)").required().hasArg().build());
		options.addOption(Option.builder("r").desc("replace license file if exists").optionalArg(true).build());
	}
	
	/**
	 * Prints the usage of this class to standard-out and exits
	 */
	public void usage() {
		formatter.printHelp("LicenseGen <filename>",options);
		// Exits the JVM, so no caller continues past a usage() call. parseCli relies on this to
		// skip the code after each failed check.
		System.exit(1);
	}

	public static void main(String[] args) throws GeneralSecurityException, IOException {
		LicenseGenerator gen = new LicenseGenerator();
		CliConfig config = gen.parseCli(args);
		License license = generateLicense(config);
		System.out.println("License generated succesfully. License details:");
		System.out.println(license.print());
	}

	/**
	 *
	 * @param config Command Line Configuration parameters
	 * @return The generated license
	 * @throws GeneralSecurityException
	 * @throws IOException
     */
	public static License generateLicense(CliConfig config) throws GeneralSecurityException, IOException {
		LicenseManager licenseManager = new LicenseManager(config.publicKey, config.privateKey);

		// If the challenge is a uuid (dashes optional), use it as a raw uuid,
		// otherwise decrypt it using the private key
		String customerUid;
		// Any challenge that is not uuid-shaped goes to LicenseManager to be decrypted.
		if (config.challenge.matches(UUID_REGEX)) {
			customerUid = config.challenge;
		}
		else {
			customerUid = licenseManager.decryptChallengeCode(config.challenge);
		}

		License license = License.builder()
				.customerName(config.customerName)
				.customerUid(customerUid)
				.licenseType(config.licenseType)
				.numberOfSimpleDevices(config.standardDevices)
				.numberOfSpecialDevices(config.specialDevices)
				.licenseExpiration(config.expirationDate)
				.build();

		// Uses the path as typed, so a relative path resolves against the working directory.
		licenseManager.generateLicenseToFile(license,new File(config.licenseFile));
		return license;
	}

	public CliConfig parseCli(String [] argv) {
		CliConfig config = new CliConfig();

		// parse the command line arguments
		try {
			CommandLine line = parser.parse( options, argv );
			// Without a positional filename the process exits here, which keeps the later
			// getArgs()[0] in bounds.
			if (line.getArgs().length == 0) {
				this.usage();
			}

			if (line.hasOption(CUSTOMER_NAME)) {
				config.customerName = line.getOptionValue(CUSTOMER_NAME);
			}
			if (line.hasOption(CHALLENGE)) {
				config.challenge = line.getOptionValue(CHALLENGE);
			}
			if (line.hasOption(STANDARD_DEVICE_COUNT)) {
				String devices = line.getOptionValue(STANDARD_DEVICE_COUNT);
				// Rejects signs, spaces and an empty string. A digit string above
				// Integer.MAX_VALUE still passes, and Integer.valueOf then throws
				// NumberFormatException out of this method.
				if (!devices.matches("\\d+"))
				{
					System.err.println("devices parameter must be a number");
					this.usage();
				}
				config.standardDevices = Integer.valueOf(devices);
			}
			if (line.hasOption(SPECIAL_DEVICE_COUNT)) {
				String devices = line.getOptionValue(SPECIAL_DEVICE_COUNT);
				if (!devices.matches("\\d+"))
				{
					System.err.println("devices parameter must be a number");
					this.usage();
				}
				config.specialDevices = Integer.valueOf(devices);
			}
			if(line.hasOption(EXPIRATION_DATE)){
				String expirationDateStr = line.getOptionValue(EXPIRATION_DATE);
				// This format differs from License's yyyy-MM-dd storage format. SimpleDateFormat
				// is lenient by default, so out-of-range fields roll over instead of failing:
				// month 13 becomes January of the next year. Only text that cannot be parsed at
				// all raises the java.text.ParseException caught below.
				SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
				config.expirationDate = format.parse(expirationDateStr);
			}
			if (line.hasOption(LICENSE_TYPE)) {
				// Uppercased first, so trial, Trial and TRIAL all select LicenseType.TRIAL.
				String licenseType = line.getOptionValue(LICENSE_TYPE).toUpperCase();
				try {
					config.licenseType = LicenseType.valueOf(licenseType);
				}
				catch (IllegalArgumentException e) {
					System.err.println("Illegal license type " + licenseType);
					this.usage();
				}
			}
			if (line.hasOption(PRIVATE_KEY)) {
				config.privateKey = line.getOptionValue(PRIVATE_KEY);
			}
			if (line.hasOption(PUBLIC_KEY)) {
				config.publicKey = line.getOptionValue(PUBLIC_KEY);
			}
			if(line.hasOption('r')){
				config.replaceExisting = true;
			}

			String licenseFilePath = line.getArgs()[0];
			// The absolute form is used only for the checks below, so getParentFile is not null
			// for a bare filename. The path stored in config stays as typed.
			File licenseFile = new File(licenseFilePath).getAbsoluteFile();
			//To ensure that a user will not overwrite existing license file accidentally, we're making them explicitly define that they want to override existing file with "-r"
			if(licenseFile.exists() && !config.replaceExisting){
				System.err.println("license file ["+ licenseFilePath +"] exists but override flag (-r) is not defined.");
				System.exit(1);
			}
			//To make sure we can write to the file once created
			if(!licenseFile.exists() && !licenseFile.getParentFile().canWrite()){
				//If the license file doesn't exist, we'll look if we're able to create it in the directory chosen
				System.err.println("license file path [" + licenseFilePath + "] is not writable.");
				System.exit(1);
			}
			config.licenseFile = licenseFilePath;
		} catch (MissingOptionException moe){
			// getMissingOptions returns a raw List, hence the Object loop variable.
			for(Object opt : moe.getMissingOptions()){
				System.err.println("Required option is missing: " + opt);
			}
			this.usage();
		} catch (ParseException e) {
			System.err.println(e.getMessage());
			this.usage();
		} catch (java.text.ParseException e) {
			System.err.println(e.getMessage());
			this.usage();
		}
		// Reached only after a successful parse, since every catch branch ends in usage() and
		// exits.
		return config;
	}
}
