/*
 * Carries a query, its page size and the requested page to UserDataManager.makeQuery(Pagination),
 * with fields for the record and page totals. Only the SQL and page size are fixed at
 * construction; everything else is set afterwards through the setters.
 */
package net.gartania.engine;

/**
 * 分页查询
 */
public class Pagination {

	private String querySql;

	private int pageSize;

	private int currentPage;

	/**
	 * Starts as an empty string rather than null.
	 */
	private String orderFields = "";

	private int totalRecord;

	private int totalPage;

	/**
	 * @param querySql
	 *            select col1, col2 from T ... 形式的查询SQL
	 * @param pageSize
	 *            每页行数
	 */
	public Pagination(String querySql, int pageSize) {
		this.querySql = querySql;
		this.pageSize = pageSize;
	}

	public String getQuerySql() {
		return querySql;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public String getOrderFields() {
		return orderFields;
	}

	public void setOrderFields(String orderFields) {
		this.orderFields = orderFields;
	}

	public int getTotalRecord() {
		return totalRecord;
	}

	public void setTotalRecord(int totalRecord) {
		this.totalRecord = totalRecord;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}
}
