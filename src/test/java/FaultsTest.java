/*
 * Replays, in name order, faults found in play, each driven through the running game by Phone so
 * that keys, commands and frames arrive as the host delivers them. One game is started for the
 * whole class. The first three tests each continue from the screen and progress the one before
 * left: mission one loads, is flown, and then the selection moves to mission ten. The name-entry
 * tests instead build a fresh high-score table each, so letters typed in one test never reach the
 * next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The faults a player hit once the game ran, each through the game as the host runs it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FaultsTest {
    /**
     * The level menu of the game started once for this class, shared by the tests in their name
     * order.
     */
    static GameMenu menu;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        menu = Phone.newGame();
    }

    @Test
    public void a_startPressedAgainWhileLoadingIsIgnored() throws Exception {
        // Both start commands arrive before loading ends; the menu must stay the screen and still
        // finish on the messages tab (2).
        Phone.command(GameCanvas.cmdStart);
        Phone.command(GameCanvas.cmdStart);
        Phone.frames(30);
        assertSame(menu, Phone.screen());
        assertFalse(((Boolean) Phone.field(menu, "loading")).booleanValue());
        assertEquals(2, menu.selection[0]);
    }

    @Test
    public void b_overkilledBuildingsDoNotWinMissionOne() throws Exception {
        Phone.command(GameCanvas.cmdFight);
        Phone.run(new Runnable() {
            public void run() {
                // Slots 5 to 7 each take two hits of 16, driving their health past zero; slot 8,
                // which MissionsTest also destroys to win mission one, stays standing, so
                // levelStates[1] must stay 0.
                for (int i = 5; i < 8; i++) {
                    ((Building) GameMenu.sprites[i]).hit(16);
                    ((Building) GameMenu.sprites[i]).hit(16);
                }
            }
        });
        Phone.frames(5);
        assertTrue(Phone.screen() instanceof GameScreen);
        assertEquals(0, menu.levelStates[1]);
        assertEquals(0, GameMenu.sprites[5].health);
    }

    @Test
    public void c_unlockCodeOnLastMissionOpensNothing() throws Exception {
        Phone.command(GameCanvas.cmdMenu);
        // Mission ten is opened by hand and the missions tab (6) selected, so up from the current
        // mission must select 9, the only other open one.
        menu.levelStates[9] = 1;
        menu.selection[0] = 6;
        Phone.press(Screen.keyUp);
        assertEquals(9, menu.selection[6]);
        Phone.startMission();
        Phone.command(GameCanvas.cmdFight);
        Phone.run(new Runnable() {
            public void run() {
                // The unlock key sequence goes straight to handleKey in one event-thread call; on
                // the last mission there is no next one to open, and flight must go on.
                for (int key : new int[] {48, 48, 48, 48, 48, 55, 56, 48, 56, 56}) MainMenu.gameScreen.handleKey(key);
            }
        });
        assertTrue(Phone.screen() instanceof GameScreen);
    }

    @Test
    public void d_multiTapNameEntryStartsEachLetterAfresh() throws Exception {
        HighScores table = nameEntry();
        // Expected trace: two presses of one key give b, three of another give o, and two more of
        // the first must start a new b rather than continue cycling an earlier letter.
        for (int key : new int[] {50, 50, 54, 54, 54, 50, 50}) Phone.press(key);
        assertEquals("bob", typed(table));
    }

    @Test
    public void e_sameKeyAfterMovingLeftInsertsANewLetter() throws Exception {
        HighScores table = nameEntry();
        // Moving left between two presses of the same key must end the first letter, so the second
        // press adds a second a.
        Phone.press(Screen.keyTwo);
        Phone.press(Screen.keyLeft);
        Phone.press(Screen.keyTwo);
        assertEquals("aa", typed(table));
    }

    @Test
    public void f_sameKeyAfterDeletingInsertsANewLetter() throws Exception {
        HighScores table = nameEntry();
        // The expected "am" traces as a, removed by clear, a, am, then the left soft key removes m
        // and 6 must type m afresh rather than the next letter on that key.
        Phone.press(Screen.keyTwo);
        Phone.command(GameCanvas.cmdClear);
        Phone.press(Screen.keyTwo);
        Phone.press(Screen.keySix);
        Phone.press(Screen.keySoftLeft);
        Phone.press(Screen.keySix);
        assertEquals("am", typed(table));
    }

    static HighScores nameEntry() throws Exception {
        // The table is built and shown on the event thread, and a score of 60000 enters it and
        // opens name entry for the key presses that follow.
        return Phone.get(new java.util.concurrent.Callable<HighScores>() {
            public HighScores call() {
                HighScores table = new HighScores(new MainMenu());
                ((Screen) MainMenu.level).show(table);
                table.addScore(60000);
                return table;
            }
        });
    }

    static String typed(HighScores table) throws Exception {
        String name = "";
        // Reads the private letter list by reflection and joins it, so the check sees the letters
        // as stored, not as drawn.
        for (Object c : (Vector) Phone.field(table, "nameChars")) name += c;
        return name;
    }
}
