/*
 * Sorts database column type strings such as varchar2(4000) or number(10,2) into character, clob,
 * integer, float, blob and date groups, and reads or writes large-object columns through JDBC.
 * Every check goes through typeName, which lowercases the type and drops its size part, and
 * isOneOf, which matches that name against a comma list. The clob and number checks also read the
 * size through typeSize.
 */
package net.sysmain.util;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;

/**
 * 数据库字段类型判断及大字段读写工具类
 */
public class Tools {

	/**
	 * 取得类型名(小写，去掉长度部分)
	 */
	private static String typeName(String fieldType) {
		if (fieldType == null) {
			return "";
		}
		String type = fieldType.trim().toLowerCase();
		int pos = type.indexOf("(");
		// For example " VARCHAR2(4000) " gives varchar2, and null gives the empty string, which
		// matches no list.
		return pos == -1 ? type : type.substring(0, pos).trim();
	}

	/**
	 * 取得类型长度部分的第n个数，没有时返回-1
	 */
	private static int typeSize(String fieldType, int n) {
		int pos = fieldType.indexOf("(");
		if (pos == -1) {
			return -1;
		}
		// With n=1, number(10,2) splits into 10 and 2 and returns 2. A missing or non-integer
		// part, or no parentheses at all, gives -1.
		String[] sizes = fieldType.substring(pos + 1).replace(")", "").split(",");
		return sizes.length > n && StringTools.isInteger(sizes[n]) ? Integer.parseInt(sizes[n].trim()) : -1;
	}

	private static boolean isOneOf(String fieldType, String names) {
		// Wrapping both sides in commas lets only whole names match, so text matches text but not
		// tinytext.
		return ("," + names + ",").indexOf("," + typeName(fieldType) + ",") != -1;
	}

	public static boolean isCharacter(String fieldType) {
		return isOneOf(fieldType, "char,varchar,varchar2,nchar,nvarchar,nvarchar2,character,text,tinytext,mediumtext,longtext");
	}

	public static boolean isClob(String fieldType) {
		// A character type of size 4000 or more, such as varchar(4000), counts as a clob too.
		return isOneOf(fieldType, "clob,nclob,text,tinytext,mediumtext,longtext")
				|| (isCharacter(fieldType) && typeSize(fieldType, 0) >= 4000);
	}

	public static boolean isNumber(String fieldType) {
		// A number with no parentheses, no scale or scale 0 counts as an integer here; a positive
		// scale makes it a float instead.
		return isOneOf(fieldType, "int,integer,smallint,tinyint,mediumint,bigint")
				|| (typeName(fieldType).equals("number") && typeSize(fieldType, 1) <= 0);
	}

	public static boolean isFloat(String fieldType) {
		return isOneOf(fieldType, "float,double,real,decimal,numeric")
				|| (typeName(fieldType).equals("number") && typeSize(fieldType, 1) > 0);
	}

	public static boolean isBlob(String fieldType) {
		return isOneOf(fieldType, "blob,tinyblob,mediumblob,longblob,binary,varbinary,raw,long raw");
	}

	public static boolean isLongDate(String fieldType) {
		return isOneOf(fieldType, "datetime,timestamp");
	}

	public static boolean isDate(String fieldType) {
		// This is a prefix test, so datetime also counts as a date.
		return typeName(fieldType).startsWith("date");
	}

	/**
	 * 读取Blob的全部内容
	 * 
	 * @param blob
	 * @return byte[] blob为null时返回null
	 * @throws Exception
	 */
	public static byte[] readBytesFromBlob(Blob blob) throws Exception {
		// JDBC positions start at 1, and the length is cast to int, so the whole value is read in
		// one call.
		return blob == null ? null : blob.getBytes(1, (int) blob.length());
	}

	/**
	 * 按保存编码读取Blob中的文本
	 * 
	 * @param blob
	 * @return String blob为null时返回空串
	 * @throws Exception
	 */
	public static String readFromBlob(Blob blob) throws Exception {
		return blob == null ? "" : new String(readBytesFromBlob(blob), Configuration.getInstance().getSaveEncoding());
	}

	/**
	 * 读取Clob中的文本
	 * 
	 * @param clob
	 * @return String clob为null时返回null
	 * @throws Exception
	 */
	public static String readFromClob(Clob clob) throws Exception {
		return clob == null ? null : clob.getSubString(1, (int) clob.length());
	}

	/**
	 * 在可更新结果集的当前行中设置Blob字段的值，由调用者执行updateRow
	 */
	public static void saveOracleBlob(ResultSet rs, String fieldName, byte[] content, int connType)
			throws Exception {
		saveOracleBlob(rs, rs.findColumn(fieldName), content, connType);
	}

	public static void saveOracleBlob(ResultSet rs, int index, byte[] content, int connType) throws Exception {
		rs.updateBytes(index, content);
	}

	/**
	 * 将流的内容写入可更新结果集当前行的Blob字段，并更新该行
	 */
	public static void saveOracleBlob(ResultSet rs, String fieldName, InputStream in, int connType)
			throws Exception {
		// Reads the whole stream into memory and, unlike the other save methods, calls updateRow
		// itself.
		saveOracleBlob(rs, fieldName, in.readAllBytes(), connType);
		rs.updateRow();
	}

	/**
	 * 在可更新结果集的当前行中设置Clob字段的值，由调用者执行updateRow
	 */
	public static void saveOracleClob(ResultSet rs, String fieldName, String content, int connType)
			throws Exception {
		saveOracleClob(rs, rs.findColumn(fieldName), content, connType);
	}

	public static void saveOracleClob(ResultSet rs, int index, String content, int connType) throws Exception {
		rs.updateString(index, content);
	}
}
