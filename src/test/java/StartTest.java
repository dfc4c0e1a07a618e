import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Test;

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
		start(card("stubs/card"), "org/microemu/device/default/device.xml");
		assertEquals("Sorry, this midlet is for SL4x only\n", text(screen("Error")));
	}
}
