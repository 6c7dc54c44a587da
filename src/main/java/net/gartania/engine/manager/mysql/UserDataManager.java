/*
 * MySQL implementation of the engine's user-data manager. It reads field metadata and builds
 * code-lookup XML. It binds form values into prepared insert and update statements, counts and
 * pages list queries with LIMIT, sums list columns, deletes records by table alias, saves rows of
 * variable-length grids, and stores electronic stamp bytes. Most methods use the `conn` and
 * `template` inherited from the parent class and close their own statements through
 * ConnectionManager; only the delete method manages a transaction. The query rewriting finds
 * clauses by searching for the exact lowercase tokens " from ", " union ", " where " and " order
 * by ", so incoming SQL must use that spacing.
 */
package net.gartania.engine.manager.mysql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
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

/**
 * Overrides the database-specific hooks of the generic manager of the same simple name. The parent
 * is fully qualified because both classes share the simple name.
 */
public class UserDataManager extends net.gartania.engine.manager.UserDataManager {

    /**
     * 追加到第一个字段别名后的空格
     */
    private static final String PADDING =
                    "                      ";

    public UserDataManager() {
    }

    /**
     * Fills fieldInfos with one entry per known field. The key is the lowercase "alias_fieldname"
     * and the value is a two-element array holding the lowercase field type and the code item. For
     * example, the input "emp.dept" is looked up as "emp_dept" and stored under "emp_dept".
     */
    @Override
    public void getDataType(Connection conn, String[] fieldNames,
                            Hashtable fieldInfos) throws Exception {
        String sql = "";
        Vector aliasFields = new Vector();
        PreparedStatement smt = null;
        ResultSet rs = null;
        if (fieldNames != null) {
            for (int i = 0; i < fieldNames.length; i++) {
                // Turns "table.field" into the "table_field" form that the query builds with
                // concat, e.g. " emp.Name " becomes "emp_Name". Matching of letter case is left to
                // the database comparison.
                aliasFields.add(fieldNames[i].trim().replace('.', '_'));
            }
        }
        // With no names the list still gets one placeholder, because "in()" with nothing inside is
        // not valid SQL.
        if (aliasFields.size() == 0) {
            aliasFields.add("");
        }
        // Builds one "?" per alias, so three names give "?,?,?". The alias values are bound as
        // parameters rather than joined into the text.
        StringBuffer placeholders = new StringBuffer();
        for (int i = 0; i < aliasFields.size(); i++) {
            if (i > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
        }

        try {
            // Joins each table definition to its fields through tableId. The selected alias is
            // rebuilt the same way as the IN comparison, so the returned key matches the requested
            // name.
            sql = "select b.fieldtype, concat(trim(a.alias), '_' , trim(b.fieldname)) as alias," +
                  "b.Codeitem from UsertableDefine_sys a,UsertableField_sys b where a.id = b.tableId " +
                  "and concat((a.alias),'_',trim(b.fieldname)) in(" + placeholders + ")";

            smt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY);
            for (int i = 0; i < aliasFields.size(); i++) {
                smt.setString(i + 1, (String) aliasFields.get(i));
            }

            rs = smt.executeQuery();
            while (rs.next()) {
                // The type is lowercased so callers can compare it without regard to case. The
                // code item may be null for fields that have no code.
                String[] tempArr = {rs.getString("fieldtype").toLowerCase(),
                                   rs.getString("codeitem")};
                // When two rows produce the same alias, the later row overwrites the earlier
                // entry.
                fieldInfos.put(rs.getString("alias").toLowerCase(), tempArr);
            }
        } catch (Exception ex) {
            // Any failure is rethrown with a message that contains an HTML line break and the
            // cause's message. The original exception is not attached as the cause.
            throw new
                    Exception("在getDataType()方法中SQL提交数据库执行有误<br>" + ex.getMessage());
        } finally {
            // Only the statement resources are closed here; the connection belongs to the caller.
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }

    }

    /**
     * Each fieldInfos value is read as a three-element array: the output alias, a dotted reference
     * "registerAlias.itemAlias", and the code value. For every entry with a non-blank code, the
     * method emits one SELECT that returns that alias plus the matching b.itemname, and joins the
     * SELECTs with UNION. It returns "" when fieldInfos is empty and an "<Error>" string when the
     * assist-input register is empty.
     */
    @Override
    protected String getCodeXMLValuesSql(Connection conn, Hashtable fieldInfos,
                                         String deptCode) throws Exception {
        if (fieldInfos.size() == 0) {
            return "";
        }

        // 将参数先转换放到二维数组中
        String[][] strSqlParams = new String[fieldInfos.size()][7];
        String[] arrTemp = null;
        StringBuffer finalSql = new StringBuffer("");
        String deptRelative = "";
        Hashtable allTables = new Hashtable();
        int i = 0;
        int num = 0;

        // Only the values are used; the keys of fieldInfos play no part in the SQL.
        Enumeration enums = fieldInfos.elements();
        while (enums.hasMoreElements()) {
            arrTemp = (String[]) enums.nextElement();
            strSqlParams[i][2] = arrTemp[0];
            strSqlParams[i][3] = arrTemp[1];
            strSqlParams[i][4] = arrTemp[2];
            i++;
        }

        // 获取所有辅助输入表，使其放入Hashtable中，减少等下需要重复查询的次数，增加效率
        String sql = "select tablename, itemtablename, alias," +
                     "ISDEPTRELATIVE from ASSISINPUTREGISTER_SYS";
        // Reads the whole register once, keyed by alias, so the loop below needs no query per
        // field. Each value is packed as "tablename,itemtablename ,alias,flag".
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
        // The register cursor is closed before any per-field SQL is built.
        ConnectionManager.close(rs);
        ConnectionManager.close(statement);

        // This error text is returned in place of SQL. getCodeXMLValues recognises the "<Error>"
        // prefix and passes the text through unchanged.
        if (allTables.size() == 0) {
            return "<Error>辅助输入中没有登记的数据库表</Error>";
        }

        for (int x = 0; x < strSqlParams.length; x++) {
            // Entries with a blank code produce no SELECT at all, so they never appear in the XML.
            if (!StringTools.isBlankStr(strSqlParams[x][4])) { // 编码列的编码项明不为空
                // The text before the first dot picks the register entry. For example, "dept.code"
                // looks up "dept".
                String twoTables = (String) allTables.get(strSqlParams[x][3].
                        substring(0,
                                  strSqlParams[x][3].indexOf(".")));
                // The limit of 4 keeps the flag whole. "t_code,t_item ,dept,1" splits into
                // "t_code", "t_item ", "dept" and "1". The trailing space on the item table is
                // followed by " b" in the SQL.
                String[] strArrTemp = twoTables.split(",", 4);
                strSqlParams[x][0] = strArrTemp[0];
                strSqlParams[x][1] = strArrTemp[1];
                strSqlParams[x][5] = strArrTemp[2];
                strSqlParams[x][6] = strArrTemp[3];

                // The department filter is added only when the register flag is "1" and a
                // non-blank deptCode is given. The filter is reset on every pass, so it never
                // carries over to the next SELECT.
                if (strSqlParams[x][6].equals("1") && !deptCode.trim().equals("")) {
                    deptRelative = " and b.deptcode = '" + escapeSqlLiteral(deptCode) + "' ";
                } else {
                    deptRelative = "";
                }

                // The separator goes only between SELECTs. Plain UNION also removes duplicate
                // result rows.
                if (finalSql.length() > 0) {
                    finalSql.append(" union ");
                }

                // 第一条查询的字段别名后补充空格
                if (num == 0) {
                    strSqlParams[x][2] += PADDING;
                }

                // All string literals pass through escapeSqlLiteral; table names from the register
                // are inserted as they stand. The condition rebuilds "registerAlias.itemAlias"
                // from the register alias and a.alias. For example, register "dept" with a.alias
                // "code" matches the reference "dept.code".
                finalSql.append("select '" + escapeSqlLiteral(strSqlParams[x][2]) +
                                "' as fieldAlias ,b.itemname from " +
                                strSqlParams[x][0] + " a ," + strSqlParams[x][1]
                                + " b where a.id=b.id and " +
                                "concat('" + escapeSqlLiteral(strSqlParams[x][5]) +
                                "' , '.', a.alias) = '" + escapeSqlLiteral(strSqlParams[x][3]) +
                                "' and b.code ='" + escapeSqlLiteral(strSqlParams[x][4]) +
                                "'" + deptRelative);
                num++;
            }
        }

        sql = finalSql.toString();

        return sql;
    }

    /**
     * Doubles every backslash and then every single quote, so O'Br\x becomes O''Br\\x. A null
     * input returns null, which string concatenation later writes as the text "null".
     */
    private static String escapeSqlLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Runs the SQL from getCodeXMLValuesSql and turns each row into an element named after the
     * trimmed alias, e.g. "<emp_dept>Sales</emp_dept>". Item names go through the inherited
     * formatXMLString; the tag names are used as they stand. An empty string comes back when there
     * is nothing to look up.
     */
    @Override
    protected String getCodeXMLValues(Connection conn, Hashtable fieldInfos,
                                      String deptCode) throws Exception {
        String sql = getCodeXMLValuesSql(conn, fieldInfos, deptCode);
        StringBuffer xmlResult = new StringBuffer();

        // An error message from the SQL builder is returned unchanged, so callers receive the
        // error element instead of an execution failure.
        if (sql.startsWith("<Error>")) {
            return sql;
        }
        if (sql.length() > 0) {
            Statement statement = conn.createStatement();

            ResultSet rs = statement.executeQuery(sql);

            while (rs.next()) {
                // trim removes the PADDING that was added to the first SELECT's alias.
                xmlResult.append("<" + rs.getString("fieldAlias").trim() + ">" +
                		formatXMLString(rs.getString("itemname")) + "</" +
                                 rs.getString("fieldAlias").trim() + ">");
            }
            ConnectionManager.close(rs);
            ConnectionManager.close(statement);
        }

        return xmlResult.toString();
    }

    /**
     * Binds every field of theTable at its getUsingIndex position in the table's operation SQL.
     * Fields with index 0 are skipped, and each field name is bound once, by its first occurrence.
     * System fields are then bound; an empty system field is allowed only when checkNull accepts
     * it. Each system field is appended to sysFields before the statement runs.
     */
    @Override
    protected void updateUserData(Connection conn, TableObject theTable,
                                  Vector sysFields) throws Exception {
        PreparedStatement ps = conn.prepareStatement(theTable.getOperationSQL());
        // Used only as a set of field names already bound; the stored value is a placeholder.
        Hashtable tempTable = new Hashtable();
        TableField theField = null;

        for (int k = 0; k < theTable.length(); k++) {
            theField = theTable.get(k);
            // JDBC parameters start at 1, so a using index of 0 marks a field that has no
            // placeholder in the statement.
            if (!tempTable.containsKey(theField.getFieldName()) &&
                theField.getUsingIndex() != 0) {
                tempTable.put(theField.getFieldName(),
                              " ");
                switch (theField.getFieldType()) {
                // Type 1 is bound with setInt from toNumber(). An empty value becomes SQL NULL
                // typed INTEGER.
                case 1:
                    if (theField.isEmptyValue()) {
                        ps.setNull(theField.getUsingIndex(),
                                   Types.INTEGER);
                    } else {
                        ps.setInt(theField.getUsingIndex(), theField.toNumber());
                    }
                    break;

                case 64:

                    // Type 64 bytes are bound only when getStatus() is 1; with any other status
                    // this method sets nothing at that index.
                    if (theField.getStatus() == 1) {
                        if (theField.isEmptyValue()) {
                            ps.setNull(theField.getUsingIndex(), Types.BLOB);
                        } else {
                            ps.setBytes(theField.getUsingIndex(),
                                        theField.getByteValue());
                        }
                    }
                    break;
                case 256:
                    if (theField.isEmptyValue()) {
                        ps.setNull(theField.getUsingIndex(), Types.FLOAT);
                    } else {
                        ps.setDouble(theField.getUsingIndex(),
                                     theField.toFloat());
                    }
                    break;
                default:
                    // Date values are reformatted and written back into the field, so the caller's
                    // TableField is changed by this call.
                    if (theField.isDate()) {
                        theField.setFieldValue(formatTheDatetoString(theField.
                                getFieldValue()));
                    }
                    // An empty date is bound as a DATE null and any other empty value as a VARCHAR
                    // null.
                    if (theField.isEmptyValue()) {
                        if (theField.isDate())
                            ps.setNull(theField.getUsingIndex(), Types.DATE);
                        else
                            ps.setNull(theField.getUsingIndex(), Types.VARCHAR);
                    } else {
                        ps.setString(theField.getUsingIndex(),
                                     theField.getFieldValue());
                    }
                    break;
                }
            }
        }
        // System fields are not deduplicated and not checked for a zero index. Any non-empty type
        // other than 1 or 256 is bound as a string.
        for (int k = 0; k < theTable.sysLength(); k++) {
            theField = theTable.getSysField(k);

            if (!theField.isEmptyValue()) {
                if ((theField.getFieldType() != 1) &&
                    (theField.getFieldType() != 256)) {

                    ps.setString(theField.getUsingIndex(),
                                 theField.getFieldValue());
                } else {
                    if (theField.getFieldType() == 1) {
                        ps.setInt(theField.getUsingIndex(), theField.toNumber());
                    } else if (theField.getFieldType() == 256) {
                        ps.setDouble(theField.getUsingIndex(),
                                     theField.toFloat());
                    }
                }
            } else {
                // 加入字段未为空的处理
                if (!checkNull(theField)) {
                    throw new Exception("表[" + theTable.getBusinessName() +
                                        ",别名" + theTable.getAlias() +
                                        "]的系统字段[" + theField.getCnFieldName() +
                                        "]未能赋值！");
                }
            }
            // Every system field is added to sysFields, including empty ones that checkNull
            // allowed and that were therefore never bound.
            if (sysFields != null) {
                sysFields.add(theField);
            }
        }

        ps.execute();
        ConnectionManager.close(ps);
    }

    /**
     * 执行添加记录SQL块
     *
     * @param conn Connection
     * @param theTable TableObject
     * @param sysFields Vector
     * @throws Exception
     */
    @Override
    protected void addUserData(Connection conn, TableObject theTable,
                               Vector sysFields) throws Exception {
        TableField theField = null;
        Hashtable tempTable = new Hashtable();
        PreparedStatement ps = conn.prepareStatement(theTable.
                getOperationSQL());
        for (int k = 0; k < theTable.length(); k++) {
            theField = theTable.get(k);
            // The value is generated before the duplicate-name check, so a repeated field also
            // gets a value even though only its first occurrence is bound.
            if (theField.isEmptyValue() &&
                !theField.getCheckString().trim().equals("")) {
                theField.setFieldValue(generateValueByRule(conn, theTable,
                        theField));
            }
            if (!tempTable.containsKey(theField.getFieldName()) &&
                (theField.getUsingIndex() != 0)) {
                tempTable.put(theField.getFieldName(),
                              " ");
                switch (theField.getFieldType()) {
                case 1:
                    if (!theField.isEmptyValue()) {
                        ps.setInt(theField.getUsingIndex(),
                                  theField.toNumber());
                    } else {
                        ps.setNull(theField.getUsingIndex(),
                                   Types.INTEGER);
                    }
                    break;

                case 64:

                    if (theField.getStatus() == 1) {
                        if (theField.isEmptyValue()) {
                            ps.setNull(theField.getUsingIndex(), Types.BLOB);
                        } else {
                            ps.setBytes(theField.getUsingIndex(),
                                        theField.getByteValue());
                        }
                    }
                    break;

                case 256:
                    if (!theField.isEmptyValue()) {
                        ps.setDouble(theField.getUsingIndex(),
                                     theField.toFloat());
                    } else {
                        ps.setNull(theField.getUsingIndex(), Types.FLOAT);
                    }
                    break;
                default:
                    if (theField.isDate()) {
                        theField.setFieldValue(formatTheDatetoString(theField.
                                getFieldValue()));
                    }
                    if (theField.isEmptyValue()) {
                        if (theField.isDate())
                            ps.setNull(theField.getUsingIndex(), Types.DATE);
                        else
                            ps.setNull(theField.getUsingIndex(), Types.VARCHAR);
                    } else {
                        ps.setString(theField.getUsingIndex(),theField.getFieldValue());
                    }
                    break;
                }
            }
        }
        for (int k = 0; k < theTable.sysLength(); k++) {
            theField = theTable.getSysField(k);

            // Generating the value first lets a rule fill a required system field before the empty
            // check and checkNull run.
            if (theField.isEmptyValue() &&
                !theField.getCheckString().trim().equals("")) {
                theField.setFieldValue(generateValueByRule(conn, theTable,
                        theField));
            }

            if (!theField.isEmptyValue()) {
                if ((theField.getFieldType() != 1) &&
                    (theField.getFieldType() != 256)) {

                    ps.setString(theField.getUsingIndex(),
                                 theField.getFieldValue());
                } else {
                    if (theField.getFieldType() == 1) {
                        ps.setInt(theField.getUsingIndex(), theField.toNumber());
                    } else if (theField.getFieldType() == 256) {
                        ps.setDouble(theField.getUsingIndex(),
                                     theField.toFloat());
                    }
                }
            } else {
            	//加入字段未为空的处理
                if (!checkNull(theField)) {
                    throw new Exception("表[" + theTable.getBusinessName() +
                                        "]的系统字段[" + theField.getCnFieldName() +
                                        "]未能赋值！");
                }
            }
            if (sysFields != null) {
                sysFields.add(theField);
            }
        }
        ps.execute();
        ConnectionManager.close(ps);
    }

    /**
     * 实现转换查询SQL：针对Mysql 5.0以后支持distinct完成count(*)的函数，来解析Count SQL
     */
    @Override
    protected String parseToCountSql(String sql) {
        StringBuffer sqlBuf = new StringBuffer();
        // Detection is done on a lowercased copy, so keywords match in any letter case.
        boolean isNotIncUnion = (sql.toLowerCase().indexOf(" union ") == -1);
        boolean isDistinct = (sql.toLowerCase().indexOf(" distinct ") != -1);
        Configuration conf = null;
        String dbconfig = null;
        // A "dbconfig" template variable selects a named configuration from ConnectionManager;
        // otherwise the default Configuration is used.
        if (super.template != null)
            dbconfig = super.template.getVariable("dbconfig");
        if (dbconfig != null)
            conf = ConnectionManager.getInstance().
                   getConfiguration(dbconfig);
        else
            conf = Configuration.getInstance();

        if (isNotIncUnion) {
            if (conf.getDbVersion() >= 5.0 && isDistinct) {
                sqlBuf.append("select count(*) from (").append(sql).append(
                        ") x");
            } else {
                sqlBuf.append(sql);
                // Deletes everything before the first " from ", leaving "from ..." for count(*) to
                // be inserted in front.
                sqlBuf.delete(0, sqlBuf.indexOf(" from "));
                sqlBuf.insert(0, "select count(*)");
            }
        } else {
            if (conf.getDbVersion() >= 5.0) {
                sqlBuf.append("select count(*) from (").append(sql).append(
                        ") x");
            } else {
                String[] arr = sql.split(" union ");
                for (int i = 0; i < arr.length; i++) {
                    if (i > 0)
                        sqlBuf.append(" union ");
                    // Each branch becomes "select count(*), i from ...". The branch number i keeps
                    // rows with equal counts from being merged by UNION, and makeQuery adds up all
                    // returned rows.
                    sqlBuf.append("select count(*), ").append(i).append(arr[i].
                            substring(arr[i].indexOf(" from ")));
                }
            }
        }
        return sqlBuf.toString();
    }

    /**
     * Runs a list query in this order: column sums, record count and page totals, ORDER BY, LIMIT,
     * the UNION/ORDER rewrite, then execution. The rows are loaded into the ListResult through
     * setQueryObjectValues. Timings and SQL are printed when isPrintSql() is set. Any failure is
     * printed and rethrown as a generic "查询出错" exception without its cause.
     */
    @Override
    public ListResult makeQuery(ListObjectPara paraObject) throws Exception {
        long t1 = System.currentTimeMillis();
        ListResult listResult = new ListResult();
        int totalRecords = 0;
        int totalPages = 0;
        int startPos = 0;
        String finalSql = null;
        StringBuffer sqlBuf = new StringBuffer(paraObject.getQuerySql());
        // One Statement serves both the count query and the main query.
        Statement smt = conn.createStatement();
        ResultSet rs = null;
        ListObject listObject = paraObject.getListObject();
        listResult.setTemp_Id(listObject.getTemp_Id());
        listResult.setCurrentPage(paraObject.getCurrentPage());
        listResult.setPageSize(listObject.getPageSize());
        try {
            //首先进行字段求和
            if ((listObject.getStatMethod() & 2) == 2) {
                long t3 = System.currentTimeMillis();
                doFieldStatistic(paraObject, sqlBuf.toString());
                if (paraObject.isPrintSql()) {
                    System.out.println("查询统计耗时:" +
                                       (System.currentTimeMillis() - t3) +
                                       "毫秒.");
                }
            } //求和结束

            // 先判断是否需要计数,是不是定长列表
            if ((paraObject.getListStyle() == 1) ||
                ((listObject.getStatMethod() & 1) == 1)) {
                long t4 = System.currentTimeMillis();
                String cSql = null;
                // A count SQL supplied on paraObject takes precedence over the derived one.
                if (paraObject.getCountSql() == null) {
                    cSql = parseToCountSql(paraObject.getQuerySql());
                } else {
                    cSql = paraObject.getCountSql();
                }
                if (paraObject.isPrintSql()) {
                    System.out.println("模板[ID:" + paraObject.getTemp_Id() +
                                       "]部件[" + paraObject.getComponentName() +
                                       "]计数统计执行的SQL为:" +
                                       cSql);
                }

                rs = smt.executeQuery(cSql);
                // Adds up every row so that per-branch counts from the older UNION form give one
                // total. A row whose first column cannot be read as an int is skipped by the empty
                // catch.
                while (rs.next()) { //可能是union
                    try {
                        totalRecords += rs.getInt(1);
                    } catch (Exception e) {}
                }

                // 通过计数统计进行字段求和
                if ((listObject.getStatMethod() & 1) == 1) {
                    doFieldCount(paraObject,
                                 totalRecords);
                }
                // 计数及字段统计结束

                // 对分页情况根据所有的记录数进行分页并计算出总页码
                listResult.setTotalRecord(totalRecords);
                if (paraObject.getListStyle() == 1) { // 对定长列表进行计数
                    // A page size of 0 is replaced with 12 on paraObject itself, so the LIMIT
                    // below also uses 12.
                    if (paraObject.getPageSize() == 0) {
                        paraObject.setPageSize(12);
                    }
                    // Rounds the page count up. For example, 25 records with page size 12 give 2
                    // full pages plus a remainder, so 3 pages. Zero records give 0 pages, which is
                    // then raised to 1.
                    if (totalRecords % paraObject.getPageSize() == 0) {
                        totalPages = (totalRecords / paraObject.getPageSize());
                    } else {
                        totalPages = (totalRecords / paraObject.getPageSize() +
                                      1);
                    }
                    if (totalPages == 0)
                        totalPages = 1;
                    listResult.setTotalPage(totalPages);
                }
                if (paraObject.isPrintSql()) {
                    System.out.println("计数统计耗时:" +
                                       (System.currentTimeMillis() - t4) +
                                       "毫秒.");
                }
            }
            // 进行计数统计结束

            //处理排序字句
            String orderStr = null;
            // A sort chosen on the list overrides the default order fields. orderStr keeps
            // whichever was used for parseUnionAndOrder.
            if (!paraObject.getOtherSortField().equals("")) { //对列表字段进行排序
                orderStr = paraObject.getOtherSortField();
                sqlBuf.append(" order by ").append(paraObject.
                        getOtherSortField());
            } else if (!paraObject.getOrderFields().equals("")) { //启用默认字段中排序定义
                orderStr = paraObject.getOrderFields();
                sqlBuf.append(" order by ").append(paraObject.
                        getOrderFields());
            }

            // The offset is (page − 1) × size, and the row count is the page size plus
            // getAddResultLine(). For example, page 3, size 12 and one extra line give "limit
            // 24,13".
            if (paraObject.getPageSize() > 0) { //定长时才进行分页方式。
                if (paraObject.getCurrentPage() < 1) {
                    startPos = 0;
                } else {
                    startPos = (paraObject.getCurrentPage() - 1) *
                                paraObject.getPageSize();
                }
                if (startPos < 0)
                    startPos = 0;
                sqlBuf.append(" limit ").append(startPos).append(",").append(
                        paraObject.getPageSize() +
                        paraObject.getAddResultLine());
            }

            long t2 = System.currentTimeMillis();
            // Returns the SQL unchanged unless there is both an ORDER BY string and a UNION.
            finalSql = parseUnionAndOrder(sqlBuf.toString(),orderStr);

            if (paraObject.isPrintSql()) {
                System.out.println("模板[ID:" +
                                   paraObject.getTemp_Id() +
                                   "]部件[" + paraObject.getComponentName() +
                                   "]查询执行的SQL为:" +
                                   (finalSql == null ? sqlBuf.toString() :
                                    finalSql));
            }

            rs = smt.executeQuery(finalSql);
            // 不分页时，默认只取前5000条记录
            if (paraObject.getPageSize() == 0) {
                paraObject.setPageSize(5000);
            }

            setQueryObjectValues(rs, listResult, paraObject);

            if (paraObject.isPrintSql()) {
                System.out.println("查询耗时:" + (System.currentTimeMillis() - t2) +
                                   "毫秒.");
            }

        } catch (Exception ex) {
            ex.printStackTrace();

            System.out.println("模板[ID:" + paraObject.getTemp_Id() + "]部件[" +
                               paraObject.getComponentName() +
                               "]查询出错,查询SQL为:" +
                               (finalSql == null ? sqlBuf.toString() :
                                finalSql));

            throw new Exception("查询出错");
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        if (paraObject.isPrintSql()) {
            System.out.println("总计耗时:" +
                               (System.currentTimeMillis() - t1) + "毫秒.");
            System.out.println();
        }

        return listResult;
    }

	/**
	 * For each list column with stat method 2, builds a sum query over baseSql. The total is
	 * placed in the query context under "$count_" plus the column index, as a Long for type 1 or a
	 * BigDecimal for type 256. Other types store nothing. The version test uses the default
	 * Configuration.
	 */
	@Override
	protected void doUnionFieldStatistic(ListObjectPara paraObject,
			String baseSql) throws Exception {

		ListObject listObject = paraObject.getListObject();
		Statement smt = null;
		ResultSet rs = null;
		int poss = -1;
		if (paraObject.isPrintSql()) {
			System.out.println("模板[ID:" + paraObject.getTemp_Id() + "]部件["
					+ paraObject.getComponentName() + "]查询统计执行的SQL：");
		}
		for (int i = 0; i < listObject.length(); i++) {
			if (listObject.get(i).getStatMethod() == 2) //求和
			{
				int type = -1;
				long lgValue = 0;
				BigDecimal bigValue = new BigDecimal(0);
				StringBuffer sqlBuf = new StringBuffer();
				if (Configuration.getInstance().getDbVersion() >= 5.0) { //针对MySQL5.0的版本进行处理
					// On 5.0 or later the whole base query becomes derived table x, and its column
					// is summed by alias with dots replaced, e.g. "emp.salary" becomes
					// sum(emp_salary).
					String fnName =
							findStaticFieldName(listObject.get(i).getFieldAlias(),
							baseSql);
					sqlBuf.append("select ").append(listObject.get(i).getFieldType()).append(
							" as tp, sum(").append(fnName.replace('.', '_')).append(
							") as value from (").append(baseSql).append(") x");
				} else {
				    //如果是union则需要进行再次拼装一个sql
					String[] arrSql = baseSql.split(" union ");

					// Only branches where findStaticFieldName finds the column are used. Each one
					// is rewritten to "... select type as tp, sum(expr) as value from ...".
					for (int j = 0; j < arrSql.length; j++) {
						String fnName = findStaticFieldName(listObject.get(i).
								getFieldAlias(), arrSql[j]);
						if (fnName != null) {
							if (sqlBuf.length() > 0)
								sqlBuf.append(" union ");
							String suffixSql = arrSql[j].substring(arrSql[j].
									lastIndexOf(" from "));
							// 8 is the length of " select ". A branch that starts with "select"
							// and has no leading space gives -1 + 8 = 7, which keeps exactly
							// "select ".
							poss = arrSql[j].lastIndexOf(" select ") + 8;
							sqlBuf.append(arrSql[j].substring(0, poss)).append(
									listObject.get(i).getFieldType()).
									append(" as tp, sum(").append(fnName).
									append(") as value ").append(suffixSql);
						}
					}
				}
				if (paraObject.isPrintSql()) {
					System.out.println(sqlBuf.toString());
				}
				// No query runs when no branch matched, and nothing is stored in the context.
				if (sqlBuf.length() != 0) {
					smt = conn.createStatement();
					rs = smt.executeQuery(sqlBuf.toString());
					QueryListContext context = paraObject.getContext();

					while (rs.next()) {
						// The type is taken from the first row; every branch selects the same
						// literal.
						if (type == -1) {
							type = rs.getInt("tp");
						}
						if (type == 1) {
							// getLong returns 0 for a NULL sum, so empty branches add nothing.
							// BigDecimal needs the explicit null check before add.
							lgValue += rs.getLong("value");
						} else if (type == 256) {
							if (rs.getBigDecimal("value") != null) {
								bigValue = bigValue.add(rs.getBigDecimal(
										"value"));
							}
						}
					}
					if (type == 1) {
						context.put("$count_" + i, new Long(lgValue));
					} else if (type == 256) {
						context.put("$count_" + i, bigValue);
					}
					ConnectionManager.close(rs);
					ConnectionManager.close(smt);
				}
			}
		}
	}

	// 处理Union与order by同时出现时排序列的拆分
	private String parseUnionAndOrder(String sql, String orderStr) {
		if (null != orderStr
				&& sql.toLowerCase().indexOf(" union ") != -1) {
			int pos = sql.indexOf(" order by ");
			int pos1 = -1;

			// 排序的列去掉order by以及asc,desc
			String orderColumns = orderStr
					.replaceAll("(?i)\\s+desc|\\s|asc", "");
			String[] arr = orderColumns.split(",");
			String[] orderAliases = new String[arr.length];
			StringBuffer selectSql = new StringBuffer(sql);

			// 去除order by子句，因为等下要检测排序列是否在查询语句中，如果已经查询出来了，就不必要再增加一列了
			if (pos != -1) {
				// The ORDER BY text is removed first so that a column named only there is not
				// mistaken for a selected one.
				selectSql.delete(pos, selectSql.length());
			}

			// 去除WHERE子句
			while ((pos = selectSql.indexOf(" where ")) != -1) {
				pos1 = selectSql.indexOf(" union ", pos);
				if (pos1 != -1) {
					selectSql.delete(pos, pos1);
				} else {
					selectSql.delete(pos, selectSql.length());
				}
			}

			String orderSelect;
			for (int i = 0; i < arr.length; i++) {
				// This is a substring test, so any occurrence left in the select and from text
				// counts as already present.
				if (selectSql.indexOf(arr[i]) == -1) { // 该排序的字段不存于前面的查询字段当中，则需要加上去
					orderSelect = getOrderStr(arr[i]);
					orderAliases[i] = arr[i].replaceAll("\\.", "_1_");
					// Adds the column in front of every " from " in the full SQL, which reaches
					// every UNION branch.
					sql = sql
							.replaceAll("(?i) from ", "," + orderSelect
									+ " from ");
				} else
					orderAliases[i] = arr[i].replace('.', '_');
			}

			pos1 = -1;
			pos = sql.indexOf(" order by ");
			if (pos != -1) {
				StringBuffer newOrder = new StringBuffer(sql
						.substring(pos));
				for (int i = 0; i < arr.length; i++) {
					pos1 = newOrder.indexOf(arr[i]);
					// Replaces only the first occurrence of each column after "order by", in the
					// same order the columns were listed.
					newOrder.replace(pos1, pos1 + arr[i].length(), orderAliases[i]);// 只替换第一次出现的位置，不能用replaceAll
				}

				sql = sql.substring(0, pos) + newOrder.toString();
			}

		}
		return sql;
	}

	/**
	 * Builds "col as alias" with dots replaced by "_1_", e.g. "a.name" gives "a.name as a_1_name".
	 * A comma-separated input gives one such item per part, joined by commas.
	 */
	private String getOrderStr(String orderStr) {
		String[] temp;
		StringBuffer sb;
		int nlen;
		String strTemp;

		if (orderStr.indexOf(",") == -1)
			return orderStr+" as "+orderStr.replaceAll("\\.", "_1_");

		temp = orderStr.split(",");
		sb = new StringBuffer();
		nlen = temp.length;
		for (int i = 0; i < nlen; i++) {
			strTemp = temp[i];
			if (i > 0) {
				sb.append(",");
			}
			sb.append(strTemp).append(" as ").append(strTemp.replaceAll("\\.", "_1_"));
		}

		return sb.toString();
	}

    /**
     * MySQL不按大字段处理
     */
    @Override
    protected boolean isClob(String fieldType) {
        // No column is treated as a large object here; values are read as strings through
        // getClobValue.
        return false;
    }

    /**
     * 获取大字段值。MySQL中直接按字符串读取
     */
    @Override
    protected String getClobValue(ResultSet rs, int index) {
        // A read failure returns "", while an SQL NULL is still returned as null by getString.
        try {
            return rs.getString(index);
        } catch (Exception e) {
            return "";
        }
    }
    /**
     * 获取大字段值。MySQL中直接按字符串读取
     */
    @Override
    protected String getClobValue(ResultSet rs, String fieldName) {
        try {
            return rs.getString(fieldName);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Counts the rows by replacing everything before the first " from " with "select count(*)". It
     * then stores the totals on pagination and returns the still-open ResultSet of the paged
     * query, whose Statement also stays open. On failure both are closed and the error is wrapped.
     */
    @Override
    public ResultSet makeQuery(Pagination pagination) throws Exception {
        int totalRecords = 0;
        int totalPages = 0;
        int startPos = 0;
        String sql = pagination.getQuerySql();
        Statement smt = conn.createStatement();
        ResultSet rs = null;

        // For example, "select id, name from t where x" becomes "select count(*)  from t where x".
        sql = sql.substring(sql.indexOf(" from "), sql.length());
        sql = "select count(*) " + sql;
        try {
            rs = smt.executeQuery(sql);
            if (rs.next()) {
                try {
                    totalRecords = rs.getInt(1);
                    pagination.setTotalRecord(totalRecords);
                } catch (Exception e) {}
            }

            // A page size of 0 throws ArithmeticException here, which the catch wraps. With -1,
            // ten records give 10 / -1 = -10 pages, which the check below raises to 1.
            if (totalRecords % pagination.getPageSize() == 0) {
                totalPages = (totalRecords / pagination.getPageSize());
            } else {
                totalPages = (totalRecords / pagination.getPageSize() + 1);
            }
            if (totalPages <= 0) {
                totalPages = 1;
            }
            pagination.setTotalPage(totalPages);

            sql = pagination.getQuerySql();

            if (!pagination.getOrderFields().equals("")) {
                sql += " order by " + pagination.getOrderFields();
            }
            // A page size of -1 leaves out the LIMIT clause and returns every row.
            if (pagination.getPageSize() != -1) {
                if (pagination.getCurrentPage() < 1) {
                    startPos = 0;
                } else {
                    startPos = (pagination.getCurrentPage() - 1) *
                               pagination.getPageSize();
                }
                if (startPos < 0) {
                    startPos = 0;
                }

                sql += (" limit " + startPos + "," +
                        pagination.getPageSize());
            }
            rs = smt.executeQuery(sql);

            return rs;
        } catch (Exception ex) {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
            throw new Exception(ex);
        }
    }

    /**
     * 根据字段别名删除其对应的业务数据表中的数据记录
     *
     * @param fieldAlias String			表别名.字段名 形式的字段别名
     * @param ids         String       需要删除表记录的ID
     * @return int            执行删除记录的状态码0表示成功或无数据,-1表示失败
     */

    @Override
    public int delDataByFieldAlias(String fieldAlias, String ids) {
        int state = 0;
        String tableName = null;
        String pkField = null;
        String alias = null;
        String sql = null;
        PreparedStatement ps = null;
        int pos = fieldAlias.indexOf(".");
        String[] arrDelIds = null;

        if (StringTools.isBlankStr(ids)) {
            return 0;
        }

        if (pos == -1) {
            return -1;
        }

        alias = fieldAlias.substring(0, pos);
        pkField = fieldAlias.substring(pos + 1);

        // Without a template, a null config name is passed to ObjectCache.
        String tempConfig = (template != null ? template.getTempConfig() : null);
        tableName = ObjectCache.getInstance(tempConfig,null).getTableNameByAlias(alias);

        if (tableName == null) {
            return -1;
        }
        sql = "delete from " + tableName + " where " + pkField + "=?";
        arrDelIds = ids.split(",");
        try {
            ConnectionManager.setAutoCommit(conn, false);
            ps = conn.prepareStatement(sql);
            for (int i = 0; i < arrDelIds.length; i++) {
                if (arrDelIds[i].startsWith("'") &&
                    arrDelIds[i].endsWith("'")) {
                    ps.setString(1, arrDelIds[i].substring(1,
                            arrDelIds[i].length() -
                            1));
                } else {
                    ps.setInt(1, Integer.parseInt(arrDelIds[i]));
                }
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
            // Autocommit is restored here as well, so it is back on after a rollback too.
            ConnectionManager.setAutoCommit(conn, true);
        }

        return state;
    }

    /**
     * 保存不固定列表的数据
     *
     * @param systemFields UnfixedField[]			系统字段
     * @param sequence     UnfixedField				序号字段
     * @param fields       UnfixedField[]			其它字段
     * @exception Exception
     */

    @Override
    public void postUnfixedTableData(UnfixedField[] systemFields,
                                     UnfixedField sequence,
                                     UnfixedField[] fields) throws Exception {
        boolean isHaveUpload = isIncludeUnfixUpload(fields);
        PreparedStatement psAdd = null;
        PreparedStatement psUpdate = null;
        PreparedStatement psUpload = null; // 对于 update 并且有 附件字段类型(要比没有附件的方法多一两次update语句)
        String tempConfig = (template != null ? template.getTempConfig() : null);
        ObjectCache cache = ObjectCache.getInstance(tempConfig,null);
        String addSql = null;
        String updateSql = null;
        int pos = sequence.getFieldAlias().indexOf(".");
        String alias = null;
        String tableName = null;
        // The row count comes from the sequence field, so zero rows return before the alias is
        // even checked.
        int lines = sequence.valuesLength();
        if (lines == 0) {
            return;
        }
        IntegerSequence ints = null;

        if (pos == -1) {
            throw new Exception("非法的字段别名[" + sequence.getFieldAlias() + "]");
        }

        alias = sequence.getFieldAlias().substring(0, pos); //真正的别名
        tableName = cache.getTableNameByAlias(alias);

        // 判断生成别名的Field时表名是否为空
        if (tableName == null) {
            throw new Exception("未定义表别名[" + alias + "]对应的数据库表");
        }

        // 整数型序号字段使用序号生成器
        if (sequence.getFieldType() == 1) {
            ints = cache.getIntegerSequence(tableName,
                                            sequence.getFieldName());
        }

        for (int i = 0; i < lines; i++) {
            // update
            if (!StringTools.isBlankStr(sequence.getValue(i))) {
                // 动态update语句
                if (updateSql == null) {
                    // updateSql is built once. When it comes back blank, psUpdate stays null and
                    // ordinary updates are skipped for every row, but attachment updates still
                    // run.
                    updateSql = getUnfixedTableUpdateSql(systemFields,
                            sequence, fields, tableName);

                    if (!StringTools.isBlankStr(updateSql)) {
                        psUpdate = conn.prepareStatement(updateSql);
                    }
                }
                if (psUpdate != null) {
                    updateUnfixData(psUpdate, systemFields, sequence, fields, i,
                                    2);
                }
                // 附件字段单独更新一次
                if (isHaveUpload) {
                    // Rebuilt for each row, because the set of non-empty attachment columns can
                    // differ from row to row.
                    String sqlUpload = getUnfixedTableUploadUpdateSql(
                            systemFields, sequence, fields, tableName, i);

                    if (!StringTools.isBlankStr(sqlUpload)) {
                        psUpload = conn.prepareStatement(sqlUpload);
                        if (psUpload != null) {
                            updateUnfixData(psUpload, systemFields, sequence,
                                            fields, i, 3);
                            ConnectionManager.close(psUpload);
                        }
                    }
                }
            } else { // add
                // 当前第i行的所有不固定字段为空则不保存
                if (!isUnfixLineAllEmpty(fields, i)) {
                    if (addSql == null) {
                        addSql = getUnfixedTableAddSql(systemFields, sequence,
                                fields, tableName);
                        psAdd = conn.prepareStatement(addSql);
                    }
                    addUnfixData(psAdd, systemFields, sequence, fields, ints,
                                 i);
                } else {
                    continue; //不保存
                }
            }

        }
        ConnectionManager.close(psUpdate);
        ConnectionManager.close(psAdd);
    }

    /**
     * 执行更新不固定列表的SQL块
     *
     * @param ps           PreparedStatement
     * @param systemFields UnfixedField[]
     * @param sequence     UnfixedField
     * @param fields       UnfixedField[]
     * @param index        int
     * @param type         int  2为普通字段，3为附件字段
     * @throws Exception
     */
    private void updateUnfixData(PreparedStatement ps,
                                 UnfixedField[] systemFields,
                                 UnfixedField sequence, UnfixedField[] fields,
                                 int index, int type) throws Exception {
        int fIndex = 0;
        int x = 0;
        for (int i = 0; i < fields.length; i++) {
            if ((type == 2) ?
                (fields[i].getFormControlType() != 11) &&
                (!fields[i].isExtendField()) :
                ((type != 3) ||
                 ((fields[i].getFormControlType() == 11) &&
                  (!fields[i].isEmptyValue(index))))) {
                setStatementValue(ps, fields[i], ++fIndex, index);
                if ((type == 3) && (fields[i].getRelatedField() != null)) {
                    setStatementValue(ps, fields[i].getRelatedField(),
                                      ++fIndex, index);
                }
                x++;
            }
        }

        // When no field matched, nothing is bound for the WHERE clause and the statement is not
        // executed.
        if (x == 0) { //没有包含附件和其它字段时不执行操作
            return;
        }

        if (systemFields != null) {
            for (int i = 0; i < systemFields.length; i++) {
                setStatementValue(ps, systemFields[i], ++fIndex, 0);
            }
        }
        // The sequence is bound last to match the trailing "seq=?" in the WHERE clause.
        fIndex++;
        setStatementValue(ps, sequence, fIndex, index);
        ps.execute();
    }

    /**
     * 执行添加不固定列表的SQL块
     *
     * @param ps           PreparedStatement
     * @param systemFields UnfixedField[]
     * @param sequence     UnfixedField
     * @param fields       UnfixedField[]
     * @param ints         IntegerSequence
     * @param index        int
     * @throws Exception
     */
    private void addUnfixData(PreparedStatement ps, UnfixedField[] systemFields,
                              UnfixedField sequence, UnfixedField[] fields,
                              IntegerSequence ints, int index) throws
            Exception {
        // Binds in the column order of getUnfixedTableAddSql: system fields, the new sequence
        // value, then every field. Inserts include control type 11 and extend fields, which
        // updates leave out.
        int fIndex = 0;

        // 先存入系统字段
        if (systemFields != null) {
            for (int i = 0; i < systemFields.length; i++) {
                setStatementValue(ps, systemFields[i], ++fIndex, 0);
            }
        }
        // 存入序号字段
        if (sequence.getFieldType() == 1) {
            fIndex++;
            // The next integer id comes from the IntegerSequence fetched in postUnfixedTableData,
            // and this manager is passed to it.
            ps.setInt(fIndex, ints.getNextId(this));
        } else if (sequence.getFieldType() == 2) {
            fIndex++;
            ps.setString(fIndex,
                         new GUID().toString());
        } else
            throw new Exception("序号字段只能是整数或字符型");

        // 存入普通字段
        for (int i = 0; i < fields.length; i++) {
            setStatementValue(ps, fields[i], ++fIndex, index);
        }
        ps.execute();
    }

    /**
     * 设置 PrepareStatment 的值
     *
     * @param ps     PreparedStatement	准备statement
     * @param field  UnfixedField		字段
     * @param fIndex int             字段索引
     * @param lineIndex int          行索引
     */
    private void setStatementValue(PreparedStatement ps, UnfixedField field,
                                   int fIndex, int lineIndex) throws Exception {
        switch (field.getFieldType()) {
        case 1:
            if (field.isEmptyValue(lineIndex)) {
                ps.setNull(fIndex, java.sql.Types.INTEGER);
            } else {
                ps.setInt(fIndex,
                          Integer.parseInt(field.getValue(lineIndex).replaceAll(",", "")));
            }
            break;
        case 2:
            if (field.isEmptyValue(lineIndex)) {
                ps.setNull(fIndex, java.sql.Types.CHAR);
            } else {
                ps.setString(fIndex, field.getValue(lineIndex));
            }
            break;
        case 8:
            if (field.isEmptyValue(lineIndex)) {
                ps.setNull(fIndex, java.sql.Types.DATE);
            } else {
                ps.setString(fIndex,
                             formatTheDatetoString(field.getValue(lineIndex)));
            }
            break;
        case 256:
            if (field.isEmptyValue(lineIndex)) {
                ps.setNull(fIndex, java.sql.Types.CHAR);
            } else {
                ps.setDouble(fIndex,
                             Double.valueOf(field.getValue(lineIndex).replaceAll(",",
                        "")));
            }
            break;
        case 64:
            if (field.isEmptyValue(lineIndex)) {
                ps.setNull(fIndex, java.sql.Types.BLOB);
            } else {
                ps.setBytes(fIndex, field.getBytesValue(lineIndex));
            }
            break;
        case 128:
            if (field.isEmptyValue(lineIndex)) {
                ps.setNull(fIndex, java.sql.Types.TIMESTAMP);
            } else {
                ps.setString(fIndex,
                             formatTheDatetoString(field.getValue(lineIndex)));
            }
            break;
        }
    }

    /**
     * Update语句
     *
     * @param system   UnfixedField[]
     * @param sequence UnfixedField
     * @param fields   UnfixedField[]
     * @return String
     */
    private String getUnfixedTableUpdateSql(UnfixedField[] system,UnfixedField sequence, UnfixedField[] fields,String tableName) throws
            Exception {
        StringBuffer sql = new StringBuffer();

        for (int i = 0; i < fields.length; i++) {
            if ((fields[i].getFormControlType() != 11) &&
                (!fields[i].isExtendField())) {
                if (sql.length() > 0) {
                    sql.append(",");
                }
                sql.append(fields[i].getFieldName()).append("=?");
            }
        }
        if (sql.length() > 0) {
            if (system != null) {
                sql.append(" where ");
                for (int i = 0; i < system.length; i++) {
                    if (i > 0) {
                        sql.append(" and ");
                    }
                    sql.append(system[i].getFieldName()).append("=?");
                }
            }
            // " and " is used when system conditions already opened the WHERE clause; otherwise
            // the sequence condition opens it.
            if (sql.indexOf(" where ") != -1) {
                sql.append(" and ");
            } else {
                sql.append(" where ");
            }
            sql.append(sequence.getFieldName()).append("=?");
        }
        if (sql.length() > 0) {
            sql.insert(0,
                       "Update " + tableName +
                       " set ");
        }

        return sql.toString();
    }

    /**
     * update操作中只更新附件字段
     *
     * @param system   UnfixedField[]
     * @param sequence UnfixedField
     * @param fields   UnfixedField[]
     * @param tableName String
     * @param lines    int
     * @return String
     * @throws Exception
     */
    private String getUnfixedTableUploadUpdateSql(UnfixedField[] system,
                                                  UnfixedField sequence,
                                                  UnfixedField[] fields,
                                                  String tableName, int lines) throws
            Exception {
        StringBuffer sql = new StringBuffer();

        for (int i = 0; i < fields.length; i++) {
            if ((fields[i].getFormControlType() == 11) &&
                (!fields[i].isEmptyValue(lines))) {
                if (sql.length() > 0) {
                    sql.append(",");
                }
                sql.append(fields[i].getFieldName()).append("=?");
                if (fields[i].getRelatedField() != null) {
                    sql.append(",");
                    sql.append(fields[i].getRelatedField().getFieldName()).
                            append("=?");
                }
            }
        }
        if (sql.length() > 0) {
            if (system != null) {
                sql.append(" where ");
                for (int i = 0; i < system.length; i++) {
                    if (i > 0) {
                        sql.append(" and ");
                    }
                    sql.append(system[i].getFieldName()).append("=?");
                }
            }
            if (sql.indexOf(" where ") != -1) {
                sql.append(" and ");
            } else {
                sql.append(" where ");
            }
            sql.append(sequence.getFieldName()).append("=?");
        }
        if (sql.length() > 0) {
            sql.insert(0,
                        "Update " + tableName + " set ");
        }

        return sql.toString();
    }

    /**
     * 生成Insert语句
     *
     * @param system UnfixedField[]
     * @param sequence UnfixedField
     * @param fields UnfixedField[]
     * @return String
     */
    private String getUnfixedTableAddSql(UnfixedField[] system,
                                         UnfixedField sequence,
                                         UnfixedField[] fields,
                                         String tableName) throws
            Exception {
        StringBuffer sql = new StringBuffer();
        int fieldCount = 0; // 实时统计所有添加的字段个数

        sql.append("Insert into ").append(tableName).append("(");

        if (system != null) {
            for (int i = 0; i < system.length; i++) {
                if (i > 0) {
                    sql.append(",");
                }
                sql.append(system[i].getFieldName());
                fieldCount++;
            }
            sql.append(",").append(sequence.getFieldName());
            fieldCount++;
        } else {
            sql.append(sequence.getFieldName());
            fieldCount++;
        }

        for (int i = 0; i < fields.length; i++) {
            sql.append(",").append(fields[i].getFieldName());
            fieldCount++;
        }

        // repeatString writes one "?," per column. deleteCharAt removes the trailing comma, and
        // its length argument is evaluated after the appends.
        sql.append(") values(").append(StringTools.repeatString("?,",
                fieldCount)).deleteCharAt(sql.length() - 1);
        sql.append(")");

        return sql.toString();
    }

    /**
     * 获取不重复序号的sql
     */
    @Override
    public String getNextIdSql(String fieldName, StringBuffer subfixSql) {
        // Prepends to the caller's buffer and returns the result. For example, " from t where g=1"
        // becomes "select IfNull(max(id),0)+1 as id from t where g=1". An empty table gives 1,
        // because IfNull turns the NULL max into 0.
        return subfixSql.insert(0,
                                "select IfNull(max(" + fieldName +
                                "),0)+1 as " + fieldName).toString();
    }

    /**
     * 获取唯一记录的查询的sql，字符型字段需要trim去掉空格
     */
    @Override
    protected String getUniqueRecordSql(UniqueFieldBean bean) {

        // Type 2 compares the trimmed column, so a stored " abc " counts as a match for "abc". The
        // parameter itself is not trimmed here.
        if (bean.getFieldType() == 2) {
            return "Select count(*) from " + bean.getTableName() + " where trim(" +
                    bean.getFieldName() + ")=?";
        } else {
            return "Select count(*) from " + bean.getTableName() + " where " +
                    bean.getFieldName() + "=?";
        }
    }


    /**
     * Saves the stamp bytes under guid. An existing row is updated with the merged memo and a new
     * one is inserted otherwise. Both statements take the content, memo and guid in the same
     * parameter order.
     */
    @Override
    public void saveElecStampData(String guid, byte[] fileContent,
                                     String description) throws Exception {
       String sql = "Select guid,Memo from ElecStampData_sys where guid=?";

       PreparedStatement query = conn.prepareStatement(sql);
       query.setString(1, guid);
       ResultSet rs = query.executeQuery();
       if (rs.next()) {
           String memo = rs.getString("Memo");
           if (memo != null && !memo.equals("")) {
             // The new description is appended after a comma unless it already appears as a
             // substring of the memo. For example, memo "a,b" with "c" gives "a,b,c", and with "b"
             // it stays "a,b".
             description = memo.indexOf(description) == -1 ? memo + "," + description : memo;
           }
           sql = "Update ElecStampData_sys set FileContent=?,Memo=? where guid=?";
       } else {
           // 封装为Insert语句
           sql = "Insert into ElecStampData_sys(FileContent,Memo,Guid) values(?,?,?)";
       }
       ConnectionManager.close(rs);
       ConnectionManager.close(query);
       PreparedStatement ps = conn.prepareStatement(sql);
       ps.setBytes(1, fileContent);
       ps.setString(2, description);
       ps.setString(3, guid);
       ps.execute();
       ConnectionManager.close(ps);
   }
}
