/*
 * Runs against both dialects through DialectTest. One test stores attachments whose files sit in a
 * temporary folder and checks the rows, the file bytes and that no statements are left open; the
 * other runs add rules through AddRuleManager and checks the numbering and update counts.
 */
package net.gartania.engine.manager;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.gartania.engine.eo.Attachment;

/**
 * Attachments with their files, and add rules, on both dialects.
 */
public class AttachmentAndAddRuleTest extends DialectTest {

	/**
	 * Each test gets a new folder, which is deleted afterwards, to hold its attachment files.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	public AttachmentAndAddRuleTest(Dialect d) {
		super(d);
	}

	@Test
	public void addAttachmentsStoresRowsAndFileContents() throws Exception {
		Files.write(new File(dir.getRoot(), "a.txt").toPath(), new byte[] { 1, 2, 3 });
		Files.write(new File(dir.getRoot(), "b's.txt").toPath(), new byte[] { 4 });
		// Four attachments: two with files, one whose file is never written, and one with a blank
		// name. The asserts expect three rows, so the blank-named one is not stored and the
		// missing file leaves its Content null.
		Attachment[] atta = { new Attachment(1, 9, "a.txt", "a.txt", "text/plain", 3, 0),
				new Attachment(1, 9, "b.txt", "b's.txt", "text/plain", 1, 1),
				new Attachment(1, 9, "gone.txt", "gone.txt", "text/plain", 0, 0),
				new Attachment(1, 9, " ", "a.txt", "text/plain", 3, 0) };

		d.manager(AppDataManager.class).addAttachments(atta, dir.getRoot().getPath());

		assertEquals("3", d.value("select count(*) from Attachment_sys"));
		assertEquals("3", d.value("select count(*) from Attachment_sys where SubmitTime is not null"));
		assertEquals("a.txt", d.value("select Url from Attachment_sys where SeqId=1"));
		assertEquals("b's.txt", d.value("select Url from Attachment_sys where SeqId=2 and Redact=1"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, d.bytes("select Content from Attachment_sys where SeqId=1"));
		assertArrayEquals(new byte[] { 4 }, d.bytes("select Content from Attachment_sys where SeqId=2"));
		assertNull(d.bytes("select Content from Attachment_sys where SeqId=3"));
		assertEquals(0, d.openStatements());
	}

	@Test
	public void executeAddRuleNumbersFromOneAndRunsOtherRulesAsTheyAre() throws Exception {
		d.createTable("create table Rules(Id int, Seq int, Name varchar(10))");
		AddRuleManager m = d.manager(AddRuleManager.class);
		String rule = "insert into Rules(Id, Seq, Name) select max(Id)+1, max(Seq)+1, 'x' from Rules";
		// On an empty table max(Id)+1 is NULL in SQL, so reaching 2 after two runs means
		// executeAddRule numbers the first row as 1.
		assertEquals(1, m.executeAddRule(rule));
		assertEquals(1, m.executeAddRule(rule));
		assertEquals("2", d.value("select max(Id) from Rules"));
		assertEquals("2", d.value("select max(Seq) from Rules"));
		// Other statements run unchanged and return the affected row count, here both rows.
		assertEquals(2, m.executeAddRule("update Rules set Name='y'"));
		assertEquals("0", d.value("select count(*) from Rules where Name='x'"));
	}
}
