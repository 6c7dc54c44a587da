/*
 * Oracle versions of two attachment steps: the SQL that appends an attachment row, and writing
 * each attachment's file into the Content column of its existing row, matched by Id, TableId and
 * Url, through Tools.saveOracleBlob with the configured connection type.
 */
package net.gartania.engine.manager.oracle;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.Statement;

import net.gartania.engine.eo.Attachment;
import net.sysmain.common.ConnectionManager;
import net.sysmain.util.Configuration;
import net.sysmain.util.StringTools;
import net.sysmain.util.Tools;

/**
 * 应用表的数据管理类
 * 
 */
public class AppDataManager extends net.gartania.engine.manager.AppDataManager {

	/**
	 * 连接的类型
	 */
	private static int oraConnState = Configuration.getInstance()
			.getDataBaseConnType();

	/**
	 * 得到插入附件的sql
	 * 
	 * @return String
	 */
	protected String getAddAttachmentSql() {
		// SeqId is the current maximum for this Id and tableId plus one, or 1 for the first, as
		// Nvl maps the null max to 0.
		return "insert into " + storageTable + "(Id,tableId,SeqId,FileName,Url,ContentType,FSize,Redact,SubmitTime) "
				+ "select ?,?,Nvl(max(SeqId),0)+1,?,?,?,?,?,SysDate from " + storageTable
				+ " where Id=? and tableId=?";
	}

	/**
	 * 将文件内容加入Blob字段(ORACLE专用)
	 * 
	 * @param atta
	 *            附件数组
	 * @param fileDir
	 *            文件存放目录
	 */
	protected void addFileContentToBlob(Attachment[] atta, String fileDir)
			throws Exception {
		String sql = "select Content from " + storageTable;
		Statement smt = null;
		ResultSet rs = null;
		InputStream file = null;
		// The updatable statement runs both the reset and the select, so the selected row can be
		// written through rs.
		smt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_UPDATABLE);
		try {
			for (int i = 0; i < atta.length; i++) {
				if (!StringTools.isBlankStr(atta[i].getFileName())
						&& !StringTools.isBlankStr(atta[i].getUrl())) {
					file = getContent(atta[i], fileDir);
					if (file != null) {
						// 单引号转义后再拼入SQL
						String url = atta[i].getUrl().replace("'", "''");
						// Content is set to Empty_Blob() before it is selected, so saveOracleBlob
						// gets a non-null blob to write into; Url's quotes were doubled above, a'b
						// becoming a''b.
						smt.execute("update " + storageTable + " set Content=Empty_Blob()"
								+ " where Id=" + atta[i].getId() + " and TableId="
								+ atta[i].getTableId() + " and Url='" + url + "'");
						rs = smt.executeQuery(sql + " where Id=" + atta[i].getId()
								+ " and TableId=" + atta[i].getTableId()
								+ " and Url='" + url + "'");
						if (rs.next()) {
							Tools.saveOracleBlob(rs, "Content", file, oraConnState);
						}
						// rs is closed on each pass because the next attachment's select reassigns
						// it.
						ConnectionManager.close(rs);
						file.close();
					}
				}
			}
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
			if (file != null) {
				file.close();
			}
		}
	}
}
