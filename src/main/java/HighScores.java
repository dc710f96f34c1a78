/*
 * Shows the ten-row high-score table, lets the player type a name for a new entry with multi-tap
 * keys, and keeps the table and several small settings in record stores. Names and scores load
 * from store "GR" when the screen is built. addScore inserts a score and switches to editing,
 * where keys and commands change nameChars until Ok or the right soft key calls saveName, which
 * rewrites the whole store. Static helpers keep best times in "GRT", levels in "GRL" and the sound
 * flag in "GRS". Each of these is a store of one record that writeRecord replaces by deleting and
 * recreating it. The commands on GameCanvas.instance switch between Ok/Clear while editing and
 * Space/Main otherwise.
 */
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class HighScores
    extends Screen {

    /**
     * Used only to place the title: (2*128)/3 = 85 is its centre x.
     */
    private static int titleX = 128;
    private static int maxByte = 127;

        private MainMenu returnScreen;
	private static RecordStore record;
	/**
	 * Row i is names[i] plus the two bytes at scoreBytes[2*i], high byte first, read back unsigned
	 * so a score spans 0 to 65535.
	 */
	String[] names = new String[10];
	byte[] scoreBytes = new byte[20];
	/**
	 * The row drawn highlighted; 11 lies outside rows 0 to 9, so nothing is highlighted until
	 * saveName picks a row.
	 */
	int selectedRow = 11;
	private int textX = 12;
	private int textY = 40;
	private int maxLength = 7;

	private int cursor = 0;
	/**
	 * Multi-tap letters for keys 1 to 9 (index 0 is key 1), lower case in the first set and upper
	 * case in the second, chosen by caseMode; each group ends with its digit.
	 */
	private static String[][] keyChars = {{" ,.1","abc2","def3","ghi4","jkl5","mno6","pqrs7","tuv8","wxyz9"},{" ,.1","ABC2","DEF3","GHI4","JKL5","MNO6","PQRS7","TUV8","WXYZ9"}};
	private int caseMode=0;
	private Vector nameChars=new Vector();
	private boolean typing = false;
	/**
	 * -100 matches no key code, so the first digit pressed always inserts a new character.
	 */
	private int lastKey = -100;
	private Date lastKeyTime;
	private int keyIndex = 0;
	private boolean blink = false;
	private int editRow;
	/**
	 * 1 while a name is being typed for editRow, 0 otherwise; it decides how keys and commands are
	 * handled and what paint draws.
	 */
	int editing = 0;

        HighScores() {
        frameDelay = 150;

	loadScores();
        }

        HighScores(MainMenu returnScreen) {
        frameDelay = 150;
	    this.returnScreen = returnScreen;
	
	loadScores();
        }

        // records 1-10 hold the names (two bytes per char), record 11 the scores (two bytes each)
        private void loadScores() {
	    byte[][] records = new byte[10][];
	    char[][] charRecords = new char[10][];
		
	    try {
		// Opened without create, so a missing store throws and the catch fills in defaults.
		record = RecordStore.openRecordStore("GR", false);
		for (int i=0;i<10;i++) {
		    records[i]=record.getRecord(i+1);
	    	    charRecords[i] = new char[records[i].length/2];
		    for (int j = 0;j<records[i].length/2;j++) {
			// Rebuilds each char from two bytes, high byte first, matching how saveName writes
			// them.
			charRecords[i][j]=(char)(records[i][2*j]*256+records[i][2*j+1]);
			}
	        names[i]=new String(charRecords[i]);
		}
		scoreBytes=record.getRecord(11);
		record.closeRecordStore();
	        }
	    catch (Exception ex) {
		ex.printStackTrace();
		// Defaults are ten rows named "empty" with score 0.
		for (int i=0;i<10;i++) {
		    names[i] = "empty";
		    scoreBytes[i*2] = 0;
		    scoreBytes[i*2+1] = 0;
		}
		try {
		    record.closeRecordStore();
	    	    }
		catch (Exception exx) {
		    exx.printStackTrace();
    		    }
	    	}
        }

	void addScore(int score) {
	    int pos = 0;
	    // pos ends one past the last row with a strictly higher score, so a new score goes above
	    // equal ones; with 500, 300, 300, 100 and a new 300, pos is 1.
	    for (int j = 0;j<10;j++) {
		if ((score<toUnsigned(scoreBytes[2*j])*256+toUnsigned(scoreBytes[2*j+1])))
		        pos=j+1;
		}
	    // Only a tenth score strictly higher than the new one keeps it out of the table.
	    if (pos>=10) return;
	    // Working from the bottom up moves rows pos to 8 down by one, and row 9 drops out.
	    for (int j = 9;j>pos;j--) {
		scoreBytes[j*2]=scoreBytes[(j-1)*2];
		scoreBytes[j*2+1]=scoreBytes[(j-1)*2+1];
	        names[j]=names[j-1];
	        }
 	    // 1000 is stored as 3 and 232; the byte 232 holds -24, and toUnsigned turns it back into
 	    // 232 on reading.
 	    scoreBytes[pos*2]=(byte)(score/256);
	    scoreBytes[pos*2+1]=(byte)(score%256);
	    names[pos]="";
	    System.out.println("S1 "+scoreBytes[pos*2]+" "+scoreBytes[pos*2+1]);
	    // saveName later writes the typed name to this row, and Ok and Clear replace Space and
	    // Main until then.
	    editRow=pos;

	    editing = 1;
	    removeCommands();
	    GameCanvas.instance.addCommand(GameCanvas.cmdOk);
	    GameCanvas.instance.addCommand(GameCanvas.cmdClear);
		
	    }

	void saveName(String name, int row) {
	    names[row]=name;
	    selectedRow=row;
	    try {
		// Deleting and rebuilding gives the eleven records ids 1 to 11 again, the layout
		// loadScores reads; a failed delete is only logged.
		RecordStore.deleteRecordStore("GR");
	    	}
	    catch (Exception ex) {
		ex.printStackTrace();
	    	}
	    try {
		record=RecordStore.openRecordStore("GR", true);
		for (int i=0;i<10;i++) {
	    	    byte[] srec=new byte[names[i].length()*2];
	    	    char[] schars=names[i].toCharArray();
	    	    for (int j = 0;j<schars.length;j++) {
			// Same two-byte, high-byte-first form that loadScores decodes.
			srec[j*2]=(byte)(schars[j]/256);
			srec[j*2+1]=(byte)(schars[j]%256);
			}
    		    record.addRecord(srec,0,srec.length);
	    	    }
	        // Added last, so the scores become record 11.
	        record.addRecord(scoreBytes,0,20);	
	        record.closeRecordStore();
	    	}
	    catch (Exception ex) {
		ex.printStackTrace();
	        try {
		    record.closeRecordStore();
		    }
		catch (Exception exx) {
		    exx.printStackTrace();
		    }
	    	}
	tick();
	}

/**
 * Deletes the named store only when storeExists finds it; errors are logged.
 */
public static void deleteStore(String strName) {
        try {
            if (storeExists(strName)) {
                RecordStore.deleteRecordStore(strName);
            	}
        	}
        catch (RecordStoreException e) {
            e.printStackTrace();
        	}
    	}

    /**
     * Replaces the named store with one holding a single record made of the first size bytes of
     * data; failures are dropped after an attempt to close.
     */
    static void writeRecord(String strName, byte[] data, int size) {
	deleteStore(strName);
        try {
            record = RecordStore.openRecordStore(strName, true);
            record.addRecord(data, 0, size);
            record.closeRecordStore();
        }
        catch (Exception ex) {
            try {
                record.closeRecordStore();
            }
            catch (Exception exx) {
            }
        }
    }

/**
 * True only for an exact name match in the device's store list; false when there are no stores or
 * listing fails.
 */
public static boolean storeExists(String strName) {
	boolean found = false;
	try {
            String stores[] = RecordStore.listRecordStores();
            if (stores != null) {
		for (int i = 0; i < stores.length; i++) {
		    if (stores[i].equals(strName))
		    	return true;
		    }
	        return found;
	    }
	}
	    catch(Exception e) {
	    e.printStackTrace();
	    }
	return found;
    }

    // packs the times into bytes and stores them in record 1 of "GRT"
    static void saveTimes(long[] mintimes) {
	byte[] tbytes;
	byte[] bytes = new byte[40];
	// Each time takes four bytes, so time i sits at bytes 4i to 4i+3.
	for (int i=0;i<10;i++) {
	    tbytes = toBytes(mintimes[i]);
	    for (int j=0;j<4;j++) {
		    bytes[i*4+j]=tbytes[j];
		    }
	    }
	writeRecord("GRT", bytes, 40);
    }

    static void saveLevels(byte[] levels) {
	writeRecord("GRL", levels, 10);
    }

    /**
     * Reads the ten level bytes from "GRL"; on failure the result is 1 followed by nine zeros.
     */
    static int[] loadLevels() {
	byte[] bytes = new byte[10];
	try {
	    record=RecordStore.openRecordStore("GRL", false);
	    bytes = record.getRecord(1);
	    record.closeRecordStore();
	    }
	catch (Exception ex) {
	    ex.printStackTrace();
	    bytes[0]=1;
	    }
	int[] levels = new int[10];
	for (int i=0;i<10;i++) {
		    // Bytes are signed, so a stored value above 127 comes back negative.
		    levels[i]=bytes[i];
		    }
	return levels;
    }

    /**
     * Returns the ten stored times; on any failure it returns zeros and writes them, so "GRT"
     * exists from then on.
     */
    static long[] loadTimes() {
	long[] mintimes = new long[10];
	try {
	    record=RecordStore.openRecordStore("GRT", false);
	    byte[] bytes = record.getRecord(1);
	    for (int i=0;i<10;i++) {
		    mintimes[i]=fromBytes(bytes[i*4],bytes[i*4+1],bytes[i*4+2],bytes[i*4+3]);
		    }
	    record.closeRecordStore();
	    }
	catch (Exception ex) {
	    for (int i=0;i<10;i++) {
		    mintimes[i]=0;
		    }
	    saveTimes(mintimes);
	    try {
		record.closeRecordStore();
	    	}
	    catch (Exception exx) {
		exx.printStackTrace();
    		}
	    }
	return mintimes;
    }

    // little-endian, four bytes
    private static byte[] toBytes(long l) {
	byte[] b = new byte[4];
	// 300 gives 44, 1, 0, 0; only the low 32 bits are kept.
	b[0]=(byte)(l%256);
	l/=256;
	b[1]=(byte)(l%256);
	l/=256;
	b[2]=(byte)(l%256);
	l/=256;
	b[3]=(byte)(l%256);
	return b;
	}

    private static long fromBytes(byte b1,byte b2, byte b3, byte b4) {
	// Inverse of toBytes: 44 + 1*256 = 300.
	return toUnsigned(b1)+toUnsigned(b2)*256+toUnsigned(b3)*256*256+toUnsigned(b4)*256*256*256;
	}

    static int toUnsigned(byte b) {
	// Maps -128..127 onto 0..255, so -24 becomes 232.
	return b>=0 ? b : b+256;
	}

    static byte[] buffer = new byte[70];

    static void saveFlag(byte[] flag) {
	writeRecord("GRS", flag, 2);
    	}

    // sound flag; defaults to on when nothing is stored
    static boolean loadFlag() {
	byte[] bytes = new byte[2];
	try {
	    record=RecordStore.openRecordStore("GRS", false);
	    // Only the first byte is tested below: 1 means sound on.
	    record.getRecord(1,bytes,0);
	    record.closeRecordStore();
	    }
	catch (Exception ex) {
	    ex.printStackTrace();
	    // A missing store or record counts as sound on.
	    bytes[0]=1;
	    bytes[1]=0;
	    }
	// Runs on both paths; when the store is already closed, the exception is only logged.
	try {
	    record.closeRecordStore();
	    }
	catch (Exception exx) {
	    exx.printStackTrace();
    	    }
	return bytes[0]==(byte)1;
	}

    void addCommands() {
	GameCanvas.instance.addCommand(GameCanvas.cmdSpace);
	GameCanvas.instance.addCommand(GameCanvas.cmdMain);
	}


    void removeCommands() {
	GameCanvas.instance.removeCommand(GameCanvas.cmdMain);
	GameCanvas.instance.removeCommand(GameCanvas.cmdSpace);
	}

    void handleCommand(Command c) {

	if (editing==1) {
	    // Clear removes the character left of the cursor and ends any multi-tap run.
	    if ((c==GameCanvas.cmdClear)) {
		typing = false;
		if (cursor>0) {
		    nameChars.removeElementAt(cursor-1);
		    cursor--;
		}
	    else if (c==GameCanvas.cmdOk) {
		String name = "";
		for (int i = 0;i<nameChars.size();i++) {
			name=name+((Character)nameChars.elementAt(i)).charValue();
			}
		System.out.println("Name "+name+" "+editRow);
		saveName(name,editRow);
		editing = 0;
		
		GameCanvas.instance.removeCommand(GameCanvas.cmdClear);
		GameCanvas.instance.removeCommand(GameCanvas.cmdOk);
		
		GameCanvas.instance.addCommand(GameCanvas.cmdSpace);
		GameCanvas.instance.addCommand(GameCanvas.cmdMain);
	    	}
	    }

	else if (c==GameCanvas.cmdOk) {
		GameCanvas.instance.removeCommand(GameCanvas.cmdOk);
		GameCanvas.instance.removeCommand(GameCanvas.cmdClear);
		addCommands();
		String name = "";
		for (int i = 0;i<nameChars.size();i++) {
			name=name+((Character)nameChars.elementAt(i)).charValue();
			}
		System.out.println("Name "+name+" "+editRow);
		saveName(name,editRow);
		editing = 0;
	    }
	}
	// Tested after the editing branch, so it sees editing as Ok has just left it; Ok is not Main,
	// so saving does not also leave the screen.
	if (editing==0) {
	    if (c==GameCanvas.cmdMain) {
	        show(returnScreen);
	        returnScreen.needsRedraw=true;
	    }
	}
    }

    protected void handleKey(int keyCode) {
	if (editing==1) handleNameKey(keyCode);
	else {
	// Outside editing, the right soft key or key 3 goes back to the menu.
	if (keyCode==keySoftRight || keyCode==Canvas.KEY_NUM3) {
	    show(returnScreen);
	        returnScreen.needsRedraw=true;
	    }
	}
    }

    // name entry: multi-tap letters on 1-9, # toggles case
    protected void handleNameKey(int keyCode) {
	switch(keyCode) {

		// The cursor stays within 0 to nameChars.size(); moving it ends multi-tap, so the next
		// digit inserts instead of cycling.
		case keyRight:
			if (cursor==nameChars.size()) break;
			cursor++;
			typing = false;
			break;

		case keyLeft:
		    if (cursor==0) break;
			cursor--;
			typing = false;
			break;

		case keySoftLeft:
			if (cursor>0) {
			    nameChars.removeElementAt(cursor-1);
			    cursor--;
			    }
			typing = false;
			break;

		// Toggles the case for later letters only; characters already typed keep their case.
		case Canvas.KEY_POUND:
		    if (caseMode==0) caseMode=1;
			else caseMode=0;
		    break;

		// Saves and leaves editing the same way Ok does.
		case keySoftRight:
		    String name = "";
		    for (int i = 0;i<nameChars.size();i++) {
			name=name+((Character)nameChars.elementAt(i)).charValue();
			}
		    System.out.println("Name "+name+" "+editRow);
		    saveName(name,editRow);
		    editing = 0;
		    GameCanvas.instance.removeCommand(GameCanvas.cmdOk);
		    GameCanvas.instance.removeCommand(GameCanvas.cmdClear);
		    addCommands();
		    break;

		default:
		    break;

		    }

            // KEY_NUM1 to KEY_NUM9 are consecutive codes, so num runs from 0 for key 1 to 8 for
            // key 9; it is only used inside the range check.
            int num = keyCode-Canvas.KEY_NUM1;
            if ((keyCode>=Canvas.KEY_NUM1)&&(keyCode<=Canvas.KEY_NUM9)) {
		if (lastKeyTime==null) lastKeyTime = new Date();
                // The same key again within 2000 ms while typing cycles the char left of the
                // cursor: key 2 in lower case gives a, b, c, 2, then a again.
                if (typing && ((new Date()).getTime()-lastKeyTime.getTime()<2000) && lastKey == keyCode) {
                    //replace char
                    keyIndex++;
                    if (keyIndex>=keyChars[caseMode][num].toCharArray().length) keyIndex = 0;
                    nameChars.setElementAt(new Character(keyChars[caseMode][num].toCharArray()[keyIndex]),cursor-1);
                    }
		else
                    {
                    //insert char
		    if (cursor>=maxLength) return;
                    // Inserts the group's first letter at the cursor and starts a new run; the
                    // return above stops inserting once the cursor reaches 7.
                    nameChars.insertElementAt(new Character(keyChars[caseMode][num].toCharArray()[0]),cursor);
                    keyIndex = 0;
                    typing = true;
                    cursor++;
                    }
		// Stored after cycling too, so each tap restarts the 2000 ms window.
		lastKeyTime = new Date();
                lastKey=keyCode;
                }
        }

    protected void paint(Graphics g) {


	g.drawImage(MainMenu.groundImage, 0, 0, 0);

	g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	// Rows start at y 19 and step 10 pixels; the rank ends at x 31, the name starts at 27, and the
	// score ends 12 pixels from the right edge.
	for (int i = 0;i<10;i++) {
	    if (i==selectedRow) g.setColor(0xffaaaa);
	    else g.setColor(0xaaaaaa);
	    g.drawString((""+(i+1))+". ",31,19+10*i, Graphics.TOP|Graphics.RIGHT);
	    g.drawString(names[i],27,19+10*i, Graphics.TOP|Graphics.LEFT);
	    if (i==selectedRow) g.setColor(0xaaffaa);
	    else g.setColor(0xaaaaaa);
	    g.drawString(""+(toUnsigned(scoreBytes[2*i])*256+toUnsigned(scoreBytes[2*i+1])),screenWidth-12,19+10*i+0, Graphics.TOP|Graphics.RIGHT);
	    }

    g.setClip(0,0,screenWidth, screenHeight);

    if (editing==0) {
	g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
	g.setColor(0);
	// The title is drawn twice: first in black 2 pixels right and down as a shadow, then in white
	// on top.
	g.drawString(HelpScreen.mainStrings[2],(2*titleX)/3+2,2+1, Graphics.TOP|Graphics.HCENTER);
	g.setColor(0xffffff);
	g.drawString(HelpScreen.mainStrings[2],(2*titleX)/3,0+1, Graphics.TOP|Graphics.HCENTER);
	}
    else {

        try {
        g.setColor(0x444444);
	g.fillRoundRect(3,26,120,76,8,8);

	g.setColor(0x111111);
	g.fillRoundRect(7,37,110,20,3,3);
	g.setColor(0x888888);
	g.drawRoundRect(3,26,120,76,8,8);
	g.setColor(0x444444);
        g.drawRoundRect(7,37,110,20,3,3);

	g.setColor(0xffffff);
	Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
	String str = "";
	for (int i = 0;i<nameChars.size();i++) {
		str=str+((Character)nameChars.elementAt(i)).charValue();
		}

	// Clearing typing here, during paint, is what ends a multi-tap run after 2000 ms without a
	// key.
	if (lastKeyTime!=null && (new Date()).getTime()-lastKeyTime.getTime()>=2000) {
        		typing = false;
		}

        // Not typing: text left of the cursor, a bar that alternates white and black on each
        // paint, then the rest shifted right past the bar.
        if (!typing) {
            //draw string with a blinking cursor
    	    g.setColor(0xffffff);
            if (cursor>0)
		g.drawSubstring(str,0,cursor,textX, textY, 0);
	    if (blink) g.setColor(0xffffff);
	    else g.setColor(0x000000);
            g.drawString("|",textX+1+f.substringWidth(str,0,cursor), textY, 0);
	    g.setColor(0xffffff);
    	    if (cursor<str.length())
                g.drawSubstring(str,cursor, nameChars.size()-cursor,textX+2+f.substringWidth(str,0,cursor)+f.substringWidth("|",0,1), textY, 0);
            }
        else {
            //draw string with the last typed char highlighted
    	    g.setColor(0xffffff);
            if (cursor>0)
		g.drawSubstring(str,0,cursor,textX, textY, 0);
	    if (blink) g.setColor(0xffffff);
	    else g.setColor(0x000000);
	    // The last typed char, at cursor-1, gets a filled box with its letter in the opposite
	    // colour, and both swap on each paint.
	    g.fillRect(textX+f.substringWidth(str,0,(cursor-1))-1, textY-1, f.substringWidth(str,(cursor-1),1)+1, f.getHeight());
	    if (!blink) g.setColor(0xffffff);
	    else g.setColor(0x000000);
            g.drawSubstring(str,cursor-1, 1,textX+f.substringWidth(str,0,(cursor-1)), textY, 0);
	    g.setColor(0xffffff);
    	    if (cursor<str.length())
                g.drawSubstring(str,cursor, str.length()-cursor,textX+2+f.substringWidth(str,0,cursor), textY, 0);
	    }
	}
	catch (Exception ex) {}

	    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.setColor(0x888888);
    	    // Shows the current case with a grey shadow 2 pixels right and down.
    	    g.drawString((caseMode==0)?"abc":((caseMode==1)?"ABC":"Abc"),textX+2+2,textY+3+23, Graphics.TOP|Graphics.LEFT);
	    g.setColor(0xeeeeee);
    	    g.drawString((caseMode==0)?"abc":((caseMode==1)?"ABC":"Abc"),textX+2,textY+1+23, Graphics.TOP|Graphics.LEFT);

	    // Flipped once per paint; this drives both the cursor bar and the highlight.
	    blink = !blink;
    }

    }




}
