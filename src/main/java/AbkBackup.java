/*
 * Backs up the phone's address book to an HTTP servlet and restores it from there, driven from a
 * three-item menu list. The constructor loads the account settings from a config file.
 * commandAction turns a menu pick into a mode and starts run() on a new thread, which shows a
 * progress form and calls backup() or restore(). backup() walks the index file, packs each live
 * record with getRecord() and streams the records through an AbkConnection. restore() reads packed
 * records back, rebuilds each full record into temporary files and then swaps them in by renaming.
 * The record buffers, the index array and the two file descriptors are shared instance state, so
 * only one job should run at a time.
 */
import com.siemens.mp.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;

/**
 * The class is itself the menu screen and the listener for every form it shows, so commandAction
 * tells screens apart by command type and by which screen is current.
 */
public class AbkBackup extends List implements CommandListener, Runnable
{
    /**
     * Static, so it is shared by every instance; the constructor sets it before anything is shown.
     */
    static Display display;

    public static final int IDLE = 0;
    public static final int BACKUP = 1;
    public static final int RESTORE = 2;

    /**
     * commandAction writes this before a worker thread starts, and run() reads it to choose backup
     * or restore; a cancel resets it to IDLE.
     */
    public int mode = IDLE;
    public String servlet = "";
    /**
     * Stays null until a matching config is loaded or the account is set up, and checkAcct refuses
     * to start a job while it is null.
     */
    public String username = null;
    public String password = null;

    //--------------------------------------------------------------------------

    public AbkBackup(Display display_)
    {
        super("Backup", List.IMPLICIT);

        // Loading servlet data
        display = display_;
        // This BACK command exits on the list; BACK commands on the other screens act as cancel,
        // as handled in commandAction.
        addCommand(new Command("Exit", Command.BACK, 1));
        setCommandListener(this);
        display.setCurrent(this);
        append("Backup", null);
        append("Restore", null);
        append("Setup account", null);

        // Declared outside the try so the catch can close it; the close is attempted even when
        // open failed, and its exception is swallowed.
        int fileDesc = -1;
        try {
            // The file field is already set here, because instance field initializers run after
            // super() and before the rest of the constructor body.
            fileDesc = file.open(".config");
            int fileLen = file.length(fileDesc);
            // .config holds length-prefixed strings (one unsigned length byte, then that many
            // bytes) for IMEI, servlet, user name and password, in that order. A file of 5 bytes
            // or less is ignored, and the defaults stay.
            if (fileLen > 5)
            {
                byte[] conf = new byte[fileLen];
                file.read(fileDesc, conf, 0, fileLen);
                int pos = 0;
                // The & 255 reads the length as 0 to 255 rather than as a negative byte. Example:
                // the bytes 3, 'a', 'b', 'c' give "abc", and the next line moves pos from 0 to 4.
                String imei = new String(conf, pos+1, conf[pos] & 255);
                // Settings saved for a different IMEI are skipped, so the account fields keep
                // their defaults.
                if (imei.equals(AbkTools.IMEI))
                {
                    pos += (conf[pos] & 255) + 1;
                    servlet = new String(conf, pos+1, conf[pos] & 255);
                    pos += (conf[pos] & 255) + 1;
                    username = new String(conf, pos+1, conf[pos] & 255);
                    pos += (conf[pos] & 255) + 1;
                    password = new String(conf, pos+1, conf[pos] & 255);
                    pos += (conf[pos] & 255) + 1;
                }
            }   
            file.close(fileDesc);

        } catch (Exception e) {
            try { file.close(fileDesc); } catch (Exception ez) {}
            // When the alert is dismissed, it returns to this list.
            display.setCurrent(
                new Alert("Error", e.toString(), null, null), this);  
        }    
    }

    //--------------------------------------------------------------------------

    public void commandAction(Command c, Displayable d)
    {
        // On the list itself BACK exits. On any other screen (progress, restore question, result
        // form) it cancels: temp files are removed, the open connection is closed and the list
        // comes back.
        if (c.getCommandType() == Command.BACK)
        {
            if (display.getCurrent() == this) AbkTools.quit();
            else
            {
                AbkTools.deleteTemp();
                mode = IDLE;
                if (C != null) C.close();
                C = null;
                display.setCurrent(this);
            }
        }
        else if (c.getCommandType() == Command.HELP) {
            // HELP is added only as the YES command of the restore confirmation form, so here it
            // starts the restore job.
            mode = RESTORE;    
            new Thread(this).start();
        }
        else if (c.getCommandType() == Command.SCREEN)
        {
            // The index follows the append order in the constructor: 0 Backup, 1 Restore, 2 Setup
            // account.
            switch (getSelectedIndex()) {
                case 0:
                    mode = BACKUP;
                    if (checkAcct()) new Thread(this).start();
                    break;

                case 1:
                    // Restore asks first because it replaces the address book; the job starts only
                    // from the YES command.
                    if (checkAcct())
                    {
                        Form form = new Form("Restore");
                        form.append("Current addressbook will be overwritten. Continue?");
                        form.addCommand(new Command("NO", Command.BACK, 0));
                        form.addCommand(new Command("YES", Command.HELP, 1));
                        form.setCommandListener(this);
                        display.setCurrent(form);
                    }
                    break;

                case 2:
                    new AcctSetup(display, this);
                    break;
            }
        }
    }

    //--------------------------------------------------------------------------

    public Form PF;

    /**
     * Runs on the worker thread started by commandAction. The form's first item is the connecting
     * text, which backup() and restore() later replace with a gauge.
     */
    public void run()
    {
        PF = new Form((mode == BACKUP) ? "Backup" : "Restore" );
        PF.addCommand(new Command("Cancel", Command.BACK, 0));
        PF.setCommandListener(this);
        PF.append("connecting...");
        display.setCurrent(PF);

        try {
            if (mode == BACKUP) backup();
            else restore();
        } catch (Exception e) {
            // On failure the connection is dropped and the message is shown. The success screens
            // are set inside backup() and restore().
            if (C != null) C.close();
            C = null;
            display.setCurrent(
                new Alert("Error", e.getMessage(), null, null), this);
        }
        // The address book files, also when the job failed
        try { file.close(fileDesc5); } catch (Exception e) {}
        try { file.close(fileDesc7); } catch (Exception e) {}
        // Resetting to -1 leaves both fields in their not-open state for the next job.
        fileDesc5 = fileDesc7 = -1;
    }

    //--------------------------------------------------------------------------

    File file = new File();
    /**
     * Descriptors for the record data file (path5, or 5f02.tmp during restore) and the index file
     * (path7 or 7f02.tmp); -1 when not open.
     */
    int fileDesc5 = -1;
    int fileDesc7 = -1;
    /**
     * Index file contents use four bytes per record: a 24-bit little-endian offset into the data
     * file, then a flag byte whose bit 0x80 marks a deleted record.
     */
    byte[] index;
    /**
     * Holds one full record. getRecord reads 550 bytes into it, and restore builds each record
     * here before writing it.
     */
    byte[] record = new byte[550];
    /**
     * Holds one packed record, a 4-byte header followed by the packed fields. restore also reads
     * incoming data into it and, at the end, uses it for the 2-byte record count.
     */
    byte[] packed = new byte[550];
    /**
     * Compact text built by getRecord, one byte for each two-byte character.
     */
    byte[] plain = new byte[360];

    //--------------------------------------------------------------------------

    public AbkConnection C = null;

    // The 48-byte header of 5f02.adr; bytes 2-3 hold the record count
    static final byte[] fileHeader = {19, 0, 0, 0,
        0, 0, 1, 0, 1, 0, 0x13, 1, (byte) 0x93, 1, 0x13, 1, (byte) 0x93, 2,
        0x13, 1, 0x13, 1, (byte) 0x93, 0, 0x4A, 1, 0x0A, 2, 0x4A, 0,
        (byte) 0xA9, 0, (byte) 0xA9, 0, (byte) 0xA9, 0, (byte) 0xA9, 0,
        8, 0, 8, 0, 8, 0, 8, 0, (byte) 0x82, 0};

    // A record's last field: a valid time stamp and a 0 byte
    static final byte[] recordTail = "20000101T000000\0".getBytes();

    //--------------------------------------------------------------------------

    public String createAccount()
    {
        // Sends a CREATE request with no payload and returns null on success, else the error
        // message; answer() closes the connection itself when it fails.
        try {
            C = new AbkConnection(servlet, username, password, "CREATE", 0);
            C.answer();
            C.close();
            C = null;
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    //--------------------------------------------------------------------------

    boolean checkAcct()
    {
        // Any null account field shows an alert and returns false, and the caller then does not
        // start the job.
        if (servlet == null || username == null || password == null)
        {
             display.setCurrent(new Alert("Error", "Please set up your account",null, null),this);
             return false;
        }
        return true;
    }

    //--------------------------------------------------------------------------

    void backup()
        throws Exception
    {
        // Getting the addressbook data
        fileDesc5 = file.open(AbkTools.path5);
        // Both files must open; a negative descriptor means the open failed.
        fileDesc7 = file.open(AbkTools.path7);
        if (fileDesc5 < 0 || fileDesc7 < 0)
            throw new Exception("Cannot open addressbook");

        // Counting and checksumming records
        int count, dataSize, checkSum;
        {
            // Each index entry is four bytes, so n counts entries, deleted ones included; a
            // partial trailing entry is dropped.
            int n = file.length(fileDesc7) >> 2;
            if (n < 1) throw new Exception("Nothing to backup");
            index = new byte[n << 2];
            file.read(fileDesc7, index, 0, n << 2);

            // First pass: packs every live record to get the count, total size and checksum that
            // the header needs before any data is sent. Each packed record is cached in r, but a
            // cache entry is dropped whenever free memory falls under 32000 bytes.
            Runtime rt = Runtime.getRuntime();
            checkSum = dataSize = count = 0;
            byte[][] r = new byte[n][];
            for (int i = 0; i < n; ++i)
            {
                r[i] = getRecord(i);
                if (r[i] != null)
                {
                    count++;
                    int len = r[i].length;
                    dataSize += len;
                    // The checksum is the plain sum of all packed bytes, each read unsigned.
                    for (int j = 0; j < len; ++j)
                        checkSum += r[i][j] & 255;
                    System.gc();
                    if (rt.freeMemory() < 32000 )
                        r[i] = null;
                }
            }

            // Making the connection and sending the header
            System.gc();
            // The payload length is the records plus 14 bytes: three 4-byte header ints and the
            // 2-byte stop marker. Example: 3 records of 40 bytes give 134.
            C = new AbkConnection(servlet, username, password, "BACKUP",
                dataSize + 14);
            // restore() checks this marker value first and rejects the backup without it.
            C.writeInt(0x01A8);
            C.writeInt(count);
            C.writeInt(checkSum);

            // Backing up individual records
            PF.delete(0);
            // The connecting text was just removed; a gauge from 0 to 10 follows.
            PF.append(" ");
            Gauge prog = new Gauge(null, false, 10, 0);
            PF.append(prog);

            int percent = 0;
            for (int i = 0; i < n; ++i)
            {
                // The gauge step is in tenths and only moves forward; with n = 25 and i = 13, pc
                // is 5.
                int pc = i * 10 / n;
                if (pc > percent)
                {
                   percent = pc;
                   prog.setValue(pc);
                }
                // Entries dropped for lack of memory are packed again here; deleted ones stay null
                // and are skipped, the same as in the count.
                if (r[i] == null)
                   r[i] = getRecord(i);
                if (r[i] != null)
                {
                    C.writeData(r[i]);
                    // Each record is released once it is sent, to keep memory free.
                    r[i] = null;
                }
            }
        }

        // Sending the stop marker
        C.writeData("\r\n".getBytes());
        // answer() flushes and requires a 200 reply whose body starts with 'O'.
        C.answer();

        // Success
        C.close();
        C = null;
        display.setCurrent(
            new Alert("Success", "\n Backup complete!", null, null), this );
    }

    //--------------------------------------------------------------------------

    void restore()
        throws Exception
    {
        // Making the connection and reading the header
        C = new AbkConnection(servlet, username, password, "RESTORE", 0);
        // The reply body is the backup stream: marker, count, checksum, then the packed records.
        C.answer();
        if (C.readInt() != 0x01A8)
            throw new Exception("Corrupted backup file");
        // New data goes to temporary files first, so the live address book is replaced only after
        // every record is written.
        fileDesc5 = file.open("5f02.tmp");
        fileDesc7 = file.open("7f02.tmp");
        int count = C.readInt();
        // Four index bytes per record; the index is written only after the loop.
        index = new byte[count << 2];
        C.readInt();   // Checksum, unused.

        PF.delete(0);
        PF.append(" ");
        Gauge prog = new Gauge(null, false, 10, 0);
        PF.append(prog);

        // Restoring individual records
        int percent = 0;
        // Records start right after the 48-byte header.
        int filePos = 48;
        byte prevItem = 0;
        byte[] numberTypes = new byte[4];

        // The header is written with its fixed bytes; bytes 2-3 are patched after the loop.
        file.write(fileDesc5, fileHeader, 0, fileHeader.length);

        for (int i = 0; i < count; ++i)
        {
            // Progress bar
            int pc = i * 10 / count;
            if (pc > percent)
            {
                percent = pc;
                prog.setValue(pc);
            }

            // Reading packed record
            C.readData(packed, 0, 4);
            // Decoding mirrors getRecord. The high nibble of byte 0 is the item type, bit 3 is the
            // favourite flag, bits 0-2 plus byte 1 give the 11-bit body size, and bytes 2-3 hold
            // the field mask. Adding 48 turns the type nibble back into a byte, so nibble 3 gives
            // 0x33.
            byte itemType = (byte) (((packed[0] >> 4) & 15) + 48);
            int packedSize = ((packed[0]&7) << 8) + (packed[1]&255);
            int pickMask = ((packed[2]&255) << 8) + (packed[3]&255);
            int isFavourite = packed[0]&8;
            // The body overwrites the header bytes in packed, which have already been decoded.
            C.readData(packed, 0, packedSize);

            // Unpacking the record
            int pos = 38;
            // pos writes field data after the 38-byte length table, and data reads from packed.
            // mask starts above bit 15 and is shifted before each of the 13 fields, so the first
            // field tests 0x8000 and the last tests 0x0008.
            int data = 0;
            int mask = 65536;

            // Six text fields; each length entry also counts the two terminating zero bytes.
            for (int j = 0; j < 12; j += 2)
            {
                mask >>= 1;
                int n = 0;
                if ((pickMask & mask) != 0)
                {
                    n = packed[data++];
                    // A clear high bit means compact text, where each byte expands to two. A byte
                    // of the form 10xxxxxx becomes c - 112 with a second byte 4 (0x90 gives 0x20,
                    // 4); any other byte gets a second byte 0. n is the expanded length, so about
                    // n/2 bytes are read.
                    if ( (n&128) == 0 )
                    {
                        for (int k = 0; k < n; k += 2)
                        {
                            byte c = packed[data++];
                            if ((c&192) != 128)
                            {
                                record[pos++] = c;
                                record[pos++] = (byte) 0;
                            }
                            else
                            {
                                record[pos++] = (byte) (c - 112);
                                record[pos++] = (byte) 4;
                            }
                        }
                    }
                    else
                    {
                        // A set high bit means the low 7 bits give a count of raw bytes copied as
                        // they are.
                        n &= 127;
                        System.arraycopy(packed, data, record, pos, n);
                        pos += n;
                        data += n;
                    }
                }
                // An absent field stores length 2, the terminator alone.
                record[j] = (byte) (2 + n);
                record[j+1] = (byte) 0;
                // Java evaluates the left index first, so this writes zero to two consecutive
                // bytes and advances pos by 2.
                record[pos++] = record[pos++] = (byte) 0;
            }

            // Restoring the unpacked data
            record[12] = (byte) 0x12;
            // Entry 12 describes an 18-byte field: the type byte and a zero, 14 bytes holding up
            // to 12 bytes of the second text field, then two favourite bytes.
            record[13] = (byte) 0;
            record[pos++] = itemType;
            record[pos++] = (byte) 0;
            for (int j = 0; j < 16; ++j)
                record[pos+j] = (byte) 0;
            // 38 + record[0] is where the second text field begins, and record[2] is its stored
            // length, capped at 12.
            System.arraycopy(record, 38 + record[0], record, pos,
                (record[2] > 12 ? 12 : record[2]) );
            pos += 14;
            // Both bytes are 0x77 when the header flag was set; getRecord tests the last of them.
            record[pos++] = record[pos++] = isFavourite == 0 ? (byte) 0 : (byte) 0x77;
            // Three more fields, each stored with a one-byte terminator, so the length entry is n
            // + 1.
            for (int j = 14; j < 20; j += 2)
            {
                mask >>= 1;
                byte n = 0;
                if ((pickMask & mask) != 0)
                {
                    n = packed[data++];
                    System.arraycopy(packed, data, record, pos, n);
                    pos += n;
                    data += n;                       
                }
                record[j] = (byte)(n + 1);
                record[j+1] = (byte)0;
                record[pos++] = (byte)0;
            }
            int itemIndex = 0;
            // Four number fields. A set high bit in the length byte selects type marker 0x91
            // instead of 0x81, and an end byte 0xFF is added unless the last byte's high nibble is
            // already F. An absent number is a single 0xFF byte of length 1 with type marker 0xFF.
            for (int j = 20; j < 28; j += 2)
            {
                mask >>= 1;
                if ((pickMask & mask) != 0)
                {
                    int n = packed[data++];
                    numberTypes[itemIndex++] = (n&128)==0 ? (byte)0x81 : (byte)0x91;
                    n &= 127;
                    System.arraycopy(packed, data, record, pos, n);
                    pos += n;
                    data += n;
                    if ((record[pos-1]&0xF0) != 0xF0)
                    {
                        ++n;
                        record[pos++] = (byte)0xFF;
                    }
                    record[j] = (byte) n;
                    record[j+1] = (byte) 0;
                }
                else
                {
                    numberTypes[itemIndex++] = record[pos++] = (byte)0xFF;
                    record[j] = (byte) 1;
                    record[j+1] = (byte) 0;
                }
            }
            // itemIndex is 4 after the loop, so the four type markers fill the four one-byte
            // fields whose lengths are set at entries 28 to 34.
            System.arraycopy(numberTypes, 0, record, pos, itemIndex);
            pos += 4;
            for (int j = 28; j < 36; j += 2)
            {
                record[j] = (byte) 1;
                record[j+1] = (byte) 0;
            }
            // Entry 36 covers the 16-byte record tail copied next.
            record[36] = (byte) 0x10;
            record[37] = (byte) 0;
            System.arraycopy(recordTail, 0, record, pos, 16);
            pos += 16;

            // Writing and indexing the record
            index[i << 2] = (byte) (filePos & 0xFF);
            // The index entry is the record's 24-bit little-endian offset plus flag byte 0,
            // meaning not deleted; filePos then grows by the record size.
            index[(i << 2) + 1] = (byte) ((filePos >> 8) & 0xFF); 
            index[(i << 2) + 2] = (byte) (filePos >> 16);
            index[(i << 2) + 3] = (byte) 0x00;
            filePos += pos;
            file.write(fileDesc5, record, 0, pos);
        }

        // The record count goes little-endian into bytes 2-3 of the header.
        packed[0] = (byte) (count & 0xFF);
        packed[1] = (byte) (count >> 8);
        file.seek(fileDesc5, 2);
        file.write(fileDesc5, packed, 0, 2);
        file.write(fileDesc7, index, 0, count << 2);

        // All pushed out
        file.close(fileDesc5);
        // Both temporary files are closed before they are renamed.
        file.close(fileDesc7);
        fileDesc5 = fileDesc7 = -1;
        // The current files are moved aside, not deleted; the path9 file is only moved aside, and
        // nothing is written in its place.
        if (File.exists(AbkTools.path5) >= 0) File.rename(AbkTools.path5, "old5.tmp");
        if (File.exists(AbkTools.path7) >= 0) File.rename(AbkTools.path7, "old7.tmp");
        if ((File.exists(AbkTools.path9)) >= 0) File.rename(AbkTools.path9, "old9.tmp");
        File.rename("5f02.tmp", AbkTools.path5);
        File.rename("7f02.tmp", AbkTools.path7);

        Form form = new Form("Restore OK");
        form.append("\n Pull out MMC and\n  insert it again");
        form.addCommand(new Command("OK", Command.BACK, 0));
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    //--------------------------------------------------------------------------

    byte[] getRecord(int index_)
        throws Exception
    {
        // Returns the packed form of record index_, sized to exactly wpos bytes, or null for a
        // deleted entry; restore() reverses this layout.
        if ((index[(index_ << 2) + 3] & 0x80) != 0)   // Deleted
            return null;

        // The first three index bytes form the 24-bit little-endian file offset.
        int file_pos = ((index[index_ << 2]&255)) +
                       ((index[(index_<<2) + 1] & 255) << 8) +
                       (index[(index_<<2) + 2] << 16);

        // Retrieving the record
        file.seek(fileDesc5, file_pos);
        // A fixed 550 bytes are read, the full buffer size.
        file.read(fileDesc5, record, 0, 550);

        // Unpacking
        int wpos = 4;
        // wpos starts after the 4-byte header, which is filled in at the end; rpos starts after
        // the 38-byte table of 2-byte field lengths.
        int rpos = 38;
        int text_len = 0;
        int pickMask = 0;
        int mask = 65536;

        for (int i = 0; i < 12; i += 2)
        {
            mask >>= 1;
            // text_len leaves out the two terminator bytes; 0 means the field is empty, so only
            // the terminator is skipped.
            text_len = record[i] - 2;
            if (text_len != 0)
            {
                pickMask |= mask;

                int text_pos = 0;
                int optim = 0;
                for (; text_pos < text_len; text_pos += 2)
                {
                    byte b1 = record[rpos + text_pos];
                    byte b2 = record[rpos + text_pos + 1];
                    // Text is read in byte pairs. A pair (b, 0), with b not of the form 10xxxxxx,
                    // keeps b. A pair (b, 4) with b from 16 to 79 becomes b - 912 cast to a byte,
                    // which has the same low byte as b + 0x70, so 0x20 gives 0x90. Any other pair
                    // stops the loop.
                    if (b2 != 0 || (b1&192) == 128)
                    {
                        if (b2 != 4 || ((b1-16) & ~63) != 0)
                            break;
                        plain[optim++] = (byte) (b1 - 912);
                    }
                    else
                        plain[optim++] = b1;
                }
                // The compact form, with the length byte's high bit clear, is used only if every
                // pair fit. Otherwise the raw bytes are copied and the high bit is set. Either way
                // rpos skips the text and its terminator.
                if (text_pos == text_len)
                {
                    packed[wpos++] = (byte) text_len;
                    System.arraycopy(plain, 0, packed, wpos, optim);
                    rpos += 2 + text_len;
                    wpos += optim;
                }
                else
                {
                    packed[wpos++] = (byte) (text_len | 0x80);
                    System.arraycopy(record, rpos, packed, wpos, text_len);
                    rpos += 2 + text_len;
                    wpos += text_len;
                }
            }
            else rpos += 2;
        }

        // The type field's first byte gives its low nibble to the high nibble of header byte 0.
        // record[12] is that field's length, and its last byte is the favourite marker.
        int item_type = (record[rpos] & 0x0F) << 4;
        int item_len = record[12];
        rpos += item_len;
        int isFavourite = (record[rpos-1]&0xFF) == 0x77 ? 8 : 0;
        // Three fields with a one-byte terminator, copied raw after their length.
        for (int i = 14; i < 20; i += 2)
        {
            mask >>= 1;
            item_len = record[i] - 1;
            if (item_len != 0)
            {
                pickMask |= mask;
                packed[wpos++] = (byte) item_len;
                System.arraycopy(record, rpos, packed, wpos, item_len);
                rpos += item_len + 1;
                wpos += item_len;
            }
            else rpos++;
        }

        // Number type markers follow the four number fields
        int itemIdx = rpos + record[20] + record[22] + record[24] + record[26];
        // An empty number is a single 0xFF byte. Otherwise a trailing 0xFF is dropped, and type
        // marker 0x91 sets the length byte's high bit, which restore() reads back.
        for (int i = 20; i < 28; i += 2)
        {
            mask >>= 1;
            int numberType = record[itemIdx++];
            int field_len = record[i];
            item_len = field_len;
            if (record[rpos] != (byte) 0xFF)
            {
                pickMask |= mask;
                if (record[rpos + field_len - 1] == (byte)0xFF)
                   --item_len;
                packed[wpos] = (byte) item_len;
                if (numberType == (byte) 0x91)
                   packed[wpos] |= 128;
                ++wpos;
                System.arraycopy(record, rpos, packed, wpos, item_len);
                rpos += field_len;
                wpos += item_len;
            }
            else rpos++;
        }

        // Bits 0-2 of byte 0 and all of byte 1 hold the 11-bit body size wpos - 4, so 300 gives 1
        // and 44. Bit 3 is the favourite flag and the high nibble is the type; bytes 2-3 hold the
        // field mask.
        packed[0] = (byte) ((((wpos - 4) >> 8) & 7) | item_type | isFavourite);
        packed[1] = (byte) ((wpos - 4) & 255);
        packed[2] = (byte) ((pickMask >> 8) & 255);
        packed[3] = (byte) (pickMask & 255);

        byte[] result = new byte[wpos];
        System.arraycopy(packed, 0, result, 0, wpos);
        return result;
    }
}
