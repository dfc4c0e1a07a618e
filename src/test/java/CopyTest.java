/*
 * Copies the address book from one card copy to another through the three-step Copy wizard. The
 * card swap is mimicked by moving the file root between the two steps. The test checks that the
 * old book is parked in 5f02.tmp, the three files arrive identical, and the parked file is gone at
 * the end.
 */
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class CopyTest extends MidletTest {
	@Test
	public void copiesAddressBookToAnotherCard() throws Exception {
		File source = card("stubs/card"), dest = card("stubs/card");
		File old = new File(dest, "5f02.adr"), tmp = new File(dest, "../Java/jam/AbkTools/5f02.tmp");
		Files.write(old.toPath(), "old book".getBytes());
		start(source);
		select(1);
		screen("Copy Addressbook");
		press("Next >");
		assertEquals("\n   Please insert\n DESTINATION MMC\n", text(screen("Copy Addressbook")));
		// From here on, every name resolves on the destination card.
		System.setProperty("com.siemens.mp.io.root", tmp.getParent());
		press("Next >");
		assertEquals("\n Pull out MMC and\n  insert it again\n", text(screen("Copy Addressbook")));
		assertEquals("old book", new String(Files.readAllBytes(tmp.toPath())));
		for (String f : new String[] {"5f02.adr", "7f02.adr", "9f02.adr"})
			assertArrayEquals(Files.readAllBytes(new File(source, f).toPath()), Files.readAllBytes(new File(dest, f).toPath()));
		press("Next >");
		assertEquals("\n    Addressbook\n    trensferred.\n", text(screen("Copy Addressbook")));
		assertFalse(tmp.exists());
	}
}
