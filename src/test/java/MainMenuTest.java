/*
 * Walks the main menu and the screens it opens, in name order, reading the cursor and the current
 * screen through Phone. Before a game is started the cursor skips item 0, continue; the first test
 * starts a game, so later tests see every item. The last test checks the sound choice from a
 * second run of the game on the same record stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu and the screens it opens: high scores, sound, help, about. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * Twelve frames pass after each key before the cursor is read.
     */
    static void move(int key) throws Exception {
        Phone.press(key);
        Phone.frames(12);
    }

    /** Moves to the item with 6 and runs it with 5; returns the main menu it left. */
    static Object open(int item) throws Exception {
        // The screen is captured before 5 is pressed, so tests can check that the same menu object
        // comes back.
        Phone.moveToItem(item);
        Object menu = Phone.screen();
        Phone.press(Screen.keyFive);
        return menu;
    }

    @Test
    public void a_itemsWrapAndSkipContinueUntilAGameStarted() throws Exception {
        // Before any game: 6 from the start reaches 2, two presses of 4 wrap to 6, and 6 wraps to
        // 1, skipping 0.
        move(Screen.keySix);
        assertEquals(2, Phone.item());
        move(Screen.keyFour);
        move(Screen.keyFour);
        assertEquals(6, Phone.item());
        move(Screen.keySix);
        assertEquals(1, Phone.item());

        // After a new game, main puts the cursor on 0, and 0 joins the wrap in both directions.
        Phone.newGame();
        Phone.command(GameCanvas.cmdMain);
        assertEquals(0, Phone.item());
        move(Screen.keyFour);
        assertEquals(6, Phone.item());
        move(Screen.keySix);
        assertEquals(0, Phone.item());
    }

    @Test
    public void b_highScoreTableAndBack() throws Exception {
        Object menu = open(2);
        HighScores table = (HighScores) Phone.screen();
        // Fresh record stores show the placeholder name "empty" in the first row; key 3 goes back.
        assertEquals("empty", table.names[0]);
        Phone.press(Screen.keyThree);
        assertSame(menu, Phone.screen());
    }

    @Test
    public void c_helpScrollsWithinItsText() throws Exception {
        Object menu = open(4);
        final Object help = Phone.screen();
        Callable<Object> offset = new Callable<Object>() {
            public Object call() throws Exception { return Phone.field(help, "scrollOffset"); }
        };
        String[] lines = (String[]) Phone.field(HelpScreen.class, null, "helpLines");
        // Down must settle at the help line count less 7, and up at 0.
        assertEquals(lines.length - 7, Phone.holdUntilSettled(Screen.keyDown, offset));
        assertEquals(0, Phone.holdUntilSettled(Screen.keyUp, offset));
        Phone.command(GameCanvas.cmdMain);
        assertSame(menu, Phone.screen());
    }

    @Test
    public void d_aboutAndBack() throws Exception {
        Object menu = open(5);
        assertEquals(1, Phone.field(Phone.screen(), "mode"));
        Phone.press(Screen.keyThree);
        assertSame(menu, Phone.screen());
    }

    @Test
    public void e_soundOptionIsStoredForTheNextStart() throws Exception {
        Object menu = open(3);
        assertTrue(GameMidlet.soundEnabled);
        Phone.command(GameCanvas.cmdChange);
        assertFalse(GameMidlet.soundEnabled);
        Phone.command(GameCanvas.cmdMain);
        assertSame(menu, Phone.screen());
        // The sound choice must be stored: a new JVM on the same home folder reports sound=false.
        assertTrue(Phone.restart().contains("sound=false\n"));
    }
}
