/*
 * A three-step wizard that copies the three addressbook files from one memory card to another
 * through a single card slot. The first OK reads each file into memory, the second replaces the
 * destination's files with the held copies, and the third calls AbkTools.deleteTemp after the card
 * is reinserted. The state field picks the step. Each step clears the form and re-adds only the
 * commands its next screen needs. On a failure in the first two steps the error text is shown with
 * only Exit, and the state does not advance.
 */
import com.siemens.mp.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class AbkCopy extends Form implements CommandListener
{
    // Parent Display.
    Display display;

    // Commands.
    Command NXCMD = new Command("Next >", Command.OK, 0);
    /**
     * commandAction dispatches on command type, so BACK means exit and OK means advance, whatever
     * the label.
     */
    Command EXCMD = new Command("Exit", Command.BACK, 1);

    // Addressbook files.
    byte[][]
        data5,
        data7,
        data9;

    // 0=Source-1=Destination-2=Reinserted
    int state = 0;

    // Constructor.
    public AbkCopy(Display display)
    {
        super("Copy Addressbook");
        // Init parent.
        this.display = display;
        // Init form.
        System.gc();
        append("\n   Please insert\n    SOURCE MMC");
        addCommand(NXCMD);
        addCommand(EXCMD);
        setCommandListener(this);
        display.setCurrent(this);
    }

    // Commands.
    public void commandAction(Command C, Displayable D)
    {
        if (C.getCommandType()==Command.BACK)
        {
            AbkTools.quit();
        }
        else if (C.getCommandType()==Command.OK)
        {
            // Called before every step, so the card that was just inserted is queried before any
            // file is opened.
            ensurePath(); // Mount card!
            // Clear screen.
            delete(0);
            removeCommand(NXCMD);
            removeCommand(EXCMD);
            // State switch.
            switch (state)
            {
            case 0: // Source is in!
                try
                {
                    System.gc();
                    data5 = readFile(AbkTools.path5);
                    data7 = readFile(AbkTools.path7);
                    data9 = readFile(AbkTools.path9);
                    // Show next state.
                    append("\n   Please insert\n DESTINATION MMC");
                    addCommand(NXCMD);
                    addCommand(EXCMD);
                    state = 1;
                }
                catch (Exception e)
                {
                    append(e.toString());
                    addCommand(EXCMD);
                }
                break;
            case 1: // Destination is in!
                try
                {
                    // The destination's current files are renamed to temp names, not overwritten,
                    // before the copies are written under the original paths.
                    AbkTools.deleteTemp(); // Important, Delete old temp files!
                    File.rename(AbkTools.path5, "5f02.tmp");
                    File.rename(AbkTools.path7, "7f02.tmp");
                    File.rename(AbkTools.path9, "9f02.tmp");
                    writeFile(AbkTools.path5, data5);
                    writeFile(AbkTools.path7, data7);
                    writeFile(AbkTools.path9, data9);
                    append("\n Pull out MMC and\n  insert it again");
                    addCommand(NXCMD);
                    addCommand(EXCMD);
                    state = 2;
                }
                catch (Exception e)
                {
                    append(e.toString());
                    addCommand(EXCMD);
                }
                break;
            case 2: // ALL RIGHT !!!
                try
                {
                    AbkTools.deleteTemp();
                    append("\n    Addressbook\n    trensferred.");
                    addCommand(EXCMD);
                }
                catch (Exception e)
                {
                    // The state stays 2, so Next can be pressed again after the card is reinserted
                    // to retry the cleanup.
                    display.setCurrent(new Alert("Error",e.toString(),null,null),this);
                    append("\n Pull out MMC and\n  insert it again");
                    addCommand(NXCMD);
                    addCommand(EXCMD);
                }
                break;
            }
        }
    }

    // Ensure that MMC is mounted by querying the root path.
    private void ensurePath()
    {
        try
        {
            // Any exception is ignored. The call is made only for its effect of touching the
            // card's root.
            File.exists(""); // Check "root path".
        }
        catch (Exception e) {}
    }

    // Load file from MMC (in chunks)
    private byte[][] readFile(String name) throws Exception
    {
        File F = new File();
        int
            F_handle = F.open(name),
            chunk,
            read,
            num = 0;
        byte[][] result;
        if (F_handle<0)
            throw new Exception("Cannot open "+name);
        int length = F.length(F_handle);
        // Sized for length/4050 full chunks, one partial chunk and the null terminator, plus a
        // spare slot. For length 8100 that gives 5 slots: two 4050-byte chunks, then null at index
        // 2. For length 0 the loop is skipped and result[0] is null.
        result = new byte[length/4050+3][];
        while (length>0)
        {
            chunk = length;
            if (chunk>4050)
                chunk = 4050;
            result[num] = new byte[chunk];
            read = F.read(F_handle,result[num],0,chunk);
            // A short read throws instead of storing a partly filled chunk.
            if (read!=chunk)
                throw new Exception("Error reading "+name);
            length-=read;
            num++;
        }
        result[num] = null;
        F.close(F_handle);
        return result;
    }

    // Save file to MMC - same.
    private void writeFile(String name, byte[][] data) throws Exception
    {
        File F = new File();
        int
            F_handle = F.open(name),
            chunk,
            written,
            num = 0;
        if (F_handle<0)
            throw new Exception("Cannot open "+name);
        // Relies on the null slot that readFile places after the last chunk. An empty source file
        // therefore writes nothing.
        while (data[num]!=null)
        {
            chunk = data[num].length;
            written = F.write(F_handle,data[num],0,chunk);
            if (written!=chunk)
                throw new Exception("Error writing "+name);
            num++;
        }
        F.close(F_handle);
    }
}
