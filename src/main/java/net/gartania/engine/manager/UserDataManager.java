/*
 * Provides the shared logic for saving and querying user table data, leaving database-specific SQL
 * to subclasses. Callers set the connection and, optionally, the template first. Saving dispatches
 * to addUserData or updateUserData, and value rules, uniqueness checks and statistics all run on
 * that same connection. List queries fill a ListResult up to one page plus extra rows, while count
 * and sum statistics go into the query's context under $count_ followed by the field's index. Date
 * strings are normalised to a fixed layout before conversion.
 */
package net.gartania.engine.manager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.gartania.engine.ListField;
import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.Pagination;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.control.unit.UnfixedField;
import net.gartania.engine.eo.UniqueFieldBean;
import net.sysmain.common.ConnectionManager;
import net.sysmain.util.GUID;
import net.sysmain.util.StringTools;

/**
 * 用户数据的保存与查询基类
 */
public abstract class UserDataManager {

	/**
	 * yyyy/M/d 或 yyyy-M-d，可带 H:m[:s]
	 */
	private static final Pattern DATE_PATTERN = Pattern
			.compile("\\s*(\\d{4})[-/](\\d{1,2})[-/](\\d{1,2})(?:\\s+(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?)?.*");

	protected Connection conn;

	/**
	 * Optional; when it is null, MAX+1 sequences come from the default configuration.
	 */
	protected Template template;

	public void setConnection(Connection conn) {
		this.conn = conn;
	}

	public void setTemplate(Template template) {
		this.template = template;
	}

	/**
	 * 保存一条用户数据
	 * 
	 * @param theTable
	 *            用户表及其insert或update语句
	 * @param sysFields
	 *            存放系统字段
	 * @param isAdd
	 *            true为增加，false为修改
	 * @throws Exception
	 */
	public void saveUserData(TableObject theTable, Vector sysFields, boolean isAdd) throws Exception {
		if (isAdd) {
			// Both branches use this manager's stored connection.
			addUserData(conn, theTable, sysFields);
		} else {
			updateUserData(conn, theTable, sysFields);
		}
	}

	/**
	 * 将字段的代码值转换为代码名称的XML
	 * 
	 * @param fieldAliases
	 *            字段别名
	 * @param codes
	 *            对应的代码值
	 * @param deptCode
	 *            部门代码
	 * @return String
	 * @throws Exception
	 */
	public String getCodeXML(String[] fieldAliases, String[] codes, String deptCode) throws Exception {
		Hashtable fieldInfos = new Hashtable();
		Hashtable codeInfos = new Hashtable();
		getDataType(conn, fieldAliases, fieldInfos);
		for (int i = 0; i < fieldAliases.length; i++) {
			// Dots become underscores and the lookup is lower-cased, so " T1.Sex " is looked up as
			// t1_sex but stored in codeInfos under T1_Sex.
			String alias = fieldAliases[i].trim().replace('.', '_');
			String[] info = (String[]) fieldInfos.get(alias.toLowerCase());
			// A field is included only if getDataType knows it with a non-blank second info entry
			// and its code is non-blank; other fields are left out of the XML. codes must be at
			// least as long as fieldAliases.
			if (info != null && !StringTools.isBlankStr(info[1]) && !StringTools.isBlankStr(codes[i])) {
				codeInfos.put(alias, new String[] { alias, info[1], codes[i] });
			}
		}
		return getCodeXMLValues(conn, codeInfos, deptCode);
	}

	/**
	 * 字段值是否在表中唯一
	 * 
	 * @param bean
	 * @return boolean
	 * @throws Exception
	 */
	public boolean isUniqueRecord(UniqueFieldBean bean) throws Exception {
		PreparedStatement ps = conn.prepareStatement(getUniqueRecordSql(bean));
		ResultSet rs = null;
		try {
			ps.setString(1, bean.getFieldValue());
			rs = ps.executeQuery();
			rs.next();
			// The first column of the single row is taken as a count, and the value is unique only
			// when that count is zero.
			return rs.getInt(1) == 0;
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);
		}
	}

	/**
	 * 按字段的取值规则生成值：MAX+1取下一个序号，GUID取新的GUID
	 * 
	 * @param conn
	 * @param theTable
	 * @param theField
	 * @return String
	 * @throws Exception
	 */
	protected String generateValueByRule(Connection conn, TableObject theTable, TableField theField)
			throws Exception {
		// The default rule "" is trimmed here, and the comparison ignores case, so "max+1" and
		// "guid" also match.
		String rule = theField.getCheckString().trim();
		if (rule.equalsIgnoreCase("MAX+1")) {
			String tempConfig = (template != null ? template.getTempConfig() : null);
			// Passing null as the connection clears the shared cache's stored connection. The
			// sequence itself seeds through this manager's conn via getNextId(this).
			return String.valueOf(ObjectCache.getInstance(tempConfig, null)
					.getIntegerSequence(theTable.getTableName(), theField.getFieldName()).getNextId(this));
		} else if (rule.equalsIgnoreCase("GUID")) {
			return new GUID().toString();
		}
		// Any other rule, including an empty one, is rejected with an exception.
		throw new Exception("字段[" + theField.getFieldName() + "]的取值规则[" + rule + "]无法识别");
	}

	/**
	 * 字段不在语句中时返回true
	 * 
	 * @param theField
	 * @return boolean
	 */
	protected boolean checkNull(TableField theField) {
		// A usingIndex of 0 means the field has no ? in the statement.
		return theField.getUsingIndex() == 0;
	}

	/**
	 * 将yyyy/M/d、yyyy-M-d[ H:m[:s]]格式化为yyyy-MM-dd[ HH:mm:ss]
	 * 
	 * @param s
	 * @return String
	 */
	protected String formatTheDatetoString(String s) {
		if (StringTools.isBlankStr(s)) {
			return s;
		}
		Matcher m = DATE_PATTERN.matcher(s);
		// Strings that do not start with a four-digit year, a separator and a one- or two-digit
		// month and day are returned unchanged.
		if (!m.matches()) {
			return s;
		}
		// Anything after the matched date and time is dropped. For input with month 5, day 7, hour
		// 9 and minute 3, the output uses 05, 07 and 09:03:00, with seconds defaulting to 00.
		String value = m.group(1) + "-" + twoDigits(m.group(2)) + "-" + twoDigits(m.group(3));
		if (m.group(4) != null) {
			value += " " + twoDigits(m.group(4)) + ":" + twoDigits(m.group(5)) + ":"
					+ twoDigits(m.group(6) == null ? "0" : m.group(6));
		}
		return value;
	}

	private static String twoDigits(String s) {
		// Pads a single character only; longer groups pass through as matched.
		return s.length() == 1 ? "0" + s : s;
	}

	protected Date formatTheStringtoDate(String s) {
		// Normalises first, so StringTools sees either the yyyy-MM-dd layout or the unchanged
		// string.
		return StringTools.stringToDate(formatTheDatetoString(s));
	}

	protected Timestamp formatTheStringtoTimestamp(String s) {
		return StringTools.stringToTimestamp(formatTheDatetoString(s));
	}

	/**
	 * 转义XML的特殊字符，null返回空串
	 * 
	 * @param s
	 * @return String
	 */
	protected String formatXMLString(String s) {
		if (s == null) {
			return "";
		}
		// & is replaced first, because replacing it later would turn the &lt; just produced into
		// &amp;lt;. For example, "a<b & c" becomes "a&lt;b &amp; c".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/**
	 * 查询字段中含有该字段别名时返回别名，否则返回null
	 * 
	 * @param fieldAlias
	 * @param sql
	 * @return String
	 */
	protected String findStaticFieldName(String fieldAlias, String sql) {
		// Searches only the text before the first " from " and matches substrings, so an alias id
		// is also found inside userid. A sql without " from " throws
		// StringIndexOutOfBoundsException.
		return sql.substring(0, sql.indexOf(" from ")).indexOf(fieldAlias) != -1 ? fieldAlias : null;
	}

	/**
	 * 对求和字段进行统计，结果放入上下文的$count_i中
	 * 
	 * @param paraObject
	 * @param sql
	 * @throws Exception
	 */
	protected void doFieldStatistic(ListObjectPara paraObject, String sql) throws Exception {
		// Union detection ignores case, but the " from " split below is case-sensitive and uses
		// the first occurrence.
		if (sql.toLowerCase().indexOf(" union ") != -1) {
			doUnionFieldStatistic(paraObject, sql);
			return;
		}
		ListObject listObject = paraObject.getListObject();
		String fromSql = sql.substring(sql.indexOf(" from "));
		for (int i = 0; i < listObject.length(); i++) {
			ListField field = listObject.get(i);
			if (field.getStatMethod() != 2) {
				continue;
			}
			Statement smt = conn.createStatement();
			ResultSet rs = null;
			try {
				// Reuses everything from " from " onward, including any where and order by text,
				// and wraps the field alias in sum().
				rs = smt.executeQuery("select sum(" + field.getFieldAlias() + ")" + fromSql);
				rs.next();
				// Type 1 stores a Long, with SQL NULL read as 0 by getLong. Type 256 stores a
				// BigDecimal, with NULL replaced by 0. Other types run the query but store
				// nothing.
				if (field.getFieldType() == 1) {
					// The key uses the field's list index, the same numbering that doFieldCount
					// uses.
					paraObject.getContext().put("$count_" + i, Long.valueOf(rs.getLong(1)));
				} else if (field.getFieldType() == 256) {
					BigDecimal value = rs.getBigDecimal(1);
					paraObject.getContext().put("$count_" + i, value == null ? new BigDecimal(0) : value);
				}
			} finally {
				ConnectionManager.close(rs);
				ConnectionManager.close(smt);
			}
		}
	}

	/**
	 * 计数字段的值为总记录数
	 * 
	 * @param paraObject
	 * @param totalRecords
	 */
	protected void doFieldCount(ListObjectPara paraObject, int totalRecords) {
		ListObject listObject = paraObject.getListObject();
		for (int i = 0; i < listObject.length(); i++) {
			if (listObject.get(i).getStatMethod() == 1) {
				// Every count field gets the same total as an Integer, and no query is run.
				paraObject.getContext().put("$count_" + i, Integer.valueOf(totalRecords));
			}
		}
	}

	/**
	 * 将查询结果放入ListResult，最多每页行数加附加行数
	 * 
	 * @param rs
	 * @param listResult
	 * @param paraObject
	 * @throws Exception
	 */
	protected void setQueryObjectValues(ResultSet rs, ListResult listResult, ListObjectPara paraObject)
			throws Exception {
		ResultSetMetaData meta = rs.getMetaData();
		// With pageSize 20 and addResultLine 1, at most 21 rows are kept, and rows already in
		// listResult count toward that limit.
		int maxRows = paraObject.getPageSize() + paraObject.getAddResultLine();
		// The length test comes first, so no row is consumed from rs once the limit is reached.
		while (listResult.length() < maxRows && rs.next()) {
			Hashtable row = new Hashtable();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				String value = null;
				// The column's type name and precision are combined as name(precision), and the
				// subclass decides whether that is a clob.
				if (isClob(meta.getColumnTypeName(i) + "(" + meta.getPrecision(i) + ")")) {
					value = getClobValue(rs, i);
				} else {
					value = rs.getString(i);
				}
				// Keys are lower-cased labels, so when two columns share a label only the later
				// value is kept.
				row.put(meta.getColumnLabel(i).toLowerCase(), StringTools.ifNull(value));
			}
			listResult.add(row);
		}
	}

	/**
	 * 是否含有附件(上传)字段
	 * 
	 * @param fields
	 * @return boolean
	 */
	protected boolean isIncludeUnfixUpload(UnfixedField[] fields) {
		for (int i = 0; i < fields.length; i++) {
			// Form control type 11 marks an upload field.
			if (fields[i].getFormControlType() == 11) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 第i行的所有字段是否都为空
	 * 
	 * @param fields
	 * @param i
	 * @return boolean
	 */
	protected boolean isUnfixLineAllEmpty(UnfixedField[] fields, int i) {
		// Checks row i across all fields. An empty field array counts as all empty, and i must be
		// within every field's value array.
		for (int k = 0; k < fields.length; k++) {
			if (!fields[k].isEmptyValue(i)) {
				return false;
			}
		}
		return true;
	}

	public abstract void getDataType(Connection conn, String[] fieldNames, Hashtable fieldInfos) throws Exception;

	protected abstract String getCodeXMLValuesSql(Connection conn, Hashtable fieldInfos, String deptCode)
			throws Exception;

	protected abstract String getCodeXMLValues(Connection conn, Hashtable fieldInfos, String deptCode)
			throws Exception;

	protected abstract void updateUserData(Connection conn, TableObject theTable, Vector sysFields) throws Exception;

	protected abstract void addUserData(Connection conn, TableObject theTable, Vector sysFields) throws Exception;

	protected abstract String parseToCountSql(String sql);

	public abstract ListResult makeQuery(ListObjectPara paraObject) throws Exception;

	protected abstract void doUnionFieldStatistic(ListObjectPara paraObject, String baseSql) throws Exception;

	protected abstract boolean isClob(String fieldType);

	protected abstract String getClobValue(ResultSet rs, int index);

	protected abstract String getClobValue(ResultSet rs, String fieldName);

	public abstract ResultSet makeQuery(Pagination pagination) throws Exception;

	public abstract int delDataByFieldAlias(String fieldAlias, String ids);

	public abstract void postUnfixedTableData(UnfixedField[] systemFields, UnfixedField sequence,
			UnfixedField[] fields) throws Exception;

	/**
	 * IntegerSequence calls this with subfixSql set to " from " plus the table name, and reads the
	 * first column of the first row as its seed.
	 */
	public abstract String getNextIdSql(String fieldName, StringBuffer subfixSql);

	protected abstract String getUniqueRecordSql(UniqueFieldBean bean);

	public abstract void saveElecStampData(String guid, byte[] fileContent, String description) throws Exception;
}
