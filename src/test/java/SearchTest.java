/*
 * Runs one search by text and one by number on a fresh sample card. Each must find exactly one
 * record and show it in the View form.
 */
import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SearchTest extends MidletTest {
	List search(int kind, String what) throws Exception {
		start(card("stubs/card"));
		// Waiting for this title makes any other hit count fail after the screen's timeout.
		return search(kind, what, "1 records found");
	}

	@Test
	public void findsCyrillicTextAndShowsRecord() throws Exception {
		List found = search(1, "\u0430\u043d\u043d\u0430");
		assertEquals("\u0418\u0432\u0430\u043d\u043e\u0432\u0430 \u0410\u043d\u043d\u0430 ", found.getString(0));
		select(0);
		assertEquals("\u0418\u0432\u0430\u043d\u043e\u0432\u0430           \n\u0410\u043d\u043d\u0430           \n"
			+ "Mobile:+79161234567\nCity:\u041c\u043e\u0441\u043a\u0432\u0430           \n", text(screen("View")));
		// Back must return to the very same list object, not a rebuilt one.
		press("Back");
		assertEquals(found, screen("1 records found"));
	}

	@Test
	public void findsNumberAndShowsRecord() throws Exception {
		// A fragment of the mobile number is enough to match.
		search(0, "0770090");
		// The search must have closed every card file it opened.
		assertEquals(0, openFiles());
		select(0);
		assertEquals("Smith           \nJohn           \nCompany:Acme Ltd           \nPhone:+441130000001\n"
			+ "Mobile:07700900123\nStreet:1 High St           \nPostcode:LS1           \nCity:Leeds           \n"
			+ "Country:UK           \nemail:john@acme.test\nURL:acme.test\n", text(screen("View")));
	}
}
