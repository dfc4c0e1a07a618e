import com.siemens.mp.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public class AbkRepair extends Form implements CommandListener, Runnable
{
    // Display.
    Display display;

    // 0=Start-1=Repaired-2=MMC-3=Done.
    int state = 0;

    // Commands.
    static Command
        CMDYES = new Command("YES", Command.OK, 1),
        CMDNO = new Command("NO", Command.BACK, 0),
        CMDCAN = new Command("Cancel", Command.BACK, 1),
        CMDCON = new Command("Confirm", Command.OK, 1),
        CMDOK = new Command("OK", Command.OK, 0);

    // Constructor.
    public AbkRepair(Display display)
    {
        super("Repair addressbook");
        // Init variables.
        this.display = display;
        // Delete old temp files.
        AbkTools.deleteTemp();
        // Init form.
        append("  Repair damaged\n   addressbook.\n     Continue?");
        addCommand(CMDNO);
        addCommand(CMDYES);
        setCommandListener(this);
        display.setCurrent(this);
    }

    // Command handler.
    boolean cancel = false; // For cancel restoring!
    public void commandAction(Command C, Displayable D)
    {
        switch (C.getCommandType())
        {
        case Command.BACK:
            // Quit application without saving.
            cancel = true;
            AbkTools.quit();
            break;
        case Command.OK:
            // Next state
            switch (state)
            {
            case 0:
                // Restore yourself!
                new Thread(this).start();
                break;
            case 1:
                // Save registry to MMC and MAKE BACKUPS!
                while (size()>0)
                    delete(0);
                try
                {
                    if (File.exists(AbkTools.path5)>=0)
                        File.rename(AbkTools.path5, "old5.tmp");
                    if (File.exists(AbkTools.path7)>=0)
                        File.rename(AbkTools.path7, "old7.tmp");
                    if (File.exists(AbkTools.path9)>=0)
                        File.rename(AbkTools.path9, "old9.tmp");
                    File.rename("5f02.tmp", AbkTools.path5);
                    File.rename("7f02.tmp", AbkTools.path7);
                    append("\n Pull out MMC and\n  insert it again");
                    // Update state.
                    state = 2;
                    removeCommand(CMDCON);
                    addCommand(CMDOK);
                }
                catch (Exception e)
                {
                    // Say error, run again!!!
                    display.setCurrent(new Alert("Error",e.toString(),null,null),this);
                }
                break;
            case 2:
                // MMC is in. Finish repair.
                removeCommand(CMDOK);
                removeCommand(CMDCAN);
                // Wait for MMC mount...
                try
                {
                    Thread.sleep(200); // 0.2 sec.
                }
                catch (Exception e) {}
                // Clean files.
                AbkTools.deleteTemp();
                delete(0);
                // Update state.
                state = 3;
                // Done!
                append("\n       Repair\n     complete!");
                addCommand(CMDOK);
                break;
            case 3:
                // DONE!!! Quit.
                AbkTools.quit();
                break;
            }
            break;
        }
    }

    public void run()
    {
        delete(0);
        removeCommand(CMDYES);
        removeCommand(CMDNO);
        append(" "); // Mount MMC!
        Gauge G = new Gauge(null, false, 10, 0);
        append(G); // for status
        int lastG = 0; // Last status.
        addCommand(CMDCAN);
        // Prepare to reconstruct data.
        File F = new File();
        int
            F_oldreg = -1,
            F_5f02 = -1,
            F_7f02 = -1,
            position = 0, // Position in old addressbook.
            apos = 48,    // Write position!
            recc = 0,     // Records counter.
            readed,       // Just for reading/writing :-)
            i,flen,j,q,r,p,
            g,            // Progress value.
            k;            // Inner loop index.
        final int[] // Allowed ranges of the field length bytes.
            minl = new int[] {2,2,2,2,2,2,2,1,1,1,1,1,1,1,1,1,1,1,0}, // Minimum value when odd byte is zero!
            maxl = new int[] {42,42,42,42,42,42,18,61,61,11,21,21,21,21}; // A record fits in 550 bytes.
        byte[] buff = new byte[8550]; // Max read size is 8kb+end_of_last_record(550).
        byte[] record = new byte[1200];   // Buffer of loaded record.
        byte[] off = new byte[4];     // Buffer to store data written to file 7f02.tmp
        String
            pattern = "\0\1\0\1\0\1\0\1\0\20\0",  // Search pattern: bytes 27-37 of every record.
            text;        // Text of the loaded chunk.
        try
        {
            // Init reconstruction.
            F_oldreg = F.open(AbkTools.path5);
            F_5f02 = F.open("5f02.tmp");
            F_7f02 = F.open("7f02.tmp");
            if (F_oldreg<0||F_5f02<0||F_7f02<0)
                throw new Exception("Cannot open addressbook");
            int
                oldsize = F.length(F_oldreg),
                alen = oldsize;
            if (alen<145)
                throw new Exception("Addressbook is empty");
            // Write start data - heading.
            F.write(F_5f02,AbkBackup.fileHeader,0,AbkBackup.fileHeader.length);
            // Start scanning.
            while (alen>0&&!cancel)
            {
                i = (alen>8000) ? 8000 : alen;
                readed = F.read(F_oldreg,buff,0,i);
                if (readed<98)
                    break;
                i = position;
                position+=readed;
                alen-=readed;
                text = new String(buff, 0, readed);
                j = 0;
                // Scan addressbook for entries.
                while ((q=text.indexOf(pattern,j))>0&&!cancel)
                {
                    // Show progress.
                    g = (i+q)*10/oldsize;
                    if (g>10)
                        g = 10;
                    if (g>lastG)
                    {
                        lastG = g;
                        G.setValue(g);
                    }
                    j = q+1; // Do not repeat!
                    if (q<27) // Record header must fit before the match.
                        continue;
                    // If last entry is found then I need to read more data from file!
                    if (alen>0&&q>=7477)
                        break;
                    // Copy buff to record.
                    q-=27; // Record starts 27 bytes before the match.
                    System.arraycopy(buff,q,record,0,550);
                    // Check if field parameters are valid [even=(min,max), odd=zero].
                    for (r=0;r<28;r+=2)
                    {
                        if (record[r+1]!=0||(record[r]&0xFF)<minl[r>>1]||(record[r]&0xFF)>maxl[r>>1])
                            break;
                    }
                    if (r!=28) // Invalid info...
                        continue;
                    p = 38;
                    for (r=0;r<12;r+=2)
                    {
                        flen = record[r]&0xFF;
                        for (q=0;q<flen-2;q+=2)
                            if ((record[p+q]|record[p+q+1])==0)
                                record[p+q] = '?'; // Set ZERO to question mark.
                        record[p+flen-1] = 0; // Always terminate entry.
                        // Set last word to zero (not whitespace!)
                        record[p+flen-2] = 0; // Remove crap from end of text entry.
                        p+=flen;
                    }
                    // Force the length at byte 12 to 18.
                    flen = record[12]&0xFF;
                    if (flen!=18)
                    {
                        System.arraycopy(record,p+flen,record,p+18,550);
                        flen=18;
                        record[12]=18;
                    }
                    // Normalize the fixed-length field.
                    if (record[p]!=48&&record[p]!=49)
                        record[p] = 50;
                    record[p+1] = 0;
                    if (record[p+14]!='w'||record[p+15]!='w')
                        record[p+14] = record[p+15] = 0;
                    // Cleanup control characters from single-byte text entries.
                    flen+=p; // Real last field position.
                    for (r=14;r<20;r+=2)
                    {
                        q = record[r]&0xFF;
                        for (k=0;k<q-1;k+=2)
                            if (record[flen+k]<32)
                                record[flen+k] = 32;
                        record[flen+q-1] = 0;
                        flen+=q;
                    }
                    // Clear remaining bytes in numeric fields.
                    flen+=record[r = 20]+record[r+2]+record[r+4]+record[r+6];
                    for (q=20;q<28;q+=2)
                    {
                        // Update all numeric chars.
                        if (record[q]==1) // Main phone number.
                            record[flen] = -1;
                        else
                            if (record[flen]!=-111) // Do not clear voice tag!
                                record[flen] = -127;
                        flen++;
                    }
                    // Check timestamp! It can be faulty.
                    q = 1;
                    if (record[r+16]!=16) // Ensure that it is a timestamp.
                        q = 0;
                    if (record[flen+8]!='T') // Ensure that is is a timestamp.
                        q = 0;
                    try // Ensure that it is valid.
                    {
                        r = Integer.parseInt(new String(record,flen,4));
                        if (r<2000||r>2035)
                            q = 0;
                        r = Integer.parseInt(new String(record,flen+4,2));
                        if (r<1||r>12)
                            q = 0;
                        r = Integer.parseInt(new String(record,flen+6,2));
                        if (r<1||r>31)
                            q = 0;
                        r = Integer.parseInt(new String(record,flen+9,2));
                        if (r<0||r>23)
                            q = 0;
                        r = Integer.parseInt(new String(record,flen+11,2));
                        if (r<0||r>59)
                            q = 0;
                        r = Integer.parseInt(new String(record,flen+13,2));
                        if (r<0||r>59)
                            q = 0;
                    }
                    catch (Exception e)
                    {
                        q = 0;
                    }
                    if (q==0) // Invalid date! Update to REAL!
                    {
                        record[36] = 16;
                        System.arraycopy(AbkBackup.recordTail, 0, record, flen, 15);
                    }
                    // Clear last byte of timestamp.
                    record[flen+15] = 0;
                    flen+=16; // Update record length.
                    // Write record to file.
                    r = F.write(F_5f02,record,0,flen);
                    // Write index to file.
                    off[0] = (byte) (apos&0xFF);
                    off[1] = (byte) ((apos>>8)&0xFF);
                    off[2] = (byte) ((apos>>16)&0xFF);
                    off[3] = 0;
                    r+=F.write(F_7f02,off,0,4);
                    apos+=flen;
                    if (r!=flen+4)
                    {
                        // No space left on device.
                        throw new Exception("No space left on MMC");
                    }
                    // Increase counter.
                    recc++;
                }
                // Maybe more data :-)
                if (alen>0)
                {
                    position-=550;
                    alen+=550;
                    F.seek(F_oldreg,position);
                }
            }
            // Ok, we saved a few records... be happy and finish!
            delete(1); // Remove gauge.
            if (recc>0)
            {
                // Set record counter. (int,int+)
                off[0] = (byte) (recc&0xFF);
                off[1] = (byte) (recc>>8);
                F.seek(F_5f02,2);
                F.write(F_5f02,off,0,2);
                // Update interface
                state = 1;
                append("\n    "+Integer.toString(recc)+" records\n      restored");
                addCommand(CMDCON);
            }
            else // We hav't found not one!
                append("\n     No records\n      restored");
        }
        catch (Exception e)
        {
            delete(1); // Remove gauge.
            // All failed...
            setTitle("Error");
            append(e.toString());
        }
        // Close files.
        try { F.close(F_oldreg); } catch (Exception e) {}
        try { F.close(F_5f02); } catch (Exception e) {}
        try { F.close(F_7f02); } catch (Exception e) {}
    }
}
