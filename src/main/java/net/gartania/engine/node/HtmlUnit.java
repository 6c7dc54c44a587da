/*
 * Abstract base that holds what every Html unit shares: id, type, name, content, index area and
 * state. It exposes them through plain getters and setters, and subclasses add nothing of their
 * own here.
 */
package net.gartania.engine.node;

/**
 * Html单元的公共实现
 */
public abstract class HtmlUnit implements I_HtmlUnit {

	private int id;

	private int type;

	private String unitName;

	private String content;

	private String indexArea;

	private int state;

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	public String getUnitName() {
		return unitName;
	}

	/**
	 * Content, index area and state have no separate setters, so one call always writes all three
	 * together.
	 */
	public void setContent(String content, String indexArea, int state) {
		this.content = content;
		this.indexArea = indexArea;
		this.state = state;
	}

	public String getContent() {
		return content;
	}

	public String getIndexArea() {
		return indexArea;
	}

	public int getState() {
		return state;
	}
}
