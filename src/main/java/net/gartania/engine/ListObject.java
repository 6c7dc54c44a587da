/*
 * Describes one list: its display settings, paging, ordering and an ordered collection of
 * ListField columns. The position of each field in that collection matters. TemplateManager pairs
 * fields with their link rows by index, and UserDataManager stores per-field statistics under
 * $count_ followed by that index. ListObjectPara copies page size, style, ordering and template id
 * from it when a query is prepared.
 */
package net.gartania.engine;

import java.util.Vector;

/**
 * 列表定义
 */
public class ListObject {

	private int id;

	private int temp_Id;

	private String listName;

	private int listStyle;

	private int paginationId;

	private String attachHtml;

	private String styleSheet;

	private String orderFields;

	private String memo;

	private int pageSize;

	private int isShowTitleName;

	private int showSequence;

	/**
	 * 列表字段(ListField)
	 */
	private Vector fields = new Vector();

	/**
	 * Returns a fresh, empty list definition on every call; nothing is shared or cached.
	 */
	public static ListObject getInstance() {
		return new ListObject();
	}

	public void add(ListField field) {
		fields.add(field);
	}

	public int length() {
		return fields.size();
	}

	/**
	 * The index must be within 0..length()-1, otherwise the Vector throws.
	 */
	public ListField get(int i) {
		return (ListField) fields.get(i);
	}

	/**
	 * 各字段统计方式的按位或
	 * 
	 * @return int
	 */
	public int getStatMethod() {
		// ORs the per-field methods together: a list with one count field (1) and one sum field
		// (2) gives 3. With no fields, or only fields of method 0, the result is 0.
		int statMethod = 0;
		for (int i = 0; i < length(); i++) {
			statMethod |= get(i).getStatMethod();
		}
		return statMethod;
	}

	/**
	 * 设置列表样式及分页单元
	 * 
	 * @param listStyle
	 *            1为定长分页列表
	 * @param paginationId
	 */
	public void setListStyle(int listStyle, int paginationId) {
		this.listStyle = listStyle;
		this.paginationId = paginationId;
	}

	public int getListStyle() {
		return listStyle;
	}

	public int getPaginationId() {
		return paginationId;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getTemp_Id() {
		return temp_Id;
	}

	public void setTemp_Id(int temp_Id) {
		this.temp_Id = temp_Id;
	}

	public String getListName() {
		return listName;
	}

	public void setListName(String listName) {
		this.listName = listName;
	}

	public String getAttachHtml() {
		return attachHtml;
	}

	public void setAttachHtml(String attachHtml) {
		this.attachHtml = attachHtml;
	}

	public String getStyleSheet() {
		return styleSheet;
	}

	public void setStyleSheet(String styleSheet) {
		this.styleSheet = styleSheet;
	}

	public String getOrderFields() {
		return orderFields;
	}

	public void setOrderFields(String orderFields) {
		this.orderFields = orderFields;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getIsShowTitleName() {
		return isShowTitleName;
	}

	public void setIsShowTitleName(int isShowTitleName) {
		this.isShowTitleName = isShowTitleName;
	}

	public int getShowSequence() {
		return showSequence;
	}

	public void setShowSequence(int showSequence) {
		this.showSequence = showSequence;
	}
}
