/*
 * Groups the fields of one user table with the insert or update SQL supplied by the caller.
 * Ordinary fields and system fields are held in two separate lists, each with its own accessors.
 * The blob and clob checks scan only the ordinary list.
 */
package net.gartania.engine;

import java.util.Vector;

/**
 * 要保存数据的用户表
 */
public class TableObject {

	private int id;

	private String tableName;

	private String alias;

	private String businessName;

	/**
	 * 调用者给出的insert或update语句
	 */
	private String operationSQL;

	private Vector fields = new Vector();

	private Vector sysFields = new Vector();

	/**
	 * @param id
	 *            表ID
	 * @param tableName
	 *            数据库表名
	 * @param alias
	 *            表别名
	 * @param operationSQL
	 *            insert或update语句
	 */
	public TableObject(int id, String tableName, String alias, String operationSQL) {
		this.id = id;
		this.tableName = tableName;
		this.alias = alias;
		this.operationSQL = operationSQL;
	}

	public void add(TableField field) {
		fields.add(field);
	}

	public int length() {
		return fields.size();
	}

	public TableField get(int k) {
		return (TableField) fields.get(k);
	}

	public void addSysField(TableField field) {
		sysFields.add(field);
	}

	public int sysLength() {
		return sysFields.size();
	}

	public TableField getSysField(int k) {
		return (TableField) sysFields.get(k);
	}

	/**
	 * Scans the ordinary fields in order and returns true as soon as one has the given type code;
	 * a table with no fields gives false.
	 */
	private boolean isHaveField(int fieldType) {
		for (int k = 0; k < length(); k++) {
			if (get(k).getFieldType() == fieldType) {
				return true;
			}
		}
		return false;
	}

	public boolean isHaveBlobField() {
		// The codes 64 and 32 match the binary and long-character codes used in
		// TableField.isLobField.
		return isHaveField(64);
	}

	public boolean isHaveClobField() {
		return isHaveField(32);
	}

	public int getId() {
		return id;
	}

	public String getTableName() {
		return tableName;
	}

	public String getAlias() {
		return alias;
	}

	public String getBusinessName() {
		return businessName;
	}

	public void setBusinessName(String businessName) {
		this.businessName = businessName;
	}

	public String getOperationSQL() {
		return operationSQL;
	}
}
