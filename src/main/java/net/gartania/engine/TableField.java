/*
 * Represents one column to be written by an insert or update: its name, type code, text or binary
 * value, and where its ? sits in the statement. The type code drives the helpers: 64 is treated as
 * binary, 32 as long character data, and 8 or 128 as dates. UserDataManager reads usingIndex
 * through checkNull and checkString through generateValueByRule.
 */
package net.gartania.engine;

import net.sysmain.util.StringTools;

/**
 * 用户表中的一个字段及其要保存的值
 */
public class TableField {

	private String fieldName;

	private String cnFieldName;

	private int fieldType;

	private String fieldValue;

	private byte[] byteValue;

	/**
	 * 在SQL中?的位置，0表示不在语句中
	 */
	private int usingIndex;

	/**
	 * 1表示大字段的值要保存
	 */
	private int status;

	/**
	 * 取值规则：MAX+1 或 GUID
	 */
	private String checkString = "";

	private int table_Id;

	/**
	 * @param fieldName
	 *            字段名
	 * @param fieldType
	 *            字段类型代码
	 * @param fieldValue
	 *            字段值
	 * @param usingIndex
	 *            在SQL中?的位置，0表示不在语句中
	 */
	public TableField(String fieldName, int fieldType, String fieldValue, int usingIndex) {
		this.fieldName = fieldName;
		this.fieldType = fieldType;
		this.fieldValue = fieldValue;
		this.usingIndex = usingIndex;
	}

	/**
	 * 值是否为空，二进制字段看其字节内容
	 * 
	 * @return boolean
	 */
	public boolean isEmptyValue() {
		// Binary fields keep their content in byteValue, so fieldValue is ignored for them; a null
		// or zero-length array counts as empty.
		if (fieldType == 64) {
			return byteValue == null || byteValue.length == 0;
		}
		return StringTools.isBlankStr(fieldValue);
	}

	/**
	 * 去掉千分位逗号后的整数值
	 * 
	 * @return int
	 */
	public int toNumber() {
		// Trims the value and removes every comma, so " 1,234 " becomes 1234. A null value raises
		// NullPointerException, and a non-integer such as "1.5" raises NumberFormatException.
		return Integer.parseInt(fieldValue.trim().replaceAll(",", ""));
	}

	/**
	 * 去掉千分位逗号后的小数值
	 * 
	 * @return double
	 */
	public double toFloat() {
		// Uses the same clean-up as toNumber, so "12,345.6" gives 12345.6.
		return Double.parseDouble(fieldValue.trim().replaceAll(",", ""));
	}

	public boolean isDate() {
		return fieldType == 8 || fieldType == 128;
	}

	public boolean isLongChar() {
		return fieldType == 32;
	}

	public boolean isLobField() {
		return fieldType == 32 || fieldType == 64;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getCnFieldName() {
		return cnFieldName;
	}

	public void setCnFieldName(String cnFieldName) {
		this.cnFieldName = cnFieldName;
	}

	public int getFieldType() {
		return fieldType;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
	}

	public byte[] getByteValue() {
		return byteValue;
	}

	public void setByteValue(byte[] byteValue) {
		this.byteValue = byteValue;
	}

	public int getUsingIndex() {
		return usingIndex;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getCheckString() {
		return checkString;
	}

	public void setCheckString(String checkString) {
		// Passed through StringTools.ifNull so that the stored rule stays usable by
		// generateValueByRule.
		this.checkString = StringTools.ifNull(checkString);
	}

	public int getTable_Id() {
		return table_Id;
	}

	public void setTable_Id(int table_Id) {
		this.table_Id = table_Id;
	}
}
