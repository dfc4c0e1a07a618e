package javax.microedition.lcdui;

import java.util.Enumeration;

// Finds a command on a screen by the label its soft key shows.
public class Keys {
	public static Command command(Displayable d, String label) {
		for (Enumeration e = d.getCommands().elements(); e.hasMoreElements();) {
			Command c = (Command) e.nextElement();
			if (c.getLabel().equals(label)) return c;
		}
		throw new AssertionError("no \"" + label + "\" key on " + d.getTitle());
	}
}
