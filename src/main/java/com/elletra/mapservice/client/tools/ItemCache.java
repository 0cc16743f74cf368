/*
 * Keeps one distribution Xml text per item name in a properties file under the configroot
 * directory. Every call reloads the whole file from disk, so a value stored by one caller is seen
 * by the next reader, and each update writes the whole set back with the new key added or
 * replaced. Both public methods are static and synchronized on the class, so calls in this program
 * run one at a time.
 */
package com.elletra.mapservice.client.tools;

import com.elletra.mapservice.common.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Keeps the Distribution of each item, by item name, in a file under configroot,
 * so that what the socket service stores the desktop reads.
 */
public class ItemCache
{
	/**
	 * Built once when the class loads, so changing configroot later does not move the file.
	 */
	private static final String CACHE_FILE = System.getProperty("configroot") + File.separator
			+ "config" + File.separator + "itemcache.dat";

	/**
	 * A missing file, or one that cannot be read (the error is logged), gives an empty set, so
	 * readers see no entries rather than an error.
	 */
	private static Properties load() {
		Properties cache = new Properties();
		File f = new File(CACHE_FILE);
		if (f.exists()) {
			try (FileInputStream in = new FileInputStream(f)) {
				cache.load(in);
			} catch (IOException e) {
				Logger.log("IOException in ItemCache.load()", e);
			}
		}
		return cache;
	}

	public static synchronized void updateItemCache(String itemName, String distributionXml) {
		Properties cache = load();
		cache.setProperty(itemName, distributionXml);
		// A write failure is only logged, so the caller cannot tell whether the entry was stored.
		try (FileOutputStream out = new FileOutputStream(CACHE_FILE)) {
			cache.store(out, "item distributions");
		} catch (IOException e) {
			Logger.log("IOException in ItemCache.updateItemCache()", e);
		}
	}

	public static synchronized String getItemCache(String name) {
		// A null name returns null without touching the file; an unknown name also returns null.
		return name == null ? null : load().getProperty(name);
	}
}
