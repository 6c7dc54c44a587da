/*
 * Immutable record of one attachment row. It is passed to AppDataManager.addAttachments for
 * insertion and to getContent, which opens the file by joining the storage directory with url.
 */
package net.gartania.engine.eo;

/**
 * 附件
 */
public class Attachment {

	private int id;

	private int tableId;

	private String fileName;

	/**
	 * 文件存放目录下的相对路径
	 */
	private String url;

	private String contentType;

	private int fSize;

	/**
	 * Bound as the seventh parameter of the attachment insert.
	 */
	private int redact;

	public Attachment(int id, int tableId, String fileName, String url, String contentType, int fSize, int redact) {
		this.id = id;
		this.tableId = tableId;
		this.fileName = fileName;
		this.url = url;
		this.contentType = contentType;
		this.fSize = fSize;
		this.redact = redact;
	}

	public int getId() {
		return id;
	}

	public int getTableId() {
		return tableId;
	}

	public String getFileName() {
		return fileName;
	}

	public String getUrl() {
		return url;
	}

	public String getContentType() {
		return contentType;
	}

	public int getFSize() {
		return fSize;
	}

	public int getRedact() {
		return redact;
	}
}
