/*
 * Oracle stand-in (HSQLDB in Oracle syntax mode), not Oracle.
 * For tests only: no Oracle server is available, so the Oracle-dialect code runs against this.
 */
package standin.oracle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JDBC driver for URLs jdbc:oracle-standin:NAME, backed by the HSQLDB in-memory database NAME in
 * Oracle syntax mode. It adds EMPTY_BLOB() and EMPTY_CLOB() and rewrites the two-table (+) outer
 * join; everything else goes straight to HSQLDB.
 */
public class StandInDriver implements Driver {

	/**
	 * URL prefix accepted by this driver
	 */
	private static final String PREFIX = "jdbc:oracle-standin:";

	/**
	 * from A a,B b where a.x=b.y(+) [and ...]: group 1 is "from A a", group 2 "B b", group 4 the
	 * join condition without (+), group 5 a following "and"
	 */
	private static final Pattern OUTER_JOIN = Pattern.compile(
			"\\b(from\\s+\\w+\\s+\\w+)\\s*,\\s*(\\w+\\s+(\\w+))\\s+where\\s+(\\w+\\.\\w+\\s*=\\s*\\3\\.\\w+)\\s*\\(\\+\\)(\\s+and\\b)?",
			Pattern.CASE_INSENSITIVE);

	static {
		try {
			DriverManager.registerDriver(new StandInDriver());
		} catch (SQLException ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	/**
	 * Connects to the HSQLDB in-memory database NAME; the given user and password are ignored and
	 * SA is used.
	 * 
	 * @param url
	 *            jdbc:oracle-standin:NAME
	 * @param info
	 *            ignored
	 * @return Connection, or null when the URL is not ours
	 */
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String name = url.substring(PREFIX.length());
		Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:" + name + ";sql.syntax_ora=true", "SA", "");
		addLobFunctions(conn);
		return (Connection) wrap(conn, Connection.class);
	}

	/**
	 * Creates the functions EMPTY_BLOB() and EMPTY_CLOB() in the database unless they exist.
	 * 
	 * @param conn
	 */
	private static synchronized void addLobFunctions(Connection conn) throws SQLException {
		try (Statement smt = conn.createStatement()) {
			ResultSet rs = smt.executeQuery("select count(*) from information_schema.routines"
					+ " where routine_schema='PUBLIC' and routine_name in ('EMPTY_BLOB','EMPTY_CLOB')");
			rs.next();
			if (rs.getInt(1) == 0) {
				smt.execute("create function PUBLIC.EMPTY_BLOB() returns blob return cast(X'' as blob)");
				smt.execute("create function PUBLIC.EMPTY_CLOB() returns clob return cast('' as clob)");
			}
		}
	}

	/**
	 * Rewrites from A a,B b where a.x=b.y(+) to from A a left join B b on a.x=b.y
	 * 
	 * @param sql
	 * @return String
	 */
	static String rewrite(String sql) {
		Matcher m = OUTER_JOIN.matcher(sql);
		StringBuffer out = new StringBuffer();
		// Only one aliased table on each side with (+) after the second table's column is
		// rewritten. Other (+) joins, which Oracle accepts, reach HSQLDB unchanged.
		while (m.find()) {
			String join = m.group(1) + " left join " + m.group(2) + " on " + m.group(4)
					+ (m.group(5) != null ? " where" : "");
			m.appendReplacement(out, Matcher.quoteReplacement(join));
		}
		m.appendTail(out);
		return out.toString();
	}

	/**
	 * Wraps a Connection or Statement so that SQL text given as first argument is rewritten.
	 * Statements from createStatement are wrapped too.
	 * 
	 * @param target
	 * @param type
	 *            Connection.class or Statement.class
	 * @return Object
	 */
	private static Object wrap(Object target, Class<?> type) {
		InvocationHandler handler = (proxy, method, args) -> {
			String name = method.getName();
			// Only prepareStatement and execute* text is rewritten. SQL given to prepareCall or
			// addBatch goes through as written.
			if (args != null && args.length > 0 && args[0] instanceof String
					&& (name.equals("prepareStatement") || name.startsWith("execute"))) {
				args[0] = rewrite((String) args[0]);
			}
			Object result;
			try {
				result = method.invoke(target, args);
			} catch (InvocationTargetException ex) {
				throw ex.getCause();
			}
			if (name.equals("createStatement")) {
				result = wrap(result, Statement.class);
			}
			return result;
		};
		return Proxy.newProxyInstance(StandInDriver.class.getClassLoader(), new Class<?>[] { type }, handler);
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
