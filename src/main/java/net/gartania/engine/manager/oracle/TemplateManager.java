/*
 * Loads template, list and HTML-unit definitions from the system tables in Oracle form and turns
 * one row into a Template, ListObject or I_HtmlUnit. Each loader runs one query built from a
 * numeric id on conn, reads only the first row and closes the result set and statement in finally;
 * the two list loaders share _makeListObject. Large text columns such as the rule definitions,
 * AttachHtml, StyleSheet, Content and IndexArea are read as Blobs through Tools.readFromBlob, and
 * Permission and getStringFromClobField read Clobs through Tools.readFromClob. makeTemplate and
 * getHtmlUnit return null on any exception; the others let it propagate.
 */
package net.gartania.engine.manager.oracle;

import java.sql.ResultSet;
import java.sql.Statement;

import net.gartania.engine.ListObject;
import net.gartania.engine.Template;
import net.gartania.engine.control.unit.ItemHtmlUnit;
import net.gartania.engine.node.DataListHtmlUnit;
import net.gartania.engine.node.I_HtmlUnit;
import net.gartania.engine.node.PaginationHtmlUnit;
import net.sysmain.common.ConnectionManager;
import net.sysmain.util.StringTools;
import net.sysmain.util.Tools;

/**
 * 根据ModelId取得View 的内容
 */
public class TemplateManager extends net.gartania.engine.manager.TemplateManager {

	/**
	 * 依据给定ID组成Template 的实例
	 * 
	 * @param temp_Id
	 *            int
	 * @return Template
	 */
	public Template makeTemplate(int temp_Id) {
		Template template = null;
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		char accessmethod = ' ';

		try {
			smt = conn.createStatement();
			sql = "select Temp_Id,TemplateName,AccessMethod,CompileContent,DataRetrRule,"
					+ "ComponentDefine,VariableDefine,CacheTime,InputParameter,AccessCondition,"
					+ "AddDataRetrRule,isEntrance,SubmitTarget,Formular,RoleId,appName,isNeedLogin, "
					+ "ItemTypePosition, status from TemplateDefine_sys where Temp_Id=" + temp_Id;
			rs = smt.executeQuery(sql);
			if (rs.next()) {
				template = new Template();
				// Only the first character of AccessMethod is kept; a null or empty column throws
				// here and the method returns null.
				accessmethod = rs.getString("accessmethod").charAt(0);
				template.setAccessMethod(accessmethod);

				// The compiled bytes are read through Tools.readBytesFromBlob only when status is
				// nonzero.
				if (rs.getInt("status") != 0) {
					template.setBinaryContent(Tools.readBytesFromBlob(rs.getBlob("CompileContent")));
				}

				template.setTemplateName(rs.getString("TemplateName"));
				template.setTemp_Id(rs.getInt("Temp_Id"));
				// DataRetrRule, AddDataRetrRule and ComponentDefine are Blob columns here, read
				// with Tools.readFromBlob instead of getString.
				template.setDataRetrRule(Tools.readFromBlob(rs.getBlob("DataRetrRule")));

				template.setAddDataRetrRule(Tools.readFromBlob(rs.getBlob("AddDataRetrRule")));

				template.setComponentDefine(Tools.readFromBlob(rs.getBlob("ComponentDefine")));

				// The rest are read with getString; SubmitTarget, appName and RoleId skip
				// StringTools.ifNull and may be null.
				template.setInputParameter(StringTools.ifNull(rs.getString("InputParameter")));
				template.setCacheTime(rs.getInt("CacheTime"));
				template.setVariables(StringTools.ifNull(rs.getString("VariableDefine")));
				template.setSubmitTarget(rs.getString("SubmitTarget"));
				template.setAppName(rs.getString("appName"));
				template.setRoleId(rs.getString("RoleId"));
				template.setIsNeedLogin(rs.getInt("isNeedLogin"));
				template.setPosition(rs.getInt("ItemTypePosition"));

			}
		} catch (Exception ex) {
			// Errors and a missing row both yield null.
			template = null;
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return template;
	}

	/**
	 * 得到ItemType定义字符串的SQL
	 * 
	 * @param arr
	 * @param aliasValue
	 * @return String
	 */
	protected String getSqlOfArr(String[] arr, String aliasValue) {
		// arr needs at least four entries, else null: FROM table, itemtable literal, alias prefix
		// and extra select columns, inserted as given; only aliasValue is escaped. For
		// {"T","I","P","Name"} and "P.x" this gives select  'P.'|| Alias as AssisAlias ,ID,'I' as
		// itemtable,Name from T where 'P.' || Alias='P.x'.
		if (arr != null && arr.length > 3) {
			return "select  '" + arr[2] + ".'|| Alias as AssisAlias ,ID,'" + arr[1] + "' as itemtable," + arr[3]
					+ " from " + arr[0] + " where '" + arr[2] + ".' || Alias='" + quoteLiteral(aliasValue) + "'";
		} else {
			return null;
		}
	}

	/**
	 * 转义字符串常量中的单引号
	 * 
	 * @param value
	 * @return String
	 */
	private static String quoteLiteral(String value) {
		// A null value is concatenated as the text null, giving ='null' in the query.
		if (value == null) {
			return null;
		}
		// Only quotes are doubled, a'b becoming a''b, since a backslash has no escape meaning in
		// an Oracle literal.
		return value.replace("'", "''");
	}

	/**
	 * 得到listfield的SQL(Oracle专用)
	 * 
	 * @param listId
	 *            int
	 * @return String
	 */
	protected String getListFieldSql(int listId) {
		// The (+) on b makes an Oracle outer join, so list items with no matching field row stay,
		// with null codeitem, FieldType and IsSystemField.
		return "select a.*,b.codeitem,b.FieldType,b.IsSystemField "
				+ "from ListItemDefine_sys a,userTableField_sys b where a.field_id=b.id(+) and a.List_Id=" + listId
				+ " order by a.displayorder,a.ListFieldId";
	}

	/**
	 * 得到listfieldLink的SQL(Oracle专用)
	 * 
	 * @param listId
	 * @param listFieldId
	 * @return String
	 */
	protected String getListFieldLinkSql(int listId, int listFieldId) {
		// Same (+) outer join: link items keep a null FieldType when their field_id matches no
		// row.
		return "select a.*, b.FieldType from ListLinkItem_sys a, "
				+ "userTableField_sys b where a.field_id=b.id(+) and a.List_Id=" + listId + " and a.ListFieldId="
				+ listFieldId;
	}

	/**
	 * 为系统列表定义使用的方法
	 * 
	 * @param listId
	 *            int 系统配置的列表ID
	 * @return ListObject ListObject对象
	 * @throws Exception
	 */
	public ListObject makeListObject1(int listId) throws Exception {
		// A constant -1 is returned as Temp_Id since QueryListDefine_sys alone holds no template
		// id for _makeListObject to read.
		String sql = "select a.*,-1 as Temp_Id from QueryListDefine_sys a where a.Id=" + listId;
		return _makeListObject(sql);
	}

	/**
	 * 根据模板ID增加一个列表对象(Oracle实现类)
	 * 
	 * @param temp_Id
	 *            模板表ID
	 * @return 一个 ListObject 的对象
	 */
	public ListObject makeListObject(int temp_Id) throws Exception {
		// Inner join: a template with no row in ListTemplate_sys gives null; with several, only
		// the first row returned is used.
		String sql = "select a.*,b.Temp_Id from QueryListDefine_sys a,ListTemplate_sys b where"
				+ " a.ID=b.ListID and b.Temp_Id=" + temp_Id;
		return _makeListObject(sql);
	}

	/**
	 * 执行给定的SQL，用第一行结果组成ListObject，无结果时返回null
	 * 
	 * @param sql
	 * @return ListObject
	 * @throws Exception
	 */
	private ListObject _makeListObject(String sql) throws Exception {
		ListObject listObject = null;
		Statement statement = null;
		ResultSet rs = null;
		int pageSize = 0;
		int isShowTitleName = 0;

		try {
			statement = conn.createStatement();
			rs = statement.executeQuery(sql);
			if (rs.next()) {
				// Columns are read by name, so both callers' queries must return Id, Temp_ID,
				// ListName, Style, PaginationId and the rest read below.
				listObject = ListObject.getInstance();
				listObject.setId(rs.getInt("Id"));
				listObject.setTemp_Id(rs.getInt("Temp_ID"));
				listObject.setListName(rs.getString("ListName"));
				listObject.setListStyle(rs.getInt("Style"), rs.getInt("PaginationId"));
				// AttachHtml and StyleSheet are Blob columns here, read with Tools.readFromBlob.
				listObject.setAttachHtml(Tools.readFromBlob(rs.getBlob("AttachHtml")));
				listObject.setStyleSheet(Tools.readFromBlob(rs.getBlob("StyleSheet")));
				listObject.setOrderFields(StringTools.ifNull(rs.getString("SortFields")));

				listObject.setMemo(StringTools.ifNull(rs.getString("Memo")));
				pageSize = rs.getInt("PageSize");
				// wasNull refers to the getInt just before it; a null, zero or negative value
				// keeps the ListObject's own setting.
				if (!rs.wasNull() && pageSize > 0) {
					listObject.setPageSize(pageSize);
				}
				isShowTitleName = rs.getInt("IsShowTitleName");
				if (!rs.wasNull() && isShowTitleName > 0) {
					listObject.setIsShowTitleName(isShowTitleName);
				}

				listObject.setShowSequence(rs.getInt("IsShowSequence"));
			}
		} catch (Exception ex) {
			// Logged and rethrown, unlike makeTemplate; finally still closes rs and statement.
			ex.printStackTrace();
			throw ex;
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(statement);
		}
		return listObject;
	}

	/**
	 * 将数据库字段类型名转换为内部字段类型代码，无法识别时返回-1
	 * 
	 * @param fieldType
	 * @return int
	 */
	protected int getFieldType(String fieldType) {
		int _fieldType = -1;
		// The first matching test wins: isClob comes first, so a type name passing both isClob and
		// isCharacter gets 32, not 2, and isLongDate precedes isDate; no match stays -1.
		if (Tools.isClob(fieldType)) {
			_fieldType = 32;
		} else if (Tools.isCharacter(fieldType)) {
			_fieldType = 2;
		} else if (Tools.isNumber(fieldType)) {
			_fieldType = 1;
		} else if (Tools.isBlob(fieldType)) {
			_fieldType = 64;
		} else if (Tools.isLongDate(fieldType)) {
			_fieldType = 128;
		} else if (Tools.isDate(fieldType)) {
			_fieldType = 8;
		} else if (Tools.isFloat(fieldType)) {
			_fieldType = 256;
		}
		return _fieldType;
	}

	/**
	 * 根据ID得到定义保存的HtmlUnit 对象，处理Blob 文件内容到字符串的转换
	 * 
	 * @param id
	 *            HtmlUnit 的ID
	 * @return HtmlUnit 的对象
	 */
	// 类型区分：1,表示无内置连接的列表 2,表示Pagination 3,表示内置连接详细小规则 4,表示无内置连接条目 5,表示内置连接条目
	public I_HtmlUnit getHtmlUnit(int id) {
		I_HtmlUnit hu = null;
		Statement smt = null;
		ResultSet rs = null;
		String sql = "Select Type,UnitName, Content,IndexArea,State from HtmlUnit_sys where Id=" + id;
		int type = -1;
		int state = 0;

		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			if (rs.next()) {
				type = rs.getInt("type");
				state = rs.getInt("State");
				// Types 1 and 3 build a DataListHtmlUnit, 2 a PaginationHtmlUnit, 4 and 5 an
				// ItemHtmlUnit; other types, like a missing row, leave hu null.
				switch (type) {
					case 1:
					case 3:
						hu = new DataListHtmlUnit();
						hu.setId(id);
						hu.setType(type);
						hu.setUnitName(StringTools.ifNull(rs.getString("UnitName")));
						// Content and IndexArea are Blobs read only when State is 1; any other
						// state passes nulls with the state.
						if (state == 1) {
							hu.setContent(Tools.readFromBlob(rs.getBlob("Content")), Tools.readFromBlob(rs
									.getBlob("IndexArea")), state);
						} else {
							hu.setContent(null, null, state);
						}
						break;
					case 2:
						hu = new PaginationHtmlUnit();
						hu.setId(id);
						hu.setType(type);
						hu.setUnitName(StringTools.ifNull(rs.getString("UnitName")));
						if (state == 1) {
							hu.setContent(null, Tools.readFromBlob(rs.getBlob("IndexArea")), state);
						} else {
							hu.setContent(null, null, state);
						}
						break;
					case 4:
					case 5:
						hu = new ItemHtmlUnit();
						hu.setId(id);
						hu.setType(type);
						hu.setUnitName(StringTools.ifNull(rs.getString("UnitName")));
						if (state == 1) {
							hu.setContent(Tools.readFromBlob(rs.getBlob("Content")), null, state);
						} else {
							hu.setContent(null, null, state);
						}
						break;
					default:
						break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			hu = null;
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}

		return hu;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.gartania.engine.manager.TemplateManager#getStringFromClobField(java.sql.ResultSet,
	 * java.lang.String)
	 */
	protected String getStringFromClobField(ResultSet rs, String fieldName) throws Exception {
		// On Oracle the column is a Clob, turned into text by Tools.readFromClob.
		return Tools.readFromClob(rs.getClob(fieldName));
	}

	/**
	 * @param temp_Id
	 * @return String
	 */
	public String getTemplateFieldPermission(int temp_Id) throws Exception {
		Statement smt = null;
		ResultSet rs = null;
		String permission = null;

		try {
			smt = conn.createStatement();
			rs = smt.executeQuery("Select Permission from TemplateCompile_sys where Temp_Id=" + temp_Id);
			if (rs.next()) {
				// Permission is a Clob here; no row gives null, and query errors propagate after
				// finally closes rs and smt.
				permission = Tools.readFromClob(rs.getClob("Permission"));
			}
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return permission;
	}
}
