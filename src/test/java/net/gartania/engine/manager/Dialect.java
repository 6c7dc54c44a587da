/*
 * Test helper for one database dialect. It opens a connection through ConnectionManager using the
 * configuration its Template names, and wraps that connection in a proxy that records every
 * Statement it hands out. It then loads the dialect's schema.sql, and offers small query helpers
 * plus reflective construction of the dialect's manager classes. open must run before anything
 * else, since it sets conn.
 */
package net.gartania.engine.manager;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.gartania.engine.Template;
import net.sysmain.common.ConnectionManager;

/**
 * Test helper: one of the two dialects, its managers and a connection to its test database
 * (MySQL: the default configuration on MariaDB; Oracle: the named configuration "oracle" on the stand-in).
 */
public class Dialect {

	public final String name;

	/** The template that points the managers at this dialect's configuration. */
	public final Template template = new Template();

	public Connection conn;

	/** The statements made on conn, to tell which are left open. */
	private final List<Statement> statements = new ArrayList<>();

	public Dialect(String name, String config) {
		this.name = name;
		// Holds dbconfig=<config>, or nothing for MySQL, which is how template points open and the
		// managers at this dialect's configuration.
		template.setVariables(config == null ? "" : "dbconfig=" + config);
	}

	/**
	 * Each array is one parameter set for the Parameterized runner, so every test runs once as
	 * mysql and once as oracle.
	 */
	public static Collection<Object[]> both() {
		return Arrays.asList(new Object[][] { { new Dialect("mysql", null) }, { new Dialect("oracle", "oracle") } });
	}

	public String toString() {
		return name;
	}

	public boolean isOracle() {
		return name.equals("oracle");
	}

	/** Opens the connection and loads the shipped schema, dropping its tables first. */
	public void open() throws Exception {
		// Cleared so that openStatements counts only statements made since this open.
		statements.clear();
		Connection db = ConnectionManager.getInstance().getConnection(template.getTempConfig());
		conn = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, method, args) -> {
					try {
						// Every call goes to the real connection, and any Statement returned is
						// kept so that openStatements can later check it was closed.
						Object result = method.invoke(db, args);
						if (result instanceof Statement) {
							statements.add((Statement) result);
						}
						return result;
					} catch (InvocationTargetException ex) {
						// Rethrowing the cause lets callers see the driver's SQLException instead
						// of the reflection wrapper.
						throw ex.getCause();
					}
				});
		InputStream in = getClass().getResourceAsStream(name + "/schema.sql");
		// Line comments are stripped before splitting on semicolons, so a semicolon inside a
		// comment cannot cut a statement in two.
		String schema = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("--[^\n]*", "");
		for (String sql : schema.split(";")) {
			if (sql.trim().length() > 0) {
				createTable(sql);
			}
		}
	}

	/** Drops the table the create statement names, if there is one, and runs the statement. */
	public void createTable(String sql) throws Exception {
		// Splitting "create table Customer(Id int" on spaces and parentheses gives create, table,
		// Customer..., so token 2 is the table name.
		exec("drop table if exists " + sql.trim().split("[\\s(]+")[2]);
		exec(sql);
	}

	/** How many statements made on the connection are still open. */
	public int openStatements() throws Exception {
		int open = 0;
		for (Statement s : statements) {
			open += s.isClosed() ? 0 : 1;
		}
		return open;
	}

	public void close() throws Exception {
		conn.close();
	}

	private PreparedStatement prepare(String sql, Object... params) throws Exception {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}

	/** Runs an update with its parameters. */
	public int exec(String sql, Object... params) throws Exception {
		// try-with-resources closes the statement, and with it any result set read inside, so
		// these helpers never count as open statements.
		try (PreparedStatement ps = prepare(sql, params)) {
			return ps.executeUpdate();
		}
	}

	/** The first column of the first row, as text; null when none. */
	public String value(String sql, Object... params) throws Exception {
		try (PreparedStatement ps = prepare(sql, params)) {
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** The first column of the first row, as bytes. */
	public byte[] bytes(String sql, Object... params) throws Exception {
		try (PreparedStatement ps = prepare(sql, params)) {
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getBytes(1) : null;
		}
	}

	/** This dialect's manager of the given kind, on the open connection. */
	public <T> T manager(Class<T> kind) throws Exception {
		// For UserDataManager on mysql this loads
		// net.gartania.engine.manager.mysql.UserDataManager. That class needs a no-argument
		// constructor, and kind must declare a public setConnection(Connection).
		T m = kind.cast(Class.forName("net.gartania.engine.manager." + name + "." + kind.getSimpleName())
				.getDeclaredConstructor().newInstance());
		kind.getMethod("setConnection", Connection.class).invoke(m, conn);
		return m;
	}

	/** This dialect's UserDataManager, pointed at its configuration by the template. */
	public UserDataManager userDataManager() throws Exception {
		UserDataManager m = manager(UserDataManager.class);
		m.setTemplate(template);
		return m;
	}
}
