/*
 * Keeps one cache per named configuration, created on first request and shared after that. Each
 * instance remembers alias-to-table-name lookups and hands out one IntegerSequence per table and
 * field. The connection given to getInstance is stored on the shared instance and used by later
 * alias lookups. When that connection is null, a lookup opens and closes its own connection.
 */
package net.gartania.engine.cache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

import net.gartania.engine.manager.IntegerSequence;
import net.sysmain.common.ConnectionManager;

/**
 * 按命名配置缓存的对象：表别名对应的表名、整数序号生成器
 */
public class ObjectCache {

	/**
	 * Maps a configuration name to its cache; the default configuration is stored under "".
	 */
	private static Hashtable instances = new Hashtable();

	/**
	 * 命名配置，null为缺省配置
	 */
	private String config;

	private Connection conn;

	private Hashtable tableNames = new Hashtable();

	private Hashtable sequences = new Hashtable();

	private ObjectCache(String config) {
		this.config = config;
	}

	/**
	 * 得到命名配置的缓存
	 * 
	 * @param config
	 *            命名配置，null为缺省配置
	 * @param conn
	 *            读取用的连接，null时按配置打开一个连接，用后关闭
	 * @return ObjectCache
	 */
	public static synchronized ObjectCache getInstance(String config, Connection conn) {
		String key = config == null ? "" : config;
		ObjectCache cache = (ObjectCache) instances.get(key);
		if (cache == null) {
			cache = new ObjectCache(config);
			instances.put(key, cache);
		}
		// Overwritten on every call, even for an existing instance. A lookup therefore uses
		// whichever connection was passed most recently, and passing null makes later lookups open
		// their own connection.
		cache.conn = conn;
		return cache;
	}

	/**
	 * 根据表别名得到表名，没有定义时返回null
	 * 
	 * @param alias
	 * @return String
	 */
	public synchronized String getTableNameByAlias(String alias) {
		String tableName = (String) tableNames.get(alias);
		// Only names that were found are cached, so an unknown alias queries the table again on
		// every call.
		if (tableName != null) {
			return tableName;
		}
		Connection _conn = conn;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (_conn == null) {
				_conn = ConnectionManager.getInstance().getConnection(config);
			}
			ps = _conn.prepareStatement("select TableName from UsertableDefine_sys where Alias=?");
			ps.setString(1, alias);
			rs = ps.executeQuery();
			if (rs.next()) {
				tableName = rs.getString("TableName");
				tableNames.put(alias, tableName);
			}
		} catch (Exception ex) {
			// Errors are printed and swallowed, so a failed lookup returns null just as an unknown
			// alias does.
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);
			// Closes the connection only when this method opened it; a caller's connection stays
			// open.
			if (conn == null && _conn != null) {
				try {
					_conn.close();
				} catch (Exception ex) {
				}
			}
		}
		return tableName;
	}

	/**
	 * 得到表字段的整数序号生成器
	 * 
	 * @param tableName
	 * @param fieldName
	 * @return IntegerSequence
	 */
	public synchronized IntegerSequence getIntegerSequence(String tableName, String fieldName) {
		// The key is lower-cased so "T.ID" and "t.id" share one sequence, whereas alias lookups
		// above are case-sensitive.
		String key = tableName.toLowerCase() + "." + fieldName.toLowerCase();
		IntegerSequence sequence = (IntegerSequence) sequences.get(key);
		if (sequence == null) {
			sequence = new IntegerSequence(tableName, fieldName);
			sequences.put(key, sequence);
		}
		return sequence;
	}
}
