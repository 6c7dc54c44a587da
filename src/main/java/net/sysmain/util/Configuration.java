/*
 * Loads one classpath properties file into url, user, password, database version, connection type
 * and save encoding. The default instance reads sysconfig, and ConnectionManager creates and
 * caches the named ones.
 */
package net.sysmain.util;

import java.io.InputStream;
import java.util.Properties;

/**
 * 系统配置，从classpath中的NAME.properties读取，缺省配置为sysconfig.properties
 */
public class Configuration {

	private static Configuration instance = new Configuration("sysconfig");

	private String url;

	private String user;

	private String password;

	private double dbVersion;

	private int dataBaseConnType;

	private String saveEncoding;

	/**
	 * 读取名为name的配置
	 * 
	 * @param name
	 *            配置名，对应classpath中的name.properties
	 */
	public Configuration(String name) {
		Properties props = new Properties();
		// A missing file leaves props empty rather than failing, so url, user and password become
		// null and the other fields take their defaults.
		InputStream in = Configuration.class.getClassLoader().getResourceAsStream(name + ".properties");
		try {
			if (in != null) {
				props.load(in);
				in.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		url = props.getProperty("url");
		user = props.getProperty("user");
		password = props.getProperty("password");
		// A value that is present but not numeric throws NumberFormatException out of the
		// constructor.
		dbVersion = Double.parseDouble(props.getProperty("dbVersion", "5.0"));
		dataBaseConnType = Integer.parseInt(props.getProperty("dataBaseConnType", "0"));
		saveEncoding = props.getProperty("saveEncoding", "UTF-8");
	}

	/**
	 * 缺省配置
	 * 
	 * @return Configuration
	 */
	public static Configuration getInstance() {
		return instance;
	}

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public double getDbVersion() {
		return dbVersion;
	}

	public int getDataBaseConnType() {
		return dataBaseConnType;
	}

	public String getSaveEncoding() {
		return saveEncoding;
	}
}
