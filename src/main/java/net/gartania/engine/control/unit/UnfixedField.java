/*
 * Describes one column of a variable-length edit table. It keeps one value per row in a String
 * array and, for binary fields, one byte array per row. Row i is the same row across all fields,
 * which UserDataManager.isUnfixLineAllEmpty relies on when checking whether a whole row is blank.
 */
package net.gartania.engine.control.unit;

import net.sysmain.util.StringTools;

/**
 * 不定长编辑表中的一个字段，每行一个值
 */
public class UnfixedField {

	/**
	 * 表别名.字段名
	 */
	private String fieldAlias;

	private int fieldType;

	private int formControlType;

	private boolean extendField;

	/**
	 * 附件字段保存文件名的字段
	 */
	private UnfixedField relatedField;

	private String[] values;

	private byte[][] bytesValues;

	/**
	 * @param fieldAlias
	 *            表别名.字段名
	 * @param fieldType
	 *            字段类型代码
	 * @param values
	 *            每行的值
	 */
	public UnfixedField(String fieldAlias, int fieldType, String[] values) {
		this.fieldAlias = fieldAlias;
		this.fieldType = fieldType;
		// The array is stored as given, so setFieldValue writes into the caller's array.
		this.values = values;
	}

	public String getFieldAlias() {
		return fieldAlias;
	}

	/**
	 * 别名中.后的字段名
	 * 
	 * @return String
	 */
	public String getFieldName() {
		// Takes the text after the first "." so "t1.name" gives "name". An alias without "." is
		// returned whole, because indexOf gives -1 and the substring then starts at 0.
		return fieldAlias.substring(fieldAlias.indexOf(".") + 1);
	}

	public int getFieldType() {
		return fieldType;
	}

	public int getFormControlType() {
		return formControlType;
	}

	public void setFormControlType(int formControlType) {
		this.formControlType = formControlType;
	}

	public boolean isExtendField() {
		return extendField;
	}

	public void setExtendField(boolean extendField) {
		this.extendField = extendField;
	}

	public UnfixedField getRelatedField() {
		return relatedField;
	}

	public void setRelatedField(UnfixedField relatedField) {
		this.relatedField = relatedField;
	}

	public int valuesLength() {
		return values.length;
	}

	public String getValue(int i) {
		return values[i];
	}

	public void setFieldValue(int i, String value) {
		values[i] = value;
	}

	public byte[] getBytesValue(int i) {
		// Returns null for every row when no byte arrays were set.
		return bytesValues == null ? null : bytesValues[i];
	}

	public void setBytesValues(byte[][] bytesValues) {
		this.bytesValues = bytesValues;
	}

	/**
	 * 第i行的值是否为空，二进制字段看其字节内容
	 * 
	 * @param i
	 * @return boolean
	 */
	public boolean isEmptyValue(int i) {
		// Type 64 is judged by its byte array, so a binary field with no bytes set is empty
		// whatever its text value.
		if (fieldType == 64) {
			return getBytesValue(i) == null || getBytesValue(i).length == 0;
		}
		return StringTools.isBlankStr(values[i]);
	}
}
