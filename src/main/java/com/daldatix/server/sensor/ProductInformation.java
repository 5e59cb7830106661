package com.daldatix.server.sensor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * This class provides basic information about the product we are running. This is read from the version.properties resource on the
 * classpath.
 * 
 *
 */
public class ProductInformation {

	public static final String VERSION_PROP_FILE = "version.properties";
	/**
	 * This marker is cached as if it were a real value, so a failed read is not retried.
	 */
	private static final String FAILED_READING_VERSION = "FAILEDFETCHINGVERSION";

	private static String version = null;
	private static String gitSha1 = null;
	private static String buildDate = null;
	private static String buildNumber = null;

	/**
	 * Get version.
	 * 
	 * @return version.
	 */
	public static synchronized String getVersion() {
		// The value is cached after the first read. Because the methods are synchronized,
		// concurrent first calls read the resource only once per field.
		if (version == null) {
			version = getPropertyByName("application.version", FAILED_READING_VERSION);
		}
		return version;
	}

	/**
	 * Get the GIT sha1 used to compile this version of ILS.
	 * 
	 * @return the GIT sha1 used to compile this version of ILS.
	 */
	public static synchronized String getGitSha1() {
		if (gitSha1 == null) {
			gitSha1 = getPropertyByName("application.revision", FAILED_READING_VERSION);
		}
		return gitSha1;
	}

	/**
	 * Get the build date as stored in the version.properties file.
	 * 
	 * @return the build date as stored in the version.properties file.
	 */
	public static synchronized String getBuildDate() {
		if (buildDate == null) {
			buildDate = getPropertyByName("application.buildDate", FAILED_READING_VERSION);
		}
		return buildDate;
	}

	/**
	 * Get the build number as stored in the version.properties file, falling back to the GIT sha1.
	 * 
	 * @return the build number as stored in the version.properties file.
	 */
	public static synchronized String getBuildNumber() {
		if (buildNumber == null) {
			// If the property is absent, the build number falls back to the git sha1, which may
			// itself be the failure marker.
			buildNumber = getPropertyByName("application.buildNumber", getGitSha1());
		}
		return buildNumber;
	}

	private static String getPropertyByName(String propertyName, String defVal) {
		String retVal = null;
		InputStream inputStream = ProductInformation.class.getClassLoader().getResourceAsStream(VERSION_PROP_FILE);
		Properties p = new Properties();
		try {
			// If version.properties is missing, inputStream is null and the default value
			// is returned.
			if (inputStream == null) {
				return defVal;
			}
			p.load(inputStream);
			retVal = p.getProperty(propertyName, defVal);
		} catch (IOException e) {
			retVal = defVal;
		} finally {
			IOUtils.closeQuietly(inputStream);
		}

		return retVal;
	}

	public static String getVersionWithGitSha1() {
		// Example: version 1.2, build 45, date D and sha abc give "1.2 build 45.D (abc)".
		return getVersion() + " build " + getBuildNumber() + "." + getBuildDate() + " (" + getGitSha1() + ")";
	}

	public static String getVersionWithBuildNumber() {
		return getVersion() + " build " + getBuildNumber() + "." + getBuildDate();
	}

}
