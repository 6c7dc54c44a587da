/*
 * Loads template, list and HTML-unit definitions from the system tables in MySQL form and turns
 * one row into a Template, ListObject or I_HtmlUnit. Each loader runs one query built from a
 * numeric id on conn, reads only the first row, and closes the result set and statement in
 * finally; makeListObject and makeListObject1 differ only in their query and share
 * _makeListObject. makeTemplate and getHtmlUnit return null on any exception, while the others let
 * it propagate. The protected methods supply MySQL-specific SQL text or column reads.
 */
package net.gartania.engine.manager.mysql;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.Statement;

import net.gartania.engine.ListObject;
import net.gartania.engine.Template;
import net.gartania.engine.control.unit.ItemHtmlUnit;
import net.gartania.engine.node.DataListHtmlUnit;
import net.gartania.engine.node.I_HtmlUnit;
import net.gartania.engine.node.PaginationHtmlUnit;
import net.sysmain.common.ConnectionManager;
import net.sysmain.util.Configuration;
import net.sysmain.util.StringTools;
import net.sysmain.util.Tools;

/**
 * 根据ModelId取得View 的内容
 */
public class TemplateManager extends net.gartania.engine.manager.TemplateManager {

	/**
	 * 保存编码设置
	 */
	private static String saveEncoding = Configuration.getInstance()
			.getSaveEncoding();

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
		InputStream in = null;
		Blob blob = null;
		ByteArrayOutputStream content = null;

		try {
			smt = conn.createStatement();
			sql = "select Temp_Id,TemplateName,AccessMethod,CompileContent,DataRetrRule,ComponentDefine,VariableDefine,"
					+ "CacheTime,InputParameter,AccessCondition,AddDataRetrRule,isEntrance,"
					+ "SubmitTarget,Formular,RoleId,appName,isNeedLogin, ItemTypePosition, status from TemplateDefine_sys where Temp_Id="
					+ temp_Id;
			rs = smt.executeQuery(sql);
			if (rs.next()) {
				template = new Template();
				// Only the first character of AccessMethod is kept; a null or empty column makes
				// this line throw, and the method then returns null.
				accessmethod = rs.getString("accessmethod").charAt(0);
				template.setAccessMethod(accessmethod);
				// CompileContent is copied into content in chunks of up to 10000 bytes until read
				// returns no more bytes.
				byte[] bt = new byte[10000];
				int num = 0;

				// The compiled bytes are loaded only when status is nonzero; with status 0, or a
				// null blob that leaves content null, setBinaryContent is never called.
				if (rs.getInt("status") != 0) {
					blob = rs.getBlob("CompileContent");

					if (blob != null) {
						in = blob.getBinaryStream();
						content = new ByteArrayOutputStream();
						while ((num = in.read(bt)) > 0) {
							content.write(bt, 0, num);
						}
						in.close();
					}

					if (content != null) {
						template.setBinaryContent(content.toByteArray());
						content.close();
					}
				}
				template.setTemplateName(rs.getString("TemplateName"));
				template.setTemp_Id(rs.getInt("Temp_Id"));
				// The rule, component, parameter and variable columns pass through
				// StringTools.ifNull, while SubmitTarget, appName and RoleId below are passed
				// straight from getString.
				template.setDataRetrRule(StringTools.ifNull(rs
						.getString("DataRetrRule")));
				template.setAddDataRetrRule(StringTools.ifNull(rs
						.getString("AddDataRetrRule")));

				template.setComponentDefine(StringTools.ifNull(rs
						.getString("ComponentDefine")));

				template.setInputParameter(StringTools.ifNull(rs
						.getString("InputParameter")));
				template.setCacheTime(rs.getInt("CacheTime"));
				template.setVariables(StringTools.ifNull(rs
						.getString("VariableDefine")));
				template.setSubmitTarget(rs.getString("SubmitTarget"));
				template.setAppName(rs.getString("appName"));
				template.setRoleId(rs.getString("RoleId"));
				template.setIsNeedLogin(rs.getInt("isNeedLogin"));
				template.setPosition(rs.getInt("ItemTypePosition"));

			}
		} catch (Exception ex) {
			// Errors and a missing row both yield null, so callers cannot tell them apart.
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
		// arr needs at least four entries, else null: arr[0] is the FROM table, arr[1] the
		// itemtable literal, arr[2] the alias prefix and arr[3] extra select columns, all inserted
		// as given. For {"T","I","P","Name"} and "P.x" this gives select  concat('P.', alias) as
		// AssisAlias ,ID,'I' as itemtable,Name from T where concat('P.' , ALIAS)='P.x'.
		if (arr != null && arr.length > 3) {
			return "select  concat('" + arr[2]
					+ ".', alias) as AssisAlias ,ID,'" + arr[1] + "' as itemtable,"
					+ arr[3] + " from " + arr[0] + " where concat('"
					+ arr[2] + ".' , ALIAS)='" + quoteLiteral(aliasValue) + "'";
		} else {
			return null;
		}
	}

	/**
	 * 转义字符串常量中的反斜杠与单引号
	 * 
	 * @param value
	 * @return String
	 */
	private static String quoteLiteral(String value) {
		// A null value is concatenated as the text null, giving ='null' in the query.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled as well as quotes because MySQL by default reads a backslash in
		// a literal as an escape; O'a\b becomes O''a\\b.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * 得到listfield的SQL (MySQL专用)
	 * 
	 * @param listId
	 *            int
	 * @return String
	 */
	protected String getListFieldSql(int listId) {
		// The left join keeps list items with no matching field row, their codeitem, FieldType and
		// IsSystemField then null; items sort by displayorder, then ListFieldId.
		return "select a.*,b.codeitem, b.FieldType,b.IsSystemField "
		+ "from ListItemDefine_sys a left join userTableField_sys b on a.field_id=b.id where a.List_Id="
				+ listId + " order by a.displayorder,a.ListFieldId";
	}

	/**
	 * 得到listfieldLink的SQL (MySQL专用)
	 * 
	 * @param listId
	 * @param listFieldId
	 * @return String
	 */
	protected String getListFieldLinkSql(int listId, int listFieldId) {
		return "select a.*, b.FieldType from ListLinkItem_sys a "
				+ "left join userTableField_sys b on a.field_id=b.id where a.List_Id=" + listId
				+ " and a.ListFieldId=" + listFieldId;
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
		// QueryListDefine_sys alone holds no template id, so a constant -1 is returned under the
		// name Temp_Id that _makeListObject reads.
		String sql = "select a.*,-1 as Temp_Id from QueryListDefine_sys a where a.ID="
				+ listId;
		return _makeListObject(sql);
	}

	/**
	 * 根据模板ID增加一个列表对象(MySQL实现类)
	 * 
	 * @param temp_Id
	 *            模板表ID
	 * @return 一个 ListObject 的对象
	 */
	public ListObject makeListObject(int temp_Id) throws Exception {
		// Inner join through ListTemplate_sys: a template without a linked list gives null, and
		// with several only the first row returned is used.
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
				// Columns are read by name, so every caller's query must return Id, Temp_ID,
				// ListName, Style, PaginationId and the others read below.
				listObject = ListObject.getInstance();
				listObject.setId(rs.getInt("Id"));
				listObject.setTemp_Id(rs.getInt("Temp_ID"));
				listObject.setListName(rs.getString("ListName"));
				listObject.setListStyle(rs.getInt("Style"), rs
						.getInt("PaginationId"));
				listObject.setAttachHtml(StringTools.ifNull(rs
						.getString("AttachHtml")));
				listObject.setStyleSheet(StringTools.ifNull(rs
						.getString("StyleSheet")));
				listObject.setOrderFields(StringTools.ifNull(rs
						.getString("SortFields")));
				listObject.setMemo(StringTools.ifNull(rs.getString("Memo")));
				pageSize = rs.getInt("PageSize");
				// wasNull refers to the getInt just before it; a null, zero or negative PageSize
				// leaves the ListObject's own page size as it was.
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
			// Unlike makeTemplate, the error is logged and rethrown; finally still closes rs and
			// statement.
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
		// The first matching test wins: isLongDate is checked before isDate, so a type name
		// passing both gets 128 rather than 8, and one passing none stays -1.
		if (Tools.isCharacter(fieldType)) {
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
		String sql = "Select Type,UnitName, Content,IndexArea,State from HtmlUnit_sys where Id="
				+ id;
		int type = -1;
		int state = 0;

		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			if (rs.next()) {
				type = rs.getInt("type");
				state = rs.getInt("State");
				// Types 1 and 3 build a DataListHtmlUnit, 2 a PaginationHtmlUnit, 4 and 5 an
				// ItemHtmlUnit; any other type, like a missing row, leaves hu null.
				switch (type) {
				case 1:
				case 3:
					hu = new DataListHtmlUnit();
					hu.setId(id);
					hu.setType(type);
					hu.setUnitName(StringTools.ifNull(rs.getString("UnitName")));
					// Content and IndexArea are read only when State is 1; any other state passes
					// nulls along with the state.
					if (state == 1) {
						hu.setContent(StringTools.ifNull(rs.getString("Content")),
								rs.getString("IndexArea"), state);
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
						// A pagination unit takes only IndexArea, never Content.
						hu.setContent(null, rs.getString("IndexArea"), state);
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
						// An item unit takes Content but no IndexArea.
						hu.setContent(StringTools.ifNull(rs.getString("Content")), null, state);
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
	 *      java.lang.String)
	 */
	protected String getStringFromClobField(ResultSet rs, String fieldName)
			throws Exception {
		// On MySQL the column is read as a plain string, with no Clob handling.
		return rs.getString(fieldName);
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
			rs = smt.executeQuery("Select Permission from TemplateCompile_sys where Temp_Id="
									+ temp_Id);
			if (rs.next()) {
				// No row gives null; query errors propagate to the caller once finally has closed
				// rs and smt.
				permission = rs.getString("Permission");
			}
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return permission;
	}
}
