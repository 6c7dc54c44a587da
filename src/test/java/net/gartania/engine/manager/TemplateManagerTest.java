/*
 * Checks that TemplateManager turns rows of the system tables into engine objects: templates, list
 * definitions with their fields, HTML units, field permissions and item-type strings. Each test
 * runs once per dialect passed to the DialectTest constructor. Each test inserts rows with d.exec,
 * calls one manager method and asserts what it mapped. setUp asks the dialect for the manager
 * before every test. Text columns go through text(), so the same data fits Oracle blob columns and
 * MySQL text columns. Where d.openStatements() is asserted as 0, the manager must have closed
 * every statement it opened.
 */
package net.gartania.engine.manager;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;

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
public class TemplateManagerTest extends DialectTest {

	/**
	 * Assigned in setUp before each test, so no test sees a manager left over from an earlier one.
	 */
	private TemplateManager tm;

	public TemplateManagerTest(Dialect d) {
		super(d);
	}

	@Before
	public void setUp() throws Exception {
		tm = d.manager(TemplateManager.class);
	}

	/** Text for a column the dialect stores as a blob on Oracle and as text on MySQL. */
	private Object text(String s) {
		// For example, "rule" becomes its UTF-8 bytes on Oracle, and the manager must decode them
		// back to "rule" for the asserts to pass.
		return d.isOracle() ? s.getBytes(StandardCharsets.UTF_8) : s;
	}

	private void addTemplate(int id, int status) throws Exception {
		// Values follow the column list, so status is last. CompileContent gets raw bytes 1,2,3.
		// VariableDefine "dbconfig=other; x = 1" is what makeTemplate splits into tempConfig
		// "other" and variable x "1", with the spaces around x and 1 dropped.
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
		// The one-letter AccessMethod string comes back as a char.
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
		// With status 0 the row is still read, but its compiled content is left null. An id with
		// no row gives null rather than an empty Template.
		assertNull(tm.makeTemplate(8).getBinaryContent());
		assertNull(tm.makeTemplate(9));
	}

	@Test
	public void makeListObjectLoadsSettingsFieldsAndLinkFields() throws Exception {
		// List 3 reaches template 7 only through the ListTemplate_sys row below, since
		// makeListObject takes the template id, not the list id.
		d.exec("insert into QueryListDefine_sys(Id,ListName,Style,PaginationId,AttachHtml,StyleSheet,SortFields,Memo,"
				+ "PageSize,IsShowTitleName,IsShowSequence) values(3,'orders',1,4,?,?,'o.id desc','m',20,1,1)",
				text("<b/>"), text("css"));
		d.exec("insert into ListTemplate_sys(ListID,Temp_Id) values(3,7)");
		d.exec("insert into UsertableField_sys(Id,TableId,FieldName,FieldType) values(50,1,'amount','decimal(12,2)')");
		d.exec("insert into UsertableField_sys(Id,TableId,FieldName,FieldType) values(51,1,'id','int')");
		d.exec("insert into ListItemDefine_sys(ListFieldId,List_Id,Field_Id,DisplayOrder,FieldAlias,StatMethod,LinkUrl)"
				+ " values(10,3,50,2,'o.amount',2,null)");
		// Field_Id 99 has no UsertableField_sys row, so this field's type comes back as -1.
		// DisplayOrder 1 puts it ahead of field 10.
		d.exec("insert into ListItemDefine_sys(ListFieldId,List_Id,Field_Id,DisplayOrder,FieldAlias,StatMethod,LinkUrl)"
				+ " values(11,3,99,1,'o.name',1,'view.jsp?id=')");
		// The link column id is 51, declared 'int', so the link field's type is 1.
		d.exec("insert into ListLinkItem_sys(List_Id,ListFieldId,Field_Id,FieldAlias) values(3,11,51,'o.id')");

		ListObject list = tm.makeListObject(7);
		assertEquals(3, list.getId());
		assertEquals(7, list.getTemp_Id());
		assertEquals("orders", list.getListName());
		assertEquals(1, list.getListStyle());
		assertEquals(4, list.getPaginationId());
		assertEquals("<b/>", list.getAttachHtml());
		assertEquals("css", list.getStyleSheet());
		assertEquals("o.id desc", list.getOrderFields());
		assertEquals(20, list.getPageSize());
		assertEquals(1, list.getIsShowTitleName());
		// Fields are loaded by this separate call, in DisplayOrder, so index 0 is o.name and index
		// 1 is o.amount.
		tm.makeListFields(list);
		assertEquals(2, list.length());
		ListField name = list.get(0);
		assertEquals("o.name", name.getFieldAlias());
		assertEquals(-1, name.getFieldType());
		assertEquals("view.jsp?id=", name.getLinkUrl());
		assertEquals(1, ((ListField) name.getLinkFields().get(0)).getFieldType());
		assertEquals("o.id", ((ListField) name.getLinkFields().get(0)).getFieldAlias());
		// decimal(12,2) maps to 256, the same as in the getFieldType table at the end.
		assertEquals(256, list.get(1).getFieldType());
		assertEquals(2, list.get(1).getStatMethod());
		assertTrue(list.get(1).getLinkFields().isEmpty());
		// 3 combines the two fields' StatMethod values, 1 and 2.
		assertEquals(3, list.getStatMethod());
	}

	@Test
	public void makeListObject1KeepsDefaultsForMissingSizesAndUnlinkedTemplateGivesNull() throws Exception {
		// PageSize 0, a null IsShowTitleName, no SortFields and no ListTemplate_sys row.
		d.exec("insert into QueryListDefine_sys(Id,ListName,Style,PageSize,IsShowTitleName) values(5,'plain',2,0,null)");
		ListObject list = tm.makeListObject1(5);
		// With no template link, Temp_Id stays -1. The null flag reads as 0 and the missing sort
		// fields as "". makeListObject(5) then gives null because no list is linked to template 5.
		assertEquals(-1, list.getTemp_Id());
		assertEquals(0, list.getPageSize());
		assertEquals(0, list.getIsShowTitleName());
		assertEquals("", list.getOrderFields());
		assertNull(tm.makeListObject(5));
	}

	@Test
	public void getHtmlUnitGivesTheUnitOfItsType() throws Exception {
		// Index type-1 gives the expected class. Types 4 and 5 both map to ItemHtmlUnit. A row of
		// type 6 is inserted too, but getHtmlUnit(6) must give null.
		Class<?>[] classes = { DataListHtmlUnit.class, PaginationHtmlUnit.class, DataListHtmlUnit.class,
				ItemHtmlUnit.class, ItemHtmlUnit.class };
		for (int type = 1; type <= 6; type++) {
			d.exec("insert into HtmlUnit_sys(Id,Type,UnitName,Content,IndexArea,State) values(?,?,?,?,?,1)", type, type,
					"u" + type, text("c" + type), text("i" + type));
		}
		for (int type = 1; type <= 5; type++) {
			I_HtmlUnit unit = tm.getHtmlUnit(type);
			assertEquals(classes[type - 1], unit.getClass());
			assertEquals(type, unit.getType());
			assertEquals("u" + type, unit.getUnitName());
			// The pagination unit (type 2) keeps no Content, and only types below 4 keep
			// IndexArea.
			assertEquals(type == 2 ? null : "c" + type, unit.getContent());
			assertEquals(type < 4 ? "i" + type : null, unit.getIndexArea());
		}
		assertNull(tm.getHtmlUnit(6));
		// With State 0 the unit is still returned, but without its content.
		d.exec("update HtmlUnit_sys set State=0 where Id=1");
		I_HtmlUnit unloaded = tm.getHtmlUnit(1);
		assertNull(unloaded.getContent());
		assertEquals(0, unloaded.getState());
		assertEquals(0, d.openStatements());
	}

	@Test
	public void getTemplateFieldPermissionReadsTheCompiledPermission() throws Exception {
		d.exec("insert into TemplateCompile_sys(Temp_Id,Permission) values(7,'o.amount=r')");
		assertEquals("o.amount=r", tm.getTemplateFieldPermission(7));
		assertNull(tm.getTemplateFieldPermission(8));
		assertEquals(0, d.openStatements());
	}

	@Test
	public void getItemTypeDefineJoinsTheAssistRow() throws Exception {
		d.createTable("create table Emp_base(Id int, Alias varchar(50))");
		d.exec("insert into Emp_base(Id,Alias) values(4,'dept')");
		d.exec("insert into Emp_base(Id,Alias) values(5,'o''k')");
		d.exec("insert into AssisInputRegister_sys(TableName,ItemTableName,Alias,IsDeptRelative)"
				+ " values('Emp_base','Emp_item','emp',1)");
		// The result is "alias,Id,ItemTableName,IsDeptRelative". "emp" selects the register row
		// and so table Emp_base, where "dept" matches Alias and gives Id 4. The o'k case shows a
		// quote in the name still finds its row.
		assertEquals("emp.dept,4,Emp_item,1", tm.getItemTypeDefine("emp.dept"));
		assertEquals("emp.o'k,5,Emp_item,1", tm.getItemTypeDefine("emp.o'k"));
		assertNull(tm.getItemTypeDefine("emp.none"));
		assertNull(tm.getItemTypeDefine("other.dept"));
	}

	@Test
	public void getFieldTypeMapsColumnTypeNames() throws Exception {
		String[] names = { "varchar(50)", "int", "number(10)", "number(12,2)", "decimal(10,2)", "blob", "datetime",
				"timestamp", "date", "clob", "varchar2(4000)", "geometry", null };
		// The two arrays differ only for clob (-1 vs 32) and varchar2(4000) (2 vs 32). geometry
		// and null give -1 on both dialects.
		int[] mysql = { 2, 1, 1, 256, 256, 64, 128, 128, 8, -1, 2, -1, -1 };
		int[] oracle = { 2, 1, 1, 256, 256, 64, 128, 128, 8, 32, 32, -1, -1 };
		for (int i = 0; i < names.length; i++) {
			// names[i] is the assert message, so a failure names the type string that mapped
			// wrongly.
			assertEquals(names[i], (d.isOracle() ? oracle : mysql)[i], tm.getFieldType(names[i]));
		}
	}
}
