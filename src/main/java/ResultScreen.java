/*
 * update() runs once per frame as a state machine on mode, then calls render(), which draws
 * according to view over a background prepared once. show() sets mode 0, whose init() computes the
 * score and builds the summary, particles and background. init() then either starts the
 * score-submit thread and enters mode 3, or prepares name entry and enters mode 4. Modes 3 and 6
 * hand over to mode 1, where tick() animates and, once resumeAt ms have passed since startTime,
 * copies nextState into mode. The submit thread and the frame loop communicate through nextState,
 * resumeAt, connected, redraw and errorText.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Result screen shown after a level. It draws the score summary once into an offscreen background.
 * It then either submits the score on a background thread (online) or lets the player enter a
 * three-character name (offline). mode drives update(), and view selects what render() draws.
 */
public class ResultScreen
  extends Screen
{
  /**
   * Holds the static score text drawn once by init(); renderBonus and renderName draw it each
   * frame under the live text and particles.
   */
  private Image background;
  private LevelData strings;
  /**
   * Always ten particles, created in init(); every loop over them uses the fixed count 10.
   */
  private Particle[] sprites;
  
  public void update()
  {
    switch (mode)
    {
    case 2: 
      host.getMidlet().changeScreen(0, 3);
      break;
    case 3: 
      // Setting resumeAt to -1 makes the tick() check pass on the next frame, so modes 3 and 1
      // alternate and startTime is reset each time round. This continues until the submit thread
      // changes nextState, which init() sets to 3, to something other than 3.
      mode = 1;
      view = 3;
      resumeAt = -1L;
      startTime = System.currentTimeMillis();
      break;
    case 4: 
      view = 4;
      redraw = true;
      moveSprites();
      break;
    // Modes 6 and 1 alternate each frame, because resumeAt -1 lets tick() switch back to
    // nextState, still 6, at once. This ends when onSelect sets nextState to 4.
    case 6: 
      view = 6;
      mode = 1;
      resumeAt = -1L;
      redraw = true;
      break;
    case 0: 
      init();
      break;
    case 1: 
      moveSprites();
      tick();
      break;
    }
    render();
  }
  
  private void moveSprites()
  {
    for (int i = 0; i < 10; i++) {
      sprites[i].move();
    }
    long now = System.currentTimeMillis();
    if (now - cursorTime >= 250L)
    {
      cursorVisible = (!cursorVisible);
      cursorTime = now;
    }
  }
  
  public void render()
  {
    // view 3 and 4 draw the live screen, 5 draws nothing, and 6 draws the error text.
    switch (view)
    {
    case 3: 
    case 4: 
      if ((midlet.isGpsEnabled()) && (midlet.loggedIn)) {
        renderBonus();
      } else {
        renderName();
      }
      break;
    case 5: 
    default: 
      break;
    case 6: 
      renderError();
    }
  }
  
  private void renderBonus()
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    graphics.drawImage(background, 0, 0, 20);
    // connected is true while the submit thread runs, so the growing dots are drawn. The thread
    // clears it when done, and string 25 is shown instead.
    if (!connected)
    {
      TextRenderer.setText(strings.getString(25));
      TextRenderer.drawText(graphics, -1, textY + 30, false);
    }
    else
    {
      TextRenderer.setText(strings.getString(52));
      TextRenderer.drawText(graphics, -1, textY + 30, false);
      graphics.setColor(0);
      graphics.fillRect(0, textY + 40, screenWidth, textY + 50);
      TextRenderer.drawString(dots, graphics, 10, textY + 40, -1);
    }
    for (int i = 0; i < 10; i++) {
      sprites[i].draw(graphics);
    }
  }
  
  private void renderName()
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    graphics.drawImage(background, 0, 0, 20);
    if (cursorVisible) {
      // trim() drops trailing blank slots, so {'A','B',' '} is drawn as AB. cursorPos is passed
      // only while cursorVisible is set, which makes the cursor blink.
      TextRenderer.drawString(new String(name).trim(), graphics, -1, textY + 10, cursorPos);
    } else {
      TextRenderer.drawString(new String(name).trim(), graphics, -1, textY + 10, -1);
    }
    TextRenderer.setText(strings.getString(25));
    TextRenderer.drawText(graphics, -1, textY + 30, false);
    for (int i = 0; i < 10; i++) {
      sprites[i].draw(graphics);
    }
  }
  
  private void renderError()
  {
    // The error screen paints only on frames where redraw is set, and clears the flag so the
    // frames in between leave the screen as it is.
    if (redraw)
    {
      redraw = false;
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      TextRenderer.drawString("Network Error:", graphics, -1, 70, -1);
      TextRenderer.drawString(errorText, graphics, -1, 90, -1);
      TextRenderer.drawString("Press any button", graphics, -1, 130, -1);
      TextRenderer.drawString("to continue...", graphics, -1, 150, -1);
    }
  }
  
  public void onKeyReleased(int keyCode, int action) {}
  
  public void onKeyRepeated(int keyCode, int action)
  {
    if ((!midlet.isGpsEnabled()) || (!midlet.loggedIn)) {
      handleNameInput(keyCode, action);
    }
  }
  
  public void onKeyPressed(int keyCode, int action)
  {
    if ((midlet.isGpsEnabled()) && (midlet.loggedIn)) {
      onSelect(keyCode, action);
    } else {
      handleNameInput(keyCode, action);
    }
  }
  
  public void onSelect(int keyCode, int action)
  {
    // When connected is false, either before the submit thread starts or after it ends, any key
    // leaves. While it is true, keys act only on the error view, where nextState 4 with resumeAt 0
    // makes the next tick switch to mode 4.
    if (!connected) {
      host.getMidlet().changeScreen(0, 3);
    } else if (view == 6) {
      resumeAt = 0L;
      nextState = 4;
    }
  }
  
  /**
   * Up, left, right and down edit the name. Any other action saves and leaves.
   */
  public void handleNameInput(int keyCode, int action)
  {
    // UP cycles a character through A..Z, then 0..9, then back to A. DOWN walks the same cycle
    // backwards, so A goes to 9 and 0 goes to Z. A blank slot becomes A on UP and 9 on DOWN.
    switch (action)
    {
    case Canvas.LEFT: 
      // LEFT blanks the current slot before stepping back, so it erases the last character; slot 0
      // is never blanked.
      if (cursorPos > 0)
      {
        name[cursorPos] = ' ';
        cursorPos -= 1;
      }
      break;
    case Canvas.RIGHT: 
      // RIGHT only leaves a filled slot and stops at index 2, so the name has no gaps and fits the
      // three-slot array; the new slot starts at A.
      if ((name[cursorPos] != ' ') && (cursorPos < 2))
      {
        cursorPos += 1;
        name[cursorPos] = 'A';
      }
      break;
    case Canvas.DOWN: 
      if (name[cursorPos] == ' ')
      {
        name[cursorPos] = '9';
      }
      else
      {
        name[cursorPos] = ((char)(name[cursorPos] - 1));
        if (name[cursorPos] < 'A')
        {
          if (name[cursorPos] > '9') {
            name[cursorPos] = '9';
          } else if (name[cursorPos] < '0') {
            name[cursorPos] = 'Z';
          }
        }
      }
      break;
    case Canvas.UP: 
      if (name[cursorPos] == ' ')
      {
        name[cursorPos] = 'A';
      }
      else
      {
        name[cursorPos] = ((char)(name[cursorPos] + 1));
        if (name[cursorPos] > 'Z')
        {
          name[cursorPos] = '0';
        }
        else if (name[cursorPos] > '9')
        {
          if (name[cursorPos] < 'A') {
            name[cursorPos] = 'A';
          }
        }
      }
      break;
    default: 
      // Saves the trimmed name with the score from computeScores, then leaves through the same
      // changeScreen call as onSelect.
      midlet.insertHighScore(new String(name).trim(), score);
      host.getMidlet().changeScreen(0, 3);
    }
  }
  
  public void show()
  {
    mode = 0;
  }
  
  public void hide() {}
  
  public void dispose() {}
  
  public void reset() {}
  
  private void drawScreen(Graphics g)
  {
    if ((midlet.isGpsEnabled()) && (midlet.loggedIn)) {
      drawScoreLines(g);
    } else {
      drawScoreSummary(g);
    }
  }
  
  private void drawScoreLines(Graphics g)
  {
    int y = 0;
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    if (extended)
    {
      TextRenderer.setFont((byte)2);
      TextRenderer.setText(strings.getString(31) + "~~" + strings.getString(32));
      TextRenderer.drawText(g, -1, 30, false);
      TextRenderer.setFont((byte)1);
      y = TextRenderer.setText(summary);
      TextRenderer.drawText(g, -1, 75, false);
      TextRenderer.setFont((byte)2);
      // textY is placed below the summary using the value y returned by setText(summary), with
      // each unit adding 10 px. For example, y = 3 puts the score at 90 + 30 = 120 here and at 80
      // + 30 = 110 in the short layout.
      textY = (90 + y * 10);
      TextRenderer.setText(strings.getString(38) + ": " + score);
      TextRenderer.drawText(g, -1, textY, false);
      TextRenderer.setFont((byte)1);
    }
    else
    {
      TextRenderer.setFont((byte)2);
      TextRenderer.drawString(strings.getString(51), g, -1, 30, -1);
      TextRenderer.setFont((byte)1);
      y = TextRenderer.setText(summary);
      TextRenderer.drawText(g, -1, 60, false);
      TextRenderer.setFont((byte)2);
      textY = (80 + y * 10);
      TextRenderer.setText(strings.getString(38) + ": " + score);
      TextRenderer.drawText(g, -1, textY, false);
      TextRenderer.setFont((byte)1);
    }
  }
  
  private void drawScoreSummary(Graphics g)
  {
    int y = 0;
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    if (extended)
    {
      TextRenderer.setFont((byte)2);
      TextRenderer.setText(strings.getString(31) + "~~" + strings.getString(32));
      TextRenderer.drawText(g, -1, 30, false);
      TextRenderer.setFont((byte)1);
      y = TextRenderer.setText(summary);
      TextRenderer.drawText(g, -1, 75, false);
      TextRenderer.setFont((byte)2);
      textY = (90 + y * 10);
      TextRenderer.setText(strings.getString(38) + ": " + score);
      TextRenderer.drawText(g, -1, textY, false);
      TextRenderer.setFont((byte)1);
    }
    else
    {
      TextRenderer.setFont((byte)2);
      TextRenderer.drawString(strings.getString(51), g, -1, 30, -1);
      TextRenderer.setFont((byte)1);
      y = TextRenderer.setText(summary);
      TextRenderer.drawText(g, -1, 60, false);
      TextRenderer.setFont((byte)2);
      textY = (80 + y * 10);
      TextRenderer.setText(strings.getString(38) + ": " + score);
      TextRenderer.drawText(g, -1, textY, false);
      TextRenderer.setFont((byte)1);
    }
    // drawScoreSummary differs from drawScoreLines only in these last lines. String 19 goes 20 px
    // below the score, and renderName later draws the name at textY + 10 and string 25 at textY +
    // 30.
    textY += 20;
    TextRenderer.setText(strings.getString(19) + ":");
    TextRenderer.drawText(g, -1, textY, false);
  }
  
  private void init()
  {
    strings = host.getMidlet().levels;
    connected = false;
    sprites = new Particle[10];
    for (int i = 0; i < 10; i++) {
      sprites[i] = new Particle(this, screenWidth, screenHeight, 10);
    }
    computeScores();
    // textY from the summary builders is overwritten by drawScreen just below, so the final text
    // position comes from drawScreen.
    if (extended) {
      textY = buildExtendedSummary();
    } else {
      textY = buildSummary();
    }
    background = Image.createImage(screenWidth, screenHeight);
    drawScreen(background.getGraphics());
    if ((host.getMidlet().isGpsEnabled()) && (host.getMidlet().loggedIn))
    {
      if (host.getMidlet().loggedIn)
      {
        connected = true;
        nextState = 3;
        // submits the score in the background, then switches to state 4, or 6 on an error
        new Thread()
        {
          public void run()
          {
            // Runs off the render thread. When done, it hands mode 4, or 6 with errorText, to
            // tick() through nextState and resumeAt 0. Clearing connected lets any key leave the
            // screen.
            fetchRank();
            nextState = (errorText == null) ? 4 : 6;
            resumeAt = 0L;
            connected = false;
            redraw = true;
          }
        }
        .start();
        // Mode 3 resets startTime and moves to mode 1 on the next update, and view 3 shows the
        // dots while the thread works.
        mode = 3;
        view = 3;
        blinkTime = System.currentTimeMillis();
      }
      else
      {
        mode = 4;
        view = 4;
      }
    }
    else
    {
      maxLen = TextRenderer.textWidth(strings.getString(19));
      // The name buffer is allocated on the first show only and blanked on each show; it starts
      // with A in slot 0 and the cursor on it.
      if (name == null) {
        name = new char[3];
      }
      for (int i = 0; i < name.length; i++) {
        name[i] = ' ';
      }
      cursorPos = 0;
      name[0] = 'A';
    }
    // The submit path keeps mode 3, whose dots run until the thread is done.
    if (mode != 3)
    {
      mode = 4;
      view = 4;
      redraw = true;
    }
  }
  
  private int buildExtendedSummary()
  {
    StringBuffer summary = new StringBuffer();
    summary.append(strings.getString(33) + ": 20000~");
    summary.append(strings.formatText(34, String.valueOf(midlet.bonusSeconds)));
    summary.append(" x 1000: " + bonusPoints + "~");
    summary.append(strings.formatText(35, String.valueOf(midlet.fallCount)));
    summary.append(" x -1000: -" + penalty + "~");
    summary.append(strings.getString(37) + ": " + (bonusPoints - penalty + bonus));
    this.summary = summary.toString();
    return TextRenderer.setText(this.summary);
  }
  
  private int buildSummary()
  {
    StringBuffer summary = new StringBuffer();
    summary.append(strings.formatText(34, String.valueOf(midlet.bonusSeconds)));
    summary.append(" x 1000: " + bonusPoints + "~");
    summary.append(strings.formatText(35, String.valueOf(midlet.fallCount)));
    summary.append(" x -1000: -" + penalty + "~");
    summary.append(strings.getString(37) + ": " + (bonusPoints - penalty + bonus));
    this.summary = summary.toString();
    return TextRenderer.setText(this.summary);
  }
  
  private void computeScores()
  {
    bonusPoints = 0;
    penalty = 0;
    bonus = 0;
    bonusPoints = midlet.bonusSeconds * 1000;
    penalty = midlet.fallCount * 1000;
    if (extended) {
      bonus = 20000;
    }
    // For example, baseScore 5000 with 12 bonus seconds and 2 falls gives 5000 + 12000 - 2000 =
    // 15000, or 35000 with the extended bonus of 20000.
    score = (midlet.baseScore + bonusPoints - penalty + bonus);
  }
  
  private void fetchRank()
  {
    Vector scores = new Vector();
    if (MMMIDlet.cheatMode)
    {
      // In cheatMode the score becomes 10 more than the number after the last ':' of
      // highScores[4], with '---' counting as 0.
      String str = strings.highScores[4].substring(strings.highScores[4].lastIndexOf(':') + 1);
      int proxyScore = str.equals("---") ? 0 : Integer.parseInt(str);
      score = (proxyScore + 10);
    }
    // A non-null result is kept in errorText for renderError(), which mode 6 shows.
    errorText = midlet.submitScore(score, host.getMidlet().playerName, scores);
    if (errorText != null) {
      System.out.println(errorText);
    }
    try
    {
      // submitScore fills the Vector passed to it. Up to six entries then replace highScores[0] to
      // highScores[5], stopping early when entries run out. Any exception here is swallowed, so
      // run() still hands over nextState.
      if ((scores != null) && (scores.size() > 0))
      {
        Enumeration en = scores.elements();
        for (int i = 0; (en.hasMoreElements()) && (i <= 5); i++) {
          strings.highScores[i] = ((String)en.nextElement());
        }
      }
    }
    catch (Exception e) {}
  }
  
  private void tick()
  {
    long now = System.currentTimeMillis();
    if ((view == 3) && (now - blinkTime >= 250L))
    {
      // Adds a dot every 250 ms, only while view is 3. It restarts after 50 dots, about 12.5 s.
      dots = (dots + ".");
      if (dots.length() > 50) {
        dots = "";
      }
      blinkTime = now;
    }
    if (now - cursorTime >= 250L)
    {
      cursorVisible = (!cursorVisible);
      cursorTime = now;
    }
    // resumeAt is a delay relative to startTime, and startTime is reset only in mode 3, so a
    // resumeAt of 0 or -1 makes the switch happen on the first tick.
    if (now - startTime >= resumeAt) {
      mode = nextState;
    }
  }
  
  /**
   * Always true, so GameCanvas.disposeIfFinished disposes this screen as soon as the canvas is
   * marked hidden and not paused.
   */
  public boolean isFinished()
  {
    return true;
  }
  
  private long startTime;
  private long resumeAt = 0L;
  private int nextState = 0;
  private boolean redraw = false;
  private long blinkTime = 0L;
  private String dots = "";
  private long cursorTime = 0L;
  private boolean cursorVisible = false;
  private int maxLen;
  private char[] name;
  private int cursorPos;
  private int levelNumber;
  private boolean extended;
  private int textY = 0;
  private int bonusPoints;
  private int penalty;
  private int bonus;
  private int score;
  private String errorText;
  private String summary = "";
  private boolean connected = false;
  
  public ResultScreen(int levelNumber, boolean extended)
  {
    this.levelNumber = levelNumber;
    this.extended = extended;
  }
}
