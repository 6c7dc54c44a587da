/*
 * Contract for a saved Html unit: an id, a numeric type, a name, and content that is set together
 * with its index area and state.
 */
package net.gartania.engine.node;

/**
 * 定义保存的Html单元
 */
public interface I_HtmlUnit {

	public void setId(int id);

	public int getId();

	/**
	 * 1,无内置连接的列表 2,Pagination 3,内置连接详细小规则 4,无内置连接条目 5,内置连接条目
	 */
	public void setType(int type);

	public int getType();

	public void setUnitName(String unitName);

	public String getUnitName();

	public void setContent(String content, String indexArea, int state);

	public String getContent();

	public String getIndexArea();

	public int getState();
}
