/*
 * MySQL versions of two attachment steps: the SQL that appends an attachment row, and copying each
 * attachment's file into the Content column of its existing row, matched by Id, TableId and Url.
 */
package net.gartania.engine.manager.mysql;

import java.io.InputStream;
import java.sql.PreparedStatement;

import net.gartania.engine.eo.Attachment;
import net.sysmain.common.ConnectionManager;
import net.sysmain.util.StringTools;

/**
 * 应用表的数据管理类
 * 
 */
public class AppDataManager extends net.gartania.engine.manager.AppDataManager {

	/**
	 * 得到插入附件的sql
	 * 
	 * @return String
	 */
	protected String getAddAttachmentSql() {
		// SeqId becomes the current maximum for this Id and tableId plus one, or 1 for the first
		// attachment, since IfNull maps the null max to 0.
		return "insert into " + storageTable + "(Id,tableId,SeqId,FileName,Url,ContentType,FSize,Redact,SubmitTime) "
				+ "select ?,?,IfNull(max(SeqId),0)+1,?,?,?,?,?,SysDate() from " + storageTable
				+ " where Id=? and tableId=?";
	}

	/**
	 * 将文件内容加入Blob字段(MySql专用)
	 * 
	 * @param atta
	 *            附件数组
	 * @param fileDir
	 *            文件存放目录
	 */
	protected void addFileContentToBlob(Attachment[] atta, String fileDir)
			throws Exception {
		String sql = "update " + storageTable + " set Content=?"
				+ " where Id=? and TableId=? and Url=?";
		PreparedStatement ps = null;
		InputStream file = null;
		ps = conn.prepareStatement(sql);
		try {
			for (int i = 0; i < atta.length; i++) {
				// Attachments with a blank file name or Url, or whose getContent result is null,
				// are skipped; one prepared statement serves them all, with only its parameters
				// changing.
				if (!StringTools.isBlankStr(atta[i].getFileName())
						&& !StringTools.isBlankStr(atta[i].getUrl())) {
					file = getContent(atta[i], fileDir);
					if (file != null) {
						ps.setBinaryStream(1, file, file.available());
						ps.setInt(2, atta[i].getId());
						ps.setInt(3, atta[i].getTableId());
						ps.setString(4, atta[i].getUrl());
						ps.execute();
						file.close();
					}
				}
			}
		} finally {
			ConnectionManager.close(ps);
			if (file != null) {
				file.close();
			}
		}
	}
}
