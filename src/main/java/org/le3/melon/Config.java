/*
 * Keeps the process-wide configuration in static fields. The properties file is melon.conf in the
 * working directory unless setConfigFile was called first. It is loaded on the first
 * getConfiguration with auto-save on, so each setProperty is written back. The data directory
 * comes from melon.data.dir, defaulting to .Melon under the user's home.
 */
package org.le3.melon;

import java.io.File;

import org.apache.commons.configuration.PropertiesConfiguration;

public class Config {

	private static PropertiesConfiguration configuration = null;
	private static File dataDir = null;
	private static File configFile = null;

	public synchronized static File getDataDir() {
		if (dataDir == null) {
			getConfiguration().setProperty("melon.data.dir", getConfiguration().getString("melon.data.dir", new File(new File(System.getProperty("user.home")), ".Melon").toString()));
			setDataDir(new File(getConfiguration().getString("melon.data.dir")));
		}
		return dataDir;
	}

	public synchronized static void setDataDir(File dir) {
		dataDir = dir;
	}

	public synchronized static PropertiesConfiguration getConfiguration() {
		// setConfigFile must run before the first getConfiguration call; once loaded, the
		// configuration stays tied to that file.
		if (getConfigFile() == null)
			setConfigFile(new File("melon.conf"));

		// If loading throws, the exception is dropped and null is returned, and the next call
		// tries to load again.
		if (configuration == null)
			try {
				System.out.println("Load config file: " + getConfigFile());
				configuration = new PropertiesConfiguration(getConfigFile());
				configuration.setHeader(Information.server);
				configuration.setAutoSave(true);
			} catch (Exception e) {
			}

		return configuration;
	}

	public synchronized static void setConfiguration(PropertiesConfiguration config) {
		configuration = config;
	}

	public static File getConfigFile() {
		return configFile;
	}

	public static void setConfigFile(File file) {
		configFile = file;
	}

}
