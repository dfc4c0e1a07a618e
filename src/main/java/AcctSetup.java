/*
 * Edits the servlet URL, username and password held by an AbkBackup screen. Checking "Create new
 * account" adds a confirm-password field. OK validates the fields, copies them into backupScreen
 * and saves them with the IMEI to .config. For a new account it also shows a progress form while
 * run() calls createAccount on the UI thread via callSerially. Cancel, from this form or the
 * progress form, returns to backupScreen.
 */
import com.siemens.mp.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public class AcctSetup extends Form implements CommandListener,
											   ItemStateListener,
											   Runnable
{
	Display display;
	AbkBackup backupScreen;
	boolean[] selectedFlags = new boolean[2];
	String[] ICNEW=new String[]{"Create new account"};
	TextField TFSERV;
	TextField TFUSER;
	TextField TFPASS;
	TextField TFPASS2;
	ChoiceGroup CG;

	public AcctSetup(Display d, AbkBackup f) {
		super("Account setup");
		display=d;
		backupScreen=f;

		TFSERV=new TextField("Servlet URL:",
									backupScreen.servlet,
									255,TextField.URL);
		TFUSER=new TextField("Username:",
									backupScreen.username,
									16,TextField.ANY);
		TFPASS=new TextField("Password:",
									backupScreen.password,
									16,TextField.PASSWORD);
		TFPASS2=new TextField("Confirm password:",
									null,
									16,TextField.PASSWORD);
		// The box starts unchecked, so the form holds four items (indices 0-3) and the confirm
		// field is absent.
		CG=new ChoiceGroup(null,ChoiceGroup.MULTIPLE,ICNEW,null);
		CG.setSelectedIndex(0,false);
		append(CG);
		append(TFSERV);
		append(TFUSER);
		append(TFPASS);
		addCommand(new Command("OK",Command.OK,0));
		addCommand(new Command("Cancel",Command.BACK,1));
		setCommandListener(this);
		setItemStateListener(this);
		display.setCurrent(this);
	}

	public void itemStateChanged(Item item) {
		if (item == CG) {
			// getSelectedFlags returns how many boxes are checked: 1 appends TFPASS2 at index 4,
			// and 0 deletes index 4 again.
			if (CG.getSelectedFlags(selectedFlags)==1)
				this.append(TFPASS2);
			else this.delete(4);
		}
	}

	public void commandAction(Command c, Displayable d) {
		switch (c.getCommandType()){

		case Command.BACK:{
			if (backupScreen.C!=null) backupScreen.C.close();
			backupScreen.C=null;
			display.setCurrent(backupScreen);
			break;
		}

		case Command.OK:{
			// TFPASS2 is read even when it is not on the form, but it is only compared when isnew
			// is true.
			boolean isnew=CG.getSelectedFlags(selectedFlags)==1;
			String serv=TFSERV.getString();
			String user=TFUSER.getString();
			String pass=TFPASS.getString();
			String pas2=TFPASS2.getString();

			if (!serv.startsWith("http://")) {
				alert("Not an http URL"); break;
			}
			// Each check shows its own alert, and the first failure ends the OK handling with this
			// form behind the alert.
			if (!check(user,"Username")) break;
			if (!check(pass,"Password")) break;
			if (isnew&&!pass.equals(pas2)) {
				alert("Passwords do not match"); break;
			}

			backupScreen.servlet=serv;
			backupScreen.username=user;
			backupScreen.password=pass;

			if (isnew) {
				Form f=new Form("New account");
				f.append("Creating account...");
				f.addCommand(new Command("Cancel",Command.BACK,0));
				f.setCommandListener(this);
				display.setCurrent(f);
				display.callSerially(this);
			} else {
				display.setCurrent(backupScreen);
			}

			// Saved on both branches as four length-prefixed strings: IMEI, URL, username,
			// password. An error here puts an alert over this form.
			try{
				File F=new File();
				int h=F.open(".config");
				int p=0;
				byte buf[]=new byte[1024];
				p=writestr(AbkTools.IMEI,buf,p);
				p=writestr(serv,buf,p);
				p=writestr(user,buf,p);
				p=writestr(pass,buf,p);
				int w=F.write(h,buf,0,p);
				F.close(h);
				if (w!=p)
					throw new Exception("file write error");
			}catch(Exception e){
				alert(e.toString());
			}
		}

		}
	}

	/**
	 * Runs later on the UI thread. A non-null result from createAccount is an error message shown
	 * over this form, and null means success.
	 */
	public void run(){
		String err=backupScreen.createAccount();
		if (err!=null)
			alert(err);
		else
			display.setCurrent(backupScreen);
	}

	static String CHRLIST="0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefgh"+
						  "ijklmnopqrstuvwxyz-_";

	/**
	 * Needs at least 5 characters, all from CHRLIST. For example, "ab cd" passes the length test
	 * but fails on the space.
	 */
	public boolean check(String s,String d) {
		if (!(s.length()>=5)) {
			alert(d+" should have at least 5 chars");
			return false;
		}
		for (int i=0;i<s.length();i++) {
			if (CHRLIST.indexOf(s.charAt(i))==-1) {
				alert("not allowed characters in "+d);
				return false;
			}
		}
		return true;
	}

	// stores the string as a length byte followed by its bytes
	private int writestr(String s,byte[] buf,int p) {
		// Returns the next free offset: writing "alice" at p=0 puts 5 in buf[0] and the bytes in
		// buf[1..5], then returns 6.
		byte[] b=s.getBytes();
		int l=b.length;
		buf[p]=(byte)l;
		System.arraycopy(b,0,buf,p+1,l);
		return p+l+1;
	}

	public void alert(String msg){
		display.setCurrent(new Alert("Error",msg,null,null),this);
	}

}
