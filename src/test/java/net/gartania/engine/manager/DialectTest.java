/*
 * Base class whose Parameterized runner builds each subclass once per Dialect from Dialect.both.
 * It opens the dialect, which reloads its schema, before every test and closes it after.
 */
package net.gartania.engine.manager;

import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Test helper: runs each test of a subclass once per dialect, on a freshly loaded schema.
 */
@RunWith(Parameterized.class)
public abstract class DialectTest {

	/**
	 * {0} is the Dialect's toString, so runs are labelled mysql and oracle.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> dialects() {
		return Dialect.both();
	}

	protected final Dialect d;

	protected DialectTest(Dialect d) {
		this.d = d;
	}

	@Before
	public void openDialect() throws Exception {
		d.open();
	}

	@After
	public void closeDialect() throws Exception {
		d.close();
	}
}
