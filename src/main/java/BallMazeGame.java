import javax.microedition.lcdui.Image;

public class BallMazeGame extends Screen {

	// key sequence that completes the current level when cheats are enabled
	public int[] cheatCode = new int[] { 42, 50, 51, 56, 50, 54, 50, 51 };
	public int cheatIndex = 0;
	
	public static final int BLANK_STATE = 4;
	public static final int GAME_OVER_STATE = 5;
	
	private long stateStartMillis;
	private long stateDurationMillis;
	private int nextState;
	private long playTimeMillis;
	private long lastTickMillis;
	private boolean gameEnded = false;
	private boolean levelLoaded = false;
	private int ballOffsetX;
	private int scoreBonus;
	private int marbleOffsetX;
	private int marbleOffsetY;
	private int orbiterOffsetX;
	private int orbiterOffsetY;
	private int mapOffsetX;
	private int mapOffsetY;
	private int unusedCounter = 0;
	private int scrollY = 0;
	private boolean scrollingDown = false;
	private boolean scrollingUp = false;
	private int maxScroll;
	private int scrollFrames = 0;
	private boolean turnLeft = false;
	private boolean turnRight = false;
	private boolean boostUp = false;
	private boolean boostDown = false;
	private int levelIndex = 0;
	private int pendingLevel = -1;
	private boolean finished = false;
	private boolean ballStuck = false;
	private int lastSafeX;
	private int lastSafeY;
	/**
	 * -1 means the ball is in no zone.
	 */
	private int hitZone = -1;
	/**
	 * -1 means no action is pending. Otherwise it counts ticks down to triggerZoneAction.
	 */
	private int actionTimer = -1;
	private int switchDirection = 0;
	private int switchTimer = 0;
	private boolean needsRedraw = true;
	private boolean bonusCollected = false;
	private boolean waiting = false;
	private boolean enemiesEnabled = false;
	private int[][] enemyPositions;
	private long lastEnemySpawn = 0L;
	private boolean onPlatform = false;
	private boolean shadowEnabled = false;
	private int platformIndex = 0;
	private long remainingTime;
	// 7×7 depth offsets added when the ball is below a platform
	private static final int[][] shadowMask = {
		{1, 3, 5, 7, 9, 11, 13},
		{3, 5, 7, 9, 11, 13, 15},
		{5, 7, 9, 11, 13, 15, 17},
		{7, 9, 11, 13, 15, 17, 19},
		{9, 11, 13, 15, 17, 19, 21},
		{11, 13, 15, 17, 19, 21, 23},
		{13, 15, 17, 18, 21, 23, 25}
	};
	private Mover holeOne = null;
	private static final int[] holeTable1 = { 0, 1, 1, 0, 1, 1, 3, 2, 3, 2, 2, 0, 0, 2, 3, 3 };
	private Mover holeTwo = null;
	private static final int[] holeTable2 = { 0, 2, 2, 0, 2, 2, 3, 1, 3, 1, 1, 0, 0, 1, 3, 3 };
	private Mover holeThree = null;
	private static final int[] holeTable3 = { 0, 1, 0, 1, 0, 0, 2, 3, 2, 3, 3, 1, 1, 3, 2, 2 };
	private Mover bumperOne = null;
	private static final int[] bumperTable1 = { 1, 1, 1, 1, 1, 0, 0, 3, 3, 2, 2, 2, 2, 2 };
	private Mover bumperTwo = null;
	private static final int[] bumperTable2 = { 3, 3, 3, 3, 3, 2, 2, 1, 1, 0, 0, 0, 0, 0 };
	private Walker bumperThree = null;
	private Walker bumperFour = null;
	private Walker bumperFive = null;
	private Walker bumperSix = null;
	private static final int[] bumperTable3 = { 1, 1, 0, 0, 2, 3, 2, 3 };
	private static final int[] bumperTable4 = { 0,2,2,0,0,0,2,2,2,2,3,1,1,1,0,0,0,0,0,0,0,0,1,1,1,3,2,2,2,2,0,0,0,0,2,2,3,1,1,3,3,3,3,3,3,1,1,3,3,3,3,3,3,3,1,1 };
	private boolean resetting = false;
	private boolean goalReached = false;
	private Image levelImage = null;
	private Position ball;
	private Orbiter ball2;
	private Orbiter ball3;
	private long lastBumpTime;
	private long bumpDuration = 0L;
	private boolean bumping = false;
	private long lastUpdateTime;
	private long timeLeft = 0L;
	private int score = 0;
	private long ticksSinceScore = 0L;
	private int bumpFrame;
	private long lastBlinkTime;
	private String dotText = "";
	private boolean repaintPending;
	private boolean ballReset = false;
	private boolean ballFalling = false;
	private boolean gameNotStarted = true;
	private boolean transitionRequested = false;

	@Override
	public void update() {

		// main state machine for the ball maze game
		switch (mode) {

		// initial state - starts loading the level
		case 0:
			mode = 1;
			nextState = 1;
			view = 10;
			stateDurationMillis = -1L;
			// loadLevel runs on that thread and sets mode to 3 itself, while update keeps
			// animating the dots in mode 1.
			startLoadThread();
			break;
			
		// waiting state - animates the dots until the next state is due
		case 1:
			updateBlink();
			break;
			
		// level loaded state - shows the level banner
		case 3:
			showLevelBanner();
			break;
			
		// actively playing the game
		case 4:
			updatePlaying();
			break;
			
		// time ran out
		case 5:
			sharedData.releaseMusic();
			showGameOver();
			break;
			
		case 7:
			sharedData.releaseMusic();
			// The score is handed to screen 6 through baseScore.
			midlet.baseScore = score;
			midlet.changeScreen(6, -1);
			break;
			
		// paused state
		case 8:
			// stop sound
			sharedData.stopMusic();
			// switch into waiting state while paused
			mode = 1;
			// The pause waits in mode 1 with no time limit. resumeGame sets the duration to 0, so
			// the next updateBlink goes straight back to mode 4.
			nextState = 8;
			view = 8;
			stateDurationMillis = -1L;
			break;
			
		// restart loading of the next level
		case 10:
			// The loading screen is drawn once. After that only the dots are redrawn.
			repaintPending = true;
			mode = 0;
			nextState = 0;
			view = 10;
			gameNotStarted = true;
			break;
		}
		
		// route to paint method based on current mode
		paintState();
	}

	// dispatches draw operations for the current mode
	public void paintState() {

		// Drawing is chosen by view, not by mode, so the screen keeps showing the last view
		// while mode is 1.
		switch (view) {

		// level banner mode
		case 3:
			// draw game in the background
			paintGame();
			TextRenderer.setText(sharedData.getString(9));
			TextRenderer.drawText(graphics, -1, -1, true);
			break;

		// actively playing mode
		case 4:
			// draw level and active ball
			paintGame();
			break;

		// game over mode
		case 5:
			if (repaintPending) {
				repaintPending = false;
				// draw game in the background
				paintGame();
				TextRenderer.setText(
						new StringBuffer().append(sharedData.getString(53))
							.append("~").append(sharedData.getString(54)).toString());
				TextRenderer.drawText(graphics, -1, 90, true);
			}
			break;

		// paused mode
		case 8:
			if (repaintPending) {
				repaintPending = false;
				// draw game in the background
				paintGame();
				// draw pause message
				TextRenderer.setText(sharedData.getString(18));
				TextRenderer.drawText(graphics, -1, 90, true);
			}
			break;

		// loading mode
		case 10:
			if (repaintPending) {
				repaintPending = false;
				// clear screen
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				// draw logo at top
				graphics.drawImage(MMMIDlet.titleImage, screenWidth - MMMIDlet.titleImage.getWidth() >> 1, 5, 20);
				// draw loading text centred
				TextRenderer.setText(
						new StringBuffer().
							append(sharedData.getString(50)).
							append("~").
							append(sharedData.getString(47)).toString());
					TextRenderer.drawText(graphics, -1, -1, false);
			}
			TextRenderer.drawString(dotText, graphics, 10, 120, -1);
			break;
		}
	}

	// draws the background, HUD, level objects and the ball
	private void paintGame() {
		
		drawHud();
		drawTimer();
		drawScore();
		translateToCenter();
		// the moving platform is drawn under the ball while the ball is on it
		if (levelIndex == 1 && (hitZone == 9 || hitZone == 11)) {
			drawMovingPlatform();
		}

		if (levelIndex == 1) {
			drawSecondaryBall(ball2);
			drawTertiaryBall(ball3);
			drawHoles();
			if (hitZone == 10 || hitZone != 9 && hitZone != 11) {
				drawMovingPlatform();
			}
		} else if (levelIndex == 2) {
			drawBumpers();
			drawEnemies();
		}
		
		drawMainBall(ball);
	
		resetTranslation();
	}

	// handles key presses, converting them to directional boosts and cheat detection
	public void onKeyPressed(int keyCode, int action) {
		switch (nextState) {

		// handle game input while running
		case 4:
			applyKey(keyCode, action);
			
			// the # key reads the sound setting but changes nothing
			if (keyCode == 35) {
				if (sharedData.soundOn) {
				} else {
				}
			}
			
			// cheat mode enabled
			if (MMMIDlet.cheatMode) {
				// test the cheat code against what's been pressed so far
				if (keyCode == cheatCode[cheatIndex]) {					
					// A wrong key resets the count and is not itself counted, even if it matches
					// the first code entry.
					cheatIndex++;
				} else {
					cheatIndex = 0;
				}
				// complete the level
				if (cheatIndex == cheatCode.length) {
					// fake a zone
					switch (levelIndex) {
						case 0: hitZone = 2; break;
						case 1: hitZone = 3; break;
						case 2: hitZone = 4; break;
					}
					goalReached = true;
					actionTimer = 10;
					score += 100;
					cheatIndex = 0;
				}
			}
			break;
		
		// handle input while paused
		case 8:
			// done
			if (keyCode == -7) {
				midlet.setLevelOptions(levelIndex, false);
				midlet.checkServer();
				midlet.changeScreen(0, 3);
				
			// continue
			} else if (keyCode == FullScreenCanvas.KEY_SOFT_LEFT) {
				resumeGame();
			}
			host.resumeRendering();
			break;
		}
	}

	// marks a transition request; returns true once a level has been loaded
	public boolean isFinished() {
		// loadLevel reads this flag to decide whether to resume the music.
		transitionRequested = true;
		return !gameNotStarted;
	}

	// hides the game and shows the game paused screen
	public void dispose() {
		// prevent pausing in the game over state
		if (view == GAME_OVER_STATE) {
			return;
		}
		
		// stop music
		sharedData.stopMusic();

		// remember the offset of the enemy spawn timer
		remainingTime = lastEnemySpawn - System.currentTimeMillis();

		// switch into paused mode
		mode = 8;
		repaintPending = true;
		waiting = true;
		// clear transition flag
		transitionRequested = false;
		host.onHidden();
	}

	public void reset() {
	}

	// hides the game paused screen and continues the game
	public void resumeGame() {
		sharedData.resumeMusic();
		nextState = 4;
		waiting = false;
		stateDurationMillis = 0L;
		repaintPending = true;
		// For example, a spawn 1200 ms before the pause gives remainingTime = -1200, and the next
		// spawn comes 1800 ms after resuming.
		lastEnemySpawn = System.currentTimeMillis() + remainingTime;
	}

	// called whenever the screen is shown
	public void show() {
		
		// switch into loading level mode
		mode = 10;
		
		midlet.baseScore = 0;
		midlet.fallCount = 0;
		midlet.bonusSeconds = 0;
		
		playTimeMillis = 0L;
		lastTickMillis = 0L;
		gameEnded = false;
		levelLoaded = false;
		ballOffsetX = 0;
		scoreBonus = 0;
		marbleOffsetX = 0;
		marbleOffsetY = 0;
		orbiterOffsetX = 0;
		orbiterOffsetY = 0;
		mapOffsetX = 0;
		mapOffsetY = 0;
		unusedCounter = 0;
		scrollY = 0;
		scrollingDown = false;
		scrollingUp = false;
		maxScroll = 0;
		scrollFrames = 0;
		turnLeft = false;
		turnRight = false;
		boostUp = false;
		boostDown = false;
		levelIndex = 0;
		pendingLevel = -1;
		finished = false;
		ballStuck = false;
		lastSafeX = 0;
		lastSafeY = 0;
		hitZone = -1;
		actionTimer = -1;
		switchDirection = 0;
		switchTimer = 0;
		needsRedraw = true;
		bonusCollected = false;
		waiting = false;
		enemiesEnabled = false;
		lastEnemySpawn = 0L;
		onPlatform = false;
		shadowEnabled = false;
		platformIndex = 0;
		remainingTime = 0L;
		lastBumpTime = 0L;
		bumpDuration = 0L;
		bumping = false;
		lastUpdateTime = 0L;
		timeLeft = 0L;
		score = 0;
		ticksSinceScore = 0L;
		bumpFrame = 0;
		lastBlinkTime = 0L;
		dotText = "";
		waiting = false;
		gameNotStarted = true;
		transitionRequested = false;
	}

	public void hide() {

	}

	// updates the timer and adds ten points every five seconds
	private void updateTimer() {
		long currentTimeMillis = System.currentTimeMillis();
		
		long elapsed = currentTimeMillis - lastUpdateTime;
		// A timeLeft of 99000 ms or more is not counted down.
		if (timeLeft < 99000L) {
			timeLeft -= elapsed;
		}
		lastUpdateTime = currentTimeMillis;
		ticksSinceScore += elapsed;
		
		// add ten points for each 5 seconds played
		if (ticksSinceScore >= 5000L) {
			score += 10;
			ticksSinceScore = 0L;
		}

		// game over
		if (timeLeft <= 0L) {
			mode = 5;
			view = 5;
		}
	}

	// kicks off level loading on a background thread so the UI doesn't freeze during loading
	private void startLoadThread() {
		new Thread() {
			public void run() {
				BallMazeGame.startLoad(BallMazeGame.this);
			}
		}.start();
	}

	// animates the loading dots and switches to the next state once its delay has passed
	private void updateBlink() {
		long currentTimeMillis = System.currentTimeMillis();
		// append a dot to the string
		if (view == 10) {
			if (currentTimeMillis - lastBlinkTime >= 250L) {
				dotText = new StringBuffer().append(dotText).append(".").toString();
				if (dotText.length() > 50) {
					dotText = "";
				}
				lastBlinkTime = currentTimeMillis;
			}
		}
		
		// check to see if the next state is due
		if (stateDurationMillis != -1L && currentTimeMillis - stateStartMillis >= stateDurationMillis) {
			mode = nextState;
			if (mode == 4) {
				// lastUpdateTime restarts so that the banner or pause time is not taken off the
				// clock.
				lastUpdateTime = System.currentTimeMillis();
				mode = 4;
				nextState = 4;
				view = 4;
			}
		}
		

		// clear the dots once playing
		if (view == BLANK_STATE) {
			dotText = "";
		}
	}

	// runs one frame of gameplay: applies input, moves balls, checks holes, updates scroll, fires zone logic, and ticks the timer
	private void updatePlaying() {
		if (bumping) {
			updateBump();
		} else {
			applyInput();
		}
		if (ballReset) {
			needsRedraw = true;
			ballReset = false;
			ballStuck = false;
		}
		if (ballFalling) {
			needsRedraw = true;
			ballStuck = true;
			ballFalling = false;
		}
		moveBall(ball);
		if (levelIndex == 1) {
			updateSwitch();
			ball2.update();
			moveBall(ball2);
			collideBalls(ball2);
			ball3.update();
			moveBall(ball3);
			collideBalls(ball3);
			checkHole(holeOne, 6400);
			checkHole(holeTwo, 6400);
			checkHole(holeThree, 6400);
			updateHoles();
		} else if (levelIndex == 2) {
			checkHole(bumperOne, 6400);
			checkHole(bumperTwo, 6400);
			checkHole(bumperThree, 6400);
			checkHole(bumperFour, 6400);
			checkHole(bumperFive, 6400);
			checkHole(bumperSix, 6400);
			checkPlatforms();
			updateBumpers();
			moveEnemies();
			updateEnemySpawn();
		}
		clampBall();
		collideWalls();
		updateScroll();
		checkFall();
		if (actionTimer > 0) {
			actionTimer--;
			if (actionTimer <= 0) {
				triggerZoneAction();
			}
		}
		
		sharedData.resumeMusic();
		updateTimer();
		
	}

	// sets up the level-start banner for two seconds before the gameplay begins
	private void showLevelBanner() {
		
		mode = 1;
		stateDurationMillis = 2000L;
		if (!waiting) {
			nextState = 4;
		} else {
			nextState = 8;
		}

		view = 3;
		stateStartMillis = System.currentTimeMillis();
	}

	// transitions to the game-over mode and saves the level options for restart
	private void showGameOver() {
		mode = 1;
		stateDurationMillis = 5000L;
		midlet.setLevelOptions(levelIndex, false);
		nextState = 7;
		view = 5;
		stateStartMillis = System.currentTimeMillis();
		repaintPending = true;
	}

	// applies a keypress by triggering the corresponding directional boost
	private void applyKey(int keyCode, int action) {
		
		// ignore this key
		if (keyCode == FullScreenCanvas.KEY_SOFT_LEFT) {
			return;
		}
		
		if (hitZone != 2 && hitZone != 3 && hitZone != 4) {
		
			// pause
			if (keyCode == -7) {
				dispose();
				return;
			}
			
			// don't allow control while the banner shows or the ball is stuck
			if (view == 3 || ballStuck) {
				return;
			}
			
			// corner keys set a direction, the other number keys clear all
			switch (keyCode) {
				case 48:
				case 50:
				case 52:
				case 53:
				case 54:
				case 56:
					turnLeft = false;
					boostDown = false;
					turnRight = false;
					boostUp = false;
					return;
				case 49:
					boostUp = true;
					return;
				case 51:
					turnRight = true;
					return;
				case 55:
					turnLeft = true;
					return;
				case 57:
					boostDown = true;
					return;
			}
			
			// check actions
			switch (action) {
			case 2:
				turnLeft = true;
				return;
			case 5:
				turnRight = true;
				return;
			case 1:
				boostUp = true;
				return;
			case 6:
				boostDown = true;
				return;
			}
		}
	}

	// draws the player's score using the number tiles from the score sprite sheet
	private void drawScore() {
		
		int x = screenWidth - 10;
		int digits = 0;
		int value = score;

		// count digits in score value
		if (value == 0) {
			digits = 1;
		} else {
			while (value > 0) {
				value /= 10;
				digits++;
			}
		}

		// draw each digit of the score value
		int remaining = score;
		for (int digitIndex = 0; digitIndex < digits; digitIndex++) {
			int digit = remaining % 10;
			if (digit >= 0 && digit < 10) {
				graphics.setClip(x, 10, 7, 7);
				// Digits are 7-pixel cells in numberFontImage. The clip shows the cell at offset
				// digit * 7.
				graphics.drawImage(MMMIDlet.numberFontImage, x - digit * 7, 10, 20);
				x -= 7;
			}
			// offset score value
			remaining /= 10;
		}
	}

	// draws the seconds-remaining counter in the centre of the HUD
	private void drawTimer() {
		
		int x = screenWidth >> 1;
		// Only two digits are drawn, right to left starting at the screen centre, so 100 s or more
		// would show only its last two digits.
		int seconds = (int) (timeLeft / 1000L);

		// draw each digit of the seconds value
		for (int digitIndex = 0; digitIndex < 2; digitIndex++) {
			int digit = seconds % 10;
			if (digit >= 0 && digit < 10) {
				graphics.setClip(x, 10, 7, 7);
				graphics.drawImage(MMMIDlet.numberFontImage, x - digit * 7, 10, 20);
				x -= 7;
			}
			// offset seconds value
			seconds /= 10;
		}
		
		// reset clipping region
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	// no operation - directional input is handled by onKeyPressed and onKeyReleased
	public void onKeyRepeated(int keyCode, int action) {
		
	}

	// resets a directional boost when the corresponding key is released
	public void onKeyReleased(int keyCode, int action) {

		// Releases are matched on mode, while presses are matched on nextState.
		switch (mode) {

		// game is running
		case 4:

			switch (keyCode) {
				case 48:
				case 50:
				case 52:
				case 53:
				case 54:
				case 56:
					turnLeft = false;
					boostDown = false;
					turnRight = false;
					boostUp = false;
					return;
				case 49:
					boostUp = false;
					ball.accelY = 0;
					return;
				case 51:
					turnRight = false;
					ball.accelX = 0;
					return;
				case 55:
					turnLeft = false;
					ball.accelX = 0;
					return;
				case 57:
					boostDown = false;
					ball.accelY = 0;
					return;
			}
			
			// check actions
			switch (action) {
			case 2:
				turnLeft = false;
				ball.accelX = 0;
				break;
			case 5:
				turnRight = false;
				ball.accelX = 0;
				break;
			case 1:
				boostUp = false;
				ball.accelY = 0;
				break;
			case 6:
				boostDown = false;
				ball.accelY = 0;
				break;
			}
		}
	}

	// clears the screen, draws the level image scrolled vertically and the soft key labels
	private void drawHud() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		
		// draw level background
		graphics.drawImage(levelImage, 15 + getOffsetX(), -scrollY, 20);
		
		// don't draw text in the game over state
		if (view == GAME_OVER_STATE) {
			return;
		}
		
		// draw normal text if not paused
		if (view != 8) {
			TextRenderer.drawSoftkey(sharedData.getString(16), graphics, 1);
			
		// draw both labels while paused
		} else {
			TextRenderer.drawSoftkey(sharedData.getString(17), graphics, 0);
			TextRenderer.drawSoftkey(sharedData.getString(10), graphics, 1);
		}
	}

	// draws second ball using the orbiter sprite
	private void drawSecondaryBall(Orbiter orb) {
		
		// Same projection as the main ball, lifted by the terrain height under the orbiter.
		orb.screenX = (orb.x * -4 + orb.y * 4 >> 6) + mapOffsetX;
		orb.screenY = (orb.x * 2 + orb.y * 2 >> 6) + mapOffsetY;
		orb.screenY -= sharedData.getPointHeight(orb.x >> 6, orb.y >> 6);
		orb.screenY -= scrollY;
		
		// draw ball image
		graphics.setClip(orb.screenX - orbiterOffsetX + 3, orb.screenY - orbiterOffsetY, MMMIDlet.orbiterImage.getWidth(), MMMIDlet.orbiterImage.getHeight());
		graphics.drawImage(MMMIDlet.orbiterImage, orb.screenX - orbiterOffsetX + 3, orb.screenY - orbiterOffsetY, 20);
		
		// reset clipping region
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	// draws third ball using the orbiter sprite
	private void drawTertiaryBall(Orbiter orb) {
		
		// Fixed offsets are used here and terrain height is not subtracted, unlike the other
		// orbiter.
		orb.screenX = (orb.x * -4 + orb.y * 4 >> 6) + 76;
		orb.screenY = (orb.x * 2 + orb.y * 2 >> 6) + 14;
		orb.screenY -= scrollY;
		
		// draw ball image
		graphics.setClip(orb.screenX - orbiterOffsetX + 3, orb.screenY - orbiterOffsetY, MMMIDlet.orbiterImage.getWidth(), MMMIDlet.orbiterImage.getHeight());
		graphics.drawImage(MMMIDlet.orbiterImage, orb.screenX - orbiterOffsetX + 3, orb.screenY - orbiterOffsetY, 20);
		
		// reset clipping region
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	// draws the player ball at its current world position
	private void drawMainBall(Position pos) {
		
		int fullyHidden = 1;
		// Isometric projection. World units are 1/64 tile, so screen x = (y - x) * 4 / 64 and
		// screen y = (x + y) * 2 / 64. For the level 0 start (1152, 1088): x = -256 >> 6 = -4,
		// plus 81 gives 77; y = 4480 >> 6 = 70, plus 96 gives 166.
		pos.screenX = (pos.x * -4 + pos.y * 4 >> 6) + mapOffsetX;
		pos.screenY = (pos.x * 2 + pos.y * 2 >> 6) + mapOffsetY;
		
		// depth value of the ball, compared against the terrain depth per pixel
		int shade = (pos.x + pos.y >> 6) + 15 << 1 & 0xff;
		if ((pos.x & 0x20) + (pos.y & 0x20) > 64) {
			shade = shade + 1 & 0xff;
		}
		
		// adjust y offset of ball by elevation of terrain
		if (ballStuck || ballFalling) {
			pos.screenY -= pos.lift;
		} else {
			if (onPlatform) {
				pos.screenY -= 2;
			}
			
			// lift the ball on the moving platform
			if (pos == ball && hitZone == 9) {
				pos.screenY -= pos.lift;
			}
			
			pos.screenY -= sharedData.getPointHeight(pos.x >> 6, pos.y >> 6);
		}
		
		// adjust for the scrolling y offset
		pos.screenY -= scrollY;
		
		if (needsRedraw) {
			int stripWidth = MMMIDlet.marbleImage.getWidth() / 3;
			int height = MMMIDlet.marbleImage.getHeight();
			
			// draw the ball pixel by pixel, skipping pixels hidden by the terrain
			for (int col = 0; col < stripWidth; col++) {
				for (int row = 0; row < height; row++) {
					// Only pixels between screen x 12 and 155 and below the top edge are depth
					// tested. getPixelHeight takes map coordinates, so scrollY is added back to
					// the screen y.
					if (pos.screenX - marbleOffsetX + col > 11 && pos.screenX - marbleOffsetX + col < 156 && 
							pos.screenY - marbleOffsetY + scrollY + row > 0) {
						int d = sharedData.getPixelHeight(pos.screenX - marbleOffsetX + col, pos.screenY - marbleOffsetY + scrollY + row);
						// the platform above hides more of the ball
						if (shadowEnabled) {
							// shadowMask is indexed [col][row] and is 7 by 7. The ball strip width
							// and the image height must both stay at 7 or less, or this throws
							// ArrayIndexOutOfBoundsException.
							d += shadowMask[col][row];
						}
						// handle depth values that wrapped around
						if (d - shade > 200) {
							shade = 256;
						} else if (shade - d > 200) {
							d = 256;
						}
						
						// A pixel is drawn only when the ball is no more than one step behind the
						// terrain there. Drawing any pixel clears fullyHidden, which keeps a
						// sinking ball being redrawn.
						if (shade + 1 >= d) {
							fullyHidden = 0;
							if (bumping) {
								
								// reset clipping region based on screen resolutions
								graphics.setClip(0, 0, screenWidth, screenHeight);
								
								// alternate between two frames
								if (bumpFrame % 2 == 0) {
									// Even bump frames show the strip 7 pixels in and odd ones 14
									// pixels in. Each draw is clipped to a single pixel so terrain
									// can still hide parts of the ball.
									graphics.setClip(pos.screenX - marbleOffsetX + col + 3, pos.screenY - marbleOffsetY + row, 1, 1);
									graphics.drawImage(MMMIDlet.marbleImage, pos.screenX - marbleOffsetX - 7 + 3, pos.screenY - marbleOffsetY, 20);
								} else {
									graphics.setClip(pos.screenX - marbleOffsetX + col + 3, pos.screenY - marbleOffsetY + row, 1, 1);
									graphics.drawImage(MMMIDlet.marbleImage, pos.screenX - marbleOffsetX - 14 + 3, pos.screenY - marbleOffsetY, 20);
								}
							} else {
								graphics.setClip(pos.screenX - marbleOffsetX + col + 3, pos.screenY - marbleOffsetY + row, 1, 1);
								graphics.drawImage(MMMIDlet.marbleImage, pos.screenX - marbleOffsetX + 3, pos.screenY - marbleOffsetY, 20);
							}
						}
					}
				}
			}
			
			// stop drawing once the stuck ball is fully hidden
			if (fullyHidden != 0 && ballStuck) {
				needsRedraw = false;
			}
		}
		
		// reset clipping region based on screen resolutions
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}
	
	// draws the enemy platforms in level 3 when they've been spawned
	private void drawEnemies() {
		
		if (enemiesEnabled) {
			
			for (int i = 0; i < 3; i++) {
				
				// free slots are not drawn
				if (enemyPositions[i][0] == -1) {
					continue;
				}
				int x = (enemyPositions[i][0] * -4 + enemyPositions[i][1] * 4 >> 6) + 63;
				int y = (enemyPositions[i][0] * 2 + enemyPositions[i][1] * 2 >> 6) + 63;
				
				// draw enemy image
				graphics.setClip(x + 3, y - scrollY, MMMIDlet.waveImage.getWidth(), MMMIDlet.waveImage.getHeight());
				graphics.drawImage(MMMIDlet.waveImage, x + 3, y - scrollY, 20);
				
				// reset clipping region
				graphics.setClip(0, 0, screenWidth, screenHeight);
			}
		}
	}
	
	// draws the moving platform in level 2, using switchDirection as the animation frame
	private void drawMovingPlatform() {
		graphics.setClip(45, 245 - scrollY, 35, 30);
		// Platform frames are 35 pixels wide, and the frame is chosen by switchDirection.
		graphics.drawImage(MMMIDlet.bridgesImage, 45 - switchDirection * 35, 245 - scrollY, 20);
		
		// reset clipping region
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	// draws all live hole objects for level 2
	private void drawHoles() {
		
		// draw first hole
		if (holeOne != null) {
			
			int x = (holeOne.x * -4 + holeOne.y * 4 >> 6) + 76;
			int y = (holeOne.x * 2 + holeOne.y * 2 >> 6) + 11;
			
			// set clip rect to image size
			graphics.setClip(x, y - scrollY, 14, 14);
			// Hole frames are 14-pixel cells, chosen by the mover's frame.
			graphics.drawImage(MMMIDlet.munchersImage, x - holeOne.frame * 14, y - scrollY, 20);
			
			// reset clipping region based on screen resolutions
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
		
		// draw second hole
		if (holeTwo != null) {
			
			int x = (holeTwo.x * -4 + holeTwo.y * 4 >> 6) + 76;
			int y = (holeTwo.x * 2 + holeTwo.y * 2 >> 6) + 11;
			
			// set clip rect to image size
			graphics.setClip(x, y - scrollY, 14, 14);
			graphics.drawImage(MMMIDlet.munchersImage, x - holeTwo.frame * 14, y - scrollY, 20);
			
			// reset clipping region based on screen resolutions
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
		
		// draw third hole
		if (holeThree != null) {
			
			int x = (holeThree.x * -4 + holeThree.y * 4 >> 6) + 76;
			int y = (holeThree.x * 2 + holeThree.y * 2 >> 6) + 11;
			
			// set clip rect to image size
			graphics.setClip(x, y - scrollY, 14, 14);
			graphics.drawImage(MMMIDlet.munchersImage, x - holeThree.frame * 14, y - scrollY, 20);
			
			// reset clipping region based on screen resolutions
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	// draws all live bumper objects for level 3
	private void drawBumpers() {
		
		if (bumperOne != null) {
			
			int x = (bumperOne.x * -4 + bumperOne.y * 4 >> 6) + 73;
			int y = (bumperOne.x * 2 + bumperOne.y * 2 >> 6) - 15;
			
			// set clip rect to image size
			graphics.setClip(x, y - scrollY, 14, 14);
			graphics.drawImage(MMMIDlet.munchersImage, x - bumperOne.frame * 14, y - scrollY, 20);
			
			// reset clipping region based on screen resolutions
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
		
		if (bumperTwo != null) {
			
			int x = (bumperTwo.x * -4 + bumperTwo.y * 4 >> 6) + 73;
			int y = (bumperTwo.x * 2 + bumperTwo.y * 2 >> 6) - 15;
			
			// set clip rect to image size
			graphics.setClip(x, y - scrollY, 14, 14);
			graphics.drawImage(MMMIDlet.munchersImage, x - bumperTwo.frame * 14, y - scrollY, 20);
			
			// reset clipping region based on screen resolutions
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
		
		if (bumperThree != null) {
			
			int x = (bumperThree.x * -4 + bumperThree.y * 4 >> 6) + 73;
			int y = (bumperThree.x * 2 + bumperThree.y * 2 >> 6) - 15;
			
			// set clip rect to image size
			graphics.setClip(x, y - scrollY, 14, 14);
			graphics.drawImage(MMMIDlet.munchersImage, x - bumperThree.frame * 14, y - scrollY, 20);
			
			// reset clipping region based on screen resolutions
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
		
		if (bumperFour != null) {
			
			int x = (bumperFour.x * -4 + bumperFour.y * 4 >> 6) + 73;
			int y = (bumperFour.x * 2 + bumperFour.y * 2 >> 6) - 15;
			
			// set clip rect to image size
			graphics.setClip(x, y - scrollY, 14, 14);
			graphics.drawImage(MMMIDlet.munchersImage, x - bumperFour.frame * 14, y - scrollY, 20);
			
			// reset clipping region based on screen resolutions
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
		
		if (bumperFive != null) {
			
			int x = (bumperFive.x * -4 + bumperFive.y * 4 >> 6) + 73;
			int y = (bumperFive.x * 2 + bumperFive.y * 2 >> 6) - 15;
			
			// set clip rect to image size
			graphics.setClip(x, y - scrollY, 14, 14);
			graphics.drawImage(MMMIDlet.munchersImage, x - bumperFive.frame * 14, y - scrollY, 20);
			
			// reset clipping region based on screen resolutions
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
		
		if (bumperFive != null) {
			
			int x = (bumperSix.x * -4 + bumperSix.y * 4 >> 6) + 73;
			int y = (bumperSix.x * 2 + bumperSix.y * 2 >> 6) - 15;
			
			// set clip rect to image size
			graphics.setClip(x, y - scrollY, 14, 14);
			graphics.drawImage(MMMIDlet.munchersImage, x - bumperSix.frame * 14, y - scrollY, 20);
			
			// reset clipping region based on screen resolutions
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
	}
	
	// applies active boost flags to the player ball each tick
	private void applyInput() {

		// apply force according to directional buttons on the keypad
		if (boostUp) {
			ball.accelY -= 5;
		} else if (boostDown) {
			ball.accelY += 3;
		} else if (turnLeft) {
			ball.accelX += 3;
		} else if (turnRight) {
			ball.accelX -= 3;
			// prevent player from rolling off the platform
			if (onPlatform && ball.x < 5200) {
				ball.x = 5200;
				ball.accelX = 0;
			}
		}
	}
	
	// moves enemies down the level, freeing them when they reach the end
	private void moveEnemies() {
		
		if (enemiesEnabled) {
			for (int i = 0; i < 3; i++) {
				// free slots stay unused
				if (enemyPositions[i][0] == -1) {
					continue;
				}
				// move the enemy by the velocity
				enemyPositions[i][1] += 15;
				// reached end
				if (enemyPositions[i][1] >= 6055) {
					// mark as unused
					enemyPositions[i][0] = -1;
					enemyPositions[i][1] = -1;
				}
			}
		}
	}
	
	// spawns a new enemy at the start of its path by reusing an inactive enemy slot
	private void spawnEnemy() {
		
		// recycle enemy
		for (int i = 0; i < 3; i++) {
			// Only one free slot is used per spawn. When all three are busy, nothing spawns, but
			// the 3000 ms wait still restarts.
			if (enemyPositions[i][0] == -1) {
				enemyPositions[i][0] = 5245;
				enemyPositions[i][1] = 4950;
				break;
			}
		}
		
		// The spawn time is stamped whether or not a slot was free.
		lastEnemySpawn = System.currentTimeMillis();
	}
	
	// moves the ball based on its current speed and x/y values
	private void moveBall(Position pos) {

		int tileX = pos.x >> 6;
		int tileY = pos.y >> 6;
		int slopeX = -sharedData.getSlopeX(tileX, tileY);
		int slopeY = -sharedData.getSlopeY(tileX, tileY);
		
		// main ball works differently from the other balls
		// check zone through which ball is currently travelling
		if (pos == ball) {
			checkZone(tileX, tileY, pos.lift);
			// On the moving platform its phase replaces the slope and pushes the ball toward +y.
			if (hitZone == 9 && switchDirection == 1) {
				slopeY = 1;
			} else if (hitZone == 9 && switchDirection == 2) {
				slopeY = 2;
			}
		}
		
		// if ball is on flat ground then update save point
		if (slopeX == 0 && slopeY == 0 && !ballStuck && sharedData.getPointHeight(tileX, tileY) != 0 && pos == ball) {
			lastSafeX = pos.x;
			lastSafeY = pos.y;
		}
		
		// apply input and slope acceleration to velocity
		if (!ballStuck) {
			// Velocities are in 1/64 tile per tick. The accelerations come from held keys, and each
			// unit of slope adds 8.
			pos.velocityX += pos.accelX + 8 * slopeX;
		}
		
		// simulate rolling friction
		if (hitZone != 1 && pos == ball && !ballStuck) {
			// Friction keeps 90% with truncation toward zero, so small speeds die out. 63 becomes
			// 56, and 1 becomes 0. Zone 1 turns friction off.
			pos.velocityX = pos.velocityX * 90 / 100;
		}
		
		// limit the ball's velocity
		if (pos.velocityX > 63) {
			pos.velocityX = 63;
		} else if (pos.velocityX < -63) {
			pos.velocityX = -63;
		}
		
		// apply input and slope acceleration to velocity
		if (!ballStuck) {
			pos.velocityY += pos.accelY + 8 * slopeY;
		}
		
		// simulate rolling friction
		if (hitZone != 1 && pos == ball && !ballStuck) {
			pos.velocityY = pos.velocityY * 90 / 100;
		}
		
		// limit the ball's velocity
		if (pos.velocityY > 63) {
			pos.velocityY = 63;
		} else if (pos.velocityY < -63) {
			pos.velocityY = -63;
		}

		// remember the previous position and move
		pos.prevX = pos.x;
		pos.prevY = pos.y;
		pos.x += pos.velocityX;
		pos.y += pos.velocityY;
	}
	
	// keeps the ball inside the level boundaries, swapping its velocity components when it hits an edge
	private void clampBall() {

		// -(ball.y) + ball.x + 1200 -- left
		// -(ball.y) + ball.x - 1050 -- right
		if (-ball.y + ball.x + 1200 < 0 || -ball.y + ball.x - 1050 > 0) {
			if (-ball.y + ball.x + 1200 < 0) {
				ball.y = ball.x + 1200;
			} else if (-ball.y + ball.x - 1050 > 0) {
				ball.y = ball.x - 1050;
			}
			// Swapping the two velocity components reflects the ball off the diagonal edge.
			int swap = ball.velocityX;
			ball.velocityX = ball.velocityY;
			ball.velocityY = swap;
		}
	}
	
	// collides the ball against walkable terrain, reflecting its velocity when it encounters a wall
	private void collideWalls() {
		
		int prevTileX = ball.prevX >> 6;
		int prevTileY = ball.prevY >> 6;
		int tileX = ball.x >> 6;
		int tileY = ball.y >> 6;
		// a step up of 4 or more counts as a wall
		if (sharedData.getPointHeight(tileX, tileY) >= sharedData.getPointHeight(prevTileX, prevTileY) + 4) {
			
			int positive = 0;
			int dx = ball.x - ball.prevX;
			int dy = ball.y - ball.prevY;
			
			// check movement on XY - positive or negative
			if (dx > 0 && dy > 0 || dx < 0 && dy < 0) {
				positive = 1;
			}
			
			// get absolute values for both x and y
			int absX = Math.abs(dx);
			int absY = Math.abs(dy);
			
			// slope of the movement line
			int ratio;
			if (absX != 0) {
				// Slope of the movement in 6-bit fixed point. For dx = -20 and dy = -10 it is (10
				// << 6) / 20 = 32, which is 0.5. A purely vertical move gives 0.
				ratio = (absY << 6) / absX;
			} else {
				ratio = 0;
			}
			
			// intercept of the movement line
			int cross = ratio * ball.x >> 6;
			if (positive == 0) {
				cross = -cross;
			}
			// edge is the y-intercept of the movement line through the new position. Each branch
			// below checks which side of that line the entered tile's near corner lies on, and
			// that decides whether velocityX or velocityY is reflected.
			int edge = -(cross - ball.y);
			
			// collision tests for four different directions
			// the side of the tile corner the line passes decides which component is reflected
		
			if (ball.x < ball.prevX && ball.y < ball.prevY) {
				int cellX = tileX + 1 << 6;
				int cellY = tileY + 1 << 6;
				int test;
				
				// plot point on the line
				if (positive != 0) {
					test = ratio * cellX >> 6;
				} else {
					test = -(ratio * cellX >> 6);
				}
				
				// check which way ball hit
				if (-cellY + test + edge > 0) {
					// Reflection keeps 85% of the speed, with integer truncation. For example, 40
					// becomes -34.
					ball.velocityY = -(ball.velocityY * 85 / 100);
				} else {
					ball.velocityX = -(ball.velocityX * 85 / 100);
				}
			
			} else if (ball.x < ball.prevX && ball.y > ball.prevY) {
				int cellX = tileX + 1 << 6;
				int cellY = tileY << 6;
				int test;
				
				// plot point on the line
				if (positive != 0) {
					test = ratio * cellX >> 6;
				} else {
					test = -(ratio * cellX >> 6);
				}
				
				// check which way ball hit
				if (-cellY + test + edge > 0) {
					ball.velocityX = -(ball.velocityX * 85 / 100);
				} else {
					ball.velocityY = -(ball.velocityY * 85 / 100);
				}
			
			} else if (ball.x > ball.prevX && ball.y < ball.prevY) {
				int cellX = tileX << 6;
				int cellY = tileY + 1 << 6;
				int test;
				
				// plot point on the line
				if (positive != 0) {
					test = ratio * cellX >> 6;
				} else {
					test = -(ratio * cellX >> 6);
				}
				
				// check which way ball hit
				if (-cellY + test + edge > 0) {
					ball.velocityY = -(ball.velocityY * 85 / 100);
				} else {
					ball.velocityX = -(ball.velocityX * 85 / 100);
				}
				
			} else if (ball.x > ball.prevX && ball.y > ball.prevY) {
				int cellX = tileX << 6;
				int cellY = tileY << 6;
				int test;
				
				// plot point on the line
				if (positive != 0) {
					test = ratio * cellX >> 6;
				} else {
					test = -(ratio * cellX >> 6);
				}
				
				// check which way ball hit
				if (-cellY + test + edge > 0) {
					ball.velocityX = -(ball.velocityX * 85 / 100);
				} else {
					ball.velocityY = -(ball.velocityY * 85 / 100);
				}
				
			} else {
				// just bounce back the way it's coming
				ball.velocityX = -(ball.velocityX * 85 / 100);
				ball.velocityY = -(ball.velocityY * 85 / 100);
			}

			// return to the previous position
			ball.x = ball.prevX;
			ball.y = ball.prevY;
		}
	}
	
	// bounces the main ball off an orbiting ball when they overlap
	private void collideBalls(Orbiter orb) {
		int dx = Math.abs(orb.x - ball.x);
		int dy = Math.abs(orb.y - ball.y);
		// on overlap the main ball takes the orbiting ball's velocity, reversed
		if (dx * dx + dy * dy < 6400) {
			ball.velocityX = -orb.velocityX;
			ball.velocityY = -orb.velocityY;
		}
	}
	
	// tests whether the ball is inside the trigger radius of a hole mover, and if so starts the bump sequence
	private void checkHole(Mover mover, int radiusSquared) {

		if (mover != null) {
			int dx = Math.abs(mover.x - ball.x);
			int dy = Math.abs(mover.y - ball.y);
			
			// the ball is within the radius
			if (dx * dx + dy * dy < radiusSquared) {
				startBump();
			}
		}
	}
	
	// handles the ball's behaviour when it lands on, slides under, or bumps against an enemy platform in level 3
	private void checkPlatforms() {
		
		
		if (enemiesEnabled) {
			onPlatform = false;
			shadowEnabled = false;
			platformIndex = -1;
			for (int i = 0; i < 3; i++) {
				int platformY = enemyPositions[i][1];
				if (platformY != -1) {
					// inside the platform track
					if (ball.x > 5100 && ball.x < 5445 && ball.y > 4933 && ball.y < 6270) {
						// ride on top and ignore vertical input
						if (ball.y > platformY && ball.y < platformY + 360) {
							ball.velocityY = 0;
							// A riding ball is pinned to platformY + 291 and moves down 15 per
							// tick with the platform.
							ball.y = platformY + 311 - 20;
							onPlatform = true;
							platformIndex = i;
							// ignore key presses
							boostDown = false;
							boostUp = false;
							ball.accelY = 0;
							return;
						// below the platform
						} else if (platformY - 64 < ball.y && platformY + 100 > ball.y) {
							// A ball just below a platform is pushed 65 units above it, bounced,
							// and drawn partly hidden by shadowMask.
							ball.y = platformY - 65;
							ball.velocityY = -(ball.velocityY * 85 / 100);
							shadowEnabled = true;
							return;
						}
					}
					// The side wall of the track pushes the ball out to x = 5560 and reflects it.
					if (platformY <= ball.y && platformY + 360 >= ball.y && ball.x <= 5550 && ball.x >= 5450) {
						ball.x = 5560;
						ball.velocityX = -(ball.velocityX * 85 / 100);
					}
				}
			}
		}
	}
	
	// detects whether the ball has gone off the stable ground and triggers the stuck-and-fall sequence if it has
	private void checkFall() {
		
		int tileX = ball.prevX >> 6;
		int tileY = ball.prevY >> 6;
		int curX = ball.x >> 6;
		int curY = ball.y >> 6;
		int curHeight = sharedData.getPointHeight(curX, curY);
		int prevHeight = sharedData.getPointHeight(tileX, tileY);
		
		// when ball is stuck:
		if (ballStuck) {
			if (ball.lift > 0) {
				// Sink 4 per tick until the ball reaches the ground height below.
				ball.lift -= 4;
			}
			// when ball has sunk to the ground height:
			if (ball.lift <= curHeight) {
				
				// a zone has already placed the ball
				if (resetting) {
					resetting = false;
					
				// otherwise put the ball back
				} else {
					try {
						
						// When updateCurrentZone returns false, the ball goes back to the last
						// safe point instead.
						if (!sharedData.updateCurrentZone(ball)) {
							// return to the last safe point
							ball.x = lastSafeX;
							ball.y = lastSafeY;
						}
						ball.screenX = (ball.x * -4 + ball.y * 4 >> 6) + mapOffsetX;
						ball.screenY = (ball.x * 2 + ball.y * 2 >> 6) + mapOffsetY;
						ball.velocityX = 0;
						ball.velocityY = 0;
						ball.accelX = 0;
						ball.accelY = 0;
						turnLeft = false;
						turnRight = false;
						boostDown = false;
						boostUp = false;
						
						// count a fall
						midlet.fallCount++;
						
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				// ball needs to be redrawn
				ballReset = true;
			}
			
		// while bumping, sink the ball
		} else if (bumping) {
			if (ball.lift > 3) {
				ball.lift -= 4;
			} else {
				ball.lift = 0;
			}
		} 
		
		// check if ball stepped off normal ground, or if it's in the process
		// of falling, to prepare the fall sequence
		if (curHeight != 0 && curHeight > prevHeight - 10 || ballStuck || ballFalling) {
			if (curHeight <= prevHeight - 7 && !bumping) {
				// start bump sequence
				bumping = true;
				// lift starts at the old height and sinks 4 per tick, which lowers the drawn
				// ball.
				ball.lift = prevHeight;
				// key presses temporarily ignored
				boostUp = false;
				boostDown = false;
				turnLeft = false;
				turnRight = false;

				startBump();
			}
			
		// ball fell off the ground
		} else {
			
			// don't allow falling once the goal has been reached
			if (goalReached) {
				// Once the goal is reached, stepping off an edge only undoes the step.
				ball.x = ball.prevX;
				ball.y = ball.prevY;
				return;
			} else {
				// The next updatePlaying turns this into ballStuck, which freezes input and
				// velocity updates.
				ballFalling = true;
				ball.lift = prevHeight;
				// key presses temporarily ignored
				boostUp = false;
				boostDown = false;
				turnLeft = false;
				turnRight = false;
				
				sharedData.findZone(ball);
			}
		}
	}

	// auto-scrolls the level vertically when the ball nears the top or bottom screen edge
	private void updateScroll() {
		
		// scroll up/down boundaries
		if (!ballStuck && !ballFalling && !ballReset) {
			// A scroll starts when the ball is within 25 pixels of the top or bottom edge. A
			// scroll already running in that direction is not restarted.
			if (ball.screenY < 25 && !scrollingUp) {
				scrollingUp = true;
				scrollingDown = false;
				scrollFrames = 20;
			}
			if (ball.screenY > screenHeight - 25 && !scrollingDown) {
				scrollingDown = true;
				scrollingUp = false;
				scrollFrames = 20;
			}
			// scroll down
			if (scrollingDown) {
				// A 20-frame scroll eases in and out. Going down it moves 1+1+2+2 + 11*3 + 2+2+2 +
				// 1+1 = 47 pixels.
				if (scrollFrames > 18) {
					scrollY++;
				} else if (scrollFrames > 16) {
					scrollY += 2;
				} else if (scrollFrames > 5) {
					scrollY += 3;
				} else if (scrollFrames > 2) {
					scrollY += 2;
				} else if (scrollFrames > 0) {
					scrollY++;
				}
				scrollFrames--;
				
			// scroll up
			} else if (scrollingUp) {
				if (scrollFrames > 23) {
					scrollY--;
				} else if (scrollFrames > 21) {
					scrollY -= 2;
				} else if (scrollFrames > 5) {
					// Going up from 20 frames it moves 15*3 + 3*2 + 2 = 53 pixels.
					scrollY -= 3;
				} else if (scrollFrames > 2) {
					scrollY -= 2;
				} else if (scrollFrames > 0) {
					scrollY--;
				}
				scrollFrames--;
			}
			// stop scrolling
			if (scrollFrames == 0) {
				scrollingDown = false;
				scrollingUp = false;
			}
			// scrollY stays between 0 and maxScroll. If the image is shorter than the screen, only
			// the lower bound is applied.
			if (scrollY < 0) {
				scrollY = 0;
			} else if (scrollY > maxScroll) {
				scrollY = maxScroll;
			}
		}
	}

	// sets up the game objects for the current level and starts the level music
	private void loadLevel() {

		// advance to the pending level
		if (pendingLevel != -1) {
			levelIndex = pendingLevel;
			pendingLevel = -1;
		}
		
		goalReached = false;

		// halt any music playing
		sharedData.releaseMusic();
		dotText = "";
		
		// The ball objects are created once and reused, and the level sets their positions below.
		if (ball == null) {
			ball = new Position();
		}
		if (ball2 == null) {
			ball2 = new Orbiter(18 * 64, 33 * 64, 170, sharedData);
		}
		if (ball3 == null) {
			ball3 = new Orbiter(3600, 4360, 170, sharedData);
		}
		
		// tile settings
		sharedData.setLevel(levelIndex);
		
		// calc stuff
		marbleOffsetX = MMMIDlet.marbleImage.getWidth() / 3;
		marbleOffsetY = (MMMIDlet.marbleImage.getHeight() >> 1) - 2;
		orbiterOffsetX = MMMIDlet.orbiterImage.getWidth() >> 1;
		orbiterOffsetY = (MMMIDlet.orbiterImage.getHeight() >> 1) - 2;

		// level reset values
		scrollY = 0;
		scrollingUp = false;
		scrollingDown = false;
		ball.velocityX = 0;
		ball.velocityX = 0;
		ball.velocityY = 0;
		ball.accelX = 0;
		ball.accelY = 0;
		actionTimer = -1;
		hitZone = -1;
		ballStuck = false;
		resetting = false;
		turnLeft = false;
		turnRight = false;
		boostDown = false;
		boostUp = false;

		// memory optimization
		if (!MMMIDlet.cacheLevelImages) {
			if (levelIndex != 0) {
				MMMIDlet.level0Image = null;
			}
			if (levelIndex != 1) {
				MMMIDlet.level1Image = null;
			}
			if (levelIndex != 2) {
				MMMIDlet.level2Image = null;
			}
			System.gc();
		}

		if (levelIndex == 0) {
			if (MMMIDlet.level0Image == null) {
				try {
					MMMIDlet.level0Image = Image.createImage("/images/level0.png");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			// assign
			levelImage = MMMIDlet.level0Image;
			mapOffsetX = 81;
			mapOffsetY = 96;
			ball.x = 1152;
			ball.y = 1088;
			timeLeft = 50000L;

		// level 2
		} else if (levelIndex == 1) {

			if (MMMIDlet.level1Image == null) {
				try {
					MMMIDlet.level1Image = Image.createImage("/images/level1.png");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			// assign
			levelImage = MMMIDlet.level1Image;
			mapOffsetX = 80;
			mapOffsetY = 116;
			ball.x = 1728;
			ball.y = 896;
			ball2.x = 1152;
			ball2.y = 2112;
			ball2.velocityX = 0;
			ball2.velocityY = 0;
			ball2.prevX = ball2.x;
			ball2.prevY = ball2.y;
			ball2.accelX = 0;
			ball2.accelY = 0;
			ball3.x = 3600;
			ball3.y = 4360;
			ball3.velocityX = 0;
			ball3.velocityY = 0;
			ball3.prevX = ball3.x;
			ball3.prevY = ball3.y;
			ball3.accelX = 0;
			ball3.accelY = 0;
			createLevel1Holes();
			timeLeft = 70000L;

		// level 3
		} else if (levelIndex == 2) {

			if (MMMIDlet.level2Image == null) {
				try {
					MMMIDlet.level2Image = Image.createImage("/images/level2.png");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			// assign
			levelImage = MMMIDlet.level2Image;
			System.out.println(new StringBuffer().append("tp1: mem=").append(Runtime.getRuntime().freeMemory()).toString());
			mapOffsetX = 80;
			mapOffsetY = 100;
			ball.x = 1408;
			ball.y = 576;
			createLevel2Objects();
			timeLeft = 85000L;
		}

		// maxScroll lets the bottom of the level image reach the bottom of the screen.
		maxScroll = levelImage.getHeight() - screenHeight;
		ball.prevX = ball.x;
		ball.prevY = ball.y;
		
		// play level music
		sharedData.playLevelMusic(levelIndex);

		// resume music unless a transition was requested
		if (!transitionRequested) {
			sharedData.resumeMusic();
		}
		
		// new mode is level banner
		mode = 3;
		stateDurationMillis = -1L;
		
		// reset not started flag
		gameNotStarted = false;
		midlet.startTime = System.currentTimeMillis();
	}

	// identifies which active zone the ball is currently inside based on its tile coordinates
	private void checkZone(int tileX, int tileY, int height) {

		// don't check if action pending
		if (actionTimer != -1) {
			return;
		}

		// check terrain features depending on whichever level we're in
		switch (levelIndex) {

		// level one
		case 0:

			// EXIT  ID=2
			if (tileX > 71 && tileX < 80 && tileY > 63 && tileY < 68) {
				hitZone = 2;
				goalReached = true;
				actionTimer = 10;
				score += 100;
			}
			break;

		// level two
		case 1:
			
			// NO FRICTION  ID=1
			if (tileX > 95 && tileX < 106 && tileY > 92 && tileY < 105) {
				hitZone = 1;
			
			// EXIT  ID=3
			} else if (tileX > 109 && tileX < 114 && tileY > 108 && tileY < 119) {
				hitZone = 3;
				goalReached = true;
				actionTimer = 10;
				score += 100;

			// ID=10
			} else if (tileX > 60 && tileX < 65 && tileY > 52 && tileY < 56) {
				hitZone = 10;
				
			// ID=11
			} else if (tileX > 60 && tileX < 65 && tileY > 59 && tileY < 63) {
				hitZone = 11;
			
			// MOVING PLATFORM  ID=9
			} else if (tileX > 60 && tileX < 65 && tileY > 55 && tileY < 60) {
				// coming from zone 10 while the platform is raised
				if (hitZone == 10 && switchDirection != 0) {
					ball.x = ball.prevX;
					ball.y = ball.prevY;
					ball.velocityY = -ball.velocityY;
				} else {
					hitZone = 9;
					// lift raises the ball to the platform surface, higher at the near tiles and
					// with a larger lift in phase 2.
					if (switchDirection == 2) {
						if (tileY == 56) {
							ball.lift = 5;
						} else if (tileY == 57) {
							ball.lift = 3;
						} else if (tileY == 58) {
							ball.lift = 2;
						} else if (tileY == 59) {
							ball.lift = 1;
						}
					} else if (switchDirection == 1) {
						if (tileY == 56) {
							ball.lift = 3;
						} else if (tileY == 57) {
							ball.lift = 2;
						} else if (tileY == 58) {
							ball.lift = 1;
						} else if (tileY == 59) {
							ball.lift = 0;
						}
					} else {
						ball.lift = 0;
					}
				}
			
			// FALLING A  ID=5
			} else if (tileX > 61 && tileX < 65 && tileY > 74 && tileY < 79 && height > 0) {
				hitZone = 5;
				scrollingDown = true;
				scrollFrames = 20;
				actionTimer = 5;
			
			// FALLING B  ID=6
			} else if (tileX > 84 && tileX < 88 && tileY > 83 && tileY < 87) {
				hitZone = 6;
				scrollingDown = true;
				scrollFrames = 20;
				actionTimer = 3;
			
			// FALLING C  ID=7
			} else if (tileX > 78 && tileX < 82 && tileY > 83 && tileY < 87) {
				hitZone = 7;
				scrollingDown = true;
				scrollFrames = 20;
				actionTimer = 3;
			
			// ID=15
			} else if (tileX > 75 && tileX < 90 && tileY > 89 && tileY < 93) {
				hitZone = 15;
				actionTimer = 1;
			
			// BUMPER RIGHT ID=16
			} else if (tileX >= 84 && tileX <= 85 && tileY > 93 && tileY < 95) {
				hitZone = 16;
				actionTimer = 1;
			
			// BUMPER LEFT ID=17
			} else if (tileX >= 79 && tileX <= 80 && tileY > 93 && tileY < 95) {
				hitZone = 17;
				actionTimer = 1;
			} else {
				// Levels 1 and 2 clear the zone when no area matches. Level 0 keeps it.
				hitZone = -1;
			}
			break;

		// level three
		case 2:

			// EXIT  ID=4
			if (tileX > 91 && tileX < 96 && tileY > 100 && tileY < 111) {
				
				hitZone = 4;
				goalReached = true;
				actionTimer = 10;
				score += 100;

				// stop here
				ball.accelX = 0;
				ball.accelY = 0;
				turnRight = false;
				turnLeft = false;
				boostDown = false;
				boostUp = false;

			// FALLING  ID=8
			} else if (tileX > 75 && tileX < 79 && tileY > 78 && tileY < 83 && height > 0) {

				hitZone = 8;
				scrollingDown = true;
				scrollFrames = 20;
				actionTimer = 4;
				
			// ENEMIES  ID=13
			} else if (tileX > 88 && tileX < 91 && tileY > 77 && tileY < 81) {
				hitZone = 13;
				actionTimer = 1;
			} else {
				hitZone = -1;
			}
			break;
		}
	}

	// executes the pending zone effect; exits add the time bonus and move on to the next level or the end screen
	private void triggerZoneAction() {
		
		switch (hitZone) {
		
		// EXIT
		case 2:
			pendingLevel = 1;
			// Remaining whole seconds are added as a bonus. For example, 23456 ms adds 23.
			midlet.bonusSeconds += timeLeft / 1000L;
			mode = 10;
			break;
		
		// EXIT
		case 3:
			pendingLevel = 2;
			midlet.bonusSeconds += timeLeft / 1000L;
			mode = 10;
			break;
		
		// EXIT
		case 4:
			levelIndex = 0;
			midlet.bonusSeconds += timeLeft / 1000L;
			midlet.setLevelOptions(levelIndex, true);
			mode = 7;
			break;
		
		// FALLINGS
		case 5:
			// resetting stops checkFall from sending the ball back to the save point once it
			// lands.
			resetting = true;
			ball.x = 4096; // 64*64
			ball.y = 4928; // 77*64
			ball.velocityX = 63;
			ball.velocityY = 0;
			ball.lift = 0;
			score += 2000;
			break;
		
		// FALLINGS
		case 7:
		case 6:
			resetting = true;
			ball.x = 5312; // 83*64
			ball.y = 5952; // 93*64
			ball.velocityX = 0;
			ball.velocityY = 63;
			ball.lift = 0;
			ballFalling = true;
			score += 1000;
			break;
		
		// FALLING
		case 8:
			resetting = true;
			ball.x = 4928; // 77*64
			ball.y = 4800; // 75*64
			ball.velocityX = 0;
			ball.velocityY = -65;
			ball.lift = 0;
			score += 1000;
			break;
		
		// TIME BONUS
		case 12:
			timeLeft += 20;
			break;
		
		// ENEMIES
		case 13:
			enemiesEnabled = true;
			break;
		
		case 15:
			ball.x = 5312;
			ball.y = 5952;
			ball.velocityX = 0;
			ball.velocityY = 63;
			ball.lift = 0;
			break;
	
		// BUMPER RIGHT
		case 16:
			ball.x--;
			ball.velocityX = -ball.velocityX;
			ball.velocityY = 0;
			ball.lift = 0;
			break;
		
		// BUMPER LEFT
		case 17:
			ball.x++;
			ball.velocityX = -ball.velocityX;
			ball.velocityY = 0;
			ball.lift = 0;
			break;
		}
		
		// reset action checking
		actionTimer = -1;
		hitZone = -1;
	}

	// updates the timed switch that moves the platform in level 2
	private void updateSwitch() {
		// Cycle of 31 ticks: phase 1 for 7 ticks, phase 2 for 5, phase 1 for 5, then phase 0 for
		// 14.
		if (switchTimer == 0) {
			switchTimer = 30;
		} else {
			switchTimer--;
		}
		if (switchTimer > 23) {
			switchDirection = 1;
		} else if (switchTimer > 18) {
			switchDirection = 2;
		} else if (switchTimer > 13) {
			switchDirection = 1;
		} else {
			switchDirection = 0;
		}
	}
	
	// updates all three holes for level 2
	private void updateHoles() {
		if (holeOne != null) {
			holeOne.update();
		}
		if (holeTwo != null) {
			holeTwo.update();
		}
		if (holeThree != null) {
			holeThree.update();
		}
	}
	
	// creates the three hole movers
	private void createLevel1Holes() {
		holeOne = new Mover(3395, 2997, holeTable1, 0);
		holeTwo = new Mover(2928, 3325, holeTable2, 0);
		holeThree = new Mover(3940, 3328, holeTable3, 0);
	}
	
	// updates all level 3 bumpers
	private void updateBumpers() {
		if (bumperOne != null) {
			bumperOne.update();
		}
		if (bumperTwo != null) {
			bumperTwo.update();
		}
		if (bumperThree != null) {
			bumperThree.update();
		}
		if (bumperFour != null) {
			bumperFour.update();
		}
		if (bumperFive != null) {
			bumperFive.update();
		}
		if (bumperSix != null) {
			bumperSix.update();
		}
	}
	
	// creates the bumper objects and the enemy slots for level 3
	private void createLevel2Objects() {
		bumperOne = new Mover(2806, 2164, bumperTable1, 0);
		bumperTwo = new Mover(2050, 2910, bumperTable2, 0);
		bumperThree = new Walker(4000, 3700, bumperTable3, 0);
		bumperFour = new Walker(4674, 4650, bumperTable4, 0);
		// These walkers share one path table and start 17 and 38 steps into it, so they are spread
		// along it.
		bumperFive = new Walker(4314, 4470, bumperTable4, 17);
		bumperSix = new Walker(3894, 4350, bumperTable4, 38);
		enemyPositions = new int[3][2];
		for (int i = 0; i < 3; i++) {
			enemyPositions[i][0] = -1;
			enemyPositions[i][1] = -1;
		}
		enemiesEnabled = false;
		lastEnemySpawn = 0L;
	}

	// starts the bump animation and stops the ball for half a second
	private void startBump() {
		// A bump already in progress is not restarted, so staying in a hole's radius does not
		// extend it.
		if (!bumping) {
			// mark time
			lastBumpTime = System.currentTimeMillis();
			bumpDuration = 500L;
			bumping = true;
			bumpFrame = 0;
			
			// stop roll
			ball.velocityX = 0;
			ball.velocityY = 0;
			ball.accelX = 0;
			ball.accelY = 0;
		}
	}

	// advances the bump animation frame and ends the bump after bumpDuration
	private void updateBump() {
		// While bumping, applyInput is skipped and bumpFrame changes the drawn frame every tick.
		if (System.currentTimeMillis() - lastBumpTime >= bumpDuration) {
			bumping = false;
		} else {
			bumpFrame++;
		}
	}
	
	// spawns a new level 3 enemy when enough time has passed since the last one
	private void updateEnemySpawn() {
		if (enemiesEnabled) {
			// see if it's time to spawn another enemy
			if (System.currentTimeMillis() - lastEnemySpawn >= 3000L) {
				spawnEnemy();
			}
		}
	}

	// entry point for the background load thread, calls loadLevel() on the given game instance
	public static void startLoad(BallMazeGame game) {
		// This runs on the loader thread started by startLoadThread.
		game.loadLevel();
	}
}
