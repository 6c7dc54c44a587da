package net.gartania.engine.manager.oracle;

/**
 * 处理其他表数据增加规则的类(oracle)
 */
public class AddRuleManager extends net.gartania.engine.manager.AddRuleManager {
	/**
	 * 根据加1的字段组合字符串
	 * 
	 * @param pos
	 * @param pos2
	 * @param sql
	 * @param FieldName
	 * @return String
	 */
	protected String getAddOneSql(int pos, int pos2, String sql,
			String FieldName) {
		// Replaces the text between pos and pos2 with NVL(max(FieldName),0)+1, so a column with no
		// rows yet yields 1, not null.
		return sql.substring(0, pos) + "NVL(max(" + FieldName + "),0)+1"
				+ sql.substring(pos2);
	}
}
