/*
 * Checks the main menu and About, a refusal on another device, a pause and resume that keeps the
 * loaded book usable, and the error for a card whose Address book folder is missing.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import java.io.File;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends MidletTest {
	@Test
	public void showsMenuAndAbout() throws Exception {
		List menu = (List) start(card("stubs/card"));
		assertEquals(4, menu.size());
		assertEquals(" Search", menu.getString(0));
		assertEquals(" Repair", menu.getString(3));
		press("About");
		assertTrue(((Alert) screen("Addressbook Tools")).getString().contains("(c) Nemo"));
	}

	@Test
	public void refusesOtherPlatform() throws Exception {
		// The generic device descriptor must make the MIDlet stop at an error screen.
		start(card("stubs/card"), "org/microemu/device/default/device.xml");
		assertEquals("Sorry, this midlet is for SL4x only\n", text(screen("Error")));
	}

	@Test
	public void keepsAddressBookWhenResumed() throws Exception {
		start(card("stubs/card"));
		// A paused and restarted MIDlet must still search the same book, finding two records for
		// 1234.
		MIDletBridge.getMIDletAccess().pauseApp(); // as the emulator's window does when minimized and restored
		MIDletBridge.getMIDletAccess().startApp();
		search(0, "1234", "2 records found");
	}

	@Test
	public void reportsCardWithoutAddressBook() throws Exception {
		File book = card("stubs/card");
		// With the folder renamed, start still points the root at this card, so only the book is
		// missing.
		assertTrue(book.renameTo(new File(book.getParentFile(), "Other book")));
		start(book, "org/microemu/device/default/sl45i.xml");
		assertEquals("Cannot access addressbook\n", text(screen("Error")));
	}
}
