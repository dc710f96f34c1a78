/*
 * Starts the game as a MIDlet and plays its MIDI sound effects. The static players are created and
 * prefetched when the class is initialised, before the constructor runs. The constructor then
 * builds the canvas, menu and help text, reads the stored sound flag, shows the canvas, starts its
 * thread and plays the start tune. Every effect except the empty playSilence goes through
 * playSound, which keeps one current player, so a new effect cuts off the one before it; the
 * volume arguments are never used.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class GameMidlet
    extends MIDlet
{
    static Display display;
    private static GameCanvas canvas;
    private static MainMenu mainMenu;
    public static boolean soundEnabled = true;
    static Player startSound = loadSound("/snd/start.mid");
    static Player clickSound = loadSound("/snd/click.mid");
    static Player moveSound = loadSound("/snd/move.mid");
    static Player lazerSound = loadSound("/snd/lazer.mid");
    static Player plazmaSound = loadSound("/snd/plazma.mid");
    static Player rocket1Sound = loadSound("/snd/rocket1.mid");
    static Player rocket2Sound = loadSound("/snd/rocket2.mid");
    static Player rocket3Sound = loadSound("/snd/rocket3.mid");
    static Player boomSound = loadSound("/snd/boom.mid");
    static Player currentSound;

public GameMidlet() {
        canvas = new GameCanvas(this);
	new HelpScreen();
	// Replaces the default of true with the stored flag; it runs before playStart below, so the
	// start tune already obeys it.
	soundEnabled=HighScores.loadFlag();
        display = Display.getDisplay(this);
	mainMenu=new MainMenu();
	MainMenu.loadLogo();
        HelpScreen.loadStrings();
        GameCanvas.setController(mainMenu);
	mainMenu.addCommands();
        display.setCurrent(canvas);
	canvas.startThread();
	playStart(1);
    }

    public void startApp() {}
    /**
     * Tells the platform that the MIDlet has entered the paused state.
     */
    public void pauseApp() {
	this.notifyPaused();
    }
    public void destroyApp(boolean unconditional) {}

    /**
     * Returns null on an I/O or media error or a missing resource; playSound treats null as "no sound".
     */
    private static Player loadSound(String resname) {

	System.out.println("initsound " + resname);
	try {
	    // The path begins with a slash, so it resolves from the root of the JAR no matter which
	    // class performs the lookup.
	    Player sound = Manager.createPlayer(new Object().getClass().getResourceAsStream(resname), "audio/midi");
	    // Prefetching at load time makes a later start quicker, and each player holds its
	    // resources for the whole run.
	    sound.prefetch();
	    return sound;
	}
	catch (IOException e) {
	    e.printStackTrace();
	}
	catch (MediaException e) {
	    e.printStackTrace();
	}
	catch (IllegalArgumentException e) {
	    e.printStackTrace();
	}
	return null;
    }
    static void playStart(int vol) {
	playSound(startSound);
    }
    static void playMove(int vol) {
	playSound(moveSound);
    }
    static void playClick(int vol) {
	playSound(clickSound);
    }
    static void playLazer(int vol) {
	playSound(lazerSound);
    }

    static void playRocket1(int vol) {
	playSound(rocket1Sound);
    }

    static void playRocket2(int vol) {
	playSound(rocket2Sound);
    }
    static void playRocket3(int vol) {
	playSound(rocket3Sound);
    }
    static void playPlazma(int vol) {
	playSound(plazmaSound);
    }

    static void playBoom(int vol) {
	playSound(boomSound);
    }

    /**
     * Plays nothing, whatever the sound setting.
     */
    static void playSilence(int vol) {
    }

    // stops the sound that is playing and starts the given one from its beginning, if sound is on
    private static void playSound(Player sound) {
	if (sound == null) return;
	if (!soundEnabled) return;
	try {
	    // A failing stop is only logged, so the new effect is still started.
	    if (currentSound != null)
		currentSound.stop();
	}
	catch (Exception ex) {
	    ex.printStackTrace();
	}
	try {
	    // Rewinding lets a player that already ran to its end, or was cut off, start again from
	    // the beginning.
	    sound.setMediaTime(0);
	    sound.start();
	    currentSound = sound;
    	    }
	catch (Exception ex) {
	    ex.printStackTrace();
            }
    }
}
