/*
 * Checks Repair on a damaged card, and on a book too short to hold records. After repair, the
 * records must equal the sample card's and the header must carry the new count. An out-of-range
 * time stamp is reset to a fixed value. The old book stays in old5.tmp until the last OK.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RepairTest extends MidletTest {
	@Test
	public void rebuildsDamagedAddressBook() throws Exception {
		File book = card("src/test/resources/damaged"), tmp = new File(book, "../Java/jam/AbkTools");
		byte[] data = Files.readAllBytes(new File(book, "5f02.adr").toPath());
		// Only the first "2003" in the file is overwritten.
		System.arraycopy("1999".getBytes(), 0, data, new String(data).indexOf("2003"), 4); // the first record's time stamp
		Files.write(new File(book, "5f02.adr").toPath(), data);
		start(book);
		select(3);
		screen("Repair addressbook");
		press("YES");
		// Confirm still waits, while the rebuilt book sits in 5f02.tmp.
		screen("Repair addressbook", " \n\n    4 records\n      restored\n");
		assertTrue(new File(tmp, "5f02.tmp").exists());
		press("Confirm");
		assertEquals("\n Pull out MMC and\n  insert it again\n", text(screen("Repair addressbook")));
		ArrayList<byte[]> was = records(new File("stubs/card/Address book"), false), now = records(book, false);
		assertEquals(4, now.size());
		// The 1999 stamp is expected back as this fixed value, in the 15 bytes ending one before
		// the record's end.
		System.arraycopy("20000101T000000".getBytes(), 0, was.get(0), was.get(0).length - 16, 15);
		for (int i = 0; i < 4; i++)
			assertArrayEquals(was.get(i), now.get(i));
		byte[] head = Arrays.copyOf(Files.readAllBytes(new File("stubs/card/Address book/5f02.adr").toPath()), 48);
		head[2] = 4; // the record count
		assertArrayEquals(head, Arrays.copyOf(Files.readAllBytes(new File(book, "5f02.adr").toPath()), 48));
		assertTrue(new File(tmp, "old5.tmp").exists());
		press("OK");
		assertEquals("\n       Repair\n     complete!\n", text(screen("Repair addressbook")));
		assertFalse(new File(tmp, "old5.tmp").exists());
	}

	@Test
	public void saysShortAddressBookIsEmpty() throws Exception {
		File book = card("stubs/card");
		// A 144-byte file of zeros must end in the empty-book error, not a crash.
		Files.write(new File(book, "5f02.adr").toPath(), new byte[144]);
		start(book);
		select(3);
		screen("Repair addressbook");
		press("YES");
		screen("Error", " \njava.lang.Exception: Addressbook is empty\n");
	}
}
