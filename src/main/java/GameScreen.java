import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * In-game screen. It owns the static sprite lists, the camera viewport, the level timer and the
 * HUD.
 */
class GameScreen extends Screen
{

	/**
	 * Height of the game world/screen
	 */
	static int gameHeight = screenHeight;
	
	/**
	 * Width of the game world/screen
	 */
	static int gameWidth = screenWidth;

	/**
	 * Result code from game screen
	 * 999 when the player returned to the menu
	 */
	public int exitCode;
	
	/**
	 * Flag indicating if the game is paused
	 */
	private boolean paused = false;
	
	/**
	 * Custom key code for fire/attack action
	 */
	static final int KEY_FIRE = -5;
	
	/**
	 * Singleton instance of the current game screen
	 */
	static GameScreen instance;

	/**
	 * Reference to the player character
	 */
	static Actor player;
	
	/**
	 * Date of the last frame update
	 */
	private static Date lastFrameDate;
	
	/**
	 * Current date for frame rate calculations
	 */
	private static Date currentDate;
	
	/**
	 * Counter for frames within the current second
	 */
	private static int framesCounted = 0;
	
	/**
	 * Current frames per second
	 */
	static int framesPerSecond = 5;
	
	/**
	 * Game mode constant: idle/waiting state
	 */
	static final int MODE_IDLE = 0;
	
	/**
	 * Margin for HUD elements
	 */
	static final int HUD_MARGIN = 10;

	/**
	 * Counter for input lock (when non-zero, repeated input is ignored)
	 */
	static int inputLocked = 0;
	
	/**
	 * Small radar image in the bottom corner; sprites mark themselves on it
	 */
	private static final Image radarImage = Image.createImage(20, 20);
	
	/**
	 * Graphics context for the radar
	 */
	static final Graphics radarGraphics = radarImage.getGraphics();
	
	/**
	 * Total elapsed game time in milliseconds
	 */
	private static long elapsedMillis = 0L;
	
	/**
	 * Timer start reference for delta calculations
	 */
	private static Date timerStart;
	
	/**
	 * Current timer reference
	 */
	private static Date timerNow;


	/**
	 * Time when the last world render started
	 */
	static Date lastPaintDate = new Date();

	/**
	 * Frame counter for visual effects
	 */
	int flashTimer = 0;
	
	/**
	 * Viewport rectangle [x, y, width, height] for rendering
	 */
	private static int[] viewport = new int[4];
	
	/**
	 * Viewport margins [-width, -height, width, height]
	 */
	private static int[] viewportDelta = new int[4];
	
	/**
	 * Canvas width used for the initial viewport size
	 */
	static int initialViewWidth = GameCanvas.screenWidth;
	
	/**
	 * Canvas height used for the initial viewport size
	 */
	static int initialViewHeight = GameCanvas.screenHeight;

	/**
	 * Vector of sprites far from the viewport, checked periodically
	 */
	private static Vector pendingSprites;

	/**
	 * Vector of active sprites in the scene
	 */
	private static Vector activeSprites;

	/**
	 * On-screen sprites with a positive faction collected this frame
	 */
	private static Vector visibleSprites;

	/**
	 * Sprites with a positive faction collected this frame
	 */
	private static Vector collidingSprites;

	/**
	 * Sprites with faction 0 collected this frame
	 */
	private static Vector sortedSprites;

	/**
	 * Remaining sprites collected this frame
	 */
	private static Vector idleSprites;

	/**
	 * Total world width in pixels
	 */
	static int worldWidth;

	/**
	 * Total world height in pixels
	 */
	static int worldHeight;

	/**
	 * Flag indicating if the scene has been initialized
	 */
	static boolean initialized = true;

	/**
	 * While set, sprites are not moved between the active and pending lists
	 */
	static boolean cullingPaused = false;

	/**
	 * Global frame counter since scene start
	 */
	static long frameCounter = 0L;

	/**
	 * X offset for viewport camera control
	 */
	static int viewOffsetX = 0;
	
	/**
	 * Y offset for viewport camera control
	 */
	static int viewOffsetY = 0;

	/**
	 * History of pressed keys for cheat codes
	 */
	static Vector keyHistory = new Vector();

	/**
	 * Bottom panel HUD background image
	 */
	static final Image panelImage = HelpScreen.loadImage("/panel.png");
	
	

	/**
	 * Creates a new game screen.
	 * Sets up the frame rate and configuration for the main gameplay.
	 */
	public GameScreen()
	{
		// A negative frame delay is stored for this screen, unlike the zero used by the menu.
		frameDelay = -100L;
		lastFrameDate = new Date();
		lastFrameTime = new Date();
		// Only the most recently built game screen is kept. dispose clears it.
		instance = this;
	}

	/**
	 * Disposes of the game screen and releases resources.
	 * Clears sprites and frees memory.
	 */
	static void dispose()
	{
		if(instance != null)
		{
			// The sprite lists are cleared only while an instance exists, because they belong to
			// the running scene.
			clearSprites();
		}
		instance = null;

		if(GameMenu.sprites != null)
		{
			// Entries of GameMenu.sprites are nulled but the array itself is kept, so its length
			// stays valid for later use.
			for(int i = 0; i < GameMenu.sprites.length; i++)
			{
				GameMenu.sprites[i] = null;
			}
		}

		System.gc();
	}

	/**
	 * Adds commands to the game canvas command menu.
	 */
	void addCommands()
	{
		GameCanvas.instance.addCommand(GameCanvas.cmdWeapon);
		GameCanvas.instance.addCommand(GameCanvas.cmdMenu);
	}

	/**
	 * Removes commands from the game canvas command menu.
	 */
	void removeCommands()
	{
		GameCanvas.instance.removeCommand(GameCanvas.cmdMenu);
		GameCanvas.instance.removeCommand(GameCanvas.cmdWeapon);
	}
	/**
	 * Handles command events (return to menu, player action).
	 *
	 * @param command The command that was invoked
	 */
	void handleCommand(Command command)
	{
		if(command == GameCanvas.cmdMenu)
		{
			// Leaving for the level menu sets exitCode to 999 and sets the FPS value to 4 before
			// the first new measurement.
			show(MainMenu.level);
			framesPerSecond = 4;
			exitCode = 999;
		} else if(command == GameCanvas.cmdWeapon)
		{
			Actor.handleKey(player, GameCanvas.ACTION_NEXT_WEAPON);
		}
	}

	/**
	 * Handles key press events during gameplay.
	 * Processes game actions and cheat code detection.
	 *
	 * @param keyCode The key code that was pressed
	 */
	void handleKey(int keyCode)
	{
		//Menu key returns to the level menu:
		if ((keyCode == GameCanvas.ACTION_MENU) || (keyCode == GameCanvas.KEY_NUM3))
		{
			show(MainMenu.level);
			framesPerSecond = 4;
			exitCode = 999;
			return;
		} else
		{
			Actor.handleKey(player, keyCode);
		}
		//cheat code:
		if(keyHistory.size() < 5)
		{
			keyHistory.addElement(new Integer(keyCode));
		} else
		{
			keyHistory.insertElementAt(new Integer(keyCode), 0);
			// Removing the element pushed to index 5 keeps the history at exactly five entries.
			keyHistory.removeElementAt(5);
			int[] code =
				{7, 8, 0, 8, 8};
			for(int i = 0; i < code.length; i++)
			{
				// Index 4-i walks from the oldest key to the newest, so the digits must be typed
				// in array order. Adding KEY_NUM0 (48) converts a digit to its key code, for
				// example 7 becomes 55, the code for '7'.
				if(((Integer)keyHistory.elementAt(4 - i)).intValue() !=
					code[i] + GameCanvas.KEY_NUM0)
				{
					return;
				}
			}
			// The match opens the stage after the current one. The check stage < 9 keeps stage+1
			// within the ten level states.
			if(GameMenu.stage < 9)
			{
				MainMenu.level.levelStates[GameMenu.stage + 1] = 1;
				// The history is cleared only after a successful unlock, so the same keys do not
				// fire again on the next press.
				keyHistory.removeAllElements();
			}
		}
	}

	/**
	 * Handles key repeat events for continuous movement.
	 *
	 * @param keyCode The key code being held down
	 */
	void onRepeat(int keyCode)
	{
		// Held keys are ignored while inputLocked is non-zero. Single presses in handleKey are not
		// affected.
		if(inputLocked != 0)
		{
			return;
		}

		switch(keyCode)
		{
			// Only the directional keys, their digit equivalents ('2', '4', '6', '8'), '5' and
			// fire repeat while held. Other held keys do nothing.
			case GameCanvas.ACTION_TURN_LEFT:
			case GameCanvas.KEY_NUM4:
			case GameCanvas.ACTION_TURN_RIGHT:
			case GameCanvas.KEY_NUM6:
			case GameCanvas.ACTION_FORWARD:
			case GameCanvas.KEY_NUM2:
			case GameCanvas.ACTION_BACKWARD:
			case GameCanvas.KEY_NUM8:
			case GameCanvas.KEY_NUM5:
			case KEY_FIRE:
				Actor.handleKey(player, keyCode);
				break;
			default:
				return;
		}
	}

	/**
	 * Handles pointer hint events for pause functionality.
	 *
	 * @param keyCode The event code
	 */
	public void onPointerHint(int keyCode)
	{
		exitCode = -100;
		if(paused)
		{
			return;
		}
	}

	/**
	 * Handles key release events.
	 *
	 * @param keyCode The event code
	 */
	void handleRelease(int keyCode)
	{
		exitCode = -1000;


	}

	/**
	 * Main render function - draws the game world.
	 * Renders ground tiles, game sprites, and HUD elements.
	 *
	 * @param graphics The graphics context for rendering
	 */
	void renderWorld(Graphics graphics)
	{
		lastPaintDate = new Date();

		graphics.setClip(0, 0, gameWidth, gameHeight);
		
		// The camera follows the player, with the ground and view shifted 10 pixels lower than the
		// player's centre.
		int playerX = player.getCenterX();
		int playerY = player.getCenterY() + 10;
		// The ground is a grid of tiles 64 pixels wide and 80 pixels high. The remainder scrolls
		// them with the camera. Example with width 176 and player x 300: (300-88)%64 = 20, so the
		// tiles start 20 pixels left of the screen edge.
		int groundOffsetX = (playerX - gameWidth / 2) % 64;
		// Java's % keeps the sign of the dividend. Left of half a screen, the offset is computed
		// from the positive difference instead.
		if(playerX < gameWidth / 2)
		{
			groundOffsetX = (-playerX + gameWidth / 2) % 64;
		}
		int groundOffsetY = (playerY - gameHeight / 2 - 10) % 80;
		if(playerY < gameHeight / 2 + 10)
		{
			groundOffsetY = (-playerY + gameHeight / 2 + 10) % 80;
		}
		// A 4 by 4 grid covers 256 by 320 pixels, which is enough for the screen plus one tile of
		// scroll offset.
		for(int tileX = 0; tileX < 4; tileX++)
		{
			for(int tileY = 0; tileY < 4; tileY++)
			{
				graphics.drawImage(Sprite.groundImages[0], tileX * 64 - groundOffsetX, tileY * 80 - groundOffsetY, 0);
			}
		}
		// The view height is reduced by 20 pixels, which leaves room for the bottom panel drawn by
		// renderHud.
		setViewport(playerX - gameWidth / 2, playerY - gameHeight / 2, gameWidth, gameHeight - 20);
		// Order matters here: ground first, then sprites through drawFrame, then the HUD on top,
		// then the timer update.
		drawFrame(graphics);

		renderHud(graphics);

		updateTimer();
	}

	private void renderHud(Graphics graphics)
	{
		graphics.setClip(0, 0, gameWidth, gameHeight);

		// The panel sits on the bottom edge of the screen.
		graphics.drawImage(panelImage, 0, gameHeight, Graphics.LEFT | Graphics.BOTTOM);

		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
		graphics.setColor(0xbbbbff);

		currentDate = new Date();
		framesCounted++;
		// The FPS value is the number of frames counted in each window of just over one second.
		if(currentDate.getTime() - lastFrameDate.getTime() > 1000L)
		{
			framesPerSecond = framesCounted;
			framesCounted = 0;
			lastFrameDate = currentDate;
		}

		graphics.drawImage(radarImage, gameWidth - 6, gameHeight - 6, Graphics.RIGHT | Graphics.BOTTOM);
		radarGraphics.setColor(0);

		if(frameCounter % 3L == 0L)
		{
			radarGraphics.fillRect(0, 0, radarImage.getWidth(), radarImage.getHeight());
		}

		graphics.setClip(0, 0, gameWidth, gameHeight);

		// The bar flashes in blocks of four frames while the timer is running: frames with
		// (flashTimer/4) odd draw the bar.
		if(flashTimer > 0 &&
			flashTimer / 4 % 2 != 0)
		{
			GameMidlet.playSilence(1);
			graphics.setColor(0xffff00);
			graphics.fillRect(123, 184, 40, 4);
		}

		if(flashTimer > 0)
		{
			flashTimer++;
		}
		// Once past 104 frames, the timer drops by 100 to a small positive value, so the flash
		// repeats for as long as it is active.
		if(flashTimer > 80 + 12 + 12)
		{
			flashTimer -= 100;
		}

		graphics.setClip(0, 0, gameWidth, gameHeight);

		graphics.setColor(0x333366);

		// player.weapon indexes this six-entry name table, so it must stay within 0 to 5.
		graphics.drawString(new String[]
			{
				"plazma",
				"lazer",
				"mazer",
				"brodus",
				"shakr",
				"mykon",
			}[player.weapon], 2, gameHeight - 6, 0);

		// Weapons above index 2 show a numeric count. Weapons 0 to 2 show a bar scaled to 50
		// pixels.
		if(player.weapon > 2)
		{
			graphics.setColor(0x222222);
			graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			graphics.drawString("" + player.weaponAmmo[player.weapon], gameWidth / 2 - 23, gameHeight - 6, 0);
		} else
		{
			// maxAmmo must be non-zero. Example: ammo 30 of 60 gives a bar 25 pixels wide.
			// Negative ammo is clamped to an empty bar.
			int width = (50 * player.ammo / player.maxAmmo);
			if(width < 0)
			{
				width = 0;
			}
			if(player.weapon == 0)
			{
				// The colour brightens with fill. At full width, 6*50/5 = 60 and 8*50/5 = 80, so
				// every channel stays below 256.
				graphics.setColor(
					6 * width / 5 + 0,
					136,
					8 * width / 5 + 0);
			}
			if(player.weapon == 1)
			{
				graphics.setColor(
					6 * width / 5 + 32,
					8 * width / 5 + 32,
					4 * width / 5);
			}
			if(player.weapon == 2)
			{
				graphics.setColor(
					6 * width / 5 + 0,
					8 * width / 5 + 0,
					136);
			}
			graphics.fillRect(gameWidth / 2 - 19, gameHeight - 7, width, 6);
		}
		graphics.setClip(0, 0, gameWidth, gameHeight);

	}

	/**
	 * Renders the countdown timer display.
	 * Shows remaining time of the five-minute level timer.
	 *
	 * @param graphics The graphics context for rendering
	 */
	void renderTimer(Graphics graphics)
	{
		graphics.setColor(0xffffff);
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
		//Draw level timer:
		long timeLeft = 300000 - elapsedMillis;
		// Once the five minutes (300000 ms) are used up, no timer is drawn.
		if(timeLeft < 0)
		{
			return;
		}
		String timeText = "" + timeLeft / 1000 / 60 + ":";
		// Seconds below ten get a leading zero. Example: 65000 ms is shown as 1:05.
		if(timeLeft / 1000 % 60 < 10)
		{
			timeText += 0;
		}
		timeText += timeLeft / 1000 % 60;

		graphics.drawString(timeText, 35, 5, Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * Paint method - delegates to GameMenu overlay paint.
	 * This is the Screen class compatible paint method.
	 *
	 * @param graphics The graphics context for rendering
	 */
	void paint(Graphics graphics)
	{
		GameMenu.paintGameplay(graphics);
	}

	/**
	 * Main screen render method - processes input and updates game state.
	 * Handles key press/release events and continuous input polling.
	 *
	 * @param graphics The graphics context for rendering
	 */
	void render(Graphics graphics)
	{
		// At most one press and one release are consumed per frame. Every held key is offered to
		// onRepeat every frame.
		if(GameCanvas.hasPressedKeys())
		{
			handleKey(Screen.readKey());
		}
		if(GameCanvas.hasReleasedKeys())
		{
			handleRelease(Screen.readReleasedKey());
		}
		for(int j = 0; j < GameCanvas.pressedKeys.size(); j++)
		{
			onRepeat(((Integer)GameCanvas.pressedKeys.elementAt(j)).intValue());
		}
		paint(graphics);
	}

	/**
	 * Returns the elapsed game time in milliseconds.
	 *
	 * @return Elapsed time in milliseconds
	 */
	static long getElapsedMillis()
	{
		return elapsedMillis;
	}

	/**
	 * Resets the game timer to zero.
	 */
	static void resetTimer()
	{
		timerStart = new Date();
		elapsedMillis = 0;
	}

	/**
	 * Updates the elapsed time counter.
	 * Calculates time delta between calls, ignoring long delays.
	 */
	private static void updateTimer()
	{
		if(timerStart == null)
		{
			timerStart = new Date();
		}
		timerNow = new Date();
		//Ignore gaps longer than two seconds
		if(timerNow.getTime() - timerStart.getTime() > 2000)
		{
			timerStart = timerNow;
			return;
		}
		elapsedMillis += timerNow.getTime() - timerStart.getTime();
		timerStart = timerNow;
	}

	/**
	 * Sets the world dimensions for the current level.
	 * Initializes sprite vectors and viewport settings.
	 *
	 * @param worldW World width in pixels
	 * @param worldH World height in pixels
	 */
	static void setWorldSize(int worldW, int worldH)
	{
		// The lists are created only while initialized is true. Every list method later in this
		// class depends on this having run.
		if(initialized)
		{
			activeSprites = new Vector();
			pendingSprites = new Vector();
			visibleSprites = new Vector();
			collidingSprites = new Vector();
			sortedSprites = new Vector();
			idleSprites = new Vector();
		}

		// The margins and the initial view size come from the canvas size, not from the world
		// size.
		viewportDelta[0] = -initialViewWidth;
		viewportDelta[1] = -initialViewHeight;
		viewportDelta[2] = initialViewWidth;
		viewportDelta[3] = initialViewHeight;

		worldWidth = worldW;
		worldHeight = worldH;

		viewport[2] = initialViewWidth;
		viewport[3] = initialViewHeight;
	}

	/**
	 * Removes all sprites from the scene.
	 * Clears all sprite vectors and nullifies sprite references.
	 */
	static void clearSprites()
	{
		try
		{
			// Back-references are cut before each list is emptied, so removed sprites do not keep
			// the game or their owner reachable.
			if(initialized)
			{
				for(int i = 0; i < activeSprites.size(); i++)
				{
					((Sprite)activeSprites.elementAt(i)).game = null;
					((Sprite)activeSprites.elementAt(i)).owner = null;
				}
				activeSprites.removeAllElements();

				for(int i = 0; i < visibleSprites.size(); i++)
				{
					((Sprite)visibleSprites.elementAt(i)).game = null;
					((Sprite)visibleSprites.elementAt(i)).owner = null;
				}
				visibleSprites.removeAllElements();

				for(int i = 0; i < collidingSprites.size(); i++)
				{
					((Sprite)collidingSprites.elementAt(i)).game = null;
					((Sprite)collidingSprites.elementAt(i)).owner = null;
				}
				collidingSprites.removeAllElements();

				for(int i = 0; i < sortedSprites.size(); i++)
				{
					((Sprite)sortedSprites.elementAt(i)).game = null;
					((Sprite)sortedSprites.elementAt(i)).owner = null;
				}
				sortedSprites.removeAllElements();

				for(int i = 0; i < idleSprites.size(); i++)
				{
					((Sprite)idleSprites.elementAt(i)).game = null;
					((Sprite)idleSprites.elementAt(i)).owner = null;
				}
				idleSprites.removeAllElements();

				for(int i = 0; i < pendingSprites.size(); i++)
				{
					((Sprite)pendingSprites.elementAt(i)).game = null;
					((Sprite)pendingSprites.elementAt(i)).owner = null;
				}
				pendingSprites.removeAllElements();
			}
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Determines if sprite1 should be ordered before sprite2.
	 *
	 * @param sprite1 First sprite to compare
	 * @param sprite2 Second sprite to compare
	 * @return true if sprite1 comes first
	 */
	private static boolean isCloserSprite(Sprite sprite1, Sprite sprite2)
	{
		if(sprite1.getSpeed() < sprite2.getSpeed())
		{
			return true;
		}
		if(sprite1.getSpeed() < sprite2.getSpeed())
		{
			return false;
		}
		if(sprite1.getY() > sprite2.getY())
		{
			return true;
		}
		if(sprite1.getY() < sprite2.getY())
		{
			return false;
		}
		if(sprite1.getX() < sprite2.getX())
		{
			return true;
		}
		return false;
	}

	/**
	 * Gets a visible sprite from the visible vector.
	 *
	 * @param index Index in the visible vector
	 * @return The Sprite at the given index
	 */
	private static Sprite getVisibleSprite(int index)
	{
		return (Sprite)visibleSprites.elementAt(index);
	}

	/**
	 * Gets a colliding sprite from the colliding vector.
	 *
	 * @param index Index in the colliding vector
	 * @return The Sprite at the given index
	 */
	private static Sprite getCollidingSprite(int index)
	{
		return (Sprite)collidingSprites.elementAt(index);
	}

	/**
	 * Gets a sorted sprite from the sorted vector.
	 *
	 * @param index Index in the sorted vector
	 * @return The Sprite at the given index
	 */
	private static Sprite getSortedSprite(int index)
	{
		return (Sprite)sortedSprites.elementAt(index);
	}

	/**
	 * Gets an idle sprite from the idle vector.
	 *
	 * @param index Index in the idle vector
	 * @return The Sprite at the given index
	 */
	private static Sprite getIdleSprite(int index)
	{
		return (Sprite)idleSprites.elementAt(index);
	}

	/**
	 * Sets the viewport (camera view) position and size.
	 *
	 * @param viewportX Viewport X position
	 * @param viewportY Viewport Y position
	 * @param viewportW Viewport width
	 * @param viewportH Viewport height
	 */
	static void setViewport(int viewportX, int viewportY, int viewportW, int viewportH)
	{
		viewport[0] = viewportX + viewOffsetX;
		viewport[1] = viewportY + viewOffsetY;
		viewport[2] = viewportW;
		viewport[3] = viewportH;
	}

	/**
	 * Returns the current viewport rectangle.
	 *
	 * @return Array of [x, y, width, height]
	 */
	static int[] getViewport()
	{
		return viewport;
	}

	/**
	 * Returns the viewport X position.
	 *
	 * @return Viewport X coordinate
	 */
	static int getViewportX()
	{
		return viewport[0];
	}

	/**
	 * Returns the viewport Y position.
	 *
	 * @return Viewport Y coordinate
	 */
	static int getViewportY()
	{
		return viewport[1];
	}

	/**
	 * Returns the viewport width.
	 *
	 * @return Viewport width
	 */
	static int getViewportWidth()
	{
		return viewport[2];
	}

	/**
	 * Returns the viewport height.
	 *
	 * @return Viewport height
	 */
	static int getViewportHeight()
	{
		return viewport[3];
	}

	/**
	 * Returns the world height.
	 *
	 * @return World height in pixels
	 */
	private static int getWorldHeight()
	{
		return worldHeight;
	}

	/**
	 * Returns the world width.
	 *
	 * @return World width in pixels
	 */
	private static int getWorldWidth()
	{
		return worldWidth;
	}

	/**
	 * Draws all active sprites to the graphics context.
	 * Handles visibility culling and sorts sprites into the per-frame lists.
	 *
	 * @param graphics The graphics context for rendering
	 */
	private static void drawSprites(Graphics graphics)
	{
		//optimization:
		boolean updateOffscreen = (frameCounter % 3L == 0L);

		// Sprites with bounds[4] equal to 0 are drawn before those equal to 1, so category 1
		// appears on top. Sprites of any other category are skipped entirely.
		for(int category = 0; category < 2 /*number of categories*/; category++)
		{
			for(int i = activeSprites.size() - 1; i >= 0; i--)
			{
				Sprite sprite = (Sprite)activeSprites.elementAt(i);
				if(sprite.bounds[4] != category)
				{
					continue;
				}
				// On-screen sprites are updated every frame. Off-screen sprites are updated only
				// every third frame.
				if(Sprite.isOnScreen(sprite, viewport))
				{
					sprite.paint(graphics);
					sprite.interact(sprite);
					if(sprite.getState() != 3 &&
						sprite.faction > 0)
					{
						visibleSprites.addElement(sprite);
					}
				} else if(updateOffscreen)
				{
					//optimization:
					sprite.interact(sprite);
				}

				// Every drawn-category sprite is sorted into exactly one of three per-frame lists
				// by faction. A faction 3 sprite with a positive faction still goes to
				// collidingSprites.
				if(sprite.getState() != 3 &&
					sprite.faction == 0)
				{
					sortedSprites.addElement(sprite);
				} else if(sprite.faction > 0)
				{
					collidingSprites.addElement(sprite);
				} else
				{
					idleSprites.addElement(sprite);
				}
			}
		}
	}

	/**
	 * Main frame draw method.
	 * Orchestrates sprite movement, drawing, and collision processing.
	 *
	 * @param graphics The graphics context for rendering
	 */
	static void drawFrame(Graphics graphics)
	{
		// Moving sprites between the active and pending lists is skipped while cullingPaused is
		// set. Drawing and collisions still run.
		if(initialized & !cullingPaused)
		{
			//Put sprites out of view into the pendingSprites queue
			moveOffscreenSprites();
		}

		if(initialized)
		{
			//Call each sprite's paint() and interact() functions.
			//Sprites are placed in either visibleSprites, collidingSprites, sortedSprites, or idleSprites
			//to be processed and cleared by flushSpriteLists().
			drawSprites(graphics);
		}

		if(initialized)
		{
			// The per-frame lists must be emptied every frame. Otherwise sprites would be added
			// again and collide twice.
			flushSpriteLists();
		}

		if(initialized & !cullingPaused)
		{
			//put pending sprites near the view back into activeSprites:
			moveOnscreenSprites();
		}
		// The counter drives the 1-in-3 update rate and the 16-frame slicing of the list scans.
		frameCounter++;
	}

	static void moveOffscreenSprites()
	{
		int start;
		int end;

		// Each frame scans about one sixteenth of the active list. Example: 32 sprites in slice 2
		// gives indices 4 to 5.
		int subFrame = (int)(frameCounter % 16L);
		start = (activeSprites.size() * subFrame / 16);
		end = (activeSprites.size() * (subFrame + 1) / 16);

		if(subFrame == 7)
		{
			end = activeSprites.size();
		}
		for(int i = start; (i < end) && (i <= activeSprites.size() - 1); i++)
		{
			Sprite sprite = (Sprite)activeSprites.elementAt(i);
			// 300 is measured with the same distance estimate as spriteDistanceTo, not with true
			// Euclidean distance.
			if(spriteDistanceTo(sprite, viewCenterX(), viewCenterY()) >= 300)
			{
				pendingSprites.addElement(sprite);
				activeSprites.removeElementAt(i);
			}
		}
	}

	/**
	 * Moves sprites that are now near the viewport center
	 * from the pending queue to the active sprites vector.
	 */
	private static void moveOnscreenSprites()
	{
		int start;
		int end;

		int subFrame = (int)(frameCounter % 16L);
		// The same slicing is used for the pending list. Slice 15 extends to the end, so the
		// remainder left by rounding is covered.
		start = (pendingSprites.size() * subFrame / 16);
		end = (pendingSprites.size() * (subFrame + 1) / 16);

		if(subFrame == 15)
		{
			end = pendingSprites.size();
		}

		for(int i = start; (i < end) && (i <= pendingSprites.size() - 1); i++)
		{
			Sprite sprite = (Sprite)pendingSprites.elementAt(i);

			if(spriteDistanceTo(sprite, viewCenterX(), viewCenterY()) < 300)
			{
				activeSprites.addElement(sprite);
				pendingSprites.removeElementAt(i);
			}
		}
	}

	/**
	 * Processes all sprite lists (visible, colliding, sorted, idle)
	 * and handles collisions between them.
	 */
	private static void flushSpriteLists()
	{
		// The lists collide in two fixed pairings: idle against visible, then colliding against
		// sorted. No other pair of lists is tested.
		for(int i = idleSprites.size() - 1; i >= 0; i--)
		{
			Sprite sprite = getIdleSprite(i);
			for(int j = visibleSprites.size() - 1; j >= 0; j--)
			{
				sprite.collide(getVisibleSprite(j));
			}
		}

		for(int i = collidingSprites.size() - 1; i >= 0; i--)
		{
			Sprite sprite = getCollidingSprite(i);
			for(int j = sortedSprites.size() - 1; j >= 0; j--)
			{
				sprite.collide(getSortedSprite(j));
			}
		}

		visibleSprites.removeAllElements();
		collidingSprites.removeAllElements();
		sortedSprites.removeAllElements();
		idleSprites.removeAllElements();
	}

	/**
	 * Adds a sprite to the active sprites vector.
	 *
	 * @param sprite The Sprite to add
	 */
	static void addActiveSprite(Sprite sprite)
	{
		// Adding a sprite that is already present does nothing. addSprite adds without this check.
		if(!activeSprites.contains(sprite))
		{
			activeSprites.addElement(sprite);
		}
	}

	/**
	 * Adds a sprite to the active sprites vector at a specific position.
	 *
	 * @param sprite The Sprite to add
	 * @param index The index (currently unused, always adds to end)
	 */
	static void addSprite(Sprite sprite, int index)
	{
		activeSprites.addElement(sprite);
	}

	/**
	 * Removes a sprite from the active sprites vector.
	 *
	 * @param sprite The Sprite to remove
	 */
	static void removeSprite(Sprite sprite)
	{
		activeSprites.removeElement(sprite);
	}

	/**
	 * Calculates the X distance between two sprites,
	 * accounting for world wrapping.
	 *
	 * @param sprite1 First sprite
	 * @param sprite2 Second sprite
	 * @return Shortest X distance between the sprites
	 */
	private static int spriteDistanceX(Sprite sprite1, Sprite sprite2)
	{
		int spriteX1 = sprite1.bounds[0];
		int spriteX2 = sprite2.bounds[0];
		int distanceNormal = Math.abs(spriteX1 - spriteX2);
		// The world wraps, so the distance is the shorter of the direct gap and the gap around the
		// edge. Example: width 1000, x 50 and 950 gives 100, not 900.
		int distanceWrapped = Math.abs(getWorldWidth() - Math.abs(spriteX1 - spriteX2));
		return (distanceNormal > distanceWrapped) ? distanceWrapped : distanceNormal;
	}

	/**
	 * Calculates the Y distance between two sprites,
	 * accounting for world wrapping.
	 *
	 * @param sprite1 First sprite
	 * @param sprite2 Second sprite
	 * @return Shortest Y distance between the sprites
	 */
	private static int spriteDistanceY(Sprite sprite1, Sprite sprite2)
	{
		int spriteY1 = sprite1.bounds[1];
		int spriteY2 = sprite2.bounds[1];
		int distanceNormal = Math.abs(spriteY1 - spriteY2);
		int distanceWrapped = Math.abs(getWorldHeight() - Math.abs(spriteY1 - spriteY2));
		return (distanceNormal > distanceWrapped) ? distanceWrapped : distanceNormal;
	}

	/**
	 * Calculates the X distance from a sprite to a coordinate,
	 * accounting for world wrapping.
	 *
	 * @param sprite The sprite
	 * @param x Target X coordinate
	 * @return Shortest X distance to the coordinate
	 */
	private static int spriteDistanceXTo(Sprite sprite, int x)
	{
		int spriteX = sprite.bounds[0];
		int distanceNormal = Math.abs(spriteX - x);
		int distanceWrapped = Math.abs(getWorldWidth() - Math.abs(spriteX - x));
		return (distanceNormal > distanceWrapped) ? distanceWrapped : distanceNormal;
	}

	/**
	 * Calculates the Y distance from a sprite to a coordinate,
	 * accounting for world wrapping.
	 *
	 * @param sprite The sprite
	 * @param y Target Y coordinate
	 * @return Shortest Y distance to the coordinate
	 */
	private static int spriteDistanceYTo(Sprite sprite, int y)
	{
		int spriteY = sprite.bounds[1];
		int distanceNormal = Math.abs(spriteY - y);
		int distanceWrapped = Math.abs(getWorldHeight() - Math.abs(spriteY - y));
		return (distanceNormal > distanceWrapped) ? distanceWrapped : distanceNormal;
	}

	/**
	 * Calculates the distance between two sprites using a simple heuristic.
	 *
	 * @param sprite1 First sprite
	 * @param sprite2 Second sprite
	 * @return Approximate distance between the sprites
	 */
	static int spriteDistance(Sprite sprite1, Sprite sprite2)
	{
		int x = spriteDistanceX(sprite1, sprite2);
		int y = spriteDistanceY(sprite1, sprite2);
		// Octagonal estimate (dx+dy+max)/2 of the distance, which avoids a square root. Example:
		// dx 30, dy 40 gives 55, against a true value of 50.
		return (x + y + Math.max(x, y)) / 2;
	}

	/**
	 * Calculates the distance from a sprite to a coordinate
	 * using a simple heuristic.
	 *
	 * @param sprite The sprite
	 * @param x Target X coordinate
	 * @param y Target Y coordinate
	 * @return Approximate distance to the coordinate
	 */
	static int spriteDistanceTo(Sprite sprite, int x, int y)
	{
		int dx = spriteDistanceXTo(sprite, x);
		int dy = spriteDistanceYTo(sprite, y);
		return (dx + dy + Math.max(dx, dy)) / 2;
	}

	/**
	 * Returns the X coordinate of the viewport center.
	 *
	 * @return Viewport center X coordinate
	 */
	private static int viewCenterX()
	{
		return viewport[0] + viewport[2] / 2;
	}

	/**
	 * Returns the Y coordinate of the viewport center.
	 *
	 * @return Viewport center Y coordinate
	 */
	private static int viewCenterY()
	{
		return viewport[1] + viewport[3] / 2;
	}

	
}
