/*
 * Reads and writes user-defined table data through Oracle-specific SQL. It covers field-type and
 * code-item lookup, XML built from code items, single-row insert and update with LOB columns,
 * rowNum-based paging, deletion by field alias, and row-by-row saving of variable-length edit
 * tables. Every method except addUserData and updateUserData runs its statements on the inherited
 * conn field and reads the inherited template. Those two prepare their statement on the conn
 * argument but start, commit and roll back transactions on this.conn. LOB columns are always
 * written in two steps: first the row is inserted or updated with Empty_Blob()/Empty_Clob() or
 * plain columns, then it is re-selected "for update" on an updatable result set and filled through
 * Tools.saveOracleBlob/saveOracleClob followed by updateRow. The SQL builders and the binding
 * methods must list fields in the same order, because placeholder and column indexes are counted
 * by walking the same arrays.
 */
package net.gartania.engine.manager.oracle;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.Pagination;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.control.unit.UnfixedField;
import net.gartania.engine.eo.UniqueFieldBean;
import net.gartania.engine.manager.IntegerSequence;
import net.gartania.engine.node.context.QueryListContext;
import net.sysmain.common.ConnectionManager;
import net.sysmain.util.Configuration;
import net.sysmain.util.GUID;
import net.sysmain.util.StringTools;
import net.sysmain.util.Tools;

public class UserDataManager extends net.gartania.engine.manager.UserDataManager {
	/**
	 * Appended only to the first union branch's alias literal so that the fieldAlias column is
	 * wide enough; getCodeXMLValues trims the alias before using it as a tag name.
	 */
	private static final String PADDING = "                      ";

    /**
     * <p>Purpose: 为Oracle数据库设计，读取字段的数据类型和代码项<br>
     *             注：结果以小写的字段别名为键，放在tb中
     *
     *@param conn 数据库连接
     *@param fieldAliases 字段别名
     *@param tb 存放结果的Hashtable
     *@throws Exception
     */
    public void getDataType(Connection conn, String[] fieldAliases, Hashtable tb) throws Exception {
        // The field aliases are turned into a quoted IN list with dots replaced by underscores, to
        // match the alias column the query builds from table alias and field name.
        String sql = "";
        String aliasField = "";
        Statement smt = null;
        ResultSet rs = null;

        // A null array leaves the IN list empty. Example: {"emp.name", " emp.age "} becomes
        // emp_name','emp_age, which the SQL wraps as in('emp_name','emp_age').
        if (fieldAliases != null) {
            for (int i = 0; i < fieldAliases.length; i++) {
                if (i >= 1) {
                    aliasField = aliasField + "','" +
                                 fieldAliases[i].trim().replace('.', '_');
                } else
                    aliasField = aliasField +
                                 fieldAliases[i].trim().replace('.', '_');
            }
        }

        try {
            smt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                                       ResultSet.CONCUR_READ_ONLY);
            // Joins each table definition with its fields. The alias column is the trimmed table
            // alias, an underscore and the trimmed field name, so it has the same shape as the
            // entries in the IN list.
            sql =
                    "select b.fieldtype, ltrim(rtrim(a.alias)) || '_' || ltrim(rtrim(b.fieldname)) " +
                    "as alias,b.codeitem " +
                    "from usertabledefine_sys a,usertablefield_sys b " +
                    "where a.id = b.tableId " +
                    "and a.alias || '_' || ltrim(rtrim(b.fieldname)) in('" +
                    aliasField + "')";
            rs = smt.executeQuery(sql);

            // Each row maps the lowercased alias to {lowercased field type, code item}. If two
            // rows produce the same alias, the later one replaces the earlier. A null fieldtype
            // throws here and is rewrapped by the catch below.
            while (rs.next()) {
                String[] tempArr = {
                                   rs.getString("fieldtype").toLowerCase(),
                                   rs.getString("codeitem")};
                tb.put(rs.getString(
                        "alias").toLowerCase(),
                       tempArr);
            }
        } catch (Exception ex) {
            // Every failure, including building the statement, is rethrown as a new Exception that
            // carries only the original message after the HTML line break.
            throw new Exception("在getDataType()方法中SQL提交数据库执行有误<br>" +
                                ex.getMessage());
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
    }

    /**
     * Each value in tb must be a String[] of at least three entries: field alias, field name in
     * the form tableAlias.field, and code. The row layout of strSqlParams is 0 base table, 1 code
     * table, 2 alias, 3 field name, 4 code, 5 registry alias, 6 department flag.
     */
    protected String getCodeXMLValuesSql(Connection conn, Hashtable tb,
                                         String deptCode) throws
            Exception {
        if (tb.size() == 0)
            return "";

        String[][] strSqlParams = new String[tb.size()][7];
        String[] arrTemp = null;
        StringBuffer finalSql = new StringBuffer("");
        String deptRelative = "";
        Hashtable allTables = new Hashtable();

        int i = 0;
        int num = 0;
        // Hashtable enumeration order is not insertion order, so the order of the union branches,
        // and which alias receives the padding, follow the hash order.
        for (Enumeration enums = tb.elements(); enums.hasMoreElements(); ) {
            arrTemp = (String[]) enums.nextElement();
            strSqlParams[i][2] = arrTemp[0]; //字段别名
            strSqlParams[i][3] = arrTemp[1]; //字段名称
            strSqlParams[i][4] = arrTemp[2]; //代码代号
            i++;
        }

        // Loads the whole registry of assist-input tables, keyed by alias. Each value is the
        // comma-joined text "tablename,itemtablename ,alias,flag", which is split again below.
        String sql =
                "select tablename, itemtablename, alias," +
                "ISDEPTRELATIVE from ASSISINPUTREGISTER_SYS";
        Statement statement = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                                                   ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = statement.executeQuery(sql);
        while (rs.next()) {
            allTables.put(rs.getString("alias"),
                          rs.getString("tablename") + "," +
                          rs.getString("itemtablename") + " ," +
                          rs.getString("alias") + "," +
                          rs.getInt("ISDEPTRELATIVE"));
        }

        ConnectionManager.close(rs);
        ConnectionManager.close(statement);

        // The error marker is returned as the SQL text; getCodeXMLValues checks for it and passes
        // it through unchanged.
        if (allTables.size() == 0)
            return "<Error>辅助输入中没有登记的数据库表</Error>";

        // Only entries with a non-blank code produce a union branch. num counts the branches built
        // so far, so only the first branch gets the padding.
        for (int x = 0; x < strSqlParams.length; x++) {
            if (!StringTools.isBlankStr(strSqlParams[x][4])) {
                // The registry key is the part of the field name before its first dot; for
                // "dept.type" that is "dept". An alias missing from the registry gives null, and
                // the split below then throws.
                String twoTables = (String) allTables.get(strSqlParams[x][3].
                        substring(0,
                                  strSqlParams[x][3].indexOf(".")));
                // The limit of 4 keeps the department flag as the last piece. Because of the space
                // written before the second comma, the code-table name keeps a trailing space,
                // which does not matter inside the FROM clause.
                String[] strArrTemp = twoTables.split(",", 4);
                strSqlParams[x][0] = strArrTemp[0]; //base名称
                strSqlParams[x][1] = strArrTemp[1]; //code名称
                strSqlParams[x][5] = strArrTemp[2]; //base别名
                strSqlParams[x][6] = strArrTemp[3]; //部门相关
                // The department filter is added only when the registry flag is "1" and deptCode
                // is non-blank; deptCode must not be null. The filter is reset for every branch.
                if (strSqlParams[x][6].equals("1") && !deptCode.trim().equals(""))
                    deptRelative = " and b.deptcode = '" + deptCode + "' ";
                else
                    deptRelative = "";

                //取字段代码的相关项
                if (finalSql.length() > 0)
                    finalSql.append(" union ");
                //第一个字段补足空格,使union后的别名列足够长
                if (num == 0)
                    strSqlParams[x][2] = strSqlParams[x][2] + PADDING;
                // Builds one branch. Example: alias emp_dept, field dept.type, code 01 gives
                // select 'emp_dept…' as fieldAlias, b.itemname from <base> a, <code> b where
                // a.id=b.id and '<registry alias>' || '.' || a.alias = 'dept.type' and
                // b.code='01', plus the optional department filter.
                finalSql.append(
                        "select '" + strSqlParams[x][2] +
                        "' as fieldAlias ,b.itemname from " +
                        strSqlParams[x][0] + " a ," + strSqlParams[x][1] +
                        " b where a.id=b.id and '" + strSqlParams[x][5] +
                        "' || '.' || a.alias = '" + strSqlParams[x][3] +
                        "' and b.code ='" + strSqlParams[x][4] + "'" +
                        deptRelative);
                num++;
            }
        }

        // The result is an empty string when no entry has a code, and getCodeXMLValues then skips
        // the query.
        sql = finalSql.toString();
        return sql;
    }

    /**
     * Emits one element per result row, for example <emp_dept>Sales</emp_dept>. The tag name is
     * the trimmed alias literal, and only the item name passes through formatXMLString.
     */
    protected String getCodeXMLValues(Connection conn, Hashtable tb,
                                      String deptCode) throws
            Exception {
        String sql = getCodeXMLValuesSql(conn, tb, deptCode);
        StringBuffer xmlResult = new StringBuffer();
        if (sql.startsWith("<Error>"))
            return sql;
        if (sql.length() > 0) {
            Statement statement = conn.createStatement();
            ResultSet rs = statement.executeQuery(sql);

            while (rs.next()) {
                xmlResult.append("<" + rs.getString("fieldAlias").trim() +
                                 ">" + formatXMLString(rs.getString("itemname")) +
                                 "</" + rs.getString("fieldAlias").trim() +
                                 ">");
            }
            ConnectionManager.close(rs);
            ConnectionManager.close(statement);
        }

        return xmlResult.toString();
    }

    /**
     * Renders a key field as a SQL literal: type 2 in single quotes, types 1 and 256 as the raw
     * value. Long-character fields and every other type throw.
     */
    private String getValueForSql(TableField aField) throws Exception {
        if (aField.isLongChar())
            throw new Exception(aField.getFieldName() + "的数据类型不能作为主键字段");
        else if (aField.getFieldType() == 2)
            return "'" + aField.getFieldValue() + "'";
        else if (aField.getFieldType() == 1 ||
                 aField.getFieldType() == 256)
            return aField.getFieldValue();
        else
            throw new Exception(aField.getFieldName() + "的数据类型不能作为主键字段");
    }

    /**
     * Produces "select lob1,lob2 from <table> where k1=? and k2=? for update". The keys are the
     * sysFields entries whose table id equals theTable's id, in vector order, which is the same
     * filter and order doWithLobField uses when binding them.
     */
    private String getUpdateLobSql(TableObject theTable, ArrayList list,
                                   Vector sysFields) throws Exception {
        StringBuffer sqlUpdate = new StringBuffer();

        for (int i = 0; i < list.size(); i++) {
            TableField field = (TableField) list.get(i);
            if (i > 0)
                sqlUpdate.append(",");
            sqlUpdate.append(field.getFieldName());
        }
        sqlUpdate.insert(0, "select ").append(" from ").append(theTable.
                getTableName());
        sqlUpdate.append(" where ");
        int j = 0;
        for (int i = 0; i < sysFields.size(); i++) {
            TableField field = (TableField) sysFields.get(i);
            if (field.getTable_Id() == theTable.getId()) {
                if (j > 0)
                    sqlUpdate.append(" and ");
                sqlUpdate.append(field.getFieldName() + "=?");
                j++;
            }
        }
        sqlUpdate.append(" for update");
        return sqlUpdate.toString();
    }

    /**
     * Binds a key value using the same type rules as getValueForSql: type 2 as a string, type 1 as
     * an int, type 256 as a double, and anything else rejected.
     */
    private void setKeyValue(PreparedStatement ps, int index, TableField aField) throws Exception {
        if (aField.isLongChar())
            throw new Exception(aField.getFieldName() + "的数据类型不能作为主键字段");
        else if (aField.getFieldType() == 2)
            ps.setString(index, aField.getFieldValue());
        else if (aField.getFieldType() == 1)
            ps.setInt(index, aField.toNumber());
        else if (aField.getFieldType() == 256)
            ps.setDouble(index, aField.toFloat());
        else
            throw new Exception(aField.getFieldName() + "的数据类型不能作为主键字段");
    }

    /**
     * <p>Purpose: 增加一条用户数据及其系统字段的数据<br>
     *
     *@param conn Connection
     *@param theTable
     *@param sysFields
     *@throws Exception
     */
    protected void addUserData(Connection conn, TableObject theTable,
                               Vector sysFields) throws Exception {
        // Binds user fields at their using index, then system fields, runs the operation SQL, and
        // then writes the collected LOB fields. If the table has a BLOB or CLOB and this.conn is
        // in auto-commit, the method opens its own transaction so the row and its LOB content
        // commit together. If auto-commit is already off, committing is left to the caller.
        boolean isNewTransaction = false;
        Hashtable tempTable = new Hashtable();
        PreparedStatement ps = conn.prepareStatement(theTable.getOperationSQL());

        ArrayList list = new ArrayList();

        try {
            if ( ( (theTable.isHaveBlobField() || theTable.isHaveClobField()) && this.conn.getAutoCommit())) {
                this.conn.setAutoCommit(false);
                isNewTransaction = true;
            }
            //以下为单独数据表增加时处理方式
            for (int k = 0; k < theTable.length(); k++) {
                TableField theField = theTable.get(k);

                //对外部给出赋值的处理方式
                if (theField.isEmptyValue() &&
                    !theField.getCheckString().trim().equals("")) {
                    theField.setFieldValue(generateValueByRule(conn, theTable,
                            theField));
                }

                // tempTable holds the names already bound. It is filled only for fields with a
                // non-zero using index, so only the first bound occurrence of a name reaches the
                // statement.
                if (tempTable.containsKey(theField.getFieldName()))
                    continue;

                // LOB fields with status 1 are collected for the second phase whatever their using
                // index, because their content is written by doWithLobField and not by this
                // statement.
                if (theField.isLobField() &&
                    theField.getStatus() == 1) {
                    list.add(theField);
                }

                if (theField.getUsingIndex() != 0) {
                    //因有相同的字段用在了2次以上，首次赋值后下面的将不再赋值
                    tempTable.put(theField.getFieldName(), " ");

                    //按不同的字段类型赋PreparedStatement的值
                    switch (theField.getFieldType()) {
                    // Type 1 is bound as an int, types 8 and 128 as a timestamp parsed from the
                    // string, type 256 as a double, and any other type as a string. An empty value
                    // is bound as a NULL of the matching SQL type.
                    case 1:
                        if (!theField.isEmptyValue())
                            ps.setInt(theField.getUsingIndex(),
                                      theField.toNumber());
                        else
                            ps.setNull(theField.getUsingIndex(),
                                       java.sql.Types.INTEGER);
                        break;
                    case 8:
                    case 128:
                        if (!theField.isEmptyValue())
                            ps.setTimestamp(theField.getUsingIndex(),
                                            StringTools.stringToTimestamp(theField.
                                    getFieldValue()));
                        else
                            ps.setNull(theField.getUsingIndex(),
                                       java.sql.Types.DATE);
                        break;
                    case 256:
                        if (!theField.isEmptyValue())
                            ps.setDouble(theField.getUsingIndex(),
                                         theField.toFloat());
                        else
                            ps.setNull(theField.getUsingIndex(),
                                       java.sql.Types.FLOAT);
                        break;
                    default:
                        if (theField.isEmptyValue())
                            ps.setNull(theField.getUsingIndex(),
                                       java.sql.Types.VARCHAR);
                        else
                            ps.setString(theField.getUsingIndex(),
                                         theField.getFieldValue());
                        break;
                    }
                }
            }
            //以下为生成系统字段的默认数据
            for (int k = 0; k < theTable.sysLength(); k++) {
                TableField theField = theTable.getSysField(k);

                //对外部给出赋值的处理方式
                if (theField.isEmptyValue() &&
                    !theField.getCheckString().trim().equals("")) {
                    theField.setFieldValue(generateValueByRule(conn, theTable,
                            theField));

                }

                //按不同的字段类型赋值
                if (!theField.isEmptyValue())
                    if (theField.getFieldType() == 1 ||
                        theField.getFieldType() == 256) {
                        if (theField.getFieldType() ==
                            1) {
                            ps.setInt(theField.getUsingIndex(),
                                      theField.toNumber());
                        } else if (theField.getFieldType() ==
                                   256) {
                            ps.setDouble(theField.getUsingIndex(),
                                         theField.toFloat());
                        }
                    } else if (theField.isDate()) {
                        ps.setDate(theField.getUsingIndex(),
                                   StringTools.stringToDate(theField.
                                getFieldValue()));
                    } else {
                        ps.setString(theField.getUsingIndex(),
                                     theField.getFieldValue());
                    }
                else {
                    // An empty system field is left unbound. checkNull decides whether that is
                    // allowed; if not, the exception names the table's business name, its alias
                    // and the field's display name.
                    if (!checkNull(theField))
                        throw new Exception("表[" + theTable.getBusinessName() +
                                            ",别名" + theTable.getAlias() +
                                            "]的系统字段[" +
                                            theField.getCnFieldName() +
                                            "]未能赋值！");
                }
                // Every system field, bound or empty, is appended to sysFields. Those values later
                // serve as the key of the LOB re-select, which is why LOB writing below also
                // requires sysFields.
                if (sysFields != null)
                    sysFields.add(theField);
            }

            ps.execute();
            if (list.size() > 0 && sysFields != null) {
                doWithLobField(theTable, list, sysFields);
            }

            ConnectionManager.close(ps);

            // Commits and restores auto-commit only when this method started the transaction, so
            // an outer transaction stays open.
            if ( ( (theTable.isHaveBlobField() || theTable.isHaveClobField()) &&
                  isNewTransaction)) {
                this.conn.commit();
                this.conn.setAutoCommit(true);
            }
        } catch (Exception ex) {
            // On any failure the statement is closed, the transaction is rolled back only if this
            // method owns it, and the original exception is rethrown.
            ConnectionManager.close(ps);
            if (isNewTransaction) {
                this.conn.rollback();
                this.conn.setAutoCommit(true);
            }
            throw ex;
        }
    }

    /**
     * <p>Purpose: 修改一条用户数据<br>
     *
     *@param conn Connection
     *@param theTable TableObject
     *@param sysFields Vector
     *@throws Exception
     */
    protected void updateUserData(Connection conn, TableObject theTable,
                                  Vector sysFields) throws Exception {
        // Follows the same bind, execute and write-LOB sequence as addUserData, with these
        // differences: no rule-generated values, date strings normalised through
        // formatTheDatetoString and written back to the field before binding, empty default-type
        // fields bound with setString instead of NULL, and only non-empty system fields appended
        // to sysFields.
        PreparedStatement ps = conn.prepareStatement(theTable.getOperationSQL());
        Hashtable tempTable = new Hashtable();
        TableField theField = null;
        boolean isNewTransaction = false;

        ArrayList list = new ArrayList();
        try {
            if ( ( (theTable.isHaveBlobField() || theTable.isHaveClobField()) && this.conn.getAutoCommit())) {
                this.conn.setAutoCommit(false);
                isNewTransaction = true;
            }
            //以下为单独数据表修改时处理方式
            for (int k = 0; k < theTable.length(); k++) {
                theField = theTable.get(k);

                if (tempTable.containsKey(theField.getFieldName()))
                    continue;

                if (theField.isLobField() &&
                    theField.getStatus() == 1) {
                    list.add(theField);
                }
                // Unlike addUserData, a name is recorded even when its using index is 0, so a
                // later occurrence with a real index is skipped.
                tempTable.put(theField.getFieldName(), " ");

                if (theField.getUsingIndex() != 0) {
                    //按不同的字段类型赋PreparedStatement的值
                    switch (theField.getFieldType()) {
                    case 1:
                        if (theField.isEmptyValue())
                            ps.setNull(theField.getUsingIndex(),
                                       java.sql.Types.INTEGER);
                        else
                            ps.setInt(theField.getUsingIndex(), theField.toNumber());
                        break;
                    case 8:
                    case 128:
                        // The normalised string is stored back into the field, so callers reading
                        // the field afterwards see the formatted date.
                        if (!theField.isEmptyValue()) {
                            theField.setFieldValue(formatTheDatetoString(theField.
                                    getFieldValue()));
                            ps.setTimestamp(theField.getUsingIndex(),
                                            StringTools.stringToTimestamp(theField.
                                    getFieldValue()));
                        } else
                            //若为空则转换为原来的null设置
                            ps.setNull(theField.getUsingIndex(),
                                       java.sql.Types.DATE);
                        break;
                    case 256:
                        if (theField.isEmptyValue())
                            ps.setNull(theField.getUsingIndex(),
                                       java.sql.Types.FLOAT);
                        else
                            ps.setDouble(theField.getUsingIndex(),
                                         theField.toFloat());
                        break;
                    default:
                        ps.setString(theField.getUsingIndex(),
                                     theField.getFieldValue());
                        break;
                    }
                }
            }
            //以下为生成系统字段
            for (int k = 0; k < theTable.sysLength(); k++) {
                theField = theTable.getSysField(k);
                //按不同的字段类型赋值
                if (!theField.isEmptyValue()) {
                    if (theField.getFieldType() == 1 ||
                        theField.getFieldType() == 256) {
                        if (theField.getFieldType() ==
                            1)
                            ps.setInt(theField.getUsingIndex(),
                                      theField.toNumber());
                        else if (theField.getFieldType() == 256)
                            ps.setDouble(theField.getUsingIndex(),
                                         theField.toFloat());
                    } else {
                        ps.setString(theField.getUsingIndex(),
                                     theField.getFieldValue());
                    }
                    if (sysFields != null)
                        sysFields.add(theField);
                } else {
                    if (!checkNull(theField))
                        throw new
                                Exception("表[" + theTable.getBusinessName() +
                                          ",别名" +
                                          theTable.getAlias() + "]的系统字段[" +
                                          theField.getCnFieldName() +
                                          "]未能赋值！");
                }
            }
            ps.execute();
            //保存对应的大字段内容
            ConnectionManager.close(ps);
            // LOB content is written after the main statement has run and been closed, while still
            // inside the same transaction.
            if (list.size() > 0) {
                doWithLobField(theTable, list, sysFields);
            }

            if (isNewTransaction) {
                this.conn.commit();
                this.conn.setAutoCommit(true);
            }
        } catch (Exception ex) {
            ConnectionManager.close(ps);
            if (isNewTransaction) {
                this.conn.rollback();
                this.conn.setAutoCommit(true);
            }
            throw ex;
        }
    }
    /**
     * Re-selects the row for update, binding as keys the sysFields entries that belong to this
     * table. It writes type 64 fields from their bytes and type 32 fields from their string, then
     * calls updateRow once. If no row matches, nothing is written and no error is raised. The
     * connection type from Configuration is passed through to the Tools helpers.
     */
    private void doWithLobField(TableObject theTable,ArrayList list,Vector sysFields)throws Exception{
      int oraConnState = Configuration.getInstance().getDataBaseConnType();
      String sql=getUpdateLobSql(theTable, list, sysFields);
      PreparedStatement smt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
                                                 ResultSet.CONCUR_UPDATABLE);
      int pIndex = 0;
      for (int i = 0; i < sysFields.size(); i++) {
        TableField keyField = (TableField) sysFields.get(i);
        if (keyField.getTable_Id() == theTable.getId())
          setKeyValue(smt, ++pIndex, keyField);
      }
      ResultSet rs = smt.executeQuery();

      // Only the first matching row is updated; the key is expected to identify one row.
      if(rs.next()){
        for (int i = 0; i < list.size(); i++) {
          TableField field = (TableField) list.get(i);
          if(field.getFieldType() == 64)
            Tools.saveOracleBlob(rs, field.getFieldName(),field.getByteValue(), oraConnState);
          else if(field.getFieldType() == 32)
            Tools.saveOracleClob(rs, field.getFieldName(),field.getFieldValue(), oraConnState);
        }
        rs.updateRow();
      }
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }

    /**
     * Turns a list query into a count query by replacing everything before the first " from " with
     * select count(*). Example: "select a.id,a.name from t a where x=1" becomes "select count(*)
     * from t a where x=1". The search for the cut point uses the original text, so the SQL must
     * contain a lowercase " from ".
     */
    protected String parseToCountSql(String sql) {
        StringBuffer sqlBuf = new StringBuffer();

        int pos = -1;

        boolean isNotIncUnion = ( (pos = sql.toLowerCase().indexOf(" union ")) ==
                                  -1);
        if (isNotIncUnion) {
            // 不存在union的分页
            sqlBuf.append(sql);
            sqlBuf.delete(0, sqlBuf.indexOf(" from "));
            sqlBuf.insert(0, "select count(*)");
        }
        else {
            // 处理包含union的部件数据集的分页
            int firstFromPos = sql.toLowerCase().indexOf(" from ");
            // For a union, if the only " from " before the first " union " is the first one
            // overall, the whole union is wrapped as select count(*) from (...) x. Otherwise, for
            // example when the first select list holds a subquery, the select list is cut at the
            // first " from ".
            if (sql.toLowerCase().lastIndexOf(" from ", pos) == firstFromPos) {
                sqlBuf.append("select count(*) from (").append(sql).append(") x");
            }
            else {
                sqlBuf.append(sql);
                sqlBuf.delete(0, sqlBuf.indexOf(" from "));
                sqlBuf.insert(0, "select count(*)");
            }
        }

        return sqlBuf.toString();
    }

    //处理union字段统计(对整个数据集求和)
    protected void doUnionFieldStatistic(ListObjectPara paraObject,
                                         String baseSql) throws Exception {
        ListObject listObject = paraObject.getListObject();
        Statement smt = null;
        ResultSet rs = null;

        for (int i = 0; i < listObject.length(); i++) {
            if (listObject.get(i).getStatMethod() != 2)
                continue;

            int type = -1;
            long lgValue = 0;
            BigDecimal bigValue = new BigDecimal(0);
            StringBuffer sqlBuf = new StringBuffer();

            // The name found is converted from dotted to underscore form to match the column names
            // exposed by the wrapped base query.
            String fnName = findStaticFieldName(listObject.get(i).getFieldAlias(),
                                                baseSql);
            sqlBuf.append("select ").append(listObject.get(i).getFieldType()).
                    append(" as tp, sum(").append(fnName.replace('.', '_')).
                    append(") as value from (").append(baseSql).append(") x");
            smt = conn.createStatement();
            rs = smt.executeQuery(sqlBuf.toString());
            QueryListContext context = paraObject.getContext();

            // getLong returns 0 for a NULL sum. A NULL BigDecimal sum is skipped, so an empty data
            // set stores 0.
            while (rs.next()) {
                if (type == -1)
                    type = rs.getInt("tp");
                if (type == 1)
                    lgValue += rs.getLong("value");
                else if (type == 256) {
                    if (rs.getBigDecimal("value") != null)
                        bigValue = bigValue.add(rs.getBigDecimal("value"));
                }
            }

            if (type == 1)
                context.put("$count_" + i, new Long(lgValue));
            else if (type == 256)
                context.put("$count_" + i, bigValue);
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
    }

    /**
     * <p>Purpose: 根据SQL语句、当前页、每页显示的行，获取list数据<br>
     *
     *@param paraObject
     *@return
     *@throws Exception
     */
    public ListResult makeQuery(ListObjectPara paraObject) throws Exception {
        // Runs in order: field statistics (stat bit 2), then the record count and page count (list
        // style 1 or stat bit 1), then rowNum wrapping and the page window, and finally
        // setQueryObjectValues. Example: a stat method of 3 sets both bits and runs both steps.
        long t1 = System.currentTimeMillis(); // 记录起始时刻
        ListResult listResult = new ListResult();
        int totalRecords = 0; // 记录的是分页前总共有多少行
        int totalPages = 0; // 记录的是分页前应该分多少页
        int startPos = 0; // 记录的是起始行位置
        StringBuffer sqlBuf = new StringBuffer(paraObject.getQuerySql());
        Statement smt = conn.createStatement();
        ResultSet rs = null;
        ListObject listObject = paraObject.getListObject();

        listResult.setTemp_Id(listObject.getTemp_Id()); //获得部件所在的表单ID
        listResult.setCurrentPage(paraObject.getCurrentPage()); //当前页
        listResult.setPageSize(listObject.getPageSize());

        try {
            //先处理统计字段
            if ( (listObject.getStatMethod() & 2) ==
                2) {
                doFieldStatistic(paraObject, sqlBuf.toString());
                if (paraObject.isPrintSql())
                    System.out.println("查询统计耗时:" +
                                       (System.currentTimeMillis() - t1) +
                                       "毫秒.");
            }

            //执行部件数据统计(只有下拉分页和计数统计才需要作)
            if (paraObject.getListStyle() == 1 ||
                (listObject.getStatMethod() & 1) ==
                1) {
                long t4 = System.currentTimeMillis();

                String cSql = null;
                // An explicit count SQL from the parameters takes precedence over the one derived
                // by parseToCountSql.
                if (paraObject.getCountSql() == null)
                    cSql = parseToCountSql(paraObject.getQuerySql());
                else
                    cSql = paraObject.getCountSql();

                if (paraObject.isPrintSql())
                    System.out.println("模板[ID:" + paraObject.getTemp_Id() +
                                       "]部件计数统计执行的SQL为:" + cSql);
                rs = smt.executeQuery(cSql);
                // Adds up the first column of every row, so a count query that returns several
                // rows yields their total. Values that cannot be read as int are ignored.
                while (rs.next())
                    try {
                        totalRecords += rs.getInt(1);
                    } catch (Exception e) {
                    }

                // 处理统计字段
                if ( (listObject.getStatMethod() & 1) ==
                    1)
                    doFieldCount(paraObject, totalRecords);

                listResult.setTotalRecord(totalRecords); // 设置总行数

                // A page size of 0 becomes 12 here. Example: 25 records with 12 per page gives
                // 25/12 = 2 with remainder 1, so 3 pages. Zero records still reports 1 page.
                if (listObject.getListStyle() == 1) {
                    if (paraObject.getPageSize() == 0)
                        paraObject.setPageSize(12);

                    // 以下为统计分页后,总共有多少页
                    if (totalRecords % paraObject.getPageSize() == 0)
                        totalPages = totalRecords / paraObject.getPageSize();
                    else
                        totalPages = totalRecords / paraObject.getPageSize() + 1;

                    if (totalPages == 0)
                        totalPages = 1;
                    listResult.setTotalPage(totalPages); // 设置总页数
                }
                if (paraObject.isPrintSql())
                    System.out.println("计数统计耗时:" +
                                       (System.currentTimeMillis() - t4) +
                                       "毫秒.");
            }

            //分页执行部件数据查询操作
            long t2 = System.currentTimeMillis();

            // Oracle assigns rowNum before ORDER BY at the same level, so a sorted query is
            // wrapped and numbered outside the sort. otherSortField takes precedence over
            // orderFields.
            if (!paraObject.getOtherSortField().equals("")) {
                sqlBuf.append(" order by ").append(paraObject.getOtherSortField());
                sqlBuf.insert(0, "select a.*,rowNum as row_Num from (").append(
                        ") a");
            }
            else if (!paraObject.getOrderFields().equals("")) {
                sqlBuf.append(" order by ").append(paraObject.getOrderFields());
                sqlBuf.insert(0, "select a.*,rowNum as row_Num from (").append(
                        ") a");
            }
            else {
                // Without sorting, row_Num is inserted right after the first seven characters, so
                // the query must begin with "select ".
                sqlBuf.insert("select ".length(), "rowNum as row_Num,");
            }

            // Example: page 3, size 12, 1 extra result line gives startPos 24 and rows 25 to 37.
            // With a page size of 0 no window is applied.
            if (paraObject.getPageSize() > 0) {
                if (paraObject.getCurrentPage() >= 1)
                    startPos = (paraObject.getCurrentPage() - 1) *
                               paraObject.getPageSize();
                if (startPos < 0)
                    startPos = 0;

                sqlBuf.insert(0, "select a.* from (").append(") a where row_Num>").
                        append(startPos).append(" and row_Num<=").append(
                        startPos + paraObject.getPageSize() +
                        paraObject.getAddResultLine());
            }

            if (paraObject.isPrintSql())
                System.out.println("模板[ID:" + paraObject.getTemp_Id() +
                                   "]部件[" + paraObject.getComponentName() +
                                   "]查询执行的SQL为:" + sqlBuf.toString());
            rs = smt.executeQuery(sqlBuf.toString());

            // A page size of 0 reaches this point only when no window was applied;
            // setQueryObjectValues then receives 5000 as the page size.
            if (paraObject.getPageSize() == 0) //若为0取5000条数据
                paraObject.setPageSize(5000);

            setQueryObjectValues(rs, listResult, paraObject);

            if (paraObject.isPrintSql())
                System.out.println("查询耗时:" +
                                   (System.currentTimeMillis() - t2) +
                                   "毫秒.");
        } catch (Exception ex) {
            // Any failure is printed together with the SQL and replaced by a generic "query error"
            // exception. The finally block closes the statement and the last result set.
            ex.printStackTrace();
            System.out.println("模板[ID:" + paraObject.getTemp_Id() + "]部件[" +
                               paraObject.getComponentName() +
                               "]查询出错,查询SQL为:" + sqlBuf.toString());
            throw new Exception("查询出错");
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }

        if (paraObject.isPrintSql()) {
            System.out.println("总计耗时:" + (System.currentTimeMillis() - t1) +
                               "毫秒.");
            System.out.println();
        }
        return listResult;
    }

    /**
     * Reads the length inside the parentheses and treats 4000 or more as a CLOB. Example:
     * "varchar(4000)" gives true and "varchar(200)" gives false. "clob", which has no parentheses,
     * reduces to "clo" and gives false.
     */
    protected boolean isClob(String fieldType) {
        if (StringTools.isBlankStr(fieldType))
            return false;

        String type = fieldType.substring(fieldType.indexOf("(") + 1);
        type = type.substring(0, type.length() - 1);
        if (!StringTools.isInteger(type))
            return false;
        return Integer.parseInt(type, 10) >= 4000;
    }

    /**
     * Errors are printed and an empty string is returned, so callers cannot tell a read failure
     * from empty content.
     */
    protected String getClobValue(ResultSet rs, int index) {
        try {
            return Tools.readFromClob(rs.getClob(index));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    protected String getClobValue(ResultSet rs, String fieldName) {
        try {
            return Tools.readFromClob(rs.getClob(fieldName));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Returns an open ResultSet on success, leaving its statement open; the caller must close
     * both. A page size of -1 disables paging, and a page size of 0 makes the division throw,
     * which surfaces as the generic error.
     */
    public ResultSet makeQuery(Pagination pagination) throws Exception {
        int totalRecords = 0; //记录的是分页前一共有多少行
        int totalPages = 0; //记录的是分页前应该分多少页
        int startPos = 0; //记录的是起始行位置
        int pos = -1;
        String sqlField = null;

        String sql = pagination.getQuerySql(); // 返回的是经过分解和封装的Model的查询语句
        Statement smt = conn.createStatement();
        ResultSet rs = null;

        //定位到所有字段结束,并将所有字段提取到'sqlField'中
        pos = sql.indexOf(" from ");
        // Takes the outer select list from between the first seven characters and the first " from
        // ". Example: "select a.id,a.name from t a" gives "a.id,a.name", which is reused as the
        // outermost select list so that row_Num is left out of the result.
        sqlField = sql.substring(7, pos);
        sql = sql.substring(pos, sql.length());
        sql = "select count(*) " + sql;

        try {
            rs = smt.executeQuery(sql);
            if (rs.next())
                try {
                    totalRecords = rs.getInt(1);
                    pagination.setTotalRecord(totalRecords); //设置总行数
                } catch (Exception e) {
                }

            //以下为统计分页后，一共有多少页
            if (totalRecords % pagination.getPageSize() == 0)
                totalPages = totalRecords / pagination.getPageSize();
            else
                totalPages = totalRecords / pagination.getPageSize() + 1;

            if (totalPages <= 0) {
                totalPages = 1;
            }
            pagination.setTotalPage(totalPages); //设置总页数

            sql = pagination.getQuerySql(); // 返回的是经过分解和封装的Model的查询语句
            //先将其包装成再含有一个分页序号字段
            if (!pagination.getOrderFields().equals("")) {
                sql += " order by " + pagination.getOrderFields();
                if (pagination.getPageSize() != -1)
                    //将它再次包装成含有分页序号的表
                    sql = "select a.*,rowNum as row_Num from (" + sql + ") a";
            }
            else if (pagination.getPageSize() != -1)
                sql = sql.replaceFirst("select ", "select rowNum as row_Num,");

            if (pagination.getPageSize() != -1) {
                if (pagination.getCurrentPage() >= 1)
                    startPos = (pagination.getCurrentPage() - 1) *
                               pagination.getPageSize(); //设置开始行位置
                if (startPos < 0)
                    startPos = 0;
                // Example: page 2 with 10 rows per page gives startPos 10 and keeps rows 11 to 20.
                sql = "select " + sqlField + " from (" + sql +
                      ") a where row_Num>" + startPos + " and row_Num<=" +
                      (startPos + pagination.getPageSize());
            }
            rs = smt.executeQuery(sql);
            return rs;
        } catch (Exception ex) {
            ex.printStackTrace();
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
            throw new Exception("查询出错");
        }
    }

    /**
     * <p>Purpose: 按字段别名删除指定id的数据<br>
     *
     *@param fieldAlias 表别名.主键字段
     *@param ids 以逗号分隔的id,字符型id带单引号
     *@return 0为成功,-1为失败
     */
    public int delDataByFieldAlias(String fieldAlias, String ids) {
        // Example: fieldAlias "emp.id" with ids "'a1','b2'" deletes string keys a1 and b2, and
        // "3,4" deletes integer keys. Ids must not contain spaces, because Integer.parseInt
        // rejects them. Blank ids return 0 without touching the database; a missing dot or an
        // unknown alias returns -1.
        int state = 0;
        String tableName = null;
        String pkField = null;
        String alias = null;
        String sql = null;
        PreparedStatement ps = null;
        int pos = fieldAlias.indexOf(".");
        String[] arrDelIds = null;

        if (StringTools.isBlankStr(ids))
            return 0;

        if (pos == -1)
            return -1;

        alias = fieldAlias.substring(0, pos);
        pkField = fieldAlias.substring(pos + 1);

        // The table is looked up in the cache for the template's configuration, or with a null
        // configuration when no template is set.
        String tempConfig = (template != null ? template.getTempConfig() : null);
        tableName = ObjectCache.getInstance(tempConfig,null).getTableNameByAlias(alias);
        if (tableName == null)
            return -1;

        sql = "delete from " + tableName + " where " + pkField + "=?";
        arrDelIds = ids.split(",");

        try {
            // All deletes run in one transaction. Any failure rolls them all back and returns -1,
            // and auto-commit is restored in every case.
            ConnectionManager.setAutoCommit(conn, false);
            ps = conn.prepareStatement(sql);

            //删除明细表的数据
            for (int i = 0; i < arrDelIds.length; i++) {
                if (arrDelIds[i].startsWith("'"))
                    ps.setString(1,
                                 arrDelIds[i].substring(1,
                            arrDelIds[i].length() - 1));
                else
                    ps.setInt(1, Integer.parseInt(arrDelIds[i])); //整数格式
                ps.execute();
            }

            conn.commit();
            ConnectionManager.setAutoCommit(conn, true);
        } catch (Exception ex) {
            state = -1;
            ex.printStackTrace();
            ConnectionManager.rollback(conn);
        } finally {
            ConnectionManager.close(ps);
            ConnectionManager.setAutoCommit(conn, true);
        }

        return state;
    }

    /**
     * 取主键字段的获取下一个可用的id的SQL语句
     *
     * @param fieldName 字段名
     * @param subfixSql 附加的查询SQL
     * @return 返回完整的SQL
     */
    public String getNextIdSql(String fieldName, StringBuffer subfixSql) {
        // Inserts the prefix into the caller's buffer, changing it. Example: id with " from t"
        // gives "select Nvl(max(id),0)+1 as id from t", which yields 1 on an empty table.
        return subfixSql.insert(0,
                                "select Nvl(max(" + fieldName + "),0)+1 as " +
                                fieldName).toString();
    }

    /**
     * Processes each line of a variable-length edit table. A line whose sequence value is
     * non-blank updates the existing row; a blank one inserts a new row, whose integer id comes
     * from the cache's IntegerSequence or whose string key is a new GUID. LOB and extend columns
     * are then written through a separate select-for-update.
     */
    public void postUnfixedTableData(UnfixedField[] systemFields,
                                     UnfixedField sequence,
                                     UnfixedField[] fields) throws Exception {
        boolean isHaveUpload = isIncludeUnfixUpload(fields);
        PreparedStatement psAdd = null;
        PreparedStatement psUpdate = null;
        String tempConfig = (template != null ? template.getTempConfig() : null);
        ObjectCache cache = ObjectCache.getInstance(tempConfig,null);
        String[] addSql = null;
        String[] updateSql = null;
        int pos = sequence.getFieldAlias().indexOf(".");
        String alias = null;
        String tableName = null;
        int lines = sequence.valuesLength();

        if (lines == 0)
            return;

        IntegerSequence ints = null;

        if (pos == -1)
            throw new Exception("非法的字段别名[" + sequence.getFieldAlias() + "]");

        alias = sequence.getFieldAlias().substring(0, pos);
        tableName = cache.getTableNameByAlias(alias);
        if (tableName == null)
            throw new Exception("未定义表别名[" + alias + "]对应的数据库表");
        // The integer sequence is fetched only for integer sequence fields; addUnfixData uses it
        // to assign new ids.
        if (sequence.getFieldType() == 1) {
            //获取nextId
            ints = cache.getIntegerSequence(tableName, sequence.getFieldName());
        }

        for (int i = 0; i < lines; i++) {
            if (!StringTools.isBlankStr(sequence.getValue(i))) {
                //行更新语句
                if (updateSql == null || isHaveUpload)
                    updateSql = getUnfixedTableUpdateSql(systemFields, sequence,
                            fields, tableName,i);
                if (isHaveUpload) {
                    //有上传字段,不能进行缓存
                    if (!StringTools.isBlankStr(updateSql[0])) {
                        psUpdate = conn.prepareStatement(updateSql[0]);
                        // Type 2 binds every non-extend field except those with control type 11.
                        updateUnfixData(psUpdate, systemFields, sequence, fields, i,2);
                        ConnectionManager.close(psUpdate);
                    }
                } else {
                    if (psUpdate == null)
                        psUpdate = conn.prepareStatement(updateSql[0]);

                    //除去不被修改的字段
                    if (psUpdate != null)
                        updateUnfixData(psUpdate, systemFields, sequence, fields,
                                i,2);
                }

                // Existing LOB content is first reset to empty, then rewritten through the line's
                // select-for-update.
                if (!StringTools.isBlankStr(updateSql[1])){
                    emptyLobContent(tableName,systemFields,sequence,fields,i);
                    doWithUnfixTableLobField(updateSql[1], systemFields,
                                                 sequence, fields, i, false);
                }
            } else {
                // The insert SQL and its statement are built once, on the first line being added,
                // and reused for all later added lines.
                if (addSql == null) {
                    addSql = getUnfixedTableAddSql(systemFields, sequence,
                            fields, tableName);
                    psAdd = conn.prepareStatement(addSql[0]);
                }
                // Lines where isUnfixLineAllEmpty holds are skipped, so no row and no sequence
                // value are created for them.
                if (isUnfixLineAllEmpty(fields,i))
                    continue;    //空行不增加
                addUnfixData(psAdd, systemFields, sequence, fields, ints, i);
                if (addSql != null && addSql[1] != null){
                    doWithUnfixTableLobField(addSql[1], systemFields,
                                                 sequence, fields, i, true);
                }
            }
        }
        ConnectionManager.close(psUpdate);
        ConnectionManager.close(psAdd);
    }
    /**
     * 在修改模式下，更新Lob后，要先将原Lob清空
     * @param tableName String
     * @param system UnfixedField[]
     * @param sequence UnfixedField
     * @param fields UnfixedField[]
     * @param lineIndex int
     * @throws Exception
     */
    private void emptyLobContent(String tableName,UnfixedField[] system, UnfixedField sequence,
                                 UnfixedField[] fields, int lineIndex) throws Exception {
      StringBuffer sqlBuf = new StringBuffer();
      StringBuffer condition = new StringBuffer();
      for (int i = 0; i < fields.length; i++) {
        if(fields[i].getFieldType() != 32 && fields[i].
           getFieldType() != 64)
          continue;
        boolean isSave = !fields[i].isEmptyValue(lineIndex);
        //如原值不为空,则表示修改模式,需要先将字段置成无内容状态
        if(isSave){
            if(sqlBuf.length() > 0)
              sqlBuf.append(",");
            sqlBuf.append(fields[i].getFieldName()).append("=");
            if(fields[i].getFieldType()  ==  64)
              sqlBuf.append("Empty_Blob()");
            else if(fields[i].getFieldType() ==  32)
              sqlBuf.append("Empty_Clob()");
         }
      }
      if(sqlBuf.length() > 0){
        //组装SQL
        sqlBuf.insert(0," set ");
        sqlBuf.insert(0,tableName);
        sqlBuf.insert(0,"Update ");
        if (system != null) {
          //SQL条件语句组装
          for (int i = 0; i < system.length; i++) {
            if(condition.length() > 0)
              condition.append(" and ");
            condition.append(system[i].getFieldName()).append("=?");
          }
        }
        if(sequence != null){
          if(condition.length() > 0)
            condition.append(" and ");
          condition.append(sequence.getFieldName()).append("=?");
        }
        sqlBuf.append(" where ").append(condition);
        PreparedStatement smt = conn.prepareStatement(sqlBuf.toString());
        int pIndex = 0;
        if (system != null) {
          for (int i = 0; i < system.length; i++)
            setStatementValue(smt, system[i], ++pIndex, 0);
        }
        if (sequence != null)
          setStatementValue(smt, sequence, ++pIndex, lineIndex);
        smt.execute();
        ConnectionManager.close(smt);
      }
    }

    private void doWithUnfixTableLobField(String sql, UnfixedField[] systemFields,
                                          UnfixedField sequence,
                                          UnfixedField[] fields, int j,
                                          boolean isAdd) throws Exception {
      int oraConnState = Configuration.getInstance().getDataBaseConnType();
      PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
          ResultSet.CONCUR_UPDATABLE);
      ResultSet rs = null;

      int fIndex = 0;
      if (systemFields != null) {
          //赋值系统字段
          for (int i = 0; i < systemFields.length; i++) {
              setStatementValue(ps, systemFields[i], ++fIndex, 0);
          }
      }

      if (sequence.getFieldType() == 1) {
          fIndex++;
          ps.setInt(fIndex, Integer.parseInt(sequence.getValue(j)));
      } else if (sequence.getFieldType() == 2) {
          fIndex++;
          ps.setString(fIndex, sequence.getValue(j));
      } else
          throw new Exception("序号字段只能是整数或字符型");
      rs = ps.executeQuery();
      if(rs.next()){
          int columnIndex = 1;
          for (int i = 0; i < fields.length; i++) {
            // In update mode an empty control-type-11 field is skipped, matching its omission from
            // the update select list.
            if(!isAdd && fields[i].getFormControlType() == 11 && fields[i].isEmptyValue(j))
              continue; //修改模式时,附件字段没有修改则不用保存
            if(fields[i].getFieldType() == 32){
              Tools.saveOracleClob(rs, columnIndex++, fields[i].getValue(j), oraConnState);
            }else if(fields[i].getFieldType() == 64){
              Tools.saveOracleBlob(rs, columnIndex++, fields[i].getBytesValue(j), oraConnState);
            }else if (fields[i].isExtendField()){
                // Extend fields are written as strings only when their related field has a value
                // on this line.
                if(fields[i].getRelatedField() != null && !fields[i].getRelatedField().isEmptyValue(j))
                    rs.updateString(columnIndex++, fields[i].getValue(j));
            }
          }
          rs.updateRow();
      }
      ConnectionManager.close(rs);
      ConnectionManager.close(ps);
    }
    /**
     * 不定长编辑表更新Sql
     * @param system UnfixedField[]
     * @param sequence UnfixedField
     * @param fields UnfixedField[]
     * @param tableName String
     * @param lines int 行索引
     * @return String[]，[0]为修改基本字段sql，[1]为修改大字段sql
     * @throws Exception
     */
    private String[] getUnfixedTableUpdateSql(UnfixedField[] system,
                                              UnfixedField sequence,
                                              UnfixedField[] fields,
                                              String tableName,int lines) throws Exception {
        // Example: fields name (type 2) and note (CLOB), system field org, sequence seq, table t
        // give "Update t set name=? where org=? and seq=?" and "select note from t where org=? and
        // seq=? for update". Either part is an empty string when it has no columns.
        StringBuffer lobSql = new StringBuffer();
        StringBuffer sql = new StringBuffer();
        for (int i = 0; i < fields.length; i++) {
          if ((fields[i].getFormControlType() == 11 &&
               fields[i].isEmptyValue(lines)))
            continue;
          if (fields[i].getFieldType() == 64 ||
              fields[i].getFieldType() == 32){
            if (lobSql.length() > 0)
              lobSql.append(",");
            lobSql.append(fields[i].getFieldName());
            // A LOB field's related field is selected right after it, so its value can be written
            // in the same pass.
            if(fields[i].getRelatedField() != null){
                if (lobSql.length() > 0)
                  lobSql.append(",");
                lobSql.append(fields[i].getRelatedField().getFieldName());
            }
        }
        else
          if(!fields[i].isExtendField()){
            if (sql.length() > 0)
              sql.append(",");
            sql.append(fields[i].getFieldName()).append("=?");
          }
        }
        if(lobSql.length() > 0){
          lobSql.append(" from ").append(tableName);
          if (system != null) {
            lobSql.append(" where ");
            for (int i = 0; i < system.length; i++) {
                if (i > 0)
                    lobSql.append(" and ");
                lobSql.append(system[i].getFieldName()).append("=?");
            }
          }
          if (lobSql.indexOf(" where ") != -1)
            lobSql.append(" and ");
          else
            lobSql.append(" where ");
          lobSql.append(sequence.getFieldName()).append("=?");
          lobSql.append(" for update");
        }
        if(sql.length() > 0){
          if (system != null) {
            sql.append(" where ");
            for (int i = 0; i < system.length; i++) {
                if (i > 0)
                    sql.append(" and ");
                sql.append(system[i].getFieldName()).append("=?");
            }
          }
          if (sql.indexOf(" where ") != -1)
            sql.append(" and ");
          else
            sql.append(" where ");
          sql.append(sequence.getFieldName()).append("=?");
        }
        // The leading keywords are added last, so the length checks above see only the column
        // lists.
        if(lobSql.length() > 0){
            lobSql.insert(0,"select ");
        }
        if(sql.length() > 0){
            sql.insert(0,"Update " + tableName + " set ");
        }
        return new String[]{sql.toString(),lobSql.toString()};
    }

    private void addUnfixData(PreparedStatement ps, UnfixedField[] systemFields, UnfixedField sequence,
                              UnfixedField[] fields, IntegerSequence ints, int index) throws Exception {
        int fIndex = 0;
        if (systemFields != null) {
            //赋值系统字段
            for (int i = 0; i < systemFields.length; i++) {
                setStatementValue(ps, systemFields[i], ++fIndex, 0);
            }
        }
        if (sequence.getFieldType() == 1) {
            //获取nextId
            int value = ints.getNextId(this);
            sequence.setFieldValue(index, String.valueOf(value));
            fIndex++;
            ps.setInt(fIndex, value);
        } else if (sequence.getFieldType() == 2) {
            //转成GUID
            String value = new GUID().toString();
            sequence.setFieldValue(index, value);
            fIndex++;
            ps.setString(fIndex, value);
        } else
            throw new Exception("序号字段只能是整数或字符型");
        for (int i = 0; i < fields.length; i++) {
            if(fields[i].isExtendField())
                continue;
            // setStatementValue returns false for types it does not bind, such as LOBs inserted as
            // Empty_Clob()/Empty_Blob() without a placeholder. The index is then stepped back so
            // the next field takes that slot.
            if(!setStatementValue(ps, fields[i], ++fIndex, index))
              fIndex--;
        }
        ps.execute();
    }

    /**
     * 更新不定长编辑表数据，如果没有更新内容将不更新
     * @param ps PreparedStatement
     * @param systemFields UnfixedField[]
     * @param sequence UnfixedField
     * @param fields UnfixedField[]
     * @param index int
     * @param type int 限定传递何种类型字段：2为非附件字段，3为有内容的附件字段，其它为全部字段
     * @throws Exception
     */
    private void updateUnfixData(PreparedStatement ps, UnfixedField[] systemFields, UnfixedField sequence,
            UnfixedField[] fields, int index,int type) throws Exception {
        // Binds the updated fields first, then the system fields, then the sequence, matching the
        // "set ... where system and sequence" layout of the update SQL.
        int fIndex = 0;
        int x = 0;

        for (int i = 0; i < fields.length; i++) {
            if (fields[i].isExtendField())
                continue;
            if((type == 2 && fields[i].getFormControlType() == 11))
              continue;
            if((type == 3 && (fields[i].getFormControlType() != 11 ||
                fields[i].isEmptyValue(index))))
              continue;

            setStatementValue(ps, fields[i], ++fIndex, index);
            x++;
        }
        // When no field qualifies, the statement is not executed at all.
        if(x == 0)
          return; //实际没有内容需要更新

        if (systemFields != null) {
            //赋值系统字段
            for (int i = 0; i < systemFields.length; i++) {
                setStatementValue(ps, systemFields[i], ++fIndex, 0);
            }
        }

        fIndex++;
        setStatementValue(ps, sequence, fIndex, index);
        ps.execute();
    }

    /**
     * Example: system field org, sequence seq and fields name (type 2) and note (CLOB) on table t
     * give "Insert into t(org,seq,name,note) values(?,?,?,Empty_Clob())" and "select note from t
     * where org=? and seq=? for update". Extend fields appear only in the select list, and the
     * second entry is null when there is nothing to select.
     */
    private String[] getUnfixedTableAddSql(UnfixedField[] system,
                                           UnfixedField sequence,
                                           UnfixedField[] fields,
                                           String tableName) throws Exception {
        StringBuffer sql = new StringBuffer();
        StringBuffer lobSql = new StringBuffer();
        StringBuffer lobFields = new StringBuffer();
        StringBuffer values = new StringBuffer(" values(");

        sql.append("Insert into ").append(tableName).append("(");
        if (system != null) {
            for (int i = 0; i < system.length; i++) {
                if (i > 0) {
                    lobSql.append(" and ");
                    sql.append(",");
                }
                lobSql.append(system[i].getFieldName()).append("=?");
                sql.append(system[i].getFieldName());
                values.append("?,");
            }
            sql.append(",").append(sequence.getFieldName());
            values.append("?,");
            if (lobSql.length() > 0)
                lobSql.append(" and ");
            lobSql.append(sequence.getFieldName()).append("=?");
        } else {
            sql.append(sequence.getFieldName());
            values.append("?,");
            if (lobSql.length() > 0)
                lobSql.append(" and ");
            lobSql.append(sequence.getFieldName()).append("=?");

        }
        for (int i = 0; i < fields.length; i++) {
            if(!fields[i].isExtendField())
              sql.append(",").append(fields[i].getFieldName());
            else{
              if(lobFields.length() > 0)
                lobFields.append(",");
              lobFields.append(fields[i].getFieldName());
            }
            if (fields[i].getFieldType() == 32){
              values.append("Empty_Clob(),");
              if(lobFields.length() > 0)
                lobFields.append(",");
              lobFields.append(fields[i].getFieldName());
            }

            else if (fields[i].getFieldType() == 64){
              values.append("Empty_Blob(),");
              if(lobFields.length() > 0)
                lobFields.append(",");
              lobFields.append(fields[i].getFieldName());
            }
            else if(!fields[i].isExtendField())
              values.append("?,");
        }
        // Removes the trailing comma left by the last value.
        values.deleteCharAt(values.length() - 1);
        sql.append(")").append(values).append(")");
        if (lobFields.length() > 0){
            lobFields.insert(0, "select ").append(" from ").append(tableName).append(
              " where ").append(lobSql).append(" for update");
        }
        return new String[] {
                sql.toString(),
                lobFields.length() > 0 ? lobFields.toString() : null};
    }

    /**
     * 设置Statement值,空内容设为null
     * @param ps PreparedStatement
     * @param field UnfixedField 字段
     * @param fIndex int 字段的DB索引
     * @param lineIndex int 字段在内存中的索引
     * @return boolean false为未处理的字段类型
     * @throws Exception
     */
    private boolean setStatementValue(PreparedStatement ps,UnfixedField field,int fIndex,int lineIndex)throws Exception{
      // Commas are stripped from numbers, so "1,234" binds 1234 and "1,234.5" binds 1234.5. A
      // field type of -1 throws. Types not handled here are left unbound, and false is returned so
      // the caller can reuse the index.
      boolean isNotEmptyDone = true;
      if(field.getFieldType()  == -1)
        throw new Exception("字段[" + field.getFieldName() + "]在不定长编辑中不存在");
      switch (field.getFieldType()) {
      case 1:
        if (field.isEmptyValue(lineIndex)) {
          ps.
              setNull(fIndex, java.sql.Types.INTEGER);
        }
        else
          ps.setInt(fIndex,
                    Integer.parseInt(field.getValue(lineIndex).replaceAll(",",
              "")));
        break;
      case 2:
        if (field.isEmptyValue(lineIndex))
          ps.setNull(fIndex, java.sql.Types.CHAR);
        else
          ps.setString(fIndex, field.getValue(lineIndex));
        break;
      case 8:
        if (field.isEmptyValue(lineIndex))
          ps.setNull(fIndex, java.sql.Types.DATE);
        else
          ps.setDate(fIndex, formatTheStringtoDate(field.getValue(lineIndex)));
        break;
      case 128:
        if (field.isEmptyValue(lineIndex))
          ps.setNull(fIndex, java.sql.Types.TIMESTAMP);
        else
          ps.setTimestamp(fIndex,formatTheStringtoTimestamp(field.getValue(lineIndex)));
        break;
      case 256:
        if (field.isEmptyValue(lineIndex))
          ps.setNull(fIndex, java.sql.Types.DOUBLE);
        else
          ps.setDouble(fIndex,
                       Double.valueOf(field.getValue(lineIndex).replaceAll(",",
                "")));

        break;
      default:
        isNotEmptyDone = false;

        break;
      }
      return isNotEmptyDone;
    }
    /**
     * For type 2 the column is trimmed before comparison; the bound parameter is compared as
     * given.
     */
    protected String getUniqueRecordSql(UniqueFieldBean bean) {
        if (bean.getFieldType() == 2)
            return "Select count(*) from " + bean.getTableName() +
                    " where trim(" + bean.getFieldName() + ")=?";
        else {
            return "Select count(*) from " + bean.getTableName() +
                    " where " + bean.getFieldName() + "=?";
        }
    }

    /**
     * Updates or inserts the stamp row by guid, then writes the bytes through a select-for-update.
     * Both statements take description first and guid second. An existing memo has the description
     * appended after a comma unless it already contains it as a substring. Example: memo "A" with
     * "B" becomes "A,B", and memo "seal1" with "seal" stays "seal1".
     */
    public void saveElecStampData(String guid, byte[] fileContent,
                                  String description) throws Exception {
        String sql = "Select guid,Memo from ElecStampData_sys where guid=?";

        PreparedStatement query = conn.prepareStatement(sql);
        query.setString(1, guid);
        ResultSet rs = query.executeQuery();
        if (rs.next()) {
            String memo = rs.getString("Memo");
            if (memo != null && !memo.equals(""))
                description = memo.indexOf(description) == -1 ? memo + "," + description : memo;
            // Resetting FileContent to Empty_Blob() means the later write replaces the old
            // content.
            sql = "Update ElecStampData_sys set FileContent=Empty_Blob(),Memo=? where guid=?";
        } else
            sql = "Insert into ElecStampData_sys(FileContent,Memo,Guid) values(Empty_Blob(),?,?)";
        ConnectionManager.close(rs);
        ConnectionManager.close(query);

        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, description);
        ps.setString(2, guid);
        ps.execute();
        ConnectionManager.close(ps);

        //Blob字段置空后再写入内容
        ps = conn.prepareStatement("Select FileContent from ElecStampData_sys where guid=? for update",
                                   ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
        ps.setString(1, guid);
        rs = ps.executeQuery();
        if (rs.next()) {
            Tools.saveOracleBlob(rs, "FileContent", fileContent,
                                 Configuration.getInstance().getDataBaseConnType());
            rs.updateRow();
        }
        ConnectionManager.close(rs);
        ConnectionManager.close(ps);
    }
}
