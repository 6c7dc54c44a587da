/*
 * Reads template, list and HTML-unit definitions through SQL supplied by a subclass, on a
 * connection set with setConnection. makeListFields loads a list's fields in query order and
 * remembers each field's ListFieldId. It then runs one link query per field to attach that field's
 * link fields. getItemTypeDefine resolves an assisted-input alias in two queries and returns the
 * first matching row as comma-separated text.
 */
package net.gartania.engine.manager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Vector;

import net.gartania.engine.ListField;
import net.gartania.engine.ListObject;
import net.gartania.engine.Template;
import net.gartania.engine.node.I_HtmlUnit;
import net.sysmain.common.ConnectionManager;

/**
 * 模板、列表及Html单元定义的读取基类
 */
public abstract class TemplateManager {

	protected Connection conn;

	public void setConnection(Connection conn) {
		this.conn = conn;
	}

	/**
	 * 读取列表的字段及各字段的连接字段
	 * 
	 * @param listObject
	 * @throws Exception
	 */
	public void makeListFields(ListObject listObject) throws Exception {
		Statement smt = conn.createStatement();
		ResultSet rs = null;
		Vector listFieldIds = new Vector();
		try {
			rs = smt.executeQuery(getListFieldSql(listObject.getId()));
			while (rs.next()) {
				ListField field = new ListField();
				field.setFieldAlias(rs.getString("FieldAlias"));
				field.setStatMethod(rs.getInt("StatMethod"));
				field.setFieldType(getFieldType(rs.getString("FieldType")));
				field.setLinkUrl(getStringFromClobField(rs, "LinkUrl"));
				listObject.add(field);
				// Ids are stored in the same order as the fields are added, so index i later
				// addresses both; this requires listObject to hold no fields before the call.
				listFieldIds.add(Integer.valueOf(rs.getInt("ListFieldId")));
			}
			// The first result set is closed before the same Statement runs the link queries.
			ConnectionManager.close(rs);
			for (int i = 0; i < listFieldIds.size(); i++) {
				rs = smt.executeQuery(getListFieldLinkSql(listObject.getId(), ((Integer) listFieldIds.get(i)).intValue()));
				while (rs.next()) {
					ListField linkField = new ListField();
					linkField.setFieldAlias(rs.getString("FieldAlias"));
					linkField.setFieldType(getFieldType(rs.getString("FieldType")));
					listObject.get(i).addLinkField(linkField);
				}
				// Each link result set is closed before the next query runs, and the finally block
				// closes whatever remains.
				ConnectionManager.close(rs);
			}
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
	}

	/**
	 * 得到辅助输入条目类型的定义：别名,ID,条目表,是否部门相关
	 * 
	 * @param aliasValue
	 *            辅助输入别名.条目别名
	 * @return String 没有定义时返回null
	 * @throws Exception
	 */
	public String getItemTypeDefine(String aliasValue) throws Exception {
		PreparedStatement ps = conn.prepareStatement(
				"select TableName,ItemTableName,Alias,IsDeptRelative from ASSISINPUTREGISTER_SYS where Alias=?");
		Statement smt = null;
		ResultSet rs = null;
		String[] arr = null;
		String define = null;
		try {
			// Only the part before the first "." is looked up; an aliasValue without "." throws
			// StringIndexOutOfBoundsException.
			ps.setString(1, aliasValue.substring(0, aliasValue.indexOf(".")));
			rs = ps.executeQuery();
			if (rs.next()) {
				// Columns are kept in select order (table name, item table name, alias,
				// dept-relative flag), which is the order getSqlOfArr receives them in.
				arr = new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4) };
			}
			ConnectionManager.close(rs);
			if (arr != null) {
				smt = conn.createStatement();
				rs = smt.executeQuery(getSqlOfArr(arr, aliasValue));
				if (rs.next()) {
					ResultSetMetaData meta = rs.getMetaData();
					StringBuffer sb = new StringBuffer();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						if (i > 1) {
							sb.append(",");
						}
						// SQL NULL columns are appended as the text "null" by StringBuffer.
						sb.append(rs.getString(i));
					}
					define = sb.toString();
				}
			}
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
			ConnectionManager.close(ps);
		}
		// Stays null when the alias is not registered or the second query returns no row.
		return define;
	}

	public abstract Template makeTemplate(int temp_Id);

	protected abstract String getSqlOfArr(String[] arr, String aliasValue);

	protected abstract String getListFieldSql(int listId);

	protected abstract String getListFieldLinkSql(int listId, int listFieldId);

	public abstract ListObject makeListObject1(int listId) throws Exception;

	public abstract ListObject makeListObject(int temp_Id) throws Exception;

	/**
	 * Converts the FieldType column text into the integer code stored on each ListField.
	 */
	protected abstract int getFieldType(String fieldType);

	public abstract I_HtmlUnit getHtmlUnit(int id);

	protected abstract String getStringFromClobField(ResultSet rs, String fieldName) throws Exception;

	public abstract String getTemplateFieldPermission(int temp_Id) throws Exception;
}
