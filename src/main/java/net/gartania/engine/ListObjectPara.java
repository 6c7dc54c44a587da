/*
 * Bundles a list definition with the SQL and runtime options for one list query. It also carries a
 * QueryListContext in which UserDataManager stores statistic results. The constructor snapshots
 * page size, style, ordering and template id from the ListObject, so later edits to that
 * ListObject do not reach an existing instance, and setPageSize here changes only this copy.
 */
package net.gartania.engine;

import net.gartania.engine.node.context.QueryListContext;
import net.sysmain.util.StringTools;

/**
 * 列表查询的参数
 */
public class ListObjectPara {

	private ListObject listObject;

	private String querySql;

	private String countSql;

	private int pageSize;

	private int listStyle;

	private String orderFields;

	private String otherSortField = "";

	private int temp_Id;

	private int currentPage;

	/**
	 * Extra rows read beyond pageSize; setQueryObjectValues keeps at most pageSize plus this
	 * value.
	 */
	private int addResultLine;

	private boolean printSql;

	private String componentName;

	/**
	 * A new context per instance, so the $count_ entries of one query never mix with another's.
	 */
	private QueryListContext context = new QueryListContext();

	/**
	 * @param listObject
	 *            列表定义，提供每页行数、列表样式、排序字段及模板ID
	 * @param querySql
	 *            查询SQL
	 */
	public ListObjectPara(ListObject listObject, String querySql) {
		// listObject must not be null, because its getters are called immediately.
		this.listObject = listObject;
		this.querySql = querySql;
		this.pageSize = listObject.getPageSize();
		this.listStyle = listObject.getListStyle();
		// Unlike the other copied values, the ordering is passed through StringTools.ifNull before
		// being stored.
		this.orderFields = StringTools.ifNull(listObject.getOrderFields());
		this.temp_Id = listObject.getTemp_Id();
	}

	public ListObject getListObject() {
		return listObject;
	}

	public String getQuerySql() {
		return querySql;
	}

	public String getCountSql() {
		return countSql;
	}

	public void setCountSql(String countSql) {
		this.countSql = countSql;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getListStyle() {
		return listStyle;
	}

	public String getOrderFields() {
		return orderFields;
	}

	public String getOtherSortField() {
		return otherSortField;
	}

	public void setOtherSortField(String otherSortField) {
		this.otherSortField = otherSortField;
	}

	public int getTemp_Id() {
		return temp_Id;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public int getAddResultLine() {
		return addResultLine;
	}

	public void setAddResultLine(int addResultLine) {
		this.addResultLine = addResultLine;
	}

	public boolean isPrintSql() {
		return printSql;
	}

	public void setPrintSql(boolean printSql) {
		this.printSql = printSql;
	}

	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	public QueryListContext getContext() {
		return context;
	}
}
