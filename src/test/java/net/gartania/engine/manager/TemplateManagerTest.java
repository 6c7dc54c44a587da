package net.gartania.engine.manager;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import net.gartania.engine.ListField;
import net.gartania.engine.ListObject;
import net.gartania.engine.Template;
import net.gartania.engine.control.unit.ItemHtmlUnit;
import net.gartania.engine.node.DataListHtmlUnit;
import net.gartania.engine.node.I_HtmlUnit;
import net.gartania.engine.node.PaginationHtmlUnit;

/**
 * Templates, list definitions, HTML units, permissions and item types, on both dialects.
 */
@RunWith(Parameterized.class)
public class TemplateManagerTest {

	@Parameters(name = "{0}")
	public static Collection<Object[]> dialects() {
		return Dialect.both();
	}

	private final Dialect d;

	private TemplateManager tm;

	public TemplateManagerTest(Dialect d) {
		this.d = d;
	}

	@Before
	public void setUp() throws Exception {
		d.open();
		tm = d.templateManager();
	}

	@After
	public void tearDown() throws Exception {
		d.close();
	}

	/** Text for a column the dialect stores as a blob on Oracle and as text on MySQL. */
	private Object text(String s) {
		return d.isOracle() ? s.getBytes(StandardCharsets.UTF_8) : s;
	}

	private void addTemplate(int id, int status) throws Exception {
		d.exec("insert into TemplateDefine_sys(Temp_Id,TemplateName,AccessMethod,CompileContent,DataRetrRule,"
				+ "ComponentDefine,VariableDefine,CacheTime,InputParameter,AddDataRetrRule,SubmitTarget,RoleId,appName,"
				+ "isNeedLogin,ItemTypePosition,status) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", id, "Orders", "W",
				new byte[] { 1, 2, 3 }, text("rule"), text("comp"), "dbconfig=other; x = 1", 30, "p=1", text("addRule"),
				"_blank", "r1", "crm", 1, 2, status);
	}

	@Test
	public void makeTemplateReadsEveryField() throws Exception {
		addTemplate(7, 1);
		Template t = tm.makeTemplate(7);
		assertEquals(7, t.getTemp_Id());
		assertEquals("Orders", t.getTemplateName());
		assertEquals('W', t.getAccessMethod());
		assertArrayEquals(new byte[] { 1, 2, 3 }, t.getBinaryContent());
		assertEquals("rule", t.getDataRetrRule());
		assertEquals("addRule", t.getAddDataRetrRule());
		assertEquals("comp", t.getComponentDefine());
		assertEquals("p=1", t.getInputParameter());
		assertEquals(30, t.getCacheTime());
		assertEquals("other", t.getTempConfig());
		assertEquals("1", t.getVariable("x"));
		assertEquals("_blank", t.getSubmitTarget());
		assertEquals("crm", t.getAppName());
		assertEquals("r1", t.getRoleId());
		assertEquals(1, t.getIsNeedLogin());
		assertEquals(2, t.getPosition());
	}

	@Test
	public void makeTemplateSkipsContentOfStatusZeroAndGivesNullForUnknownId() throws Exception {
		addTemplate(8, 0);
		assertNull(tm.makeTemplate(8).getBinaryContent());
		assertNull(tm.makeTemplate(9));
	}
}
