import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main menu that shows one item at a time and slides between items. The item index is also the
 * index into HelpScreen.mainStrings and the case label in handleCommand and handleKey.
 */
class MainMenu extends Screen
{

	// unused const
	static final int MENU_MARGIN = 20;
	
	// unused const
	static final int LABEL_Y = 108;

	/**
	 * Logo image resource
	 */
	static Image logoImage;

	/**
	 * Interface icons spritesheet
	 */
	static final Image iconsImage = HelpScreen.loadImage("/icons.png");

	/**
	 * Ground tile texture
	 */
	static Image groundImage = HelpScreen.loadImage("/ground.png");
	
	/**
	 * Arrow indicator sprites
	 */
	static final Image arrowsImage = HelpScreen.loadImage("/strelki.png");
	
	/**
	 * World/level map image
	 */
	static final Image mapImage = HelpScreen.loadImage("/map.png");
	
	/**
	 * Previous menu state index (for scroll animation)
	 */
	private int previousState;
	
	/**
	 * Next menu state index (for scroll animation)
	 */
	private int nextState;
	
	/**
	 * Current menu state index
	 * 0 = continue, 1 = new game, 2 = high scores, 3-5 = help screens, 6 = quit
	 */
	private int currentState = 0;
	
	/**
	 * Scroll animation offset (frames left)
	 */
	private int scrollOffset = 0;
	
	/**
	 * Scroll animation length in frames
	 */
	private int scrollLength = 10;
	
	/**
	 * Reference to the active game screen
	 */
	static GameScreen gameScreen;
	
	/**
	 * Reference to the level/world map menu
	 */
	static GameMenu level;
	
	/**
	 * Screen height for menu rendering
	 */
	private static int menuHeight = Screen.screenHeight;
	
	/**
	 * Screen width for menu rendering
	 */
	private static int menuWidth = Screen.screenWidth;
	
	/**
	 * Flag indicating if a game has been started (enables Continue option)
	 */
	static boolean gameStarted = false;
	
	/**
	 * Main text color (dark gray)
	 */
	static final int COLOR_TEXT = 4079166; // 3E 3E 3E
	
	/**
	 * Accent color (orange-ish)
	 */
	static final int COLOR_SHADOW = 10046976; // 99 4E 00
	
	/**
	 * Flag indicating redraw is needed
	 */
	boolean needsRedraw = true;

	/**
	 * Picks the first item shown: Continue (0) only when saved progress exists, otherwise New game
	 * (1).
	 */
	MainMenu()
	{
		// levels[1] is read unconditionally, so loadLevels must return an array of at least two
		// entries.
		int[] levels = HighScores.loadLevels();
		
		// Progress counts as started once the second entry is positive, which enables the Continue
		// item.
		if ((levels[1] > 0))
		{
			gameStarted = true;
		}
		
		// A frame delay of zero makes the menu repaint with no wait between frames, so the slide
		// animation runs at full speed.
		frameDelay = 0L;
		currentState = 1; // New game
		if (gameStarted )
		{
			//only displayed if a game is in progress
			currentState = 0; //Continue
		} else
		{
			//new game
			currentState = 1;
		}
		needsRedraw = true;
	}

	/**
	 * Loads the logo image only if not already loaded.
	 */
	static void loadLogo()
	{
		// The logo is loaded once and kept in a static field, so later menus reuse the same image.
		// paint draws nothing until this has run.
		if (logoImage == null)
		{
			logoImage = HelpScreen.loadImage("/logo2.png");
		}
	}

	/**
	 * Requests garbage collection.
	 */
	private static void runGc()
	{
		System.gc();
	}

	/**
	 * Adds the Select command to the canvas command menu
	 */
	void addCommands()
	{
		GameCanvas.instance.addCommand(GameCanvas.cmdSelect);
	}

	/**
	 * Removes the Select command from the canvas command menu
	 */
	void removeCommands()
	{
		GameCanvas.instance.removeCommand(GameCanvas.cmdSelect);
	}

	/**
	 * Handles menu command actions (Select button pressed)
	 * Executes the action corresponding to the currently selected menu item
	 * 
	 * @param command The command that was executed
	 */
	void handleCommand(Command command)
	{
		// Both the Select command and the select keys run the same per-item actions. An edit to
		// one switch has to be repeated in handleKey.
		GameMidlet.playClick(1);
		switch (currentState)
		{
			case 0:
			{
				// Memory is collected before the level menu and the game images are loaded.
				runGc();
				// An existing level menu is reused as is, so Continue keeps the level states
				// already in memory.
				if (level == null)
				{
					level = new GameMenu();
					// The same seven-entry array is passed to initScene by Continue and by New
					// game.
					int[] menuLevels = {0, 1, 1, 1, 1, 1, 2};
					level.initScene(menuLevels, false, 0, 0);
				}
				show(level);
				// Game images are loaded after the level menu becomes current.
				Sprite.loadGameImages();
				break;
			}
			case 2:
			{
				show(new HighScores(this));
				break;
			}
			case 3:
			{
				show(new HelpScreen(this, 2));
				break;
			}
			case 4:
			{
				show(new HelpScreen(this, 0));
				needsRedraw = true;
				break;
			}
			case 5:
			{
				show(new HelpScreen(this, 1));
				needsRedraw = true;
				break;
			}
			case 6:
			{
				try
				{
					// Each shutdown step has its own try block, so a failure in dispose or quit
					// does not stop the levels from being saved.
					GameScreen.dispose();
					Screen.quit();
				}
				catch (Exception e)
				{
				}
				// Levels are saved only if a level menu was created during this session.
				if (level != null)
				{
					level.saveProgress();
				}
				try
				{
					Screen.midlet.notifyDestroyed();
					GameMidlet.display.setCurrent(null);
				}
				catch (Exception ignored)
				{
				}
				break;
			}
			// New game resets progress so that only the first level is open (state 1) and levels 1
			// to 9 are closed (state 0).
			case 1:
			{
				runGc();
				if (level == null)
				{
					level = new GameMenu();
				}
				// levelStates must hold at least ten entries, because indices 0 to 9 are written
				// here.
				for (int i = 1; i < 10; i++)
				{
					level.levelStates[i] = 0;
				}
				level.levelStates[0] = 1;
				int[] menuLevels = {0, 1, 1, 1, 1, 1, 2};
				level.initScene(menuLevels, false, 0, 0);
				show(level);
				Sprite.loadGameImages();
				// Once a game starts, Continue becomes reachable by navigation for the rest of the
				// session.
				gameStarted = true;
				break;
			}
		}
	}

	/**
	 * Handles keyboard input for menu navigation
	 * Supports directional keys (4/6 = previous/next item) and select keys (1/5 = activate)
	 * 
	 * @param key Key code (device-specific keys use negative values)
	 */
	protected void handleKey(int key)
	{
		// Keys are ignored while the slide animation runs, which keeps previousState and nextState
		// stable until paint finishes the slide.
		if (scrollOffset != 0)
		{
			return; //Don't allow navigation during scroll animation
		}
		switch (key)
		{
			//Activate selected menu item
			case keyFireAlt:
			case keyFive:
			case keySoftLeft:
			case keyOne:
			{
				GameMidlet.playClick(1);
				switch (currentState)
				{
					//Continue game
					case 0:
					{
						runGc();
						if (level == null)
						{
							level = new GameMenu();
							int[] menuLevels = {0, 1, 1, 1, 1, 1, 2};
							level.initScene(menuLevels, false, 0, 0);
						}
						show(level);
						Sprite.loadGameImages();
						break;
					}
					case 2:
					{
						show(new HighScores(this));
						break;
					}
					case 3:
					{
						show(new HelpScreen(this, 2));
						break;
					}
					case 4:
					{
						show(new HelpScreen(this, 0));
						needsRedraw = true;
						break;
					}
					case 5:
					{
						show(new HelpScreen(this, 1));
						needsRedraw = true;
						break;
					}
					case 6:
					{
						try
						{
							GameScreen.dispose();
							Screen.quit();
						}
						catch (Exception e)
						{
						}
						if (level != null)
						{
							level.saveProgress();
						}
						try
						{
							Screen.midlet.notifyDestroyed();
							GameMidlet.display.setCurrent(null);
						}
						catch (Exception ignored)
						{
						}
						break;
					}
					case 1:
					{
						runGc();
						if (level == null)
						{
							level = new GameMenu();
						}
						for (int i = 1; i < 10; i++)
						{
							level.levelStates[i] = 0;
						}
						level.levelStates[0] = 1;
						int[] menuLevels = {0, 1, 1, 1, 1, 1, 2};
						level.initScene(menuLevels, false, 0, 0);
						show(level);
						Sprite.loadGameImages();
						gameStarted = true;
						break;
					}
				}
				break;
			}
			//Navigate to previous item
			case keyLeft:
			// Moving back from New game wraps to Continue when a game was started, otherwise to
			// Quit (6). From Continue it wraps to Quit.
			case keyFour:
			{
				GameMidlet.playMove(1);
				// For a backward slide the old item is drawn on the right (nextState) and the new
				// item on the left (previousState).
				nextState = currentState;
				if (currentState == 1)
				{
					currentState = gameStarted ? 0 : 6;
				} else if (currentState == 0)
				{
					currentState = 6;
				} else if (currentState == (gameStarted ? 0 : 1))
				{
				} else
				{
					currentState--;
				}
				previousState = currentState;
				// A positive offset slides the text to the right, from the new item to the old
				// one. paint counts the offset back to zero.
				scrollOffset = scrollLength; //Scroll up animation
				break;
			}
			//Navigate to next item
			case keyRight:
			case keySix:
			{
				GameMidlet.playMove(1);
				previousState = currentState;
				// Moving forward from Quit wraps to the first reachable item: Continue if a game
				// was started, otherwise New game.
				if (currentState == 6)
				{
					currentState = gameStarted ? 0 : 1;
				} else if (currentState == 6)
				{
				} else
				{
					currentState++;
				}
				nextState = currentState;
				// A negative offset means a forward slide. paint adds scrollLength so that the
				// same position formula applies in both directions.
				scrollOffset = -scrollLength; //Scroll down animation
				break;
			}
		}
	}


	/**
	 * Paints the menu screen with logo and menu options
	 * Displays the current menu item with scrolling animation when changing selection
	 * 
	 * @param graphics Graphics context for rendering
	 */
	protected void paint(Graphics graphics)
	{
		// Nothing is drawn until loadLogo has run.
		if (logoImage == null)
		{
			return;
		}
		graphics.setClip(0, 0, menuWidth, menuHeight);
		graphics.drawImage(logoImage, 0, 0, 0);
		needsRedraw = false;
		int textY;
		
		//Scrolling menu item animation
		if (scrollOffset != 0)
		{
			//Set clipping region for scrolling menu item
			graphics.setClip(19, 100, 90, 60);
			// The logo is drawn again inside the label area to erase the previous frame's text
			// before the slid text is drawn.
			graphics.drawImage(logoImage, 0, 0, 0);
			int scrollPos = scrollOffset;
			
			//Adjust scroll position for negative offset
			if (scrollOffset < 0)
			{
				// Example with scrollLength 10: an offset of -10 becomes 0 and -1 becomes 9. So a
				// forward slide starts with previousState centred and ends with nextState centred.
				scrollPos += scrollLength;
			}
			graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			graphics.setColor(0);
			textY = 109;
			
			//Draw shadow of previous menu item
			graphics.drawString(HelpScreen.mainStrings[previousState], menuWidth / 2 - scrollPos * 90 / scrollLength + 2, textY, Graphics.TOP | Graphics.HCENTER);
			
			//Draw shadow of next menu item
			graphics.drawString(HelpScreen.mainStrings[nextState], menuWidth / 2 - scrollPos * 90 / scrollLength + 90 + 2, textY, Graphics.TOP | Graphics.HCENTER);
			// Black text offset 2 pixels right and down, then white text on top, gives a drop
			// shadow.
			graphics.setColor(0xffffff);
			graphics.drawString(HelpScreen.mainStrings[previousState], menuWidth / 2 - scrollPos * 90 / scrollLength, textY -= 2, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString(HelpScreen.mainStrings[nextState], menuWidth / 2 - scrollPos * 90 / scrollLength + 90, textY, Graphics.TOP | Graphics.HCENTER);
			
			//Reduce scroll offset until animation complete
			if (scrollOffset > 0)
			{
				// The offset moves one step toward zero per painted frame, so a slide lasts
				// scrollLength frames.
				scrollOffset--;
			} else
			{
				scrollOffset++;
			}
		} else
		{
			//Draw static menu item (no scroll animation)
			graphics.setClip(19, 100, 90, 60);
			graphics.drawImage(logoImage, 0, 0, 0);
			graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			graphics.setColor(0);
			graphics.drawString(HelpScreen.mainStrings[currentState], menuWidth / 2 + 2, textY = 109, Graphics.TOP | Graphics.HCENTER);
			graphics.setColor(0xffffff);
			graphics.drawString(HelpScreen.mainStrings[currentState], menuWidth / 2, textY - 2, Graphics.TOP | Graphics.HCENTER);
		}
		
		//Restore full screen clip region
		graphics.setClip(0, 0, menuWidth, menuHeight);
	}
}
