/*
 * Checks UserDataManager's writes to user tables on each dialect. These are saveUserData inserting
 * or updating a TableObject with system fields and LOBs, the unique check, postUnfixedTableData
 * for multi-row detail fields, delete by field alias, and e-stamp storage. setUp creates Orders,
 * OrderLine and Docs and registers them as aliases o, l and doc in UsertableDefine_sys. That
 * registration is how names like "l.Item" find their table. Each TableField's using index is the
 * 1-based position of its ? in the statement. On Oracle, LOB columns appear as
 * Empty_Blob()/Empty_Clob() instead, their fields take index 0, and the placeholders after them
 * move down.
 */
package net.gartania.engine.manager;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.control.unit.UnfixedField;
import net.gartania.engine.eo.UniqueFieldBean;

/**
 * Saving records, the unique check, detail rows, deletes and e-stamps, on both dialects.
 */
public class UserDataSaveTest extends DialectTest {

	private UserDataManager m;

	public UserDataSaveTest(Dialect d) {
		super(d);
	}

	@Before
	public void setUp() throws Exception {
		m = d.userDataManager();
		// Note becomes clob on Oracle and text on MySQL, matching the LOB type 32 used for it
		// below.
		String lob = d.isOracle() ? "clob" : "text";
		d.createTable("create table Orders(Id int, Guid varchar(32), Name varchar(50), Qty int, OrderDate date,"
				+ " Amount decimal(12,2), Rate decimal(12,2), Photo blob, Note " + lob + ")");
		d.createTable("create table OrderLine(OrderId int, LineNo int, Item varchar(50), Price decimal(12,2), Ship date)");
		d.createTable("create table Docs(DocId varchar(32), Title varchar(50), FileData blob, FileName varchar(50))");
		d.exec("insert into UsertableDefine_sys(Id,Alias,TableName) values(1,'o','Orders')");
		d.exec("insert into UsertableDefine_sys(Id,Alias,TableName) values(2,'l','OrderLine')");
		d.exec("insert into UsertableDefine_sys(Id,Alias,TableName) values(3,'doc','Docs')");
	}

	/**
	 * Table id 1 is the Orders registration made in setUp, so every field built here belongs to
	 * Orders.
	 */
	private TableField field(String name, int type, String value, int usingIndex) {
		TableField f = new TableField(name, type, value, usingIndex);
		f.setTable_Id(1);
		return f;
	}

	/**
	 * Every LOB field in these tests carries its bytes in byteValue and has status 1.
	 */
	private TableField lob(String name, int type, String value, byte[] bytes, int usingIndex) {
		TableField f = field(name, type, value, usingIndex);
		f.setByteValue(bytes);
		f.setStatus(1);
		return f;
	}

	/** Oracle writes LOB fields after the statement: they stand in it as EMPTY_BLOB()/EMPTY_CLOB(). */
	private String lobPlaces(String blob, String clob) {
		return d.isOracle() ? "Empty_Blob(),Empty_Clob()" : blob + "," + clob;
	}

	@Test
	public void saveUserDataAddsRecordWithGeneratedKeysAndLobs() throws Exception {
		// This existing row with Id 41 is why the MAX+1 rule must yield 42.
		d.exec("insert into Orders(Id,Name) values(41,'old')");
		TableObject t = new TableObject(1, "Orders", "o",
				"insert into Orders(Id,Guid,Name,Qty,OrderDate,Amount,Photo,Note,Rate) values(?,?,?,?,?,?," + lobPlaces("?", "?") + ",?)");
		// On MySQL, Photo, Note and Rate are ?7, ?8 and ?9. On Oracle the LOBs take 0 and Rate
		// moves to ?7.
		int lobIndex = d.isOracle() ? 0 : 7;
		t.add(field("Name", 2, "Pen", 3));
		// "1,200" must be stored as 1200, so the thousands separator is dropped.
		t.add(field("Qty", 1, "1,200", 4));
		t.add(field("OrderDate", 8, "2026-01-05", 5));
		t.add(field("Amount", 256, "12.5", 6));
		t.add(lob("Photo", 64, null, new byte[] { 7, 8 }, lobIndex));
		t.add(lob("Note", 32, "long note", null, lobIndex == 0 ? 0 : 8));
		// An empty value with rule MAX+1 is filled from the table's largest Id plus one. A null
		// Guid with rule GUID gets a 32-character value.
		TableField id = field("Id", 1, "", 1);
		id.setCheckString("MAX+1");
		TableField guid = field("Guid", 2, null, 2);
		guid.setCheckString("GUID");
		t.addSysField(id);
		t.addSysField(guid);
		t.addSysField(field("Rate", 256, "0.75", lobIndex == 0 ? 7 : 9));
		// Receives the generated-key fields as the same objects, id first and then guid, in the
		// order they were added.
		Vector sysFields = new Vector();

		// true adds a record. The update test below passes false.
		m.saveUserData(t, sysFields, true);

		assertEquals("42", id.getFieldValue());
		assertEquals(32, guid.getFieldValue().length());
		assertSame(id, sysFields.get(0));
		assertSame(guid, sysFields.get(1));
		assertEquals("Pen", d.value("select Name from Orders where Id=42 and Guid=?", guid.getFieldValue()));
		assertEquals("1200", d.value("select Qty from Orders where Id=42"));
		assertEquals("2026-01-05", d.value("select OrderDate from Orders where Id=42").substring(0, 10));
		assertEquals(12.5, Double.parseDouble(d.value("select Amount from Orders where Id=42")), 0);
		assertArrayEquals(new byte[] { 7, 8 }, d.bytes("select Photo from Orders where Id=42"));
		assertEquals("long note", d.value("select Note from Orders where Id=42"));
		assertEquals(0.75, Double.parseDouble(d.value("select Rate from Orders where Id=42")), 0);
	}

	@Test
	public void saveUserDataNamesAnUnsetSystemFieldAndRejectsAnUnknownRule() throws Exception {
		TableObject t = new TableObject(1, "Orders", "o", "insert into Orders(Id,Name) values(?,?)");
		t.setBusinessName("订单");
		t.add(field("Name", 2, "x", 2));
		TableField id = field("Id", 1, "", 1);
		id.setCnFieldName("编号");
		t.addSysField(id);
		try {
			m.saveUserData(t, new Vector(), true);
			fail();
		} catch (Exception ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("[编号]未能赋值"));
		}
		id.setCheckString("NEXT");
		try {
			m.saveUserData(t, new Vector(), true);
			fail();
		} catch (Exception ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("NEXT"));
		}
		assertEquals("0", d.value("select count(*) from Orders"));
	}

	@Test
	public void saveUserDataUpdatesRecordWithNormalisedDateAndLobs() throws Exception {
		// The where clause matches this row only because Rate is 1.25 here and in the sysField.
		d.exec("insert into Orders(Id,Name,Photo,Rate) values(5,'old',?,1.25)", new byte[] { 1 });
		boolean ora = d.isOracle();
		TableObject t = new TableObject(1, "Orders", "o",
				"update Orders set Name=?,OrderDate=?,Photo=" + (ora ? "Empty_Blob()" : "?") + " where Id=? and Rate=?");
		t.add(field("Name", 2, "new", 1));
		// "2026/2/3" is normalised to "2026-02-03", both in the field itself and in the stored
		// value.
		TableField date = field("OrderDate", 8, "2026/2/3", 2);
		t.add(date);
		t.add(lob("Photo", 64, null, new byte[] { 9, 9, 9 }, ora ? 0 : 3));
		// The indices are 3 and 4 on Oracle, where Photo takes 0, and 4 and 5 on MySQL.
		t.addSysField(field("Id", 1, "5", ora ? 3 : 4));
		t.addSysField(field("Rate", 256, "1.25", ora ? 4 : 5));
		m.saveUserData(t, new Vector(), false);

		assertEquals("2026-02-03", date.getFieldValue());
		assertEquals("new", d.value("select Name from Orders where Id=5"));
		assertEquals("2026-02-03", d.value("select OrderDate from Orders where Id=5").substring(0, 10));
		assertArrayEquals(new byte[] { 9, 9, 9 }, d.bytes("select Photo from Orders where Id=5"));
	}

	@Test
	public void isUniqueRecordComparesCharactersTrimmed() throws Exception {
		// The stored ' Pen ' still counts as a duplicate of "Pen", because character fields (type
		// 2) are compared trimmed. false means not unique.
		d.exec("insert into Orders(Id,Name) values(3,' Pen ')");
		assertFalse(m.isUniqueRecord(new UniqueFieldBean("Orders", "Name", 2, "Pen")));
		assertTrue(m.isUniqueRecord(new UniqueFieldBean("Orders", "Name", 2, "Ink")));
		assertFalse(m.isUniqueRecord(new UniqueFieldBean("Orders", "Id", 1, "3")));
		assertTrue(m.isUniqueRecord(new UniqueFieldBean("Orders", "Id", 1, "4")));
	}

	@Test
	public void postUnfixedTableDataAddsUpdatesAndSkipsEmptyRows() throws Exception {
		d.exec("insert into OrderLine(OrderId,LineNo,Item) values(5,3,'old')");
		d.exec("insert into OrderLine(OrderId,LineNo,Item) values(6,7,'other')");
		// Position i in every value array is row i. The system field gives OrderId 5 to all three
		// rows. In the sequence, an empty LineNo means a new row and "3" means update of row
		// (5,3).
		UnfixedField[] system = { new UnfixedField("l.OrderId", 1, new String[] { "5", "5", "5" }) };
		UnfixedField sequence = new UnfixedField("l.LineNo", 1, new String[] { "", "", "3" });
		UnfixedField[] fields = { new UnfixedField("l.Item", 2, new String[] { "pen", " ", "ink" }),
				new UnfixedField("l.Price", 256, new String[] { "1,234.5", "", "2" }),
				new UnfixedField("l.Ship", 8, new String[] { "2026/3/4", "", "" }) };

		m.postUnfixedTableData(system, sequence, fields);

		// Row 0 is inserted with LineNo 8, one past the table-wide maximum 7 (taken from order 6),
		// not past order 5's own 3. Row 1 is all blank and skipped. So the count is the two old
		// rows plus one.
		assertEquals("3", d.value("select count(*) from OrderLine"));
		assertEquals("pen", d.value("select Item from OrderLine where OrderId=5 and LineNo=8"));
		// "1,234.5" is saved as 1234.5, so the comma is dropped.
		assertEquals(1234.5, Double.parseDouble(d.value("select Price from OrderLine where LineNo=8")), 0);
		assertEquals("2026-03-04", d.value("select Ship from OrderLine where LineNo=8").substring(0, 10));
		assertEquals("ink", d.value("select Item from OrderLine where LineNo=3"));
		// Row 2's empty Ship is written as null on update, while its Item becomes ink.
		assertNull(d.value("select Ship from OrderLine where LineNo=3"));
		assertEquals(0, d.openStatements());
	}

	@Test
	public void postUnfixedTableDataSavesUploadsWithTheirFileNames() throws Exception {
		// FileData has control type 11 and bytes, and FileName is marked as extend field. The two
		// are related both ways, so the file name is saved along with the upload.
		UnfixedField title = new UnfixedField("doc.Title", 2, new String[] { "spec" });
		UnfixedField data = new UnfixedField("doc.FileData", 64, new String[] { null });
		data.setFormControlType(11);
		data.setBytesValues(new byte[][] { { 1, 2 } });
		UnfixedField name = new UnfixedField("doc.FileName", 2, new String[] { "a.txt" });
		name.setExtendField(true);
		data.setRelatedField(name);
		name.setRelatedField(data);
		UnfixedField sequence = new UnfixedField("doc.DocId", 2, new String[] { "" });
		UnfixedField[] fields = { title, data, name };

		// An empty varchar DocId gives a new row with a 32-character generated id. Passing that id
		// back below updates the same row, so the count stays 1.
		m.postUnfixedTableData(null, sequence, fields);
		String id = d.value("select DocId from Docs");
		assertEquals(32, id.length());
		assertEquals("a.txt", d.value("select FileName from Docs"));
		assertArrayEquals(new byte[] { 1, 2 }, d.bytes("select FileData from Docs"));

		sequence.setFieldValue(0, id);
		title.setFieldValue(0, "spec 2");
		data.setBytesValues(new byte[][] { { 3 } });
		name.setFieldValue(0, "b.txt");
		m.postUnfixedTableData(null, sequence, fields);
		assertEquals("1", d.value("select count(*) from Docs"));
		assertEquals("spec 2", d.value("select Title from Docs"));
		assertEquals("b.txt", d.value("select FileName from Docs"));
		assertArrayEquals(new byte[] { 3 }, d.bytes("select FileData from Docs"));
		assertEquals(0, d.openStatements());
	}

	@Test
	public void postUnfixedTableDataNeedsARegisteredAlias() throws Exception {
		// Alias x has no UsertableDefine_sys row, so the message says no database table is defined
		// for alias [x].
		UnfixedField sequence = new UnfixedField("x.LineNo", 1, new String[] { "" });
		try {
			m.postUnfixedTableData(null, sequence, new UnfixedField[] { new UnfixedField("x.Item", 2, new String[] { "a" }) });
			fail();
		} catch (Exception ex) {
			assertEquals("未定义表别名[x]对应的数据库表", ex.getMessage());
		}
	}

	@Test
	public void delDataByFieldAliasDeletesIntegerAndQuotedIds() throws Exception {
		for (int i = 1; i <= 3; i++) {
			d.exec("insert into Orders(Id,Guid) values(?,?)", i, "g" + i);
		}
		// Integer ids go unquoted. Character ids must come already quoted, as in "'g3'". Success
		// returns 0, and an unknown alias returns -1.
		assertEquals(0, m.delDataByFieldAlias("o.Id", "1,2"));
		assertEquals(0, m.delDataByFieldAlias("o.Guid", "'g3'"));
		assertEquals("0", d.value("select count(*) from Orders"));
		assertEquals(-1, m.delDataByFieldAlias("zz.Id", "1"));
		// A blank id list returns 0 even for the unknown alias zz.
		assertEquals(0, m.delDataByFieldAlias("zz.Id", " "));
	}

	@Test
	public void saveElecStampDataInsertsThenUpdatesAndAddsToTheMemo() throws Exception {
		// The first call inserts the row for G1. Later calls with the same Guid update it: content
		// is replaced and a new memo is appended after a comma. A memo already present ("first"
		// again) is not added twice.
		m.saveElecStampData("G1", new byte[] { 1 }, "first");
		assertArrayEquals(new byte[] { 1 }, d.bytes("select FileContent from ElecStampData_sys where Guid='G1'"));
		m.saveElecStampData("G1", new byte[] { 2, 2 }, "second");
		assertEquals("1", d.value("select count(*) from ElecStampData_sys"));
		assertEquals("first,second", d.value("select Memo from ElecStampData_sys where Guid='G1'"));
		assertArrayEquals(new byte[] { 2, 2 }, d.bytes("select FileContent from ElecStampData_sys where Guid='G1'"));
		m.saveElecStampData("G1", new byte[] { 3 }, "first");
		assertEquals("first,second", d.value("select Memo from ElecStampData_sys where Guid='G1'"));
		assertArrayEquals(new byte[] { 3 }, d.bytes("select FileContent from ElecStampData_sys where Guid='G1'"));
		assertEquals(0, d.openStatements());
	}
}
