import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Keys;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

// Runs AbkTools in MicroEmulator, headless, on copies of the sample card, as a user runs it.
public abstract class MidletTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	static boolean started;

	// a fresh copy of a card folder; returns its "Address book" folder
	File card(String from) throws Exception {
		Path to = tmp.newFolder().toPath().resolve("card");
		try (Stream<Path> s = Files.walk(Paths.get(from))) {
			for (Path p : (Iterable<Path>) s::iterator)
				Files.copy(p, to.resolve(Paths.get(from).relativize(p).toString()));
		}
		Files.createDirectories(to.resolve("Java/jam/AbkTools"));
		return to.resolve("Address book").toFile();
	}

	// puts the card in and starts the MIDlet on the device descriptor given
	void start(File book, String device) throws Exception {
		System.setProperty("com.siemens.mp.io.root", new File(book.getParentFile(), "Java/jam/AbkTools").getPath());
		if (started) { // each start is a fresh VM on the phone
			AbkTools.path = "\u012e\u012e\\\u012e\u012e\\Address book";
			AbkTools.path5 = null;
			AbkTools.D = null;
		}
		started = true;
		Headless.main(new String[] {"--device", device, "--appclassloader", "system", "AbkTools"});
	}

	Displayable start(File book) throws Exception {
		start(book, "org/microemu/device/default/sl45i.xml");
		return screen("Addressbook Tools");
	}

	Displayable screen(String title) throws Exception {
		return screen(title, null);
	}

	// waits for the screen with this title (and this text, when given)
	Displayable screen(String title, String shows) throws Exception {
		Displayable d = null;
		for (int i = 0; i < 200; i++) {
			if (AbkTools.D != null && (d = AbkTools.D.getCurrent()) != null && title.equals(d.getTitle())
					&& (shows == null || shows.equals(text(d))))
				return d;
			Thread.sleep(50);
		}
		fail("waited for \"" + title + "\", saw \"" + (d == null ? null : d.getTitle()) + "\": " + text(d));
		return null;
	}

	// presses the soft key labelled so on the current screen
	void press(String label) {
		Displayable d = AbkTools.D.getCurrent();
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Keys.command(d, label), d);
	}

	// selects a line of the current list
	void select(int index) {
		Displayable d = AbkTools.D.getCurrent();
		if (!(d instanceof List)) fail(d.getTitle() + ": " + text(d));
		List l = (List) d;
		l.setSelectedIndex(index, true);
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(List.SELECT_COMMAND, l);
	}

	// runs a Search from the menu (0 by number, 1 by text) and waits for the list of what it found
	List search(int kind, String what, String found) throws Exception {
		select(0);
		Form f = (Form) screen("Search");
		((ChoiceGroup) f.get(0)).setSelectedIndex(kind, true);
		f.get(0).notifyStateChanged();
		((TextField) f.get(1)).setString(what);
		press("Search");
		return (List) screen(found);
	}

	// how many files under this test's folders the MIDlet still holds open, a second after its job ended
	long openFiles() throws Exception {
		String root = tmp.getRoot().getCanonicalPath();
		long n = 1;
		for (int i = 0; i < 20 && n > 0; i++) {
			Thread.sleep(50);
			n = 0;
			try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
				for (Path fd : fds)
					try {
						if (Files.readSymbolicLink(fd).startsWith(root)) n++;
					} catch (IOException e) {} // closed meanwhile
			}
		}
		return n;
	}

	// what a form or an alert shows
	static String text(Displayable d) {
		if (d instanceof Alert) return ((Alert) d).getString();
		if (!(d instanceof Form)) return "";
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < ((Form) d).size(); i++) {
			Item it = ((Form) d).get(i);
			if (it instanceof StringItem)
				b.append(it.getLabel() == null ? "" : it.getLabel()).append(((StringItem) it).getText()).append('\n');
		}
		return b.toString();
	}

	// the records of an address book (the live ones only, or all), in the order of 7f02.adr
	static ArrayList<byte[]> records(File book, boolean live) throws Exception {
		byte[] data = Files.readAllBytes(new File(book, "5f02.adr").toPath());
		byte[] index = Files.readAllBytes(new File(book, "7f02.adr").toPath());
		ArrayList<byte[]> r = new ArrayList<>();
		for (int i = 0; i < index.length; i += 4) {
			if (live && (index[i + 3] & 0x80) != 0) continue;
			int at = index[i] & 255 | (index[i + 1] & 255) << 8 | (index[i + 2] & 255) << 16, len = 38;
			for (int f = 0; f < 38; f += 2)
				len += data[at + f] & 255 | (data[at + f + 1] & 255) << 8;
			r.add(Arrays.copyOfRange(data, at, at + len));
		}
		return r;
	}
}
