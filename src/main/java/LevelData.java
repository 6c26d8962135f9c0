/*
 * Loads per-level terrain data (tile heights, slope codes, per-pixel heights and start surfaces)
 * from JAR resources, keeps localized strings and settings in a record store, and plays level
 * music. The load methods fill three sets of arrays, one per level, and setLevel then points the
 * current fields at one set so the getters index a single level. The read helpers also overwrite
 * levelNumber, so setLevel must run after loading and before any lookup. Tile getters map an (x,
 * y) point into a staggered layout of 21 entries per row and return 0 for anything out of range.
 * Fixed-point sin and cos use a table scaled so the peak is 2048.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class LevelData {
 
    /**
     * Indexed in half-degree steps from 0 (index 0) to 90 degrees (index 180); sin folds every
     * angle into this range.
     */
    public static final short[] sineTable = {0, 18, 36, 54, 71, 89, 107, 125, 143, 161, 178, 196, 214, 232, 250, 267, 285, 303, 320, 338, 356, 373, 391, 408, 426, 443, 461, 478, 495, 513, 530, 547, 565, 582, 599, 616, 633, 650, 667, 684, 700, 717, 734, 751, 767, 784, 800, 817, 833, 849, 866, 882, 898, 914, 930, 946, 961, 977, 993, 1008, 1024, 1039, 1055, 1070, 1085, 1100, 1115, 1130, 1145, 1160, 1175, 1189, 1204, 1218, 1233, 1247, 1261, 1275, 1289, 1303, 1316, 1330, 1344, 1357, 1370, 1384, 1397, 1410, 1423, 1435, 1448, 1461, 1473, 1486, 1498, 1510, 1522, 1534, 1546, 1557, 1569, 1580, 1592, 1603, 1614, 1625, 1636, 1646, 1657, 1667, 1678, 1688, 1698, 1708, 1718, 1727, 1737, 1746, 1755, 1765, 1774, 1782, 1791, 1800, 1808, 1817, 1825, 1833, 1841, 1848, 1856, 1864, 1871, 1878, 1885, 1892, 1899, 1905, 1912, 1918, 1924, 1931, 1936, 1942, 1948, 1953, 1959, 1964, 1969, 1974, 1978, 1983, 1987, 1991, 1996, 1999, 2003, 2007, 2010, 2014, 2017, 2020, 2023, 2026, 2028, 2030, 2033, 2035, 2037, 2039, 2040, 2042, 2043, 2044, 2045, 2046, 2047, 2047, 2048, 2048, 2048};
        
	// coordinate height maps of the current level
	private byte[] heights = null;
	private byte[] slopes = null; // direction and steepness of slopes
	private byte[] pixelHeights = null; // height of each pixel
	private TileBounds[] zones = null; // positions & size of start surfaces for the current level
	// level data
	private byte[] heights0 = null;
	private byte[] slopes0 = null; 
	private byte[] pixels0 = null;
	private TileBounds[] zones0 = null;
	private byte[] heights1 = null;
	private byte[] slopes1 = null;	
	private byte[] pixels1 = null;
	private TileBounds[] zones1 = null;
	private byte[] heights2 = null;
	private byte[] slopes2 = null;	
	private byte[] pixels2 = null;
	private TileBounds[] zones2 = null;
        /**
         * Start surface chosen by findZone; it stays null until a position falls inside one, and
         * while null updateCurrentZone returns false.
         */
        private TileBounds currentZone = null;
	private Player music = null;
	/**
	 * Selects which array bound the getters check; the read helpers set it to the level being
	 * loaded, so after loading it holds the last level read until setLevel changes it.
	 */
	private int levelNumber = 0;	
	// Strings
	private Vector strings;
        /**
         * Five "name:score" entries, best first, where a score of "---" marks an empty slot; they
         * are stored as records 4 to 8.
         */
        public String[] highScores;
	// Settings
	public boolean soundOn;
	public int language;
	public String playerName;
	/**
	 * True when the record store was absent at load time; it makes saveSettings add records
	 * instead of overwriting them.
	 */
	private boolean firstRun;
        /**
         * Playback level from 0 to 100, handed to the player's VolumeControl.
         */
        private int volume;
	private RecordStore store = null;

        
    /**
     * Sets the defaults kept when no store exists; soundOn copies MMMIDlet.defaultSound, so that
     * static must be assigned before this runs.
     */
    public LevelData()
    {      
        strings = new Vector();
         strings.setSize(60);
        highScores = new String[5];
         for(int i = 0; i < 5; i++)
        highScores [i] = "abc:---";
       soundOn = MMMIDlet.defaultSound;
        language = 0;
        playerName = "";
        firstRun = false;
        volume = 80;
        
    }
    /**
     * Values outside 0 to 100 are ignored and the previous volume stays.
     */
    public void setVolume(int volume){
        if(volume >= 0 && volume <= 100)
	    this.volume = volume;
        }
     public static Random random = new Random();
    /**
     * Returns 0 to limit-1: the remainder keeps the sign of nextInt, so abs folds it back, e.g.
     * nextInt -7 with limit 5 gives -2 and then 2. A limit of 0 throws ArithmeticException.
     */
    public static int randomInt( int limit ) {
        return Math.abs( random.nextInt() %limit );
    }
    // loads app settings from the "mm_properties" recordstore
    public void loadSettings() {
        // Record ids are fixed: 1 sound, 2 language, 3 player name, 4 to 8 high scores, matching
        // the order saveSettings adds them.
        byte[] buffer;
        int i, j;
	try {
	// existing store
	store = RecordStore.openRecordStore("mm_properties", false);
	// sound [1]
	buffer = store.getRecord(1);
	if(buffer != null) {
	    // Only a stored 1 means sound on; any other byte turns it off.
	    if(buffer[0] == 1) soundOn = true;
	    else soundOn = false;
	}		
	// language [2]
	buffer = store.getRecord(2);
	if(buffer != null) {
	    language = buffer[0];
	    // Setting the language also reloads the string table, so the strings match the stored
	    // language.
	    setLanguage(language);
	}
	else
	    language = 0;
	// player [3]
	buffer = store.getRecord(3);
        if(buffer != null) playerName = new String(buffer);
	// high scores [4-8]
	for(i = 0, j = 4; i < 5; i++)
	{
	    buffer = store.getRecord(j++);
	    if(buffer != null)	 highScores[i] = new String(buffer);			
	}
	store.closeRecordStore();
	}
	catch(RecordStoreNotFoundException rsnfe) {
	firstRun = true; // create it as soon as saveSettings() is called
	language = 0;
	setLanguage(language);
	}
	catch(Exception e) {}
    }
    // creates new store, or updates existing
    public void saveSettings() {
	// One reusable byte buffer for the two single-byte records.
	byte[] buffer = new byte[1];	
	try {
	    store=RecordStore.openRecordStore("mm_properties", true);
	    // sound [1]
	    if(soundOn == true) buffer[0] = 1;
	    else buffer[0] = 0;
	    // In a new store addRecord hands out ids in call order starting at 1, so the order of
	    // these writes is what places them on the ids 1 to 8 that loadSettings reads.
	    if(firstRun == true)	store.addRecord(buffer,0,1);
	    else store.setRecord(1,buffer,0,1);
	    // language [2]
	    buffer[0] = (byte)language;
	    if(firstRun == true)
		store.addRecord(buffer,0,1);
	    else store.setRecord(2,buffer,0,1);
	    // player [3]
	    if(firstRun == true)
		store.addRecord(playerName.getBytes(),0,playerName.length());
	    else store.setRecord(3,playerName.getBytes(),0,playerName.length());
	    // high scores
	    for(int i = 0; i < 5; i++) {
		if(firstRun == true)
		    store.addRecord(highScores[i].getBytes(),0,highScores[i].length());
		else store.setRecord(i+4,highScores[i].getBytes(),0,highScores[i].length());
	    }
	    store.closeRecordStore();
	    // the records exist now, so later saves overwrite them
	    firstRun = false;
	}	
	catch (Exception e) {
            e.printStackTrace();
        }
    }
    // return the height of the requested tile point, 0 when out of range
    public int getPointHeight(int x, int y) {
	int index, height = 0;
	try {
        	// Even x+y uses (x+20-y)/2 and odd uses (x-y+19)/2 as the column, then (x+y-20)*21
        	// adds the row. For x=10, y=10 this gives 10; for x=11, y=10 it gives 10+21=31.
        	index = (x + y) & 1;
        	if(index == 0) {
           	 	index = (x + 20 - y) / 2;
       		 }
        	else {
            		index = (x - y + 19) / 2;
       		}
		index += (x + y - 20) * 21;
		// Each level's bound equals the length of its height array, so a point off the map, or a
		// level other than 0 to 2, leaves height 0.
		if((heights != null && index < 2919 && index > -1 && levelNumber == 0)
			|| (heights != null && index < 4620 && index > -1 && levelNumber == 1)
			|| (heights != null && index < 4116 && index > -1 && levelNumber == 2) ) {
                    	// Bytes are signed in Java, so a stored -56 is read back as 200, giving
                    	// heights from 0 to 255.
                    	if(heights[index] < 0)
                        	height = 256 + heights[index];
                    	else height = heights[index];
        	}
	}
	catch(Exception e) {
	    // The exception is only printed; the method still returns 0.
	    System.out.println("getPointHeight: x="+x+" y="+y+" : "+e);
	}	
	return height;	
    }
 // return the height of the requested pixel, 0 when out of range
    public int getPixelHeight(int x, int y) {
	int index, height = 0;
        try{
            // Pixel columns start 12 to the right of the given x, so x=20 becomes column 8.
            x = x-12;       
              // Width 144 and the row count per level match the sizes allocated in loadMaps.
              int sx = 144, sy;
              if(levelNumber == 0 )
                  sy = 296;
              else if(levelNumber == 1)
                  sy = 578;
              else if(levelNumber == 2)
                  sy = 525;
              else sy = 0;
            if((pixelHeights != null && x < sx && x >= 0 && y < sy && y >= 0))
            { 
                // Row-major index: x=20, y=2 gives column 8 and index 2*144+8=296.
                index = y*sx + x;
                if(pixelHeights[index] < 0)
                    height = 256 + pixelHeights[index];
                else height = pixelHeights[index];
        }
	}
	catch(Exception e) {
	    System.out.println("getPixelHeight: x="+x+" y="+y+" : "+e);
	}	
	return height;
	
    }

    // return the slope y of the requested point on the current level
  	public int getSlopeY(int x, int y) {
		int index, temp = 0, slope = 0;
	try{
		// Without loaded slopes the result stays 0.
		if(slopes != null) {
			index = (x + y) & 1;
			if(index == 0) {
				index = (x + 20 - y) / 2;
			}
			else {
				index = (x - y + 19) / 2;
			}
			index += (x + y - 20) * 21;
			if((heights != null && index < 2919 && index > -1 && levelNumber == 0)
				|| (heights != null && index < 4620 && index > -1 && levelNumber == 1)
				|| (heights != null && index < 4116 && index > -1 && levelNumber == 2) ) {
                    		if(slopes[index] < 0)
					temp = 256 + slopes[index];
				else temp = slopes[index];
			}
			// Bits 4 to 6 hold the y magnitude and bit 7 its sign: a stored 179 (binary 10110011)
			// gives 179>>4=11, 11&7=3, and bit 7 set makes it -3. Out-of-range points keep temp 0
			// and give 0.
			slope = temp>>4 ;
			slope &= 7;
			if((temp & 128) == 128) slope = -slope;
		}
	}
	catch(Exception e) {
	    System.out.println("getSlopeY: x="+x+" y="+y+" : "+e);
	}	
		
		return slope;
	}
	
	// return the slopes x of the requested point on the current level
	public int getSlopeX(int x, int y) {
		int index, temp = 0, slope = 0;
	try{	
		if(slopes != null) {
			index = (x + y) & 1;
			if(index == 0) {
				index = (x + 20 - y) / 2;
			}
			else {
				index = (x - y + 19) / 2;
			}
			index += (x + y - 20) * 21;
			if((heights != null && index < 2919 && index > -1 && levelNumber == 0)
				|| (heights != null && index < 4620 && index > -1 && levelNumber == 1)
				|| (heights != null && index < 4116 && index > -1 && levelNumber == 2) ) {
                    		if(slopes[index] < 0)
					temp = 256 + slopes[index];
				else temp = slopes[index];
			}
			// Bits 0 to 2 hold the x magnitude and bit 3 its sign: 179 gives 179&7=3, and bit 3
			// clear keeps it +3.
			slope = temp & 7;
			if((temp & 8) == 8) slope = -slope;
		}
	}
	catch(Exception e) {
	    System.out.println("getSlopeX: x="+x+" y="+y+" : "+e);
	}
		
		return slope;
	}
    // this method sets the data for the current level
    public void setLevel(int level) {
        // A level outside 0 to 2 changes only levelNumber, so the getters fail their bound checks
        // and return 0 while the arrays stay as before.
        levelNumber = level;
	switch(level) {
	    case 0:
		    pixelHeights = pixels0;
		    heights = heights0;
		    slopes = slopes0;
		    zones = zones0;
		    break;
	    case 1:
		     pixelHeights = pixels1;
		     heights = heights1;
		     slopes = slopes1;
		     zones = zones1;
		    break;
	    case 2:
		     pixelHeights = pixels2;
		     heights = heights2;
		     slopes = slopes2;
		     zones = zones2;
		    break;
	}	
    }
            
    

    /**
     * Per-pixel maps are 144 bytes wide with 296, 578 and 525 rows for levels 0, 1 and 2; these
     * sizes must match the bounds in getPixelHeight.
     */
    public void loadMaps() {         
        pixels0= new byte[144*296];    
        pixels1=new byte[144*578];
        pixels2= new byte[144*525];
        readMapFile(pixels0, 0);
        readMapFile(pixels1, 1);
        readMapFile(pixels2, 2);
    }
    private void readMapFile(byte[] data, int level) 
    {
        InputStream stream = null;
        int size = 0;
        levelNumber = level;
        try {
            if (level == 0) {
                size = 144 * 296;
            } else if (level == 1) {
                size = 144 * 578;
            } else if (level == 2) {
                   size = 525 * 144;         
            }
            // The resource name comes from the level, e.g. /levels/level1.zbuf; a missing resource
            // leaves the array as allocated.
            stream = this.getClass().getResourceAsStream("/levels/level" + level + ".zbuf");
	    if(stream != null)
	    {
		stream.read(data, 0, size);
		stream.close();
	    }
        } catch (Exception e) {
            e.printStackTrace();
        }      
    }
    // loads the height arrays from JAR
    public void loadHeights() {
      // Sizes must match the per-level bounds in getPointHeight, getSlopeX and getSlopeY.
      heights0 = new byte[2919];
      heights1= new byte[4620];
      heights2 = new byte[4116];
      readHeightFile(heights0, 0);
      readHeightFile(heights1, 1);
      readHeightFile(heights2, 2);
    }

    private void readHeightFile(byte[] data, int level) {
        InputStream stream = null;
        int size = 0;
        levelNumber = level;
        try {
            if (level == 0) {
                size = 2919;
            } else if (level == 1) {
                size = 4620;
            } else if (level == 2) {
                   size = 4116;         
            }
        stream = this.getClass().getResourceAsStream("/levels/level" + level + ".height");
	    if(stream != null)
	    {
		stream.read(data, 0, size);
		stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }    
    }
            
    // load the slopes arrays from JAR
    public void loadSlopes() {
	// Same sizes as the height arrays, because both are indexed by the same tile formula.
	slopes0 = new byte[2919];
	slopes1 = new byte[4620];
	slopes2 = new byte[4116];
	readSlopeFile(slopes0, 0);
	readSlopeFile(slopes1, 1);
	readSlopeFile(slopes2, 2);
    }

    private void readSlopeFile(byte[] data, int level) {
        InputStream stream = null;
        int size = 0;
        levelNumber = level;
        try {
            if (level == 0) {
                size = 2919;
            } else if (level == 1) {
                size = 4620;
            } else if (level == 2) {
                   size = 4116;         
            }
            stream = this.getClass().getResourceAsStream("/levels/level" + level + ".slope");
	    if(stream != null)
	    {
		stream.read(data, 0, size);
		stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // this method returns multilanguage text strings
    public String getText(String key) {
        // Keys starting with "legal" use /text/ plus MMMIDlet.legalPrefix; other keys use a
        // per-language prefix, except language 0, which keeps the legal prefix. For language 2 and
        // key "help" the path is /text/french_help.
        InputStream stream = null;        
        StringBuffer sb = new StringBuffer();        
        int index = 0;
        String languagePrefix = new StringBuffer().append("/text/").append(MMMIDlet.legalPrefix).toString();
        if (!key.startsWith("legal")) {

        switch (language) {
            case 1:                
                languagePrefix = "/text/english_";
              break;
            case 2:
                languagePrefix = "/text/french_";
                break;
            case 3:
                languagePrefix = "/text/german_";
                break;
            case 4:
                languagePrefix = "/text/italian_";
                break;
            case 5:
                languagePrefix = "/text/spanish_";
                break;
        }
        }
        
        try {
            stream = this.getClass().getResourceAsStream(languagePrefix + key);
            if (stream != null) {
                // Each byte becomes one char, so the file is read as a one-byte encoding; a
                // missing resource gives an empty string.
                while (index != -1) {
                    index = stream.read();                    
                    if (index != -1)
                        sb.append((char) index);                    
                }
                stream.close();
            }

        } catch (Exception e) {
            e.printStackTrace();            
        }        
        return sb.toString();
    }
 
 // reads start surface info for all levels from JAR
    public void loadStartPoints() {
	readStartPoints(0);
	readStartPoints(1);
	readStartPoints(2);
    }
    
    /**
     * Each .start resource holds a count byte read as unsigned, then six bytes per start surface,
     * passed in order to TileBounds.
     */
    private void readStartPoints(int level) {
	InputStream stream = null;        
        int size = 0;
	byte[] temp = new byte[6];
        levelNumber = level;
	TileBounds[] zones = null;	
        try {
   	    stream = this.getClass().getResourceAsStream("/levels/level"+level+".start");
		// A missing resource returns early and leaves that level's zones null.
		if(stream == null) return;
		if(stream.read(temp, 0, 1) == 1) {
		    if(temp[0] < 0) size = 256 + temp[0];
		    else size = temp[0];
		    // Assigns the new array to both the level field and the local, so the loop fills the
		    // stored array.
		    if(level == 0) zones = zones0 = new TileBounds[size];
		    else if(level == 1) zones = zones1 = new TileBounds[size];
		    else if(level == 2) zones = zones2 = new TileBounds[size];
		    for(int i = 0; i < size; i++)
		    {
			stream.read(temp, 0, 6);
			zones[i] = new TileBounds(temp[0], temp[1], temp[2],
				 temp[3], temp[4], temp[5]);
		    }
		}
		stream.close();
	} catch(Exception e) {
	    e.printStackTrace();
	}
    }

	// selects the start surface of the current level that contains the position
	public void findZone(Position pos) {
	    int i;
            int size;
            // zones must have been set by setLevel after loadStartPoints; if it is null this
            // throws NullPointerException.
            size = zones.length;
		for(i = 0; i < size; i++) {
		    // The previous position is shifted right by 6 (divided by 64) before the bounds test;
		    // the first match wins, and with none currentZone keeps its earlier value.
		    if(zones[i] != null && zones[i].contains(pos.prevX >> 6 , pos.prevY >> 6)){
		        currentZone = zones[i];
                        break;
                        }
		}
	}

    /**
     * Returns false until findZone has found a surface; otherwise toPixels is applied to pos and
     * true returned.
     */
    public boolean updateCurrentZone( Position pos ) {
         if(currentZone==null) return false;
         currentZone.toPixels(pos);
         return true;
    }
	// sine of an angle given in tenths of a degree, scaled so that 90 degrees gives 2048
	public static int sin(int degree) {
		// Input is in tenths of a degree: sin(455) sets remainder, reduces to 45 degrees, index
		// 90, then 91 for 45.5 degrees. sin(1200) gives index 240, folded to 120, i.e. 60 degrees.
		// sin(-300) becomes 330, index 300 folded to 60, returned negative.
		int remainder = 0;
		// a trailing 5 selects the half-degree table entry
		if(degree % 10 == 5) remainder = 1;
		// cut last digit; this gives whole degrees
		degree /= 10;
		// bring negative angles into the positive range
		if(degree < 0)  degree += -degree / 360 * 360 + 360;
		degree = degree % 360;	
		// table index in half degrees within one half-turn
		int index = degree % 180 * 2;
		// Account for the remainder
		if(remainder == 1) index++;
		// Symmetry about 90 degrees
		if(index > 180) index = 360 - index;
		// negative in the second half-turn
		if(degree > 179) return -sineTable[index];
		// Return positive sine
		else
		return sineTable[index];
	}
	
	      
   	
	// cosine via a 90 degree shift of the sine
	public static int cos(int degree) {
		// Adds 900 tenths, i.e. 90 degrees: cos(0) is sin(900), which gives index 180 and 2048.
		return sin(degree + 900);
    }
    
    // this method manages the Sound subsystem
    public void playLevelMusic( int level )
	{
            // The previous player is released before a new one is made.
            releaseMusic();
        if(soundOn) {
        try{
            switch(level) {
                case 0:
                    music = Manager.createPlayer(getClass().getResourceAsStream("/sounds/level0.mid"), "audio/midi" );
                     break;
                case 1:
                    music = Manager.createPlayer( getClass().getResourceAsStream("/sounds/level1.mid"), "audio/midi" );
                     break;
                case 2:
                    music = Manager.createPlayer(getClass().getResourceAsStream("/sounds/level2.mid"), "audio/midi" );
                 break;
            }

            // realize then prefetch leaves the player PREFETCHED but not started, and resumeMusic
            // starts it; a loop count of -1 repeats the track until stopped.
            music.realize();
            music.prefetch();
            music.setLoopCount( -1 );
            ((VolumeControl)music.getControl("VolumeControl")).setLevel( volume );
                }
                catch( Exception e ) {
                e.printStackTrace();
            }
        }
    }
    public void stopMusic()
    {
        try {
            if (soundOn && music != null) {
                // Only a STARTED player is stopped; other states are left as they are.
                if (music.getState() == Player.STARTED) {
                    music.stop();
                }
            }
        } catch (Exception e) { /* catch stop on unplayed player */
        }
    }

    public void resumeMusic()
    {
         try {
            if (soundOn && music != null) {
                // stop() leaves a player PREFETCHED, so this restarts a stopped track. After
                // releaseMusic closes it, no player is left to start.
                if (music.getState() == Player.PREFETCHED) {
                    music.start();
                }
            }
        } catch (Exception e) { /* catch start on unrealized player */
        }
    }

    public void releaseMusic()
     {
        // The player is only released while sound is on.
        if(soundOn) {
        try{
                     if (music != null) {
                          music.stop();
                          music.deallocate();
                          // a closed player frees its stream; the next level makes a new one
                          music.close();
                          music = null;
                        }
              }catch( Exception e ) {
            e.printStackTrace();
        }
        }
	}
	
    /**
     * Languages 0 and 1 both load ENGLISH; if the chosen table does not load, ENGLISH is loaded
     * instead, which is also what any other value ends up with.
     */
    public void setLanguage(int language) {
        boolean result= false;
        switch(language) {
            case 0:
            case 1:
                result = loadStringTable( "ENGLISH" );
            break;
            case 2:
            result = loadStringTable( "FRENCH" );
            break;
            case 3:
            result = loadStringTable( "GERMAN" );
            break;
            case 4:
            result = loadStringTable( "ITALIAN" );
            break;
            case 5:
            result = loadStringTable( "SPANISH" );
         }

        if(!result) {
            loadStringTable( "ENGLISH" );
         }

    }

    /**
     * Replaces the first 'X' in string id with var: "Level X" with "3" gives "Level 3". The string
     * must contain an X, as indexOf -1 makes substring throw.
     */
    public String formatText(int id, String var) {
        String temp = getString(id);
        int i = temp.indexOf('X');
        String begin = temp.substring( 0, i );
        return new StringBuffer().append(begin).append(var).append(temp.substring(i+1)).toString();
    }

    /**
     * id must be below 60, the size set in the constructor.
     */
    public String getString(int id) {
        String temp = (String)strings.elementAt(id);
        if(temp == null) temp = "missing";
        return temp;
    }
    /**
     * Scans strings2.txt for the line [key], then stores each following "index:text" line at that
     * index until the next [ line or end of file. Returns false on a line without a colon or a
     * read error; if the header never appears it still returns true, so setLanguage's fallback
     * does not run.
     */
    private boolean loadStringTable( String key ) {
            // parse the strings to set
            InputStream stream = getClass().getResourceAsStream("/text/strings2.txt" );
            try{
                if (stream != null) {
                    // read a line
                    String line;
                    while ((line = readLine( stream)) != null) {
                        
                        if (line.startsWith("[")) {
                                if (line.equals(new StringBuffer().append("[").append(key).append("]").toString())) {
                                    while (true) {
                                        if ((line = readLine(stream)) == null) {
                                            return true;
                                        }
                                        // Blank lines between entries are skipped.
                                        if ( line.length() < 1) {
                                            continue;
                                        }

                                        // the next section ends this one
                                        if (line.startsWith("[")) {
                                            stream.close();
                                            return true;
                                        }
                                        // entries are "index:text"
                                        int colonPos;

                                        if ((colonPos = line.indexOf(':')) == -1) {
                                            System.out.println("Format error, man...");
                                            return false;
                                        }
                                        // An entry "12:Game Over" stores "Game Over" in slot 12;
                                        // the index must be below 60.
                                        int offSet = Integer.parseInt(line.substring(0, colonPos));
                                        strings.setElementAt(line.substring(colonPos + 1), offSet);
                                    }
                                }
                            }

                       
                    }

                }
         }catch (IOException ioe){
                        ioe.printStackTrace();
                        return false;
                } finally {
                    try {
                        if (stream != null) stream.close();
                    } catch (IOException e) {}
                }

         return true;
 }
    
    /**
     * Collects bytes up to a CR and trims the result; trim also drops the NUL chars past the first
     * 256 spaces. At end of file it returns null when the first char is still a space, i.e.
     * nothing was read for this line.
     */
    private String readLine(InputStream is) throws IOException{
        char [] line = new char[1024];
        int i=0, b;
        boolean got = true;
        for(i = 0; i<256; i++)
            line[i] =' ';
        i=0;
        while(got)
        {
            if((b = is.read() )== -1)
            {
               if(line[0] != ' ')
                    return (new String(line)).trim();
                else
                   return null;

            }
            // CR ends the line and LF is skipped, so CRLF and bare CR endings both work, while a
            // bare LF never ends a line.
            if(b ==13)//CR
            {
	    break;
            }
            else if(b==10)//LF
                continue;
            else{
                line[i] = (char)b;
                ++i;
            }
            }
        return (new String(line)).trim();
    }
    
}
