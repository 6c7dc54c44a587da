/*
 * Runs a rule SQL after a subclass rewrites each max(F)+1 into a database-specific form. The
 * result is executed as an update on the connection set through setConnection.
 */
package net.gartania.engine.manager;

import java.sql.Connection;
import java.sql.Statement;

import net.sysmain.common.ConnectionManager;

/**
 * 处理其他表数据增加规则的基类
 */
public abstract class AddRuleManager {

	protected Connection conn;

	public void setConnection(Connection conn) {
		this.conn = conn;
	}

	/**
	 * 执行增加规则：规则中每个max(F)+1换成数据库的写法后执行
	 * 
	 * @param sql
	 *            规则SQL
	 * @return int 更新的记录数
	 * @throws Exception
	 */
	public int executeAddRule(String sql) throws Exception {
		int pos = sql.indexOf("max(");
		while (pos != -1) {
			int end = sql.indexOf(")", pos);
			// Only a ")" directly followed by "+1" is rewritten; otherwise the search moves 4
			// characters past this "max(" and continues.
			if (end != -1 && sql.startsWith("+1", end + 1)) {
				String newSql = getAddOneSql(pos, end + 3, sql, sql.substring(pos + 4, end));
				// 跳过替换后的部分继续查找
				pos = end + 3 + newSql.length() - sql.length();
				sql = newSql;
			} else {
				pos += 4;
			}
			pos = sql.indexOf("max(", pos);
		}
		Statement smt = conn.createStatement();
		try {
			return smt.executeUpdate(sql);
		} finally {
			ConnectionManager.close(smt);
		}
	}

	/**
	 * 根据加1的字段组合字符串
	 * 
	 * @param pos
	 *            max(的位置
	 * @param pos2
	 *            +1之后的位置
	 * @param sql
	 * @param FieldName
	 * @return String
	 */
	protected abstract String getAddOneSql(int pos, int pos2, String sql, String FieldName);
}
