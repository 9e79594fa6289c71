/*
 * Holds the user's settings in memory and persists them to a properties file. loadFromFile fills
 * the fields from that file and falls back to defaults when the file or a value is missing or
 * unreadable. save writes the current fields back. The visible-column list is stored on disk as
 * comma-separated integers, and save writes exactly the format that loadFromFile parses.
 */
package org.obrania.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Preferences {
	/**
	 * A relative path, resolved against the current working directory, so the file's location
	 * depends on where the application is started.
	 */
	private static final String DEFAULT_PREFERENCE_FILE = "smistamento.properties";

	/**
	 * Column indices to show, which setVisibleColumn keeps free of duplicates. getVisibleColumns
	 * returns this same list.
	 */
	private List<Integer> visibleColumns = new ArrayList<Integer>();
	private File lastOpenedDir = null;
	private boolean automaticallyDistributeQty = false;
	private String goGasBaseUrl = null;
	private String goGasUsername = null;
	private String goGasPassword = null;

	/**
	 * Read properties file, if exists, and init data
	 */
	public void loadFromFile() {
		Properties props = new Properties();
		FileInputStream preferencesFileInputStream = null;
		try {
			preferencesFileInputStream = new FileInputStream(DEFAULT_PREFERENCE_FILE);
			// Any failure, a missing file included, leaves props empty, so each field below takes
			// its default.
			props.load(preferencesFileInputStream);
		} catch (Exception e) {
			System.out.println("Error while loading preferences, using default values");
		} finally {
			if (preferencesFileInputStream != null) {
				try {
					preferencesFileInputStream.close();
				} catch (IOException e) {
				}
			}
		}

		// Visible columns preference
		if (props.containsKey("visibleColumns")) {
			try {
				// Parsed entries are appended to the current list, so "0,2,5" adds 0, 2 and 5.
				for (String token : props.getProperty("visibleColumns").split(",")) {
					visibleColumns.add(Integer.parseInt(token));
				}
			} catch (Exception e) {
				System.out.println("Error while loading visibleColumns preference, using default value");
				// One bad token discards every entry, including ones already parsed. An empty
				// stored value also lands here, because "".split(",") yields one empty token that
				// parseInt rejects.
				visibleColumns = new ArrayList<Integer>(); // Reset in case of parsing errors
			}
		}

		// lastFileDialogPath
		String lastFileDialogPath = props.getProperty("lastFileDialogPath");
		lastOpenedDir = lastFileDialogPath != null ? new File(lastFileDialogPath) : null;

		// automaticallyDistributeQty
		automaticallyDistributeQty = Boolean.parseBoolean(props.getProperty("automaticallyDistributeQty"));

		// goGasBaseUrl
		goGasBaseUrl = props.getProperty("goGasBaseUrl");

		// goGasUsername
		goGasUsername = props.getProperty("goGasUsername");

		// goGasPassword
		goGasPassword = props.getProperty("goGasPassword");
	}

	/**
	 * Save the preferences data to the configuration file
	 */
	public void save() {
		Properties props = new Properties();
		// A list [1, 3, 5] prints as "[1, 3, 5]" and is stripped down to "1,3,5", while an empty
		// list becomes an empty string.
		props.setProperty("visibleColumns",
				visibleColumns.toString().replace(" ", "").replace("[", "").replace("]", ""));
		// Without a directory the key is left out, and loading then yields null.
		if (lastOpenedDir != null) {
			props.setProperty("lastFileDialogPath", lastOpenedDir.getAbsolutePath());
		}
		props.setProperty("automaticallyDistributeQty", Boolean.toString(automaticallyDistributeQty));
		setProperty("goGasBaseUrl", goGasBaseUrl, props);
		setProperty("goGasUsername", goGasUsername, props);
		setProperty("goGasPassword", goGasPassword, props);

		FileOutputStream preferencesFileOutputStream = null;
		try {
			preferencesFileOutputStream = new FileOutputStream(DEFAULT_PREFERENCE_FILE);
			// store writes only the keys set above, replacing the file's previous contents.
			props.store(preferencesFileOutputStream, "");
		} catch (Exception e) {
			System.out.println("Error while saving preferences");
		} finally {
			if (preferencesFileOutputStream != null) {
				try {
					preferencesFileOutputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Properties is a Hashtable and rejects null keys and values, so null settings are left out of
	 * the file and load reads them back as null.
	 */
	private void setProperty(String key, String value, Properties props) {
		if (key == null || value == null) {
			return;
		}
		props.setProperty(key, value);
	}

	public List<Integer> getVisibleColumns() {
		return visibleColumns;
	}

	public boolean isColumnVisible(Integer visibleColumnIndex) {
		return visibleColumns.contains(visibleColumnIndex);
	}

	public void setVisibleColumn(Integer visibleColumnIndex, boolean visible) {
		if (visibleColumnIndex == null) {
			return;
		} else if (visible) {
			addVisibleColumns(visibleColumnIndex);
		} else {
			removeVisibleColumns(visibleColumnIndex);
		}
	}

	private void addVisibleColumns(Integer visibleColumnIndex) {
		if (!visibleColumns.contains(visibleColumnIndex)) {
			visibleColumns.add(visibleColumnIndex);
		}
	}
	
	private void removeVisibleColumns(Integer visibleColumnIndex) {
		if (visibleColumns.contains(visibleColumnIndex)) {
			// Because the argument is an Integer, this calls remove(Object), which removes the
			// value itself and not the element at that position.
			visibleColumns.remove(visibleColumnIndex);
		}
	}

	public File getLastOpenedDir() {
		return lastOpenedDir;
	}

	public void setLastOpenedDir(File lastOpenedDir) {
		this.lastOpenedDir = lastOpenedDir;
	}

	public boolean isAutomaticallyDistributeQty() {
		return automaticallyDistributeQty;
	}

	public void setAutomaticallyDistributeQty(boolean automaticallyDistributeQty) {
		this.automaticallyDistributeQty = automaticallyDistributeQty;
	}

	public String getGoGasBaseUrl() {
		return goGasBaseUrl;
	}

	public void setGoGasBaseUrl(String goGasBaseUrl) {
		this.goGasBaseUrl = goGasBaseUrl;
	}

	public String getGoGasUsername() {
		return goGasUsername;
	}

	public void setGoGasUsername(String goGasUsername) {
		this.goGasUsername = goGasUsername;
	}

	public String getGoGasPassword() {
		return goGasPassword;
	}

	public void setGoGasPassword(String goGasPassword) {
		this.goGasPassword = goGasPassword;
	}

}
