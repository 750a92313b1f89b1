/*
 * Reads and writes Java properties files, including two fixed files under the evvinia home folder
 * located through BaseUtil.getRelativeFilePath. Every read or write replaces the shared static
 * prop with a fresh object, so after any call it holds only the last file touched. Writers first
 * load the existing entries, overlay the new ones and store the whole set back, so keys they do
 * not name are kept.
 */
package com.evvinia.aipmis.manager.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class Manager_PropertiesUtil {
	public static Properties prop = new Properties();
	private static String filepath;
	private static String rejcodeExp ="";

	public static Properties readProp(final String filepath) {
		// Errors are only printed, so a missing or unreadable file yields an empty or partly
		// loaded object.
		prop = new Properties();
		try (FileInputStream in = new FileInputStream(filepath)) {
			prop.load(in);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return prop;
	}

	public static void writeProp(final Properties properties,
			final String filepath) {
		try {
			// Loading before opening the output stream matters: FileOutputStream truncates the
			// file, so a failed read must stop the write first.
			prop = readExisting(filepath);
			final Enumeration<?> enu = properties.propertyNames();
			while (enu.hasMoreElements()) {
				final String key = (String) enu.nextElement();
				prop.setProperty(key, properties.getProperty(key));
			}
			try (FileOutputStream out = new FileOutputStream(filepath)) {
				prop.store(out, "");
			}
		} catch (final IOException | IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The entries a writer keeps, none for a new file. A file that can't be read whole throws, so the
	 * writer stores nothing and the file keeps all its entries.
	 */
	private static Properties readExisting(final String filepath) throws IOException {
		final Properties existing = new Properties();
		if (new File(filepath).exists()) {
			try (FileInputStream in = new FileInputStream(filepath)) {
				existing.load(in);
			}
		}
		return existing;
	}

	public static String readValue(final String key, final String filepath) {
		String val = "";
		prop = new Properties();
		try (FileInputStream in = new FileInputStream(filepath)) {
			prop.load(in);
			// A key absent from the file gives null, while a file that fails to open or load gives
			// an empty string.
			val = prop.getProperty(key);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return val;
	}

	public static void writeValue(final String key, final String value,
			final String filepath) {
		try {
			prop = readExisting(filepath);
			prop.setProperty(key, value);
			try (FileOutputStream out = new FileOutputStream(filepath)) {
				prop.store(out, "");
			}
		} catch (final IOException | IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public static String readSystemValue(String key,Class<?>  cls){
 		
		filepath = BaseUtil.getRelativeFilePath("evvinia-system.properties");
		return Manager_PropertiesUtil.readValue(key, filepath);
		
		
	}
	public static String readRejcodeValue(String key,Class<?>  cls){
		filepath = BaseUtil.getRelativeFilePath("evvinia-rejcode.properties");
		try {
			rejcodeExp= Manager_PropertiesUtil.readValue(key, filepath);
			// A null value from readValue throws NullPointerException here, and both it and an
			// empty value fall to the catch, which returns the fixed fallback text.
			if(rejcodeExp.equals("")){
			    throw new Exception();
			}else{
				return rejcodeExp;
			}
		} catch (Exception e) {
			return "未知错误";
		}
		
 	}
	
}
