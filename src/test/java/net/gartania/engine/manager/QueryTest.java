/*
 * Runs UserDataManager on both dialects against a 30-row Sales table and the metadata rows that
 * describe it. It covers paged list queries with counts and sums, unions, a given count query, raw
 * Pagination queries, type lookup by alias, and code values rendered as XML. setUp builds the
 * table after DialectTest has reloaded the schema, and list() builds the ListObjectPara that most
 * tests query.
 */
package net.gartania.engine.manager;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Hashtable;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import net.gartania.engine.ListField;
import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.Pagination;
import net.gartania.engine.Template;

/**
 * List and pagination queries, data types and code values as XML, on both dialects.
 */
public class QueryTest extends DialectTest {

	private static final String SELECT = "select s.Id as s_Id, s.Amount as s_Amount, s.Qty as s_Qty from Sales s";

	private UserDataManager m;

	public QueryTest(Dialect d) {
		super(d);
	}

	@Before
	public void setUp() throws Exception {
		m = d.userDataManager();
		// Note is a clob on Oracle and text on MySQL, so both dialects read it as large text.
		d.createTable("create table Sales(Id int, Region varchar(20), Amount decimal(12,2), Qty int, Note "
				+ (d.isOracle() ? "clob" : "text") + ")");
		for (int i = 1; i <= 30; i++) {
			// Row i gets Region N when i is even and S when odd, Amount i times 1.5, and Qty i.
			d.exec("insert into Sales(Id,Region,Amount,Qty,Note) values(?,?,?,?,?)", i, i % 2 == 0 ? "N" : "S",
					new BigDecimal(i).multiply(new BigDecimal("1.5")), i, "note " + i);
		}
		d.exec("insert into UsertableDefine_sys(Id,Alias,TableName) values(1,'s','Sales')");
		d.exec("insert into UsertableField_sys(Id,TableId,FieldName,FieldType) values(1,1,'Amount','DECIMAL(12,2)')");
		// Region's code item reg.area is what getDataType returns and getCodeXML resolves.
		d.exec("insert into UsertableField_sys(Id,TableId,FieldName,FieldType,CodeItem) values(2,1,'Region','varchar(20)','reg.area')");
	}

	/** A fixed-length list of 10 a page over Id, Amount (summed) and Qty (counted). */
	private ListObjectPara list(String sql, String orderFields) {
		ListObject list = ListObject.getInstance();
		list.setListStyle(1, 0);
		list.setPageSize(10);
		list.setOrderFields(orderFields);
		String[] aliases = { "s.Id", "s.Amount", "s.Qty" };
		int[] types = { 1, 256, 1 };
		int[] statMethods = { 0, 2, 1 };
		for (int i = 0; i < aliases.length; i++) {
			ListField field = new ListField();
			field.setFieldAlias(aliases[i]);
			field.setFieldType(types[i]);
			field.setStatMethod(statMethods[i]);
			list.add(field);
		}
		return new ListObjectPara(list, sql);
	}

	/**
	 * Result values are keyed by the lowercased column alias and come back as strings.
	 */
	private static int id(ListResult result, int row) {
		return Integer.parseInt((String) result.get(row).get("s_id"));
	}

	@Test
	public void makeQueryCountsPagesSortsAndSums() throws Exception {
		ListObjectPara para = list(SELECT + " where s.Id>0", "s.Id");
		para.setCurrentPage(2);
		ListResult result = m.makeQuery(para);
		// 30 rows at 10 a page give 3 pages, and page 2 sorted by Id holds ids 11 to 20.
		assertEquals(30, result.getTotalRecord());
		assertEquals(3, result.getTotalPage());
		assertEquals(10, result.length());
		assertEquals(11, id(result, 0));
		assertEquals(20, id(result, 9));
		// The sum covers all rows, not just the page: 1.5 times 465 (1 + ... + 30) is 697.5.
		// $count_2 counts all 30 Qty values.
		assertEquals(0, new BigDecimal("697.5").compareTo((BigDecimal) para.getContext().get("$count_1")));
		assertEquals(Integer.valueOf(30), para.getContext().get("$count_2"));
	}

	@Test
	public void makeQuerySortsByAnotherFieldAndUsesAGivenCountSql() throws Exception {
		ListObjectPara para = list(SELECT, "s.Id");
		para.setOtherSortField("s.Qty desc");
		para.setCountSql("select count(*) from Sales where Id<=4");
		para.setAddResultLine(1);
		ListResult result = m.makeQuery(para);
		// The given count query sets the total at 4 rows on one page. Eleven rows still come back:
		// a full page of 10 plus the extra line from setAddResultLine(1).
		assertEquals(4, result.getTotalRecord());
		assertEquals(1, result.getTotalPage());
		assertEquals(11, result.length());
		// Id 30 comes first, which shows the s.Qty desc sort is applied ahead of the s.Id order.
		assertEquals(30, id(result, 0));
	}

	@Test
	public void makeQueryCountsSortsAndSumsAUnion() throws Exception {
		// Oracle orders the union by its output alias s_Id, MySQL by the qualified column.
		String order = d.isOracle() ? "s_Id desc" : "s.Id desc";
		ListObjectPara para = list(SELECT + " where s.Id<=5 union " + SELECT + " where s.Id>25", order);
		ListResult result = m.makeQuery(para);
		// Ids 1 to 5 and 26 to 30 give 10 rows, sorted from 30 down to 1. The Amount sum is 1.5
		// times (15 + 140), which is 232.5.
		assertEquals(10, result.getTotalRecord());
		assertEquals(30, id(result, 0));
		assertEquals(1, id(result, 9));
		assertEquals(0, new BigDecimal("232.5").compareTo((BigDecimal) para.getContext().get("$count_1")));
		assertEquals(0, d.openStatements());
	}

	@Test
	public void makeQueryCountsAUnionPartByPartBelowVersion5() throws Exception {
		Assume.assumeFalse(d.isOracle());
		Template old = new Template();
		// The mysql4 configuration is the below-version-5 case the test is named for, and the
		// union total must still come out at 10.
		old.setVariables("dbconfig=mysql4");
		m.setTemplate(old);
		ListObjectPara para = list(SELECT + " where s.Id<=5 union " + SELECT + " where s.Id>25", "");
		assertEquals(10, m.makeQuery(para).getTotalRecord());
	}

	@Test
	public void makeQueryReadsLargeTextAndSumsIntegers() throws Exception {
		ListObjectPara para = list("select s.Id as s_Id, s.Note as s_Note from Sales s where s.Id=3", "");
		// Summing the integer Id field gives a Long, 3 for the single row, while the Note text
		// reads back as a plain string.
		para.getListObject().get(0).setStatMethod(2);
		ListResult result = m.makeQuery(para);
		assertEquals("note 3", result.get(0).get("s_note"));
		assertEquals(Long.valueOf(3), para.getContext().get("$count_0"));
	}

	@Test
	public void makeQueryReportsABrokenSql() throws Exception {
		try {
			m.makeQuery(list("select s.Id as s_Id from Nowhere s", ""));
			fail();
		} catch (Exception ex) {
			assertEquals("查询出错", ex.getMessage());
		}
	}

	@Test
	public void makeQueryOfPaginationGivesThePageRows() throws Exception {
		Pagination p = new Pagination("select Id, Region from Sales where Id<=25", 10);
		p.setCurrentPage(3);
		p.setOrderFields("Id");
		ResultSet rs = m.makeQuery(p);
		// 25 rows at 10 a page give 3 pages, and page 3 holds ids 21 to 25, five rows.
		assertEquals(25, p.getTotalRecord());
		assertEquals(3, p.getTotalPage());
		int rows = 0;
		while (rs.next()) {
			assertEquals(21 + rows++, rs.getInt("Id"));
		}
		assertEquals(5, rows);
		// With no current page set, 30 rows at 7 a page return seven rows and 5 pages, since 30/7
		// rounds up.
		p = new Pagination("select Id, Region from Sales", 7);
		rs = m.makeQuery(p);
		for (rows = 0; rs.next(); rows++) {
		}
		assertEquals(7, rows);
		assertEquals(5, p.getTotalPage());
	}

	@Test
	public void getDataTypeGivesTypeAndCodeItemByAlias() throws Exception {
		Hashtable infos = new Hashtable();
		// The leading space in " s.Region" is tolerated. Keys become lowercase with an underscore,
		// the type comes back lowercased although stored as DECIMAL(12,2), and the code item is
		// null where there is none.
		m.getDataType(d.conn, new String[] { "s.Amount", " s.Region" }, infos);
		assertEquals(2, infos.size());
		assertArrayEquals(new String[] { "decimal(12,2)", null }, (String[]) infos.get("s_amount"));
		assertArrayEquals(new String[] { "varchar(20)", "reg.area" }, (String[]) infos.get("s_region"));
	}

	@Test
	public void getCodeXMLGivesItemNamesByDepartment() throws Exception {
		String[] aliases = { "s.Region", "s.Amount" };
		String[] codes = { "N", "5" };
		// With nothing in AssisInputRegister_sys, the manager returns an error element instead of
		// throwing.
		assertEquals("<Error>辅助输入中没有登记的数据库表</Error>", m.getCodeXML(aliases, codes, ""));
		d.createTable("create table Reg_base(Id int, Alias varchar(20))");
		d.createTable("create table Reg_item(Id int, Code varchar(10), ItemName varchar(50), DeptCode varchar(10))");
		d.exec("insert into Reg_base(Id,Alias) values(1,'area')");
		d.exec("insert into Reg_item(Id,Code,ItemName,DeptCode) values(1,'N','North & co','D1')");
		d.exec("insert into Reg_item(Id,Code,ItemName,DeptCode) values(1,'S','South','D1')");
		d.exec("insert into AssisInputRegister_sys(TableName,ItemTableName,Alias,IsDeptRelative)"
				+ " values('Reg_base','Reg_item','reg',0)");
		// Only s.Region has a code item, so s.Amount adds nothing. With IsDeptRelative at 0,
		// department D2 is ignored, and the ampersand is escaped in the XML.
		assertEquals("<s_Region>North &amp; co</s_Region>", m.getCodeXML(aliases, codes, "D2"));
		d.exec("insert into Reg_item(Id,Code,ItemName,DeptCode) values(1,'N','North 2','D2')");
		d.exec("update AssisInputRegister_sys set IsDeptRelative=1");
		// Once the register is department-relative, the row whose DeptCode matches D2 wins over
		// the D1 row.
		assertEquals("<s_Region>North 2</s_Region>", m.getCodeXML(aliases, codes, "D2"));
		assertEquals(0, d.openStatements());
	}
}
