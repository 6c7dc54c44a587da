/*
 * Holds one template's definition, including its binary content, data retrieval rules and access
 * settings. It also keeps a table of named variables parsed from a single definition string. The
 * variable dbconfig names a configuration, which UserDataManager.generateValueByRule passes to
 * ObjectCache so that sequence numbers come from that configuration's cache.
 */
package net.gartania.engine;

import java.util.Hashtable;

/**
 * 模板定义
 */
public class Template {

	private int temp_Id;

	private String templateName;

	private char accessMethod;

	private byte[] binaryContent;

	private String dataRetrRule;

	private String addDataRetrRule;

	private String componentDefine;

	private String inputParameter;

	private int cacheTime;

	/**
	 * Filled only by setVariables, and each call replaces the previous contents.
	 */
	private Hashtable variables = new Hashtable();

	private String submitTarget;

	private String appName;

	private String roleId;

	private int isNeedLogin;

	private int position;

	/**
	 * 设置模板变量，格式为name=value，多个之间以;分隔
	 * 
	 * @param variableDefine
	 */
	public void setVariables(String variableDefine) {
		// Cleared first so that a new definition never keeps variables from an earlier one.
		variables.clear();
		String[] arr = variableDefine.split(";");
		for (int i = 0; i < arr.length; i++) {
			// Splits at the first "=", so a value may itself contain "=". For " dbconfig = main;
			// a=b=c ;x" the table ends with dbconfig mapped to main and a mapped to b=c; x is
			// dropped because it has no "=". A later duplicate name overwrites an earlier one, and
			// a null definition throws NullPointerException.
			int pos = arr[i].indexOf("=");
			if (pos != -1) {
				variables.put(arr[i].substring(0, pos).trim(), arr[i].substring(pos + 1).trim());
			}
		}
	}

	/**
	 * 得到模板变量的值，没有时返回null
	 * 
	 * @param name
	 * @return String
	 */
	public String getVariable(String name) {
		// Names are matched exactly as they were trimmed in setVariables; a null name throws
		// NullPointerException from Hashtable.
		return (String) variables.get(name);
	}

	/**
	 * 模板数据所在的命名配置
	 * 
	 * @return String
	 */
	public String getTempConfig() {
		// Returns null when no dbconfig variable was defined, which ObjectCache treats as the
		// default configuration.
		return getVariable("dbconfig");
	}

	public int getTemp_Id() {
		return temp_Id;
	}

	public void setTemp_Id(int temp_Id) {
		this.temp_Id = temp_Id;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public char getAccessMethod() {
		return accessMethod;
	}

	public void setAccessMethod(char accessMethod) {
		this.accessMethod = accessMethod;
	}

	public byte[] getBinaryContent() {
		return binaryContent;
	}

	public void setBinaryContent(byte[] binaryContent) {
		this.binaryContent = binaryContent;
	}

	public String getDataRetrRule() {
		return dataRetrRule;
	}

	public void setDataRetrRule(String dataRetrRule) {
		this.dataRetrRule = dataRetrRule;
	}

	public String getAddDataRetrRule() {
		return addDataRetrRule;
	}

	public void setAddDataRetrRule(String addDataRetrRule) {
		this.addDataRetrRule = addDataRetrRule;
	}

	public String getComponentDefine() {
		return componentDefine;
	}

	public void setComponentDefine(String componentDefine) {
		this.componentDefine = componentDefine;
	}

	public String getInputParameter() {
		return inputParameter;
	}

	public void setInputParameter(String inputParameter) {
		this.inputParameter = inputParameter;
	}

	public int getCacheTime() {
		return cacheTime;
	}

	public void setCacheTime(int cacheTime) {
		this.cacheTime = cacheTime;
	}

	public String getSubmitTarget() {
		return submitTarget;
	}

	public void setSubmitTarget(String submitTarget) {
		this.submitTarget = submitTarget;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public int getIsNeedLogin() {
		return isNeedLogin;
	}

	public void setIsNeedLogin(int isNeedLogin) {
		this.isNeedLogin = isNeedLogin;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
