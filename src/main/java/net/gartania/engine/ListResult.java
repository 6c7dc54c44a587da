/*
 * Collects one page of query rows together with the paging figures that describe it. Rows are
 * appended by UserDataManager.setQueryObjectValues, which also counts rows already held here
 * toward its page limit. The totals and page numbers are set separately by the caller.
 */
package net.gartania.engine;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 列表查询的结果
 */
public class ListResult {

	private int temp_Id;

	private int currentPage;

	private int pageSize;

	private int totalRecord;

	private int totalPage;

	/**
	 * 查询到的行，每行为 小写列名->值 的Hashtable
	 */
	private Vector rows = new Vector();

	public void add(Hashtable row) {
		rows.add(row);
	}

	public int length() {
		return rows.size();
	}

	/**
	 * The index must be in 0..length()-1; the cast holds because add() accepts only Hashtables.
	 */
	public Hashtable get(int i) {
		return (Hashtable) rows.get(i);
	}

	public int getTemp_Id() {
		return temp_Id;
	}

	public void setTemp_Id(int temp_Id) {
		this.temp_Id = temp_Id;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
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
