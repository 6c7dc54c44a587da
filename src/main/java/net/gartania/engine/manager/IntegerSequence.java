/*
 * Hands out increasing integers for one table field. It seeds itself once from the query built by
 * UserDataManager.getNextIdSql and counts in memory after that.
 */
package net.gartania.engine.manager;

import java.sql.ResultSet;
import java.sql.Statement;

import net.sysmain.common.ConnectionManager;

/**
 * 表中整数字段的序号生成器：首次取库中最大值加1，之后每次加1
 */
public class IntegerSequence {

	private String tableName;

	private String fieldName;

	/**
	 * 下一个序号，0表示尚未从库中读取
	 */
	private int nextId;

	public IntegerSequence(String tableName, String fieldName) {
		this.tableName = tableName;
		this.fieldName = fieldName;
	}

	/**
	 * 得到下一个序号
	 * 
	 * @param m
	 *            提供取最大值的SQL及连接
	 * @return int
	 * @throws Exception
	 */
	public synchronized int getNextId(UserDataManager m) throws Exception {
		// Zero marks an unseeded sequence. If the seed query returns 41, calls return 41, then 42
		// and so on, without further queries; both seeding and increment run under the instance
		// lock.
		if (nextId == 0) {
			Statement smt = m.conn.createStatement();
			ResultSet rs = null;
			try {
				rs = smt.executeQuery(m.getNextIdSql(fieldName, new StringBuffer(" from " + tableName)));
				rs.next();
				nextId = rs.getInt(1);
			} finally {
				ConnectionManager.close(rs);
				ConnectionManager.close(smt);
			}
		}
		return nextId++;
	}
}
