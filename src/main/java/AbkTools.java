/*
 * Entry point: startApp accepts only platforms whose microedition.platform starts with SL4, finds
 * the address book folder by prefixing a directory segment to path up to five times, and derives
 * the three .adr paths that other screens read from static fields. On success an implicit List
 * lets commandAction build one of four tool screens for the selected index. Any failure instead
 * shows an error form whose only command exits.
 */
import com.siemens.mp.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class AbkTools extends MIDlet implements CommandListener {
	static AbkTools AT;
	static Display D;
	static List L;
	static String IMEI;
	static String path = "\u012e\u012e\\\u012e\u012e\\Address book";
	static String path5,path7,path9;
	static Command CMDEX=new Command("Exit",Command.BACK,1);

	final static String[] items = { " Search",
									" Copy"  ,
									" Backup",
									" Repair" };
	static Image[] imgs;

	public AbkTools() {
		AT=this;
		imgs=new Image[4];
		D = Display.getDisplay(this);
	}

	public void startApp() {
		try{
			File.exists("a");
		}catch (Exception e){}
		IMEI=System.getProperty("com.siemens.IMEI");
		// A missing IMEI falls back to fifteen zeros, so the equals check below and the config
		// writer in AcctSetup never see null.
		if (IMEI==null)IMEI="000000000000000";
		try{
			String platform=System.getProperty("microedition.platform");
			if (platform==null || !platform.startsWith("SL4"))
				throw new Exception("Sorry, this midlet is for SL4x only");

			if (!IMEI.equals("099999001234560")) {
				// climb up the directory tree until the address book folder is found, on the first start only
				for (int i=0;i<5 && path5==null;i++) {
					path="\u012e\u012e\\"+path;
					try{
						if (File.exists(path)>=0) {
							break;
						}
					}catch (Exception e){}
					// Reached when the fifth attempt (i=4) also fails.
					if (i==4) throw new Exception("Cannot access addressbook");
				}
			} else {
				path=".";
			}
			path5=path+"\\5f02.adr";
			path7=path+"\\7f02.adr";
			path9=path+"\\9f02.adr";
		}catch (Exception e){
			Form alert=new Form("Error");
			alert.append(e.getMessage());
			alert.addCommand(CMDEX);
			alert.setCommandListener(this);
			D.setCurrent(alert);
			return;
		}

		try {
			imgs[0] = Image.createImage("images\\search.png");
			imgs[1] = Image.createImage("images\\copy.png");
			imgs[2] = Image.createImage("images\\backup.png");
			imgs[3] = Image.createImage("images\\repair.png");
		} catch (Exception e) {
			// If any icon fails to load, imgs becomes null and the menu is built without images.
			imgs = null;
		}
		L=new List("Addressbook Tools",List.IMPLICIT,items,imgs);
		L.addCommand(new Command("About",Command.HELP,2));
		L.addCommand(new Command("Exit",Command.BACK,1));
		L.setCommandListener(this);
		D.setCurrent(L);
	}

	public void pauseApp() {}

	public void destroyApp(boolean unconditional) {}

	public static void quit(){
		AT.notifyDestroyed();
	}

	/**
	 * BACK exits and HELP shows an alert that returns to the menu. Every other command, including
	 * the List's implicit select, opens the screen for the selected index.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType()==Command.BACK) {
			this.notifyDestroyed();
		} else
		if (c.getCommandType()==Command.HELP) {
			D.setCurrent(new Alert("Addressbook Tools",
				"\n     (c) Nemo\n user@mail.example",
				null,
				null),L);
		} else
		switch (L.getSelectedIndex()) {
			case 0:{ new AbkSearch(D);   break; }
			case 1:{ new AbkCopy(D);     break; }
			case 2:{ new AbkBackup(D);   break; }
			case 3:{ new AbkRepair(D);   break; }
		}
	}

	/**
	 * Each delete has its own try, so a missing file does not stop the others.
	 */
	static public void deleteTemp() {
		try{ File.delete("5f02.tmp"); }catch(Exception e){}
		try{ File.delete("7f02.tmp"); }catch(Exception e){}
		try{ File.delete("9f02.tmp"); }catch(Exception e){}
		try{ File.delete("old5.tmp"); }catch(Exception e){}
		try{ File.delete("old7.tmp"); }catch(Exception e){}
		try{ File.delete("old9.tmp"); }catch(Exception e){}
	}
}
