import com.siemens.mp.io.File;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class AbkSearch extends Form implements CommandListener, ItemStateListener, Runnable
{
    // Parent.
    Display display;

    // Data fields.
    TextField searchField;

    // Name or number fields.
    ChoiceGroup choice;
    static final String[] searchTypes = new String[] {"Number", "Text"};

    // Result list and index.
    List resultList;
    int[] positions;
    int nFound;

    // Char array to copy contact data from file.
    char[] chars = new char[550];

    // Constructor.
    public AbkSearch(Display display)
    {
        super("Search");
        this.display = display;
        // Init view.
        choice = new ChoiceGroup(null,Choice.EXCLUSIVE,searchTypes,null);
        choice.setSelectedIndex(0,true);
        append(choice);
        append(searchField = new TextField("Search for:",null,16,TextField.NUMERIC));
        addCommand(new Command("Search",Command.OK,0));
        addCommand(new Command("Exit",Command.BACK,1));
        setCommandListener(this);
        setItemStateListener(this);
        display.setCurrent(this);
    }

    public void itemStateChanged(Item item)
    {
        if (item==choice)
            searchField.setConstraints(choice.getSelectedIndex()==0 ? TextField.NUMERIC : TextField.ANY);
    }

    public void commandAction(Command C, Displayable D)
    {
        switch (C.getCommandType())
        {
        case Command.BACK:
            // If I am in start screen.
            if (display.getCurrent()==this)
                AbkTools.quit();
            else
            {
                display.setCurrent(this);
                resultList = null;
            }
            break;
        case Command.OK:
            // Start-end search.
            new Thread(this).start();
            break;
        case Command.SCREEN:
            // Display selected item.
            int index = resultList.getSelectedIndex();
            new ShowRecord(display,positions[index],resultList);
            break;
        }
    }

    public void run()
    {
        Form waitform = new Form("Searching...");
        waitform.append(" "); // Magic, needed to mount MMC!
        Gauge G = new Gauge(null, false, 10, 0);
        waitform.append(G); // for status
        int lastG = 0; // Last status.
        waitform.addCommand(new Command("Cancel",Command.BACK,0));
        waitform.setCommandListener(this);
        display.setCurrent(waitform);
        File F = new File();
        int
            iA,
            aId = -1,   // Record data file.
            aInd = -1,  // Offset index file.
            aOrd = -1,  // Record order file.
            alen,
            a;
        try
        {
            char[] query = searchField.getString().toLowerCase().toCharArray();
            for (iA=0,alen=query.length;iA<alen;iA++)
                if (query[iA]>=0x430)
                    query[iA]-=32; // Correct russian!
            String search = new String(query).toLowerCase(); // as the record's text below
            boolean onlyNumbers = choice.getSelectedIndex()==0;
            resultList = new List(null,Choice.IMPLICIT);
            resultList.addCommand(new Command("Back", Command.BACK, 1));
            resultList.setCommandListener(this);
            // Start search.
            byte[] fin;
            fin = new byte[550];
            aId = F.open(AbkTools.path5);
            aInd = F.open(AbkTools.path7);
            aOrd = F.open(AbkTools.path9);
            if (aId<0||aInd<0||aOrd<0)
                throw new Exception("Cannot open addressbook");
            // Read pair 'RN',0. Get RN.
            F.read(aId,fin,0,8);
            alen =  (fin[2]&0xFF) | (fin[3]<<8);
            byte[] offsets = new byte[F.length(aInd)];
            // Get all offsets of records.
            F.read(aInd,offsets,0,offsets.length); // Offset info.
            byte[] pos = new byte[alen<<1]; // Real data positions, saved as shorts.
            F.seek(aOrd,27);
            F.read(aOrd,pos,0,pos.length);
            char[] realChars = new char[128]; // Chars of the current name field.
            positions = new int[alen];
            nFound = 0;
            int nChars, recPos, aUnicode, aLen, p, o;
            for (iA=0;iA<(alen<<1);iA+=2)
            {
                nChars = 0; // Chars collected for current contact.
                if (resultList==null)
                    return;
                // Show progress.
                a = iA*5/alen;
                if (a>10)
                    a = 10;
                if (a>lastG)
                {
                    lastG = a;
                    G.setValue(a);
                }
                // Read position of next contact from index.
                a = ((pos[iA]&0xFF)|((pos[iA+1]&0xFF)<<8))<<2;
                recPos = (offsets[a]&0xFF)|((offsets[a+1]&0xFF)<<8)|(offsets[a+2]<<16);
                // Read specific record from file.
                F.seek(aId,recPos);
                if (F.read(aId,fin,0,550)<40)
                    continue;
                String name = "";
                p = 38;
                for (a=0;a<12;a+=2)
                {
                    aLen = fin[a]>>1;
                    if (aLen<=1)
                    {
                        p+=2;
                        continue;
                    }
                    // Copy unicode to temp array.
                    for (o=0;o<aLen;o++)
                    {
                        aUnicode = (fin[p]&0xFF)|(fin[p+1]<<8);
                        realChars[o] = (char) aUnicode;
                        // Copy to search array.
                        if (aUnicode>=0x430)
                            chars[nChars++] = (char) (aUnicode-32);
                        else
                            chars[nChars++] = (char) aUnicode;
                        p+=2;
                    }
                    // The first two fields make up the displayed name.
                    if (a<4)
                        name = new String(realChars,0,aLen-1)+" "+name;
                }
                // Skip the field whose length is at byte 12.
                p+=fin[12];
                // Copy the single-byte text fields.
                for (a=14;a<20;a+=2)
                {
                    aLen = fin[a];
                    if (aLen>1)
                    {
                        new String(fin,p,aLen).getChars(0,aLen,chars,nChars);
                        nChars+=aLen;
                    }
                    p+=aLen;
                }
                // Add numbers, if user requests that.
                if (onlyNumbers)
                {
                    for (a=20;a<28;a+=2)
                    {
                        aLen = fin[a]<<1;
                        for (o=0;o<aLen;o+=2)
                        {
                            chars[nChars++] = (char) ((fin[p]&0xF)+48);
                            chars[nChars++] = (char) (((fin[p]>>4)&0xF)+48);
                            p++;
                        }
                    }
                }
                // Convert unicode array to string.
                if (new String(chars,0,nChars).toLowerCase().indexOf(search)!=-1)
                {
                    if (resultList==null)
                        break;
                    else if (nFound<201) // Keep at most 201 records.
                    {
                        resultList.append(name, null);
                        positions[nFound++] = recPos;
                    }
                }
            }
            if (resultList!=null)
            {
                // All done!
                resultList.setTitle(((nFound<=200) ? Integer.toString(nFound):">200")+" records found");
                // Display view.
                display.setCurrent(resultList);
            }
        }
        catch (Exception e)
        {
            waitform.delete(1);
            waitform.setTitle("Error");
            waitform.append(e.toString());
        }
        finally
        {
            // Close files, also when the search ends or is cancelled.
            try { F.close(aId); } catch (Exception ez) {}
            try { F.close(aInd); } catch (Exception ez) {}
            try { F.close(aOrd); } catch (Exception ez) {}
        }
    }
}
