/*
 * Tests the MIDlet's Backup menu against a BackupServer running in the test on a free port, with
 * its accounts folder open to inspection. Each test sets up an account through the Account setup
 * form, then checks the server's files, the MIDlet's settings or what a restore wrote onto a
 * second card. The servlet field can be pointed elsewhere before setup.
 */
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BackupTest extends MidletTest {
	HttpServer server;
	File accounts;
	String servlet; // the Servlet URL that setup gives

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, so the URL has to be built from the port the
		// server actually bound. The accounts folder gets each user's .pass and .abk files.
		server = BackupServer.start(0, accounts = tmp.newFolder());
		servlet = "http://localhost:" + server.getAddress().getPort() + "/servlet";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	// Setup account, from the Backup screen
	void setup(String user, String pass, boolean create) throws Exception {
		select(2);
		Form f = (Form) screen("Account setup");
		((TextField) f.get(1)).setString(servlet);
		((TextField) f.get(2)).setString(user);
		((TextField) f.get(3)).setString(pass);
		if (create) {
			((ChoiceGroup) f.get(0)).setSelectedIndex(0, true);
			// Setting the choice alone does not reach the form's listener, so it is notified as a
			// key press would, before the fifth field is filled in.
			f.get(0).notifyStateChanged();
			((TextField) f.get(4)).setString(pass);
		}
		press("OK");
	}

	@Test
	public void setsUpAccountAndShowsServerFailure() throws Exception {
		File book = card("stubs/card");
		start(book);
		select(2);
		screen("Backup");
		setup("nemo", "secret", false);
		// The server has no length rule, so this four-char refusal comes from the MIDlet itself.
		assertEquals("Username should have at least 5 chars", ((Alert) screen("Error")).getString());
		press("OK");
		screen("Account setup");
		press("Cancel");
		screen("Backup");
		setup("nemo1", "secret", true);
		screen("Backup");
		assertTrue(new File(accounts, "nemo1.pass").exists());
		assertTrue(new String(Files.readAllBytes(new File(book, "../Java/jam/AbkTools/.config").toPath())).contains("nemo1"));
		select(1);
		screen("Restore");
		press("YES");
		// Restoring an account with no .abk file gets an E reply, and the phone shows its message.
		assertEquals("No backup yet", ((Alert) screen("Error")).getString());
	}

	@Test
	public void followsNewAddressInReply() throws Exception {
		HttpServer moved = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// The MIDlet must follow the U line to the real server and create the account there, which
		// is why the .pass file appears in accounts.
		byte[] reply = ("U" + servlet + "\r\n").getBytes();
		moved.createContext("/", x -> { // a reply of 200 whose body gives the stand-in's address
			x.sendResponseHeaders(200, reply.length);
			x.getResponseBody().write(reply);
			x.close();
		});
		moved.start();
		servlet = "http://localhost:" + moved.getAddress().getPort() + "/";
		start(card("stubs/card"));
		select(2);
		screen("Backup");
		setup("nemo1", "secret", true);
		screen("Backup");
		moved.stop(0);
		assertTrue(new File(accounts, "nemo1.pass").exists());
	}

	@Test
	public void restoresBackupOntoAnotherCard() throws Exception {
		File source = card("stubs/card"), dest = card("stubs/card");
		Files.write(new File(dest, "5f02.adr").toPath(), "old book".getBytes());
		byte[] was = Files.readAllBytes(new File(source, "5f02.adr").toPath());
		// indexOf gives -1 when the pair is missing, so the sample card must hold it; the patched
		// record must still come back byte for byte.
		int city = indexOf(was, new byte[] {0x1C, 4, 0x3E, 4}); // "Mo" of Moskva, in Cyrillic
		was[city] = 4; // U+0404, which has no one-byte form
		Files.write(new File(source, "5f02.adr").toPath(), was);
		start(source);
		select(2);
		screen("Backup");
		setup("nemo1", "secret", true);
		screen("Backup");
		select(0);
		assertEquals("\n Backup complete!", ((Alert) screen("Success")).getString());
		press("OK");
		screen("Backup");
		byte[] sent = Files.readAllBytes(new File(accounts, "nemo1.abk").toPath());
		assertTrue(indexOf(sent, new byte[] {8, (byte) 0x80, (byte) 0xAD, (byte) 0xAD, (byte) 0xA0}) > 0); // Anna, a byte a char
		// The File API resolves names against this property, so the restore now writes to the
		// second card.
		System.setProperty("com.siemens.mp.io.root", new File(dest, "../Java/jam/AbkTools").getPath());
		select(1);
		screen("Restore");
		press("YES");
		screen("Restore OK");
		assertEquals("old book", new String(Files.readAllBytes(new File(dest, "../Java/jam/AbkTools/old5.tmp").toPath())));
		byte[] now = Files.readAllBytes(new File(dest, "5f02.adr").toPath());
		// The header must match the source's.
		assertArrayEquals(Arrays.copyOf(was, 48), Arrays.copyOf(now, 48));
		ArrayList<byte[]> before = records(source, true), after = records(dest, true);
		assertEquals(3, after.size());
		for (int i = 0; i < 3; i++) // the same records, but for the time stamp
			assertArrayEquals(Arrays.copyOf(before.get(i), before.get(i).length - 16), Arrays.copyOf(after.get(i), after.get(i).length - 16));
		press("OK");
		screen("Backup");
	}

	static int indexOf(byte[] in, byte[] what) {
		// Slides a window along in and returns the first offset where what matches, or -1; an
		// empty what matches at 0.
		for (int i = 0; i + what.length <= in.length; i++)
			if (Arrays.equals(Arrays.copyOfRange(in, i, i + what.length), what)) return i;
		return -1;
	}
}
