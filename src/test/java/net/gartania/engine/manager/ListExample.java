/*
 * Builds a Customer table and the metadata rows that describe a two-column list over it. The mysql
 * TemplateManager then assembles the template, list and fields, and UserDataManager runs the query
 * for page 1. The program prints the counts, the rows and the credit sum.
 */
package net.gartania.engine.manager;

import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.Template;

/**
 * The README's example: what the engine around this library does with a list, on the configured
 * MariaDB (the shipped schema is loaded afresh).
 */
public class ListExample {

	public static void main(String[] args) throws Exception {
		Dialect db = new Dialect("mysql", null);
		db.open();
		db.createTable("create table Customer(Id int, Name varchar(50), Credit decimal(12,2))");
		String[] names = { "Ann", "Bob", "Cid" };
		for (int i = 0; i < names.length; i++) {
			// Ids 1 to 3 get credits 100, 200 and 300.
			db.exec("insert into Customer(Id,Name,Credit) values(?,?,?)", i + 1, names[i], 100 * (i + 1));
		}
		db.exec("insert into UsertableField_sys(Id,TableId,FieldName,FieldType) values(1,1,'Credit','decimal(12,2)')");
		db.exec("insert into TemplateDefine_sys(Temp_Id,TemplateName,AccessMethod,status) values(1,'Customers','R',0)");
		// A PageSize of 2 with three rows gives two pages, sorted by c.Name.
		db.exec("insert into QueryListDefine_sys(Id,ListName,Style,SortFields,PageSize) values(1,'customers',1,'c.Name',2)");
		db.exec("insert into ListTemplate_sys(ListID,Temp_Id) values(1,1)");
		db.exec("insert into ListItemDefine_sys(ListFieldId,List_Id,DisplayOrder,FieldAlias) values(1,1,1,'c.Name')");
		// The second list item has StatMethod 2 and points at the decimal Credit field through
		// Field_Id, so its total across all rows lands in the context under $count_1.
		db.exec("insert into ListItemDefine_sys(ListFieldId,List_Id,Field_Id,DisplayOrder,FieldAlias,StatMethod)"
				+ " values(2,1,1,2,'c.Credit',2)");

		TemplateManager tm = new net.gartania.engine.manager.mysql.TemplateManager();
		tm.setConnection(db.conn);
		Template template = tm.makeTemplate(1);
		ListObject list = tm.makeListObject(template.getTemp_Id());
		tm.makeListFields(list);

		UserDataManager udm = new net.gartania.engine.manager.mysql.UserDataManager();
		udm.setConnection(db.conn);
		udm.setTemplate(template);
		// The select aliases c_Name and c_Credit are the list field aliases with the dot turned
		// into an underscore.
		ListObjectPara para = new ListObjectPara(list, "select c.Name as c_Name, c.Credit as c_Credit from Customer c");
		para.setCurrentPage(1);
		ListResult result = udm.makeQuery(para);

		System.out.println(template.getTemplateName() + ": " + result.getTotalRecord() + " rows, page 1 of "
				+ result.getTotalPage());
		for (int i = 0; i < result.length(); i++) {
			// Row keys come back lowercased, hence c_name and c_credit.
			System.out.println(result.get(i).get("c_name") + " " + result.get(i).get("c_credit"));
		}
		System.out.println("credit total: " + para.getContext().get("$count_1"));
		db.close();
	}
}
