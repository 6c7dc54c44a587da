/*
 * Holds one column of a list definition: its alias, type code, statistic method, link URL and the
 * nested link fields that TemplateManager.makeListFields attaches after the main field rows are
 * read.
 */
package net.gartania.engine;

import java.util.Vector;

/**
 * 列表中的一个字段
 */
public class ListField {

	private String fieldAlias;

	/**
	 * Stays -1 until a type is set; TemplateManager sets it from getFieldType.
	 */
	private int fieldType = -1;

	/**
	 * ListObject ORs these values together, and UserDataManager sums only fields with 2 and counts
	 * only fields with 1.
	 */
	private int statMethod;

	private String linkUrl;

	/**
	 * 连接字段(ListField)
	 */
	private Vector linkFields = new Vector();

	public String getFieldAlias() {
		return fieldAlias;
	}

	public void setFieldAlias(String fieldAlias) {
		this.fieldAlias = fieldAlias;
	}

	public int getFieldType() {
		return fieldType;
	}

	public void setFieldType(int fieldType) {
		this.fieldType = fieldType;
	}

	/**
	 * 统计方式：1计数，2求和
	 * 
	 * @return int
	 */
	public int getStatMethod() {
		return statMethod;
	}

	public void setStatMethod(int statMethod) {
		this.statMethod = statMethod;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public Vector getLinkFields() {
		return linkFields;
	}

	public void addLinkField(ListField field) {
		linkFields.add(field);
	}
}
