/*
 * Hands out JDBC connections through one shared instance. getConnection resolves a Configuration,
 * caching each named one on first use, and then opens a new DriverManager connection from its url,
 * user and password. The static close, setAutoCommit and rollback helpers accept null and swallow
 * any exception, so cleanup paths can call them without hiding an earlier error.
 */
package net.sysmain.common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

import net.sysmain.util.Configuration;

/**
 * 数据库连接管理类
 */
public class ConnectionManager {

	private static ConnectionManager instance = new ConnectionManager();

	/**
	 * 已读取的命名配置
	 */
	private Hashtable configurations = new Hashtable();

	public static ConnectionManager getInstance() {
		return instance;
	}

	/**
	 * 得到命名配置，name为null时返回缺省配置
	 * 
	 * @param name
	 * @return Configuration
	 */
	public synchronized Configuration getConfiguration(String name) {
		if (name == null) {
			return Configuration.getInstance();
		}
		// The method is synchronized, so two threads asking for the same new name build and cache
		// only one Configuration; later calls reuse it.
		Configuration conf = (Configuration) configurations.get(name);
		if (conf == null) {
			conf = new Configuration(name);
			configurations.put(name, conf);
		}
		return conf;
	}

	/**
	 * 按命名配置打开一个新的连接
	 * 
	 * @param name
	 * @return Connection
	 * @throws Exception
	 */
	public Connection getConnection(String name) throws Exception {
		// Every call opens a new connection, which the caller owns and must close.
		Configuration conf = getConfiguration(name);
		return DriverManager.getConnection(conf.getUrl(), conf.getUser(), conf.getPassword());
	}

	public static void close(ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception ex) {
		}
	}

	public static void close(Statement smt) {
		try {
			if (smt != null) {
				smt.close();
			}
		} catch (Exception ex) {
		}
	}

	public static void setAutoCommit(Connection conn, boolean autoCommit) {
		try {
			if (conn != null) {
				conn.setAutoCommit(autoCommit);
			}
		} catch (Exception ex) {
		}
	}

	public static void rollback(Connection conn) {
		try {
			if (conn != null) {
				conn.rollback();
			}
		} catch (Exception ex) {
		}
	}
}
