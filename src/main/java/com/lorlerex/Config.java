/*
 * Loads one INI file through ini4j into a lazily created shared instance and lets callers read
 * values by section and key as text, int or double. The file path comes from the config system
 * property, with a built-in default path. The first call to any of the three static getters parses
 * the file, and later calls reuse the parsed copy. Three static helpers also report the current
 * time.
 */
package com.lorlerex;

import java.io.File;
import java.util.Calendar;
import java.util.Properties;

import org.ini4j.Wini;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Config {
	private Properties configFile;
	private Wini ini;
	private static Config instance;
	/**
	 * Resolved once, when the single instance is built, so changing the system property afterwards
	 * has no effect.
	 */
	private String configFileName=System.getProperty("config", "/var/www/java/config.ini");
	private final Logger logger;
	
	/**
	 * Private, so the static getters below are the only way an instance comes into being.
	 */
	private Config() {
		logger = LoggerFactory.getLogger(this.getClass().getName());
		try {
        	// The whole file is parsed here, and each later lookup reads from memory, not from
        	// disk.
        	ini = new Wini(new File(configFileName));
        	
		} catch (Exception e) {
            e.printStackTrace();
		} 
	}
    /**
     * Reads a value from the ini file
     *
     * @return String
     */
    private String getValue(String setting, String value) {
    	return ini.get(setting, value);
    }
    private int getIntValue(String setting, String value) {
    	return ini.get(setting, value, int.class);
    }
    private double getDoubleValue(String setting, String value) {
    	return ini.get(setting, value, double.class);
    }
    /**
     * Gets the value for the specified property
     *
     * @return String
     */
    public static String getProperty(String setting, String value) {
        // Only the first call builds the instance; every later call of any getter reuses it.
        if(instance == null) {
            instance = new Config();
        }
        return instance.getValue(setting, value);
    }
    public static int getIntProperty(String setting, String value) {
        if(instance == null) {
            instance = new Config();
        }
        return instance.getIntValue(setting, value);
    }
    public static double getDoubleProperty(String setting, String value) {
        if(instance == null) {
            instance = new Config();
        }
        return instance.getDoubleValue(setting, value);
    }
    /**
   	 * Get the current time in epoch milliseconds.
   	 *
   	 * @return current time
   	 */
   	public static long getTime() {
   		Calendar calendar = Calendar.getInstance();
   		return calendar.getTimeInMillis();

   	}
   	/**
   	 * Get the current date and time as text.
   	 *
   	 * @return current date
   	 */
   	public static String getDate() {
   		Calendar calendar = Calendar.getInstance();
   		// Calendar's Date text is in the JVM's default time zone.
   		return calendar.getTime().toString();

   	}
    /**
     * Gives the same epoch-millisecond value as getTime.
     */
    public static long getTimestamp() {
        return System.currentTimeMillis(); 
    }
}
