/*
 * Runs the game's front-end screens as a state machine that is stepped once per frame by update
 * and drawn by drawScreen. mode chooses the work for the next update; most entries set view and
 * then wait in mode 1, where tickTimers copies nextState into mode once timeoutMillis has passed
 * since stateStartTime. Key callbacks usually change nextState and zero timeoutMillis, so the
 * switch happens on the following update. The start-up chain (12, 13, 14, 15, 16, 22, then 3)
 * loads images between screens that each stay up for 2000 ms. Name entry (6, then 18 or 19) leads
 * to a background login (21), which ends in the menu (3) or an error screen (20).
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen that runs the title, splash, legal, menu, options, language, help, credits, high score,
 * name entry and login screens as one state machine. mode is what the next update runs, view is
 * the screen drawScreen paints, and nextState is where mode 1 goes once the timeout expires.
 */
public class MenuCanvas extends Screen {
    // Delimiter around the part of the help text that is followed by the version
    private static String helpDelimiter = "#%%"; 

    // Menu states
    public static final byte exitConfirmState = 31;
    
    /**
     * Page texts for the three timed legal screens; showLegal2 clears legalPage1 and showLegal3
     * clears legalPage2 as each next page is loaded.
     */
    private String legalPage1 = null; 
    private String legalPage2 = null;
    private String legalPage3 = null;
    
    // Time variables
    private long stateStartTime;
    /**
     * -1 means wait for a key with no time limit; 0 means switch on the next tickTimers call; 2000
     * is used for the timed start-up screens. It is measured against stateStartTime.
     */
    private long timeoutMillis;
    /**
     * The mode that tickTimers assigns when the timeout expires. While a screen waits in mode 1 it
     * holds that screen's own number, which is why onKeyRepeated and onKeyPressed dispatch on it.
     */
    private int nextState;
    /**
     * Time the login status text last gained a dot; tickTimers adds one each 250 ms while view is
     * 21.
     */
    private long inputBlinkTime;
    /**
     * Dots shown under the login message; it grows by one each 250 ms and is emptied once it
     * passes 50 characters.
     */
    private String statusText = "";

    /**
     * Left edge of menu text, recomputed as 30 plus getOffsetX in show, drawMenu and
     * drawLanguageSelect; selectors are drawn 20 px to its left.
     */
    public static int menuX = 30;
    
    // Currently highlighted menu entry
    private int selectedIndex = 0;
    
    // Menu parameters
    private boolean needsRedraw;
    /**
     * Set by a successful login thread and cleared by state 10; it chooses the label of the first
     * row of the full menu and whether fire on that row logs in or logs out.
     */
    private boolean continueAvailable = false;
    
    /**
     * Taken from midlet.levels in initTitle; every other state reads strings, settings, the player
     * name and high scores from it.
     */
    private LevelData gameData;
    
    /**
     * Set when a key moves to a screen whose entry case should reset the selection or force a
     * redraw; that entry case clears it, so the reset happens once per arrival.
     */
    private boolean transitionPending = false;
    /**
     * True only after initTitle sends a player with no language to the language screen; there it
     * makes fire continue to the start-up chain (12) and -7 quit. showFirstLogo clears it.
     */
    private boolean firstRun = false;
    
    /**
     * Ten-slot name buffer where spaces mark unused slots; advanceCursor and retreatCursor keep
     * the filled slots contiguous from index 0, so trim gives the typed name.
     */
    private char[] nameChars;
    private int nameCursor;
    /**
     * Eight-slot buffer for the second entry field, edited like nameChars and shown through
     * getMaskedName.
     */
    private char[] initialsChars;
    private int initialsCursor;
    
    /**
     * Toggled every 250 ms by tickTimers while view is 18 or 19; the entry screens pass a cursor
     * position to drawLine only while blinkOn is true.
     */
    private long blinkTimestamp;
    private boolean blinkOn;
    /**
     * Result of midlet.loginAndFetchScores, written by the login thread; null means success, and
     * drawNetworkError shows a non-null value.
     */
    private String errorMessage;
    /**
     * Passed to loginAndFetchScores; handleNameKey sets it from the action row chosen with fire.
     */
    private boolean autoLogin;
    /**
     * Chooses between screen 18 and screen 19 and the row rules in handleNameKey; startNameEntry
     * sets it from whether a player name is stored, and choosing the last row on screen 19 sets
     * it.
     */
    private boolean newUser = false;
    /**
     * X where the typed name starts, menuX plus the width of string 19; the draw routines add 5
     * px. initialsX works the same with string 20.
     */
    private int nameX;
    private int initialsX;

    /**
     * Read once by initTitle: when false the game goes straight to the menu, skipping language
     * selection and the start-up chain.
     */
    private boolean hasSave;

    /**
     * Returned by isFinished; cleared when leaving for state 9 and while the login thread runs.
     */
    private boolean disposable = true;

    /**
     * Must be called before the first update runs mode 0, because initTitle is the only reader.
     */
    public void setHasSave(boolean hasSave)
    {
        this.hasSave = hasSave;
    }
    
    /**
     * Called once per frame: it runs the entry or timer work for mode, then always calls
     * drawScreen, so a view set here is painted on the same frame.
     */
    public void update() 
    {   
        // Most cases are one-shot entries. They set view, then park in mode 1 with nextState
        // pointing back at themselves and timeoutMillis -1. Key handlers change nextState and zero
        // the timeout, so tickTimers moves mode there on the next update.
        switch (mode) {
        // initTitle sets mode directly to 5, 12 or 3, so the chosen state runs on the next update
        // without going through the timer.
        case 0:
            this.initTitle();
            break;
            
        case 1:   //if enough time has passed, move to new state.
            // Only the timers run here; input and the background thread move the state by writing
            // nextState and timeoutMillis.
            tickTimers();
            break;
            
        // Main menu entry. It also runs again after each key on the menu, because onKeyPressed
        // zeroes the timeout while nextState is still 3; dropping the already-null logo references
        // again changes nothing.
        case 3:
            // Release the splash screen images
            MMMIDlet.firstLogoImage = null;
            MMMIDlet.thirdLogoImage = null;
            MMMIDlet.secondLogoImage = null;
            System.gc();
            
            mode = 1;
            timeoutMillis = -1;
            nextState = 3;
            view = 3;
            // drawMenu only paints when this flag is set, so each arrival forces a full repaint.
            needsRedraw = true;
            // The selection is reset to the top row only when arriving from another screen, not
            // when the entry reruns after a cursor move.
            if ( transitionPending )
            {
                transitionPending = false;
                selectedIndex = 0;
            }
            break;
            
        // Options entry. needsRedraw is not needed because drawOptions paints every frame.
        case 4:
            mode = 1;
            timeoutMillis = -1;
            nextState = 4;
            view = 4;
            if (transitionPending) {
                transitionPending = false;
                // With englishOnly the language row is hidden, so the cursor starts on row 1.
                if ( MMMIDlet.englishOnly )
                    selectedIndex = 1;
                else
                    selectedIndex = 0;
            }
            break;
        
        // Language entry; the cursor is placed on the stored language only when arriving, so up
        // and down presses, which rerun this case, keep their position.
        case 5:  
            mode = 1;
            timeoutMillis = -1;
            nextState = 5;
            view = 5;
            if ( transitionPending )
            {
                transitionPending = false;
                
                // This is the inverse of handleLanguageKey, which stores row + 1. Language 0 (none
                // chosen) and language 1 both select row 0. Other values leave the selection
                // unchanged.
                switch( gameData.language )
                {
                case 0:
                case 1:
                    selectedIndex = 0;
                    break;
                    
                case 2:
                    selectedIndex = 1;
                    break;
                    
                case 3:
                    selectedIndex = 2;
                    break;
                    
                case 4:
                    selectedIndex = 3;
                    break;
                    
                case 5:
                    selectedIndex = 4;
                    break;
                }
            }
            break;
            
        // Name entry start: startNameEntry sets mode and view to 18 or 19 itself, so the matching
        // entry case runs on the next update.
        case 6:
            
            if ( transitionPending )
            {
                transitionPending = false;
                needsRedraw = true;
                startNameEntry();
            }
            break;
            
        // Help screen entry. The help text was already placed in TextRenderer by the menu handler
        // before nextState became 7.
        case 7:
            if ( transitionPending )
            {
                needsRedraw = true;
                transitionPending = false;
            }
            mode = 1;
            timeoutMillis = -1;
            selectedIndex = 0;
            nextState = 7;
            view = 7;
            break;
            
        // High score entry; any key on this screen sets nextState 3 in onKeyPressed.
        case 8:
            timeoutMillis = -1;
            mode = 1;
            nextState = 8;
            view = 8;
            needsRedraw = true;
            break;
            
        case 9:
            // mode stays 9, so this call is repeated on every update that still reaches this
            // screen.
            midlet.changeScreen(5, -1);
            break;
            
        // Logout: with transitionPending set and the timeout at 0, the next update enters state 3
        // and resets the selection; view is left unchanged until then.
        case 10:
            // log out and return to the main menu
            midlet.loggedIn = false;
            continueAvailable = false;
            
            mode = 1;
            timeoutMillis = 0;
            transitionPending = true;
            nextState = 3;
            inputBlinkTime = System.currentTimeMillis();
            break;
        // Credits entry; handleOptionsKey already loaded the credits text into TextRenderer.
        case 11:
            mode = 1;
            timeoutMillis = -1;
            nextState = 11;
            view = 11;
            break;
        // First step of the start-up chain. Each step loads resources, then calls a show method
        // that sets view and waits 2000 ms before moving to the next step. A failed image load is
        // only printed.
        case 12:
            try {
               MMMIDlet.firstLogoImage = Image.createImage("/images/thqlogo_60.png");
            } catch (Exception e) {
                e.printStackTrace();;
            }
            showFirstLogo(13);
            break;
        case 13:       
            // Maps are loaded while the first logo is on screen, so the time fills the 2000 ms
            // wait.
            gameData.loadMaps();
            try {
                MMMIDlet.secondLogoImage = Image.createImage("/images/midwaylogo_60.png");  
            } catch (Exception e) {
                e.printStackTrace();;
            }
            try {
                // thirdLogoImage is the logo shown by step 14, not by this step.
                MMMIDlet.thirdLogoImage = Image.createImage("/images/mentlogo_60.png");
            } catch (Exception e) {
                e.printStackTrace();;
            }
            
            showSecondLogo(14);
            break;
        case 14:
            // The level images are loaded up front only when cacheLevelImages is set.
            if ( MMMIDlet.cacheLevelImages )
            {
                try {
                    MMMIDlet.level0Image = Image.createImage("/images/level0.png");
                } catch (Exception e) {
                    e.printStackTrace();;
                }
                
                try
                {
                    MMMIDlet.level1Image = Image.createImage("/images/level1.png");
                } catch (Exception e) {
                    e.printStackTrace();;
                }
            }
            
            showThirdLogo(15);
            break;
        case 15:
            if ( MMMIDlet.cacheLevelImages )
            {
                try
                {
                    MMMIDlet.level2Image = Image.createImage("/images/level2.png");
                } catch (Exception e) {
                    e.printStackTrace();;
                }
            }
            
            try {
                MMMIDlet.marbleImage = Image.createImage("/images/marble.png");
            } catch (Exception e) {
                e.printStackTrace();;
            }
            try
            {
                MMMIDlet.orbiterImage = Image.createImage("/images/marble2.png");
            } catch (Exception e) {
                e.printStackTrace();;
            }

            
            showLegal1(16);
            break;
        // showLegal2 is given 22, so the third legal page follows; states 17 and 18 are not part
        // of this chain.
        case 16:
            try {
                MMMIDlet.bridgesImage = Image.createImage("/images/level1bridges.png") ;
            } catch (Exception e) {
                e.printStackTrace();;
            }
            
            showLegal2(22);
            break;
        // Entry for screen 18; it reruns after every key, and the stored nextState of 18 is what
        // sends later keys to handleNameKey.
        case 18:
            mode = 1;
            timeoutMillis = -1;
            nextState = 18;
            view = 18;
            needsRedraw = true;
            break;
        // Same as state 18 for screen 19, the layout used when a player name is already stored.
        case 19:
            mode = 1;
            timeoutMillis = -1;
            nextState = 19;
            view = 19;
            needsRedraw = true;
            break;
        // Last start-up step: it frees memory, shows the third page with 3 as the next state, and
        // then loads images used by later screens during the 2000 ms the page is up.
        case 22:
            System.gc();
            showLegal3(3);

            try {
                MMMIDlet.munchersImage = Image.createImage("/images/munchers.png");
            } catch (Exception e) {
                e.printStackTrace();;
            }

            try {
                MMMIDlet.numberFontImage = Image.createImage("/images/numberfont.png");
            } catch (Exception e) {
                e.printStackTrace();;
            }
            
            try {
                MMMIDlet.waveImage = Image.createImage("/images/wave.png");
            } catch (Exception e) {
                e.printStackTrace();;
            }
            break;
            
        // startLogin sets view 21 and waits in mode 1 with no timeout; only the login thread's
        // writes to nextState and timeoutMillis move on from here.
        case 21:
            // get a network thread fired off
            needsRedraw = true;
            startLogin();
            break;
            
        // Network error entry: nextState is the name screen to return to, but with timeout -1 it
        // waits for a key, and onKeyPressed then zeroes the timeout.
        case 20:
            if ( newUser )
            {
                nextState = 18;
            }
            else
            {
                nextState = 19;
            }
            mode = 1;
            timeoutMillis = -1;
            view = 20;
            needsRedraw = true;
            break;
            
        // Exit confirmation entry; the selection reset when arriving keeps the state consistent
        // with the other menu screens.
        case exitConfirmState:
            mode = 1;
            timeoutMillis = -1;
            nextState = exitConfirmState;
            view = exitConfirmState;
            needsRedraw = true;
            if ( transitionPending )
            {
                transitionPending = false;
                selectedIndex = 0;
            }
            break;
        }
        
        // drawScreen runs on mode 1 frames too, which is how the screens that repaint each frame
        // show blinking cursors and status dots.
        drawScreen();
    }

    
    /**
     * Views guarded by needsRedraw paint once and leave the last frame on screen until a key sets
     * the flag again; views 4, 12 to 14 and 18 to 21 run their drawing on every call.
     */
    public void drawScreen() 
    {

        switch (view) { 
        case 3:
            if (needsRedraw) 
            {
                drawMenu();
                needsRedraw = false;
            }
            break;
            
        case 4:
            drawOptions();
            break;
            
        case 5:
            if ( needsRedraw )
            {
                drawLanguageSelect();
                needsRedraw = false;
            }
            break;
        case 7:
            
            if (needsRedraw) 
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth,screenHeight);
                
                // Draws the help text loaded by the menu handler; handleSubScreenKey scrolls it
                // and sets needsRedraw so the new position is painted.
                TextRenderer.drawText( graphics, -1, -1, true);
                
                // Drawn after the text so the soft key label stays on top of it.
                TextRenderer.drawAligned(gameData.getString(1) ,graphics, 1);
                
                needsRedraw = false;  
            }
            break;
        case 8:
            if (needsRedraw) 
            {
                drawHighScores();
                needsRedraw = false;
            }
            break;
            
            
        case 18:
            drawNameEntry();
            break;
        
        case 19:
            drawInitialsEntry();
            break;
        
        case 21:
            drawLoginProgress();
            break;
        case 20:
            drawNetworkError();
            break;
        case 11:
            if (needsRedraw) 
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth,screenHeight);
                    
                // Draws the credits text that handleOptionsKey loaded.
                TextRenderer.drawText(graphics, -1, -1,false);
                
                TextRenderer.drawAligned(gameData.getString(1) ,graphics, 1);
                   
                
                needsRedraw = false;
            }
            break;
            
        // Draw the splashscreens
        case 12:
            // Each logo is centred with a halving shift: for a 240 px wide screen and a 100 px
            // wide image, x = (240 - 100) >> 1 = 70.
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(MMMIDlet.firstLogoImage,(screenWidth - MMMIDlet.firstLogoImage.getWidth()) >> 1, (screenHeight - MMMIDlet.firstLogoImage.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP );
            // Drawn each frame over the logo, because these views repaint every call.
            TextRenderer.drawAligned(gameData.getString(10) ,graphics, 1);
            break;
        case 13:
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(MMMIDlet.secondLogoImage,(screenWidth - MMMIDlet.secondLogoImage.getWidth()) >> 1, (screenHeight - MMMIDlet.secondLogoImage.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP );
            TextRenderer.drawAligned(gameData.getString(10) ,graphics, 1);
            break;
            
        case 14:
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(MMMIDlet.thirdLogoImage,(screenWidth - MMMIDlet.thirdLogoImage.getWidth()) >> 1, (screenHeight - MMMIDlet.thirdLogoImage.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP );
            TextRenderer.drawAligned(gameData.getString(10) ,graphics, 1);
            break;
            
        case 15:
            if ( needsRedraw )
            {
                needsRedraw = false;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                // Font type 2 is used only for the legal pages and is set back to 1 straight away,
                // because TextRenderer's font setting is shared with every other screen.
                TextRenderer.setFontType( (byte) 2 );
                TextRenderer.setText( legalPage1);
                TextRenderer.drawText( graphics, -1, -1,false);
               
                TextRenderer.setFontType( (byte) 1 );
            }
           
            // Outside the needsRedraw block, so this label is redrawn on every frame while the
            // page body is drawn once.
            TextRenderer.drawAligned(gameData.getString(10) ,graphics, 1);
            break;
            
        case 16:
            if ( needsRedraw )
            {
                needsRedraw = false;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                TextRenderer.setFontType( (byte) 2 );  
                TextRenderer.setText( legalPage2);
                TextRenderer.drawText( graphics, -1, -1,false);
                        
                TextRenderer.setFontType( (byte) 1 ); 

            }
            
            TextRenderer.drawAligned(gameData.getString(10) ,graphics, 1);
            break;
            
        case 22:
            if ( needsRedraw )
            {
                needsRedraw = false;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                TextRenderer.setFontType( (byte) 2 );  
                TextRenderer.setText( legalPage3);
                TextRenderer.drawText( graphics, -1, -1,false);
                        
                TextRenderer.setFontType( (byte) 1 ); 

            }
            
            TextRenderer.drawAligned(gameData.getString(10) ,graphics, 1);
            break;
            
        // Drawn once per arrival or key, since drawExitConfirm clears the whole screen.
        case exitConfirmState:
            if ( needsRedraw ) 
            {
                drawExitConfirm();
                needsRedraw = false;
             }
            break;
        }
    }
    
    
    /**
     * Returns disposable, which is false after choosing the state 9 entry and while the login
     * thread runs.
     */
    public boolean isFinished() {
        return disposable;
    }
    
    public void onKeyReleased(int keyCode, int action) {
    }
    
    /**
     * Held keys are routed by nextState, which equals the shown screen while waiting in mode 1.
     * Unlike onKeyPressed there is no soft key handling here, and the timeout is zeroed only by
     * the handlers that do it themselves.
     */
    public void onKeyRepeated(int keyCode, int action) {
        needsRedraw = true;
        
        switch (nextState) {
        case 3:
            handleMainMenuKey(keyCode, action);
            break;
        case 4:
            handleOptionsKey(keyCode, action);
            break;
        case 5:
            handleLanguageKey(keyCode, action);
            break;
        case 7:
            handleSubScreenKey(keyCode, action, 3);
            break;
        case 11:
            handleSubScreenKey(keyCode, action, 4);
            break;
            
        case 18:
        case 19:
            handleNameKey(keyCode, action);
            break;
        }
    }
    
    /**
     * Presses are routed first by view, so the start-up and login screens can ignore keys, then by
     * nextState for the interactive screens. Unless a branch returns early, the timeout is zeroed
     * at the end so the next update reruns or changes the state.
     */
    public void onKeyPressed(int keyCode, int action) {
        switch (view) {
        // Splash screens only react to the right soft key, which quits.
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 22:
            if ( keyCode == -7 )
            {
                midlet.quit();
            }
            break;

        // Keys wait while the login thread runs, so none starts another login.
        case 21:
            break;
        
        default:
            
            // Every routed key forces the guarded views to repaint on the next drawScreen.
            needsRedraw = true;
            
            if ( mode == 8 )
            {
                // any key returns to the main menu
                mode = 3;            
            }
            else
            {
                // On the network error screen any key selects the name screen to go back to; the
                // timeout zeroed below makes the move.
                if ( view == 20 )
                {
                    if ( newUser )
                    {
                        nextState = 18;
                    }
                    else
                    {
                        nextState = 19;
                    }
                }
                else
                {
                    switch( nextState )
                    {
                    case 3:
                        
                        // The left soft key is handled as fire. -7 opens the exit confirmation
                        // instead of reaching handleMainMenuKey.
                        if ( keyCode == FullScreenCanvas.KEY_SOFT_LEFT )
                        {
                            action = Canvas.FIRE;
                        }
                        else if ( keyCode == -7 )
                        {
                            // soft2
                            nextState = exitConfirmState;
                            transitionPending = true;
                            timeoutMillis = 0;
                            break;
                        }

                        handleMainMenuKey(keyCode, action);
                        break;
                    case 4:
                        // Options screen: the left soft key acts as fire on the highlighted row
                        // and -7 goes back to the menu with a selection reset.
                        if ( keyCode == FullScreenCanvas.KEY_SOFT_LEFT )
                        {
                            action = Canvas.FIRE;
                        }
                        else if ( keyCode == -7 )
                        {
                            // soft2
                            nextState = 3;
                            transitionPending = true;
                            timeoutMillis = 0;
                            break;
                        }
                        handleOptionsKey(keyCode, action);
                        break;
                    case 5:

                        // Language screen: the left soft key acts as fire.
                        if ( keyCode == FullScreenCanvas.KEY_SOFT_LEFT )
                        {
                            action = Canvas.FIRE;
                        }
                        else if ( keyCode == -7 )
                        {
                            // Outside the first run, -7 sets mode directly so the options entry
                            // runs next update; on the first run there is no earlier screen, so -7
                            // quits.
                            if ( !firstRun )
                            {
                                // soft2
                                mode = 4;
                                transitionPending = true;
                            }
                            else
                            {
                                midlet.quit();
                            }
                        }
                            
                        handleLanguageKey(keyCode, action);
                        break;
                    // Any key leaves the high score table for the menu.
                    case 8:
                        
                        nextState = 3;
                        transitionPending = true;
                        timeoutMillis = 0;
                        break;
                        
                case 18:
                case 19:
                    // Name screens: the left soft key acts as fire; -7 goes back to the menu,
                    // returning early because the timeout is already zero.
                    if ( keyCode == FullScreenCanvas.KEY_SOFT_LEFT )
                    {
                        action = Canvas.FIRE;                            
                    }
                    else if ( keyCode == -7 )
                    {
                        nextState = 3;
                        transitionPending = true;
                        timeoutMillis = 0;
                        return;
                    }
                    handleNameKey( keyCode, action);
                    break;
           
                        
                // Left soft key here means cancel, so it returns to the menu and resets its
                // selection.
                case exitConfirmState:
                    // On the exit confirmation, the left soft key goes back to the menu and -7
                    // quits.
                    if ( keyCode == FullScreenCanvas.KEY_SOFT_LEFT )
                    {
                        nextState = 3;
                        transitionPending = true;
                        timeoutMillis = 0;
                        return;
                    }
                    else if ( keyCode == -7 )
                    {
                        midlet.quit();
                    }
                    
                    
                    break;
                        
                // Help returns to the menu (3) and credits return to options (4), the screens they
                // were opened from.
                case 7:
                    handleSubScreenKey( keyCode, action, 3 );
                    break;
                case 11:
                    handleSubScreenKey( keyCode, action, 4 );
                    break;
                    
                }
            }   
            }
            
            // With a zero timeout tickTimers copies nextState into mode on the next update; if
            // nextState still names the current screen, its entry case simply runs again with
            // needsRedraw set.
            timeoutMillis = 0;
        }
    }
    
    /**
     * Rows are 0 for the name, 1 for the second field, and 2 and 3 for actions. Up and down edit a
     * character on rows 0 and 1 and move between action rows on rows 2 and 3; left and right move
     * the character cursor. Fire advances through the fields and acts on the action rows.
     */
    private void handleNameKey( int keyCode, int action )
    {
        // On the error screen every key only chooses which name screen to go back to.
        if ( view == 20 )
        {
            if ( newUser )
            {
                nextState = 18;
            }
            else
            {
                nextState = 19;
            }
        }
        else
        {
            if ( newUser )
            {
                switch( action )
                {            
                case 1: // up
                    incrementChar();
                    break;
                case 2: // left
                    retreatCursor();
                    break;
                case 5: // right
                    advanceCursor();
                    break;
                case 6: // down
                    decrementChar();
                    break;
                case 8: // fire
                    // Fire on a field row moves to the next row; for example a new user on row 1
                    // presses fire and lands on row 2.
                    if ( selectedIndex < 2 )
                    {
                        selectedIndex++;
                        
                        if ( selectedIndex > 3 )
                        {
                            selectedIndex = 0;
                        }
                    }
                    else
                    {
                        // For a new user both action rows start the login, and only row 3 sets
                        // autoLogin.
                        if ( selectedIndex == 3 )
                        {
                            autoLogin = true;
                        }
                        else
                        {
                            autoLogin = false;
                        }
                        
                        nextState = 21;
                    }
                    break;
                }
            }
            else
            {
                switch( action )
                {            
                case 1: // up
                    incrementChar();
                    break;
                case 2: // left
                    retreatCursor();
                    break;
                case 5: // right
                    advanceCursor();
                    break;
                case 6: // down
                    decrementChar();
                    break;
                case 8: // fire
                    
                    // A returning player starts on row 1, so fire there moves to the first action
                    // row.
                    if ( selectedIndex < 2 )
                    {
                        selectedIndex++;
                        
                        if ( selectedIndex > 3 )
                        {
                            selectedIndex = 1;
                        }
                    }
                    else
                    {
                        // Row 2 logs in straight away with autoLogin set.
                        if ( selectedIndex == 2 )
                        {
                            nextState = 21;
                            autoLogin = true;
                        }
                        else
                        {
                            // Row 3 switches to a new user: screen 18 is shown next and both
                            // buffers go back to a single 'A' at slot 0, the same start state
                            // startNameEntry gives a new user.
                            nextState = 18;
                            newUser = true;
                            
                            // reset all data
                            selectedIndex = 0;
                        
                            for ( int c = 0 ; c < nameChars.length ; ++c )
                            {
                                nameChars[c] = ' ';
                            }
                            nameCursor = 0;
                            nameChars[0] = 'A';
                        
                            for ( int c = 0; c < initialsChars.length ; ++c )
                            {
                                initialsChars[c] = ' ';
                            }
                            initialsCursor = 0;
                            initialsChars[0] = 'A';
                            
                        }
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Five rows that wrap at both ends; fire stores row + 1 as the language, so row 0 gives
     * language 1 and row 4 gives language 5, the mapping that state 5 reverses.
     */
    private void handleLanguageKey(int keyCode, int action)
    {
        switch (action) {
        case 1: // up
            --selectedIndex;
            if (selectedIndex < 0) {
                selectedIndex = 4;
            }
            break;
        case 6: // down
            ++selectedIndex;
            if (selectedIndex > 4) {
                selectedIndex = 0;
            }
            break;

        case 8: // fire
            switch( selectedIndex )
            {
            case 0:
                gameData.language = 1;
                break;
            case 1:
                gameData.language = 2;
                break;
            case 2:
                gameData.language = 3;
                break;
            case 3:
                gameData.language = 4;
                break;
            case 4:
                gameData.language = 5;
                break;
            }
            
            // setLanguage is called with the value just stored so the strings used by later
            // screens change before the next screen is drawn.
            gameData.setLanguage( gameData.language );
            
            // Outside the first run, choosing a language returns to options; on the first run it
            // starts the start-up chain at step 12.
            if ( !firstRun )
            {
                nextState = 4;
            }
            else
            {
                nextState = 12;
            }
            
            transitionPending = true;
            break;
        }
        // Zeroed for every key, so up and down also rerun state 5 and its repaint.
        timeoutMillis = 0;
    }
    
    /**
     * Rows are 0 for language, 1 for sound and 2 for credits, wrapping at both ends. With
     * englishOnly row 0 is skipped: from row 1, up gives 0 and is moved to 2; from row 2, down
     * gives 3, wraps to 0 and is moved to 1.
     */
    private void handleOptionsKey(int keyCode, int action) {

        switch( action )
        {
        case 1: // up
            selectedIndex--;
            if ( MMMIDlet.englishOnly && selectedIndex == 0 )
                selectedIndex = 2;
            if ( selectedIndex < 0 )
                selectedIndex = 2;
            break;
        case 6: // down
            selectedIndex++;
            if ( selectedIndex > 2 )
                selectedIndex = 0;
            if ( MMMIDlet.englishOnly && selectedIndex == 0 )
                selectedIndex = 1;
            break;
        case 8: // fire
            switch ( selectedIndex )
            {
            case 0:
                // mode is set directly rather than nextState, so the language entry runs on the
                // next update without waiting for the timer.
                mode = 5;
                transitionPending = true;
                timeoutMillis = 0;
                return;
            case 1:
                // drawOptions repaints every frame, so the sound label changes on the next frame.
                gameData.soundOn = !gameData.soundOn;
                
                timeoutMillis = 0;
                return;
            case 2:
                // The credits text is loaded into TextRenderer before the state changes so view 11
                // has it on its first paint.
                TextRenderer.setText(gameData.getText("credits.txt"));

                nextState = 11;
                timeoutMillis = 0;
                needsRedraw = true;
                timeoutMillis = 0;
                return;
            }
            
            break;
        }
        timeoutMillis = 0;

    }
    
    /**
     * Picks the six-row menu when midlet.isGpsEnabled() returns true and the five-row menu
     * otherwise; drawMenu makes the same choice, so the rows drawn match the rows handled.
     */
    private void handleMainMenuKey(int keyCode, int action) {
        
        if ( midlet.isGpsEnabled() )
        {
            handleFullMenuKey( keyCode, action );
        }
        else
        {
            handleSimpleMenuKey( keyCode, action );
        }
        
    }
    
    /**
     * Rows 0 to 5, wrapping at both ends; row 0 is the login or logout row that the simple menu
     * lacks.
     */
    private void handleFullMenuKey(int keyCode, int action)
    {
        
        switch (action) {
        case 1: // up
            selectedIndex--;
            if (selectedIndex < 0)
                selectedIndex = 5;
            break;
        case 6: // down
            selectedIndex++;
            if (selectedIndex > 5)
                selectedIndex = 0;
            break;
        
        case 8: // fire
            
            switch (selectedIndex) 
            {
            case 0: // Log in, or log out when already logged in
                // The first row logs in (state 6) when not logged in and logs out (state 10) once
                // a login has succeeded.
                if ( !continueAvailable )
                {
                    nextState = 6;
                }
                else
                {
                    // Logout
                    nextState = 10;
                }
                transitionPending = true;
                break;
            
            case 1:
                // Leaving for state 9 clears disposable. When called from onKeyPressed, the
                // timeout is zeroed after this returns.
                nextState = 9;
                disposable = false;
                break;
            case 2: // highscores
                nextState = 8;
                needsRedraw = true;
                timeoutMillis = 0;
                break;
                    
            case 3: // Options.
                nextState = 4;
                transitionPending = true;
                break;
            case 4: // Help
                nextState = 7;
                
                // Text between two helpDelimiter marks is kept and followed by MMMIDlet.version;
                // the marks are dropped. For "Help #%%Version #%% end", start is 5 and end is 16,
                // which gives "Help Version " + version + " end".
                String helpText = gameData.getText("help.txt");
                
                int start = helpText.indexOf(helpDelimiter);
                // Searching from start + 1 skips the first mark; when no mark exists start is -1,
                // this also finds nothing, and the text is shown unchanged.
                int end = helpText.indexOf(helpDelimiter,start + 1);

                if ( start >= 0 && end > start )
                {
                    helpText = helpText.substring(0,start) + helpText.substring(start + helpDelimiter.length(),end) + MMMIDlet.version + helpText.substring(end + helpDelimiter.length());
                }
                
                TextRenderer.setText(helpText);
                
                needsRedraw = true;
                timeoutMillis = 0;
                transitionPending = true;
                break;
                
            // The exit row opens the confirmation screen instead of quitting.
            case 5:
                nextState = exitConfirmState;
                transitionPending = true;
                timeoutMillis = 0;
                break;
            }
            break;
        }
        
    }
    
    /**
     * Rows 0 to 4, wrapping at both ends; the actions match rows 1 to 5 of the full menu, with no
     * login row.
     */
    private void handleSimpleMenuKey(int keyCode, int action)
    {
        switch (action) {
            case 1: // up
                selectedIndex--;
                if (selectedIndex < 0)
                    selectedIndex = 4;
                break;
            case 6: // down
                selectedIndex++;
                if (selectedIndex > 4)
                    selectedIndex = 0;
                break;
            
            case 8: // fire
                
                switch (selectedIndex) 
                {
                case 0:
                    
                    // Leaving for state 9 clears disposable. When called from onKeyPressed, the
                    // timeout is zeroed after this returns.
                    nextState = 9;
                    disposable = false;
                    break;
                
                case 1: // highscores
                    nextState = 8;
                    needsRedraw = true;
                    timeoutMillis = 0;
                    break;
                        
                case 2: // Options.
                    nextState = 4;
                    transitionPending = true;
                    break;
                case 3: // Help
                    nextState = 7;
                    
                    String helpText = gameData.getText("help.txt");
                    
                    int start = helpText.indexOf(helpDelimiter);
                    int end = helpText.indexOf(helpDelimiter,start + 1);

                    if ( start >= 0 && end > start )
                    {
                        helpText = helpText.substring(0,start) + helpText.substring(start + helpDelimiter.length(),end) + MMMIDlet.version + helpText.substring(end + helpDelimiter.length());
                    }
                    
                    TextRenderer.setText(helpText);
                    
                    needsRedraw = true;
                    timeoutMillis = 0;
                    transitionPending = true;
                    break;
                    
                case 4:
                    nextState = exitConfirmState;
                    transitionPending = true;
                    timeoutMillis = 0;
                    break;
                }
                break;
            }        
    }

    /**
     * The parameter nextState hides the field, so fire writes the field through this; -7 is
     * treated as fire, so either key leaves the text screen.
     */
    private void handleSubScreenKey(int keyCode, int action, int nextState) {
        
        if ( keyCode == -7 ) // softkey 2
        {
            // Up and down scroll the shared TextRenderer text; the zeroed timeout reruns the
            // current entry and the set flag makes it repaint.
            action = Canvas.FIRE;
        }
        
        switch( action )
        {
        case 1: // up
            TextRenderer.scrollUp();
            break;
        case 6: // down
            TextRenderer.scrollDown();
            break;            
        case 8: // fire
                this.nextState = nextState;
                break;
        }
        
        needsRedraw = true;
        timeoutMillis = 0;
        
    }
    
    /**
     * menuX is recomputed before any drawing. When firstRun is set, the screen starts again from
     * initTitle, the logged-in flag is copied from midlet.loggedIn, and the selection and
     * disposable are reset.
     */
    public void show() 
    {
        menuX = 30 + getOffsetX();
        
        if ( firstRun )
        {
            mode = 0;
            continueAvailable = midlet.loggedIn;
            needsRedraw = true;
            disposable = true;
            selectedIndex = 0;
            
        }
    }
    
    public void hide() {
    }
    
    public void dispose() {
    }

    
    /**
     * tickTimers measures the timeout from stateStartTime. Key handlers zero the timeout instead
     * of restarting this clock, and beginLoadTransition sets it itself for the timed screens.
     */
    public void reset() 
    {
        stateStartTime = System.currentTimeMillis();
    }
    
    /**
     * Decides the first state after start-up and loads the title and selector images that every
     * menu screen draws.
     */
    private void initTitle() 
    {
        firstRun = false;
        
        gameData = midlet.levels;
        
        
        
        try {
            MMMIDlet.titleImage = Image.createImage("/images/title.png");
        } catch (Exception e) {
            e.printStackTrace();;
        } 
        
        try {
            MMMIDlet.selectorImage = Image.createImage("/images/selector.png");
        } catch (Exception e) {
            e.printStackTrace();;
        }
        
        // With hasSave, englishOnly forces language 1 so the language screen is skipped; a
        // language of 0 then means none was chosen. Without hasSave the menu runs at once and
        // steps 12 to 22 are skipped, so their images are not loaded on this path.
        if (hasSave)
        {
            if ( MMMIDlet.englishOnly )
            {
                gameData.language = 1;                
            }
            
            // No language chosen yet, so ask for one first
            if ( gameData.language == 0 )
            {
                mode = 5;
                firstRun = true;
                
                needsRedraw = true;
            }
            
            else
            {
                mode = 12;
            }
        }
            
        else 
        {
            mode = 3;
        }
    }
    
    
    
    /**
     * Runs three independent timers: the login dots, the cursor blink, and the state switch. For
     * example, after beginLoadTransition at time 10000, mode becomes nextState on the first call
     * at or after 12000.
     */
    private void tickTimers() 
    {
        long currentTimeMillis = System.currentTimeMillis();
        
        if (view == 21 && currentTimeMillis - inputBlinkTime >= 250) {
            
            statusText += '.';
            // Past 50 characters the dots start again from empty so the line stays short.
            if ( statusText.length()> 50 )
            { 
                statusText = "";
            }
            inputBlinkTime = currentTimeMillis;
        }
        
        
        if ( (view == 18 || view == 19 ) && currentTimeMillis - blinkTimestamp >= 250)
        {
            blinkOn = !blinkOn; 
            blinkTimestamp = currentTimeMillis;
        }
       
        
        // -1 disables the switch, which is how screens wait for a key.
        if (timeoutMillis != -1) {
            if (currentTimeMillis - stateStartTime >= timeoutMillis) {
                mode = nextState;
            }
        }
       
    }
    
    private void drawMenu()
    {
         // Recomputed on each paint, since getOffsetX may give a different value than when show
         // ran.
         menuX = 30 + getOffsetX();
        
        if ( midlet.isGpsEnabled() )
        {
            drawMenuWithContinue();
        }
        else
        {
            drawMenuPlain();
        }
    }
    /**
     * Clears the screen and draws the title, a prompt and both soft key labels. The second line
     * sits midway between y 65 and the bottom, raised 10 px: for a 208 px screen, 65 + (143 >> 1)
     * - 10 = 126.
     */
    private void drawExitConfirm()
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth,screenHeight);
    
        graphics.drawImage(MMMIDlet.titleImage,(screenWidth - MMMIDlet.titleImage.getWidth()) >> 1, 5, Graphics.LEFT | Graphics.TOP );
        
        

        TextRenderer.drawLine(gameData.getString(10), graphics,-1,65,-1);
        TextRenderer.drawLine(gameData.getString(55),graphics,-1,65 + ((screenHeight - 65) >> 1) - 10,20);
        TextRenderer.drawAligned(gameData.getString(57), graphics,0);  
        TextRenderer.drawAligned(gameData.getString(56), graphics,1);
    }
    
    /**
     * Five rows at y 65 to 145, 20 px apart. The selector is drawn 20 px left of menuX and 3 px
     * above its row, so row 2 gives y 62 + 40 = 102 beside text at 105.
     */
    private void drawMenuPlain()
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth,screenHeight);
    
        graphics.drawImage(MMMIDlet.titleImage,(screenWidth - MMMIDlet.titleImage.getWidth()) >> 1, 5, Graphics.LEFT | Graphics.TOP );
   
        
        TextRenderer.drawLine(gameData.getString(12), graphics,menuX,65,-1);
        TextRenderer.drawLine(gameData.getString(13), graphics,menuX,85,-1);
        TextRenderer.drawLine(gameData.getString(14), graphics,menuX,105,-1);
        TextRenderer.drawLine(gameData.getString(15), graphics,menuX,125,-1);
        TextRenderer.drawLine(gameData.getString(10), graphics,menuX,145,-1);
            
        TextRenderer.drawAligned(gameData.getString(0), graphics,0);  
        TextRenderer.drawAligned(gameData.getString(10),graphics,1);
        graphics.drawImage(MMMIDlet.selectorImage,menuX - 20,62 + (selectedIndex * 20), Graphics.LEFT | Graphics.TOP );
    }      
    
    /**
     * Same layout as drawMenuPlain with an extra first row, which pushes the other rows down 20 px
     * so rows 0 to 5 match selectedIndex in handleFullMenuKey.
     */
    private void drawMenuWithContinue()
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth,screenHeight);
    
        graphics.drawImage(MMMIDlet.titleImage,(screenWidth - MMMIDlet.titleImage.getWidth()) >> 1, 5, Graphics.LEFT | Graphics.TOP );
        
        // The first row's label depends on whether a login has succeeded and, if not, whether a
        // player name is already stored.
        if ( !continueAvailable )
        {
            // not logged in yet
            if ( gameData.playerName.length() < 1 )
                TextRenderer.drawLine(gameData.getString(11),graphics,menuX,65,-1);
            else
                TextRenderer.drawLine(gameData.getString(21),graphics,menuX,65,-1);
        }
        else
        {
            // logged in
            TextRenderer.drawLine(gameData.getString(48),graphics,menuX,65,-1);
        }
        
        TextRenderer.drawLine(gameData.getString(12), graphics,menuX,85,-1);
        TextRenderer.drawLine(gameData.getString(13), graphics,menuX,105,-1);
        TextRenderer.drawLine(gameData.getString(14), graphics,menuX,125,-1);
        TextRenderer.drawLine(gameData.getString(15), graphics,menuX,145,-1);
        TextRenderer.drawLine(gameData.getString(10), graphics,menuX,165,-1);
            
        TextRenderer.drawAligned(gameData.getString(0), graphics,0);  
        TextRenderer.drawAligned(gameData.getString(10),graphics,1);
        graphics.drawImage(MMMIDlet.selectorImage,menuX - 20,62 + (selectedIndex * 20), Graphics.LEFT | Graphics.TOP );
            
    }
    
    /**
     * Rows sit at y 90, 110 and 130, and the selector is placed from the x value each drawLine
     * call returns, minus 20. x1 stays 0 when englishOnly hides the language row, but that row
     * cannot be selected then.
     */
    private void drawOptions() {
        
        int x1 = 0;
        int x2 = 0;
        int x3 = 0;
        
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth,screenHeight);
  
        graphics.drawImage(MMMIDlet.titleImage,(screenWidth - MMMIDlet.titleImage.getWidth()) >> 1, 5, Graphics.LEFT | Graphics.TOP );
        
        if ( !MMMIDlet.englishOnly )
            x1 = TextRenderer.drawLine(gameData.getString(26),graphics,menuX,90,-1);
        
        if (gameData.soundOn)
        {
            x2 = TextRenderer.drawLine(gameData.getString(27) + " " + gameData.getString(28),graphics,menuX,110,-1);
        }
        else
        {
            x2 = TextRenderer.drawLine(gameData.getString(27) + " " + gameData.getString(29),graphics,menuX,110,-1);
        }
        x3 = TextRenderer.drawLine(gameData.getString(30),graphics,menuX,130,-1);
        
        switch( selectedIndex )
        {
        case 0:
            graphics.drawImage(MMMIDlet.selectorImage,x1 - 20,87 + (selectedIndex * 20), Graphics.LEFT | Graphics.TOP );  
            break;
        case 1:
            graphics.drawImage(MMMIDlet.selectorImage,x2 - 20,87 + (selectedIndex * 20), Graphics.LEFT | Graphics.TOP );  
            break;
        case 2:
            graphics.drawImage(MMMIDlet.selectorImage,x3 - 20,87 + (selectedIndex * 20), Graphics.LEFT | Graphics.TOP );
            break;
        }
        
        TextRenderer.drawAligned(gameData.getString(0) , graphics, 0);
        TextRenderer.drawAligned(gameData.getString(1) , graphics, 1);
    }

    /**
     * Five fixed language names whose order matches rows 0 to 4 of handleLanguageKey. They are
     * literals, so they read the same whatever language is set. On the first run the soft key
     * labels are literals too.
     */
    private void drawLanguageSelect()
    {
        menuX = 30 + getOffsetX();
        
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth,screenHeight);
  
        graphics.drawImage(MMMIDlet.titleImage,(screenWidth - MMMIDlet.titleImage.getWidth()) >> 1, 5, Graphics.LEFT | Graphics.TOP );
        
        TextRenderer.drawLine("ENGLISH",graphics,menuX,70,-1);
        TextRenderer.drawLine("FRAN\u00c7AIS",graphics,menuX,90,-1);
        TextRenderer.drawLine("DEUTSCH",graphics,menuX,110,-1);
        TextRenderer.drawLine("ITALIANO",graphics,menuX,130,-1);
        TextRenderer.drawLine("ESPA\u00d1OL",graphics,menuX,150,-1);
        
        if ( !firstRun )
        {
            TextRenderer.drawAligned(gameData.getString(1) , graphics, 1);
            TextRenderer.drawAligned(gameData.getString(0) , graphics, 0);
        }
        else
        {
            TextRenderer.drawAligned("SELECT" , graphics, 0);
            TextRenderer.drawAligned("EXIT" , graphics, 1);
        }

        
        graphics.drawImage(MMMIDlet.selectorImage,menuX - 20,67 + (selectedIndex * 20), Graphics.LEFT | Graphics.TOP );
    }
    
    /**
     * Shows up to five stored entries of the form name:score, one row each from y 90. Each entry
     * is split at its last ':', so "ABC:1200" in slot 0 is shown as "#1 ABC 1200"; empty entries
     * are skipped and take no row.
     */
    private void drawHighScores()
    {
        int y = 90;
        

        
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth,screenHeight);
  
         graphics.drawImage(MMMIDlet.titleImage,(screenWidth - MMMIDlet.titleImage.getWidth()) >> 1, 5, Graphics.LEFT | Graphics.TOP );
        
        TextRenderer.drawLine(gameData.getString(13),graphics,-1,60,-1);
        TextRenderer.drawLine(gameData.getString(25),graphics,-1,200,-1);
        
        for ( int c = 0 ; c < 5 ; ++c )
        {
            String score = gameData.highScores[c];
            
            if ( score.length() > 0 )
            {
                String name = score.substring(0,score.lastIndexOf(':'));
                score = score.substring(score.lastIndexOf(':') + 1);
            
                TextRenderer.drawLine("#" + (c + 1) + " " + name + " " + score,graphics,-1,y,-1);
                y += 20;
            }
        }
  
    }
    
    /**
     * Trims the second field and masks it with '*', showing the last character only while row 1 is
     * being edited: "ABC" gives "**C" on row 1 and "***" otherwise; an empty value gives an empty
     * string.
     */
    private String getMaskedName()
    {
        String name = new String(initialsChars).trim();
        
        StringBuffer starStr = new StringBuffer(name.length());
        
        for ( int c = 0 ; c < (name.length() - 1) ; ++c )
        {
            starStr.append('*');
        }
        if ( name.length() > 0 )
            starStr.append((selectedIndex == 1) ? name.charAt(name.length() - 1) : '*');

        return starStr.toString();
    }
    
    /**
     * The first paint after a key draws the labels and soft keys. Blink frames clear only two 10
     * px strips starting at the input positions and redraw the texts. The character cursor is
     * passed to drawLine only on the selected field and only while blinkOn is set. The selector at
     * 77 + 20 * row lines up with labels at y 80 to 140.
     */
    private void drawNameEntry() {
        graphics.setColor(0);
        if ( needsRedraw )
        {
            needsRedraw = false;
            graphics.fillRect(0, 0, screenWidth,screenHeight);

            graphics.drawImage(MMMIDlet.titleImage,(screenWidth - MMMIDlet.titleImage.getWidth()) >> 1, 5, Graphics.LEFT | Graphics.TOP );
            
            
            // Instructions for name
            TextRenderer.setFontType( (byte) 1 );
            TextRenderer.setText(gameData.getString(19));
            TextRenderer.drawText(graphics,menuX,80,false);
            
            TextRenderer.setText(gameData.getString(20));
            TextRenderer.drawText(graphics,menuX,100,false);
            
            
            TextRenderer.layoutText(gameData.getString(23),menuX);
            TextRenderer.drawText(graphics,menuX,120,false);
             
            TextRenderer.setText(gameData.getString(21));
            TextRenderer.drawText(graphics,menuX,140,false);

            TextRenderer.drawAligned(gameData.getString(0), graphics, 0);
            TextRenderer.drawAligned(gameData.getString(1), graphics, 1);          
        }
        else
        {
            // clear the names so they don't appear all over the place.
            graphics.fillRect(nameX + 5, 80, screenWidth,10);
            graphics.fillRect(initialsX + 5, 100, screenWidth,10);
            
        }
        // draw names
        
        if ( selectedIndex < 2 )
        {
            if ( blinkOn )
            {
                if ( selectedIndex == 0 )
                {
                    // trim drops the blank slots after the cursor so only typed characters are
                    // drawn.
                    TextRenderer.drawLine(new String(nameChars).trim(), graphics,  nameX + 5, 80, nameCursor);
                    TextRenderer.drawLine(getMaskedName(), graphics, initialsX + 5, 100, -1);
                }
                else if ( selectedIndex == 1 )
                {
                    TextRenderer.drawLine(new String(nameChars).trim(), graphics,  nameX + 5, 80, -1);
                    TextRenderer.drawLine(getMaskedName(), graphics, initialsX + 5, 100, initialsCursor);
                }
                graphics.drawImage(MMMIDlet.selectorImage,menuX - 20,77 + (selectedIndex * 20), Graphics.LEFT | Graphics.TOP );
            }
            else
            {
                TextRenderer.drawLine(new String(nameChars).trim(), graphics, nameX + 5, 80, -1);
                
                TextRenderer.drawLine(getMaskedName(), graphics, initialsX + 5, 100, -1); 
                graphics.drawImage(MMMIDlet.selectorImage,menuX - 20,77 + (selectedIndex * 20), Graphics.LEFT | Graphics.TOP );
            }
        }
        else
        {
            TextRenderer.drawLine(new String(nameChars).trim(), graphics, nameX + 5, 80, -1);
            TextRenderer.drawLine(getMaskedName(), graphics, initialsX + 5, 100, -1);
            
            graphics.drawImage(MMMIDlet.selectorImage,menuX - 20,77 + (selectedIndex * 20), Graphics.LEFT | Graphics.TOP );
        }
    }
    
    /**
     * Same drawing as drawNameEntry; only the two action labels differ, as strings 21 and 22 in
     * that order, to match row 2 (log in) and row 3 (new user) in handleNameKey for a returning
     * player.
     */
    private void drawInitialsEntry() {
        graphics.setColor(0);
        
        if ( needsRedraw )
        {
            needsRedraw = false;
            graphics.fillRect(0, 0, screenWidth,screenHeight);

            graphics.drawImage(MMMIDlet.titleImage,(screenWidth - MMMIDlet.titleImage.getWidth()) >> 1, 5, Graphics.LEFT | Graphics.TOP );
    
            // Instructions for name
            TextRenderer.setFontType( (byte) 1 );
            TextRenderer.setText(gameData.getString(19));
            TextRenderer.drawText(graphics,menuX,80,false);
            
            TextRenderer.setText(gameData.getString(20));
            TextRenderer.drawText(graphics,menuX,100,false);
            
            TextRenderer.setText(gameData.getString(21));
            TextRenderer.drawText(graphics,menuX,120,false);
             
            TextRenderer.layoutText(gameData.getString(22),menuX);
            TextRenderer.drawText(graphics,menuX,140,false);

            TextRenderer.drawAligned(gameData.getString(0), graphics, 0);
            TextRenderer.drawAligned(gameData.getString(1), graphics, 1);          
        }
        else
        {
            // clear the names so they don't appear all over the place.
            graphics.fillRect(nameX + 5, 80, screenWidth,10);
            graphics.fillRect(initialsX + 5, 100, screenWidth,10);
            
        }
        // draw names
        
        if ( selectedIndex < 2 )
        {
            if ( blinkOn )
            {
                if ( selectedIndex == 0 )
                {
                    TextRenderer.drawLine(new String(nameChars).trim(), graphics,  nameX + 5, 80, nameCursor);
                    TextRenderer.drawLine(getMaskedName(), graphics, initialsX + 5, 100, -1);
                }
                else if ( selectedIndex == 1 )
                {
                    TextRenderer.drawLine(new String(nameChars).trim(), graphics,  nameX + 5, 80, -1);
                    TextRenderer.drawLine(getMaskedName(), graphics, initialsX + 5, 100, initialsCursor);
                }
                graphics.drawImage(MMMIDlet.selectorImage,menuX - 20,77 + (selectedIndex * 20), Graphics.LEFT | Graphics.TOP );
            }
            else
            {
                TextRenderer.drawLine(new String(nameChars).trim(), graphics, nameX + 5, 80, -1);
                
                TextRenderer.drawLine(getMaskedName(), graphics, initialsX + 5, 100, -1); 
                graphics.drawImage(MMMIDlet.selectorImage,menuX - 20,77 + (selectedIndex * 20), Graphics.LEFT | Graphics.TOP );
            }
        }
        else
        {
            TextRenderer.drawLine(new String(nameChars).trim(), graphics, nameX + 5, 80, -1);
            TextRenderer.drawLine(getMaskedName(), graphics, initialsX + 5, 100, -1);
            
            graphics.drawImage(MMMIDlet.selectorImage,menuX - 20,77 + (selectedIndex * 20), Graphics.LEFT | Graphics.TOP );
        }
    }
    
    /**
     * After the first paint only the strip from y 130 is cleared and statusText redrawn, so the
     * growing dots from tickTimers show without repainting the message.
     */
    private void drawLoginProgress()
    {
        graphics.setColor(0);
        if ( needsRedraw )
        {
            needsRedraw = false;
            graphics.fillRect(0, 0, screenWidth,screenHeight);
            
            graphics.drawImage(MMMIDlet.titleImage,(screenWidth - MMMIDlet.titleImage.getWidth()) >> 1, 5, Graphics.LEFT | Graphics.TOP );

            TextRenderer.drawLine("Logging in to GameCo lobby.", graphics, -1, 90, -1);
            TextRenderer.drawLine("Please wait", graphics, -1, 110, -1);
        }
        else
        {
            graphics.fillRect(0, 130, screenWidth,150);
        }
        
        TextRenderer.drawLine(statusText, graphics, 10,140, -1);
        
    }
    
    /**
     * Painted once per arrival or key; errorMessage is the text the login thread got back.
     */
    private void drawNetworkError()
    {
        if ( needsRedraw )
        {
            needsRedraw = false;
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth,screenHeight);
            graphics.drawImage(MMMIDlet.titleImage,(screenWidth - MMMIDlet.titleImage.getWidth()) >> 1, 5, Graphics.LEFT | Graphics.TOP );
            
            TextRenderer.drawLine("Network Error:", graphics, -1, 70, -1);
            TextRenderer.drawLine(errorMessage, graphics, -1, 90, -1);
            TextRenderer.drawLine("Press any button", graphics, -1, 130, -1);
            TextRenderer.drawLine("to continue...", graphics, -1, 150, -1);
        }
    }
    
    
    private void showFirstLogo(int nextState)
    {
        // Reaching the start-up chain ends the first-run language prompt, so show no longer
        // restarts from initTitle.
        firstRun = false;
        
        view = 12;
        beginLoadTransition(nextState);
    }
    
    private void showSecondLogo(int nextState)
    {
        
        view = 13;
        beginLoadTransition(nextState);
    }
    
    private void showThirdLogo(int nextState)
    {
        
        view = 14;
        
        beginLoadTransition(nextState);
    }
    
    /**
     * Loads the page text and sets needsRedraw so view 15 paints the page body once; the timed
     * wait then leads to nextState.
     */
    private void showLegal1(int nextState)
    {
        try
        {
            needsRedraw = true;
            legalPage1 = gameData.getText("legal1.txt");
            
        } catch (Exception e) {
           System.out.println("legal1 exception");
        }
        view = 15;
        
        beginLoadTransition(nextState);
    }
    
    private void showLegal2(int nextState)
    {
        try
        {
            // The first page is no longer shown, so it is released before the next one is loaded.
            legalPage1 = null;
            needsRedraw = true;
            
            legalPage2 = gameData.getText("legal2.txt");
            
        } catch (Exception e) {
           System.out.println("legal2 exception");
        }
        view = 16;
        
        beginLoadTransition(nextState);
    }
    
    private void showLegal3(int nextState)
    {
        try
        {
            // The second page is released before the third one is loaded.
            legalPage2 = null;
            needsRedraw = true;
            
            legalPage3 = gameData.getText("legal3.txt");
            
        } catch (Exception e) {
           System.out.println("legal3 exception");
        }
        view = 22;
        
        beginLoadTransition(nextState);
    }
    
    /**
     * Shows the screen already set in view for 2000 ms, after which tickTimers moves mode to
     * nextState.
     */
    private void beginLoadTransition(int nextState)
    {
        stateStartTime = System.currentTimeMillis();
        timeoutMillis = 2000;
        mode = 1;
        this.nextState = nextState;
        
    }
    
    /**
     * On rows 0 and 1 this cycles the character under the cursor forward through A to Z, then 0 to
     * 9, then back to A, and a blank becomes 'A'. 'Z' + 1 is past 'Z' and becomes '0'; '9' + 1 is
     * ':' and becomes 'A'. On the action rows it moves up one row instead.
     */
    private void incrementChar()
    {
        if ( selectedIndex < 2 )
        {
            switch( selectedIndex )
            {
            case 0:
                if ( nameChars[nameCursor] == ' ' )
                {
                    nameChars[nameCursor] = 'A';
                }
                else
                {
                    ++nameChars[nameCursor];
                    if ( nameChars[nameCursor] > 'Z' )
                    {
                        nameChars[nameCursor] = '0';
                    }
                    else if ( nameChars[nameCursor] > '9' && nameChars[nameCursor] < 'A' )
                    {
                        nameChars[nameCursor] = 'A';
                    }
                }
                
                break;
            case 1:
                if ( initialsChars[initialsCursor] == ' ' )
                {
                    initialsChars[initialsCursor] = 'A';
                }
                else
                {
                    ++initialsChars[initialsCursor];
                    if ( initialsChars[initialsCursor] > 'Z' )
                    {
                        initialsChars[initialsCursor] = '0';
                    }
                    else if ( initialsChars[initialsCursor] > '9' && initialsChars[initialsCursor] < 'A' )
                    {
                        initialsChars[initialsCursor] = 'A';
                    }
                }
                break;
            }
        }
        else if ( selectedIndex >= 2 )
        {
            selectedIndex--;
        }
    }
    
    /**
     * Reverse of incrementChar: 'A' - 1 is '@' and becomes '9', '0' - 1 is '/' and becomes 'Z',
     * and a blank becomes '9'. On the action rows it moves down one row, wrapping from row 3 to
     * row 0 for a new user and to row 1 otherwise.
     */
    private void decrementChar()
    {
        if ( selectedIndex < 2 )
        {
            switch( selectedIndex )
            {
            case 0:
                if ( nameChars[nameCursor] == ' ' )
                {
                    nameChars[nameCursor] = '9';
                }
                else
                {
                    --nameChars[nameCursor];
                    if ( nameChars[nameCursor] < 'A' && nameChars[nameCursor] > '9')
                    {
                        nameChars[nameCursor] = '9';
                    }
                    else if ( nameChars[nameCursor] < '0' )
                    {
                        nameChars[nameCursor] = 'Z';
                    }
                }
                break;
            case 1:
                if ( initialsChars[initialsCursor] == ' ' )
                {
                    initialsChars[initialsCursor] = '9';
                }
                else
                {
                    --initialsChars[initialsCursor];
                    if ( initialsChars[initialsCursor] < 'A' && initialsChars[initialsCursor] > '9')
                    {
                        initialsChars[initialsCursor] = '9';
                    }
                    else if ( initialsChars[initialsCursor] < '0' )
                    {
                        initialsChars[initialsCursor] = 'Z';
                    }
                }
                break;
            }
        }
        else if ( selectedIndex >= 2 )
        {
            selectedIndex++;
            if ( selectedIndex > 3 )
            {
                if ( newUser )
                    selectedIndex = 0;
                else
                    selectedIndex = 1;
            }
        }   
    }
    
    /**
     * The cursor moves right only when its slot is filled and it is not on the last slot (index 9
     * for the name, 7 for the second field); the new slot starts as 'A', so filled slots stay
     * contiguous.
     */
    private void advanceCursor()
    {
        switch ( selectedIndex )
        {
        case 0:
            
            if ( nameChars[nameCursor] != ' ' && nameCursor < 9 )
            {
                ++nameCursor;
                nameChars[nameCursor] = 'A';
            }
            break;
        case 1:
            
            if ( initialsChars[initialsCursor] != ' ' && initialsCursor < 7 )
            {
                ++initialsCursor;
                initialsChars[initialsCursor] = 'A';
            }
            break;
        }
    }
    
    /**
     * Blanks the current slot before moving left, and never goes past slot 0, so at least one
     * character always remains.
     */
    private void retreatCursor()
    {
        switch ( selectedIndex )
        {
        case 0:
            if ( nameCursor > 0 )
            {
                nameChars[nameCursor] = ' ';
                --nameCursor;
            }
            break;
        case 1:
            if ( initialsCursor > 0 )
            {
                initialsChars[initialsCursor] = ' ';
                --initialsCursor;
            }
            break;
        }
    }
    
    /**
     * Sets up screen 18 for a new user (cursor on row 0) or screen 19 for a stored player (cursor
     * on row 1), and sets mode and view directly so that entry runs next update. The buffers are
     * allocated once and reused; a stored name is copied in with the cursor on its last character,
     * so "BOB" leaves nameCursor at 2. The second field always restarts as 'A'.
     */
    private void startNameEntry()
    {
        if ( gameData.playerName.length() < 1 )
        {
            newUser = true;
            selectedIndex = 0;
        }
        else
        {
            newUser = false;
            selectedIndex = 1;
        }
        
        if ( newUser )
        {
            mode = 18;
            view = 18;
        }
        else
        {
            mode = 19;
            view = 19;
        }
        
        if ( nameChars == null )
        {
            nameChars = new char[10];
        }
        
        for ( int c = 0 ; c < nameChars.length ; ++c )
        {
            nameChars[c] = ' ';
        }
        nameChars[0] = 'A';
        
        if ( gameData.playerName != null && gameData.playerName.length() > 0 )
        {
            gameData.playerName.getChars(0, gameData.playerName.length(), nameChars, 0);
            nameCursor = gameData.playerName.length() - 1;
        }
        else
            nameCursor = 0;
        
        if ( initialsChars == null )
        {
            initialsChars = new char[8];
        }
        
        for ( int c = 0 ; c < initialsChars.length ; ++c )
        {
            initialsChars[c] = ' ';
        }
        
        initialsChars[0] = 'A';
        initialsCursor = 0;
        
        // Input positions follow the label widths, which depend on the current language, so they
        // are measured again on every name entry.
        nameX = menuX + TextRenderer.measureWidth(gameData.getString(19));
        initialsX = menuX + TextRenderer.measureWidth(gameData.getString(20));
    }
    
    /**
     * Shows the login screen and waits in mode 1 with no timeout. The login runs on its own thread
     * with copies of the current buffers, so later edits cannot change what is sent.
     */
    private void startLogin()
    {
        statusText = "";
        mode = 1;
        timeoutMillis = -1;
        nextState = 21;
        view = 21;
        
        // take a copy of the name and initials
        final String playerName = new String(nameChars).trim();
        final String initialsText = new String(initialsChars).trim();
        
        // disposable stays false until the thread's finally block, so isFinished reports false
        // while the login runs.
        disposable = false;
        
        // get a network thread fired off
        new Thread() {
            // loginAndFetchScores fills highscores and returns an error text, or null on success;
            // the update loop acts on the result through nextState and timeoutMillis.
            public void run()
            {
                Vector highscores = new Vector();
                
                errorMessage = midlet.loginAndFetchScores(playerName,initialsText,highscores,autoLogin);
                try
                {
                    if ( errorMessage != null )
                    {
                        // On error, go to state 20, which shows errorMessage. The return still
                        // runs the finally block.
                        nextState = 20;
                        timeoutMillis = 0;
                        return;
                    }
                    else
                    {
                        // set before the finally block hands the menu on, so row 0 reads log out
                        continueAvailable = true;
                        nextState = 3;
                        transitionPending = true;

                        // save the name
                        gameData.playerName = playerName;

                        newUser = false;
                        
                        // highscores have been filled in so get them from the vector and put them in the level data
                        
                        Enumeration e = highscores.elements();
                        
                        int c = 0;
                        
                        // At most five scores are copied; when fewer arrive, the later slots of
                        // highScores keep their old values.
                        while ( e.hasMoreElements() && c < 5 )
                        {
                            gameData.highScores[c++] = (String)e.nextElement();
                        }
                    }
                } catch (Exception ex) {
                    System.out.println(ex.getMessage());
                } finally {
                    // Runs on every path: it makes isFinished true again and zeroes the timeout so
                    // the next update moves to the nextState chosen above.
                    disposable = true;
                    timeoutMillis = 0;
                }
            }
            
        }.start();
    }
}
