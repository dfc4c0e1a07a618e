/*
 * Shows one address book record by reading 550 bytes at offset n of path5. It decodes 14 fields
 * whose length bytes lie at even offsets from 0, while their data runs from offset 38. Each
 * non-empty field is then appended as a labelled StringItem in the sequence given by order, and
 * any command returns to the list passed in.
 */
import com.siemens.mp.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public class ShowRecord extends Form implements CommandListener {
	Display display;
	List list;
	Font defaultFont;
	int p,lenPos;

	final static String[] labels={null,
								   null,
								   "Company:",
								   "Street:",
								   "City:",
								   "Country:",
								   null,
								   "email:",
								   "URL:",
								   "Postcode:",
								   "Phone:",
								   "Office:",
								   "Mobile:",
								   "Fax:" };
	final static String order="BACKLMNDJEFHI";

	public ShowRecord(Display d, int n, List l) {
		super("View");
		defaultFont=Font.getDefaultFont();
		lenPos=0;
		p=38;
		display=d;
		list=l;

		try{
			byte[] x=new byte[550];
			char[] s=new char[128];
			String[] res = new String[14];
			int[] sn=new int[14];
			File F=new File();
			int h=F.open(AbkTools.path5);
			int ln,i;
			F.seek(h,n);
			F.read(h,x,0,550);
			F.close(h);

			for(int t = 0; t<14; t++){
				// Fields 0-6 are UTF-16 little-endian: a length byte of 10 gives 5 chars read from
				// 10 bytes, of which 4 are kept.
				if (t<7){
					ln=(x[lenPos]>>1);
					for(i=0;i<ln;i++) {
						s[i]=(char)(x[p++]&0xFF | x[p++]<<8);
					}
					res[t]=new String(s,0,sn[t]=--ln);

				}else
				if (t>=10) {
					// Fields 10-13 pack two digits per byte, low nibble first, so byte 0x21 gives
					// "12". An F nibble becomes a char above '9', which the trim below removes.
					ln=(x[lenPos]<<1);
					for(i=0;i<ln;i+=2) {
						s[i+0]=(char)((x[p]&0xF)+48);      //low nibble
						s[i+1]=(char)(((x[p]>>4)&0xF)+48); //high nibble
						p++;
					}
					//remove trailing F nibbles
					for(;ln>0&&s[ln-1]>'9';ln--);
					sn[t]=ln;
					res[t]=new String(s, 0, ln);

				} else {
					// Fields 7-9 use one byte per char. The cursor moves by the full length byte,
					// but one char fewer is kept.
					res[t]=new String(x,p,sn[t]=(x[lenPos]-1));
					p+=x[lenPos];
				}

				lenPos+=2;
			}
			for (int t=10;t<14;t++) {
				if ((x[p++]&0xFF)==145) {
					res[t]="+"+res[t];
				}
			}
			for(int t = 0;t<13;t++)
			{
				// A letter minus 'A' gives the field index, so the order string shows fields 1, 0,
				// 2, 10 first and never field 6.
				lenPos=order.charAt(t)-65;
				if (sn[lenPos]<=0) continue;
				if (defaultFont.stringWidth(res[lenPos])<55) res[lenPos]+="           ";
				append(new StringItem(labels[lenPos],res[lenPos]));
			}

		}catch(Exception e){append(e.toString());}

		addCommand(new Command("Back",Command.BACK,0));
		setCommandListener(this);
		display.setCurrent(this);
	}

	public void commandAction(Command c, Displayable d) {
		display.setCurrent(list);
	}
}
