/*
 * Runs the game application: the constructor reads JAD properties into statics, builds LevelData
 * and loads its settings, heights, slopes and start points, then shows the main menu on a shared
 * GameCanvas. changeScreen swaps screens by id and queues them on that canvas, with
 * setLevelOptions supplying what the result screen needs. A ScoreClient, created only when a
 * property allows it, handles login, registration and score submission, while insertHighScore
 * keeps the local top-five list held in LevelData.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MMMIDlet extends MIDlet implements CommandListener {

    public static String version = "1.1";
    public static boolean defaultSound = false;
    public static boolean cheatMode = false;
    public static String  legalPrefix;
    public static boolean englishOnly = false;
    public static boolean cacheLevelImages = true;
    public LevelData levels;
    public static Image titleImage = null;
    public static Image selectorImage = null;
    public static Image firstLogoImage = null;
    public static Image secondLogoImage = null;
    public static Image thirdLogoImage = null;
    public static Image buttonImage = null;
    public static Image dotImage = null;
    public static Image arrowImage = null;
    public static Image marbleImage = null;
    public static Image orbiterImage = null;
    public static Image bridgesImage = null;
    public static Image munchersImage = null;
    public static Image numberFontImage = null;
    public static Image waveImage = null;
    public static Image level0Image = null;
    public static Image level1Image = null;
    public static Image level2Image = null;
    private Display display;
    /**
     * Stays null unless initServer found GPS-P-FLAG set to TRUE.
     */
    public ScoreClient client = null;
    /**
     * Set by initServer from client.connect(); each server method checks it first.
     */
    private boolean gpsEnabled = false;
    public boolean loggedIn = false;
    public String playerName;
    public boolean menuActive;
    private GameCanvas gameCanvas;
    private Screen currentScreen;
    private MenuCanvas mainMenu;
    private BallMazeGame gameScreen;
    public int baseScore = 0;
    public int fallCount = 0;
    public int bonusSeconds = 0;
    private int selectedLevelNumber;
    private boolean gameCompleted;
    /**
     * submitScore reports the time elapsed since this value, in milliseconds.
     */
    public long startTime;

    public MMMIDlet() {
        version = getAppProperty("MIDlet-Version");
        // Must be set before new LevelData(), whose constructor copies it into soundOn.
        defaultSound = "ON".equals(getAppProperty("Default-Sound"));
        // Cheat mode needs both properties.
        cheatMode = "ON".equals(getAppProperty("MIDlet-Cheat")) && "TRUE".equals(getAppProperty("GPS-T-FLAG"));
        // Lower-cased Legal-Text plus "_", e.g. "EU" gives "eu_"; LevelData.getText puts it after
        // /text/ for legal keys.
        legalPrefix = new StringBuffer().append(getAppProperty("Legal-Text").trim().toLowerCase()).append("_").toString();
        englishOnly = "ON".equals(getAppProperty("English-Only"));
        levels = new LevelData();
        
        // Values outside 0 to 100 are ignored by setVolume, which keeps 80.
        levels.setVolume(Integer.parseInt(getAppProperty("AUDIO-VOLUME")));
                
          // Settings load first so setLanguage fills the string table before any screen is built.
          levels.loadSettings();
          display = Display.getDisplay(this);
           levels.loadHeights();
            levels.loadSlopes();
        levels.loadStartPoints();
        gameScreen = new BallMazeGame();
        gameCanvas = new GameCanvas(this);
        mainMenu = new MenuCanvas();
        mainMenu.setHasSave(true);
        currentScreen = mainMenu;
        currentScreen.setup(gameCanvas);
        gameCanvas.show(currentScreen);
        display.setCurrent(gameCanvas);
        menuActive = true;
    }

    public void changeScreen(int screenId, int mode) {
        currentScreen = null;

        // Ids 0 (menu), 5 (game) and 6 (result) are handled; any other id ends the application.
        switch (screenId) {
            
            case 0:
                mainMenu.setHasSave(menuActive);
                currentScreen = mainMenu;
                break;

            case 5:
                currentScreen = gameScreen;
                menuActive = false;
                break;
            case 6:
                // Built from the values last passed to setLevelOptions, so that call must come
                // first.
                currentScreen = new ResultScreen(selectedLevelNumber, gameCompleted);
                break;
            default:
                notifyDestroyed();
                return;
        }
        // -1 keeps the screen's current mode
        if (mode != -1) {
            currentScreen.setMode(mode);
        }
        currentScreen.setup(gameCanvas);
        gameCanvas.queueScreen(currentScreen);
    }
    public void setLevelOptions(int num, boolean completed){
        selectedLevelNumber = num;
        gameCompleted = completed;
    }
    public boolean isGpsEnabled(){
        return gpsEnabled;    
        }
    public void destroyApp(boolean unconditional) {
        gameCanvas.requestExit();
        if(client!= null){
            client.close();
        }
        notifyDestroyed();
	
    }
    
    public void pauseApp() {

    }

   
    public void prepareGame() {
        initServer();
    }
    public void commandAction(Command command, Displayable disp) {
    }
   
    public void quit() {
	
    	// Syncs with the server only when a client exists and is logged in, then saves settings
    	// before exiting.
    	if ((client != null)&&(loggedIn))
    	    checkServer();                         	
        levels.saveSettings();
        destroyApp(true);
    }

      public String loginAndFetchScores(String name, String passwd, Vector v, boolean loggingIn)
        {
  				    		         		             	           
        Vector scores = null;
        int i = 0;               
        String score;		
        try{
        // Runs only when not yet logged in and the server is enabled; otherwise null is returned
        // at once. Fetched scores are appended to v and padded with "abc:---" up to five; an empty
        // list returns "Server Busy" before any login.
        if(!loggedIn&&gpsEnabled)        
        { 
        Hashtable data = client.fetchHighScores(name,"MarbleMadness","1.1");
        scores = (Vector)data.get("hs");
        if(scores!= null){
            if(scores.size() < 1)
           return "Server Busy";
       for(Enumeration e = scores.elements(); e.hasMoreElements(); ++i){
        score =(String)e.nextElement();
        v.addElement(score);
       }
       // pad the list to five entries
       if(i<5){
       for(;i<5;i++)
           v.addElement("abc:---");
       }
        }
      // loggingIn picks login over register; on success playerName becomes name, and failure
      // returns a message.
      if(loggingIn){
        loggedIn = client.login(name, passwd);
          if(!loggedIn)
             return "Invalid login";
        }
         else{
        loggedIn = client.register(name, passwd);
          if(!loggedIn)
           return "Registration Failed";
            } 
          playerName=name;   
      }
      return null; 
        }
        catch(ServerException se){
	    return se.getMessage();
	}
 
        }
        /**
         * Resets gpsEnabled, then enables it only if GPS-P-FLAG is TRUE and connect succeeds.
         * Returns null, or an exception message.
         */
        public String initServer()
        {
        gpsEnabled=false;
        String gpsFlag = null;
        try {
            gpsFlag = getAppProperty("GPS-P-FLAG");
        } catch (NullPointerException ne) {
            return null;

        }
        try {
            if ((gpsFlag != null) && gpsFlag.equals("TRUE")) {
                client = new ScoreClient(this, false);
                if (client != null) {
                    gpsEnabled = client.connect();
                    System.gc();
                }



            }
            return null;

        } catch (Exception e)
         {
            return e.getMessage();
        }
    }
      public String checkServer()
        {
                if(gpsEnabled)
        {
                  
                try
        {
            
        }
         catch(Exception e)
        {
        return e.getMessage();
        }
        
            }
            return null;
        }
     /**
      * When enabled, appends the entries returned for the score to v, then reports level, level
      * number, elapsed time and score. Returns null or the exception message.
      */
     public String submitScore(int score,String levelName, Vector v)
        {

        try{
                 if(gpsEnabled){
                      Enumeration e = client.submitScore("MarbleMadness",score,levelName).elements();
                     while(e.hasMoreElements())
		        { 
		    	    v.addElement(e.nextElement());
		         }
                    client.sendGameInfo("MarbleMadness",levelName,selectedLevelNumber,(int)(System.currentTimeMillis()-startTime),score,startTime);
                    
                 }
            
	
        return null;
        }catch(Exception e){
	    return e.getMessage();
	}
	       
        }

    /**
     * Keeps five entries ordered best first. The first entry with a lower score is replaced and
     * each later entry moves down one, dropping the last; "---" counts as -1, equal scores do not
     * displace and empty strings are skipped. Example: 500, 300, ---, ---, --- with 400 gives 500,
     * 400, 300, ---, ---.
     */
    public void insertHighScore(String userName, int score)
    {
        int i, highScore;
        boolean lastHigh = false;
        String temp = "abc:---";
        String entry, t;
        for(i = 0; i < 5; i++){
            entry = levels.highScores[i];
            if(lastHigh){
                // shift the remaining entries down by one
                t = levels.highScores[i];
                levels.highScores[i] = temp;
                temp = t;
            }
            else{
                if(entry.length() > 0){
                    entry.substring(0,entry.indexOf(':'));                  
                    if(!entry.substring(entry.lastIndexOf(':')+1).equals("---")){
					    // The score is the text after the last colon, as a user name may hold ':'.
					    highScore = Integer.parseInt(entry.substring(entry.lastIndexOf(':')+1));
					}
					else{
					    highScore = -1;
					}
					
					if(score > highScore){
					    temp = entry;
					    entry = new StringBuffer().append(userName).append(":").append(score).toString();
					    levels.highScores[i] = entry;
					    lastHigh = true;
					}
                }
            }
        }
    }
    /**
     * Sets up the display state, then initServer runs each time the application manager starts or
     * resumes the MIDlet.
     */
    public void startApp() {       
	AppState.initDisplay(this);
        this.prepareGame();
    }
 

}
