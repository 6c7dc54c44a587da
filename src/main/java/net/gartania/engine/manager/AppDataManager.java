/*
 * Writes attachment records through SQL supplied by a subclass, then has the subclass copy each
 * file's content into the attachment table. Files are read relative to a storage directory.
 * setConnection must be called first, because both steps use the stored connection.
 */
package net.gartania.engine.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;

import net.gartania.engine.eo.Attachment;
import net.sysmain.common.ConnectionManager;
import net.sysmain.util.StringTools;

/**
 * 应用表的数据管理基类
 */
public abstract class AppDataManager {

	protected Connection conn;

	/**
	 * 附件存放的表
	 */
	protected String storageTable = "Attachment_sys";

	public void setConnection(Connection conn) {
		this.conn = conn;
	}

	/**
	 * 增加附件记录，并将文件内容存入附件表
	 * 
	 * @param atta
	 *            附件数组
	 * @param fileDir
	 *            文件存放目录
	 * @throws Exception
	 */
	public void addAttachments(Attachment[] atta, String fileDir) throws Exception {
		PreparedStatement ps = conn.prepareStatement(getAddAttachmentSql());
		try {
			for (int i = 0; i < atta.length; i++) {
				// Attachments with a blank file name or url are skipped here, but the whole array,
				// skipped ones included, still goes to addFileContentToBlob.
				if (!StringTools.isBlankStr(atta[i].getFileName()) && !StringTools.isBlankStr(atta[i].getUrl())) {
					ps.setInt(1, atta[i].getId());
					ps.setInt(2, atta[i].getTableId());
					ps.setString(3, atta[i].getFileName());
					ps.setString(4, atta[i].getUrl());
					ps.setString(5, atta[i].getContentType());
					ps.setInt(6, atta[i].getFSize());
					ps.setInt(7, atta[i].getRedact());
					// id and tableId are bound again as parameters 8 and 9, so the SQL from
					// getAddAttachmentSql must take exactly nine parameters in this order.
					ps.setInt(8, atta[i].getId());
					ps.setInt(9, atta[i].getTableId());
					ps.execute();
				}
			}
		} finally {
			ConnectionManager.close(ps);
		}
		// Runs only after the insert statement has been closed, and only if every insert
		// succeeded.
		addFileContentToBlob(atta, fileDir);
	}

	/**
	 * 得到附件的文件内容
	 * 
	 * @param atta
	 * @param fileDir
	 *            文件存放目录
	 * @return InputStream 文件不存在时返回null
	 * @throws Exception
	 */
	protected InputStream getContent(Attachment atta, String fileDir) throws Exception {
		File file = new File(fileDir, atta.getUrl());
		// Returns null when the path is missing or is a directory; closing the returned stream is
		// left to the caller.
		return file.isFile() ? new FileInputStream(file) : null;
	}

	/**
	 * 得到插入附件的sql
	 * 
	 * @return String
	 */
	protected abstract String getAddAttachmentSql();

	/**
	 * 将文件内容加入Blob字段
	 * 
	 * @param atta
	 * @param fileDir
	 * @throws Exception
	 */
	protected abstract void addFileContentToBlob(Attachment[] atta, String fileDir) throws Exception;
}
