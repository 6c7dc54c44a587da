/*
 * Immutable description of a value to check for uniqueness; UserDataManager.isUniqueRecord builds
 * its SQL from the bean and binds fieldValue as the single parameter.
 */
package net.gartania.engine.eo;

/**
 * 唯一性检查的字段
 */
public class UniqueFieldBean {

	private String tableName;

	private String fieldName;

	private int fieldType;

	private String fieldValue;

	public UniqueFieldBean(String tableName, String fieldName, int fieldType, String fieldValue) {
		this.tableName = tableName;
		this.fieldName = fieldName;
		this.fieldType = fieldType;
		this.fieldValue = fieldValue;
	}

	public String getTableName() {
		return tableName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public int getFieldType() {
		return fieldType;
	}

	public String getFieldValue() {
		return fieldValue;
	}
}
