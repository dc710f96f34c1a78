/*
 * Wins all ten missions in order on one game, each test relying on the one before to have opened
 * and selected its mission. Objectives are met directly: targets are destroyed, the player is
 * moved onto places, or a counter or the clock is set. The won helper then checks the menu the
 * game returns to. The finale leaves the game in replay mode, and the last test turns the summed
 * stage times into a high score and types a name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** All ten missions won in a row, each by meeting its objective, then the finale's high score. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionsTest {
    static GameMenu menu;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        menu = Phone.newGame();
    }

    static void fly(int stage) throws Exception {
        // The previous win leaves this stage selected, and starting it must load the same stage
        // before fight.
        assertEquals(stage, menu.selection[6]);
        Phone.startMission();
        assertEquals(stage, GameMenu.stage);
        Phone.command(GameCanvas.cmdFight);
    }

    /** Moves a ship onto another sprite's place. */
    static void moveTo(final Sprite who, final Sprite where) throws Exception {
        Phone.run(new Runnable() {
            public void run() {
                // Bounds and the fixed-point copy at a hundred times are set together, then three
                // frames let the game see the ship there.
                who.bounds[0] = where.bounds[0];
                who.bounds[1] = where.bounds[1];
                ((Actor) who).fixedX = where.bounds[0] * 100;
                ((Actor) who).fixedY = where.bounds[1] * 100;
            }
        });
        Phone.frames(3);
    }

    /** The won path: next mission open and selected, debrief on the messages tab. */
    static void won(int stage) throws Exception {
        Phone.waitForScreen(menu);
        // A win opens and selects the next mission, records a time above zero for this one, puts a
        // debrief on page 1 and shows the messages tab with start and main.
        assertEquals(1, menu.levelStates[stage + 1]);
        assertEquals(stage + 1, menu.selection[6]);
        assertEquals(2, menu.selection[0]);
        assertTrue(GameMenu.pages[1].size() > 0);
        assertTrue(GameMenu.stageTimes[stage] > 0);
        assertEquals("start;main;", Phone.commands());
    }

    @Test
    public void m01_destroyThePosts() throws Exception {
        fly(0);
        // Slots 5 to 8 are the targets of mission one.
        Phone.kill(5, 9);
        won(0);
    }

    @Test
    public void m02_holdOffTheWaves() throws Exception {
        fly(1);
        Phone.frames(5);
        // Five frames in, counters[8] is below 20 and slot 2 holds a ship; setting the counter to
        // 0 must count as a win, and every slot from 2 to 19 must then be empty or dead.
        assertTrue(GameMenu.counters[8] < 20);
        assertTrue(GameMenu.sprites[2] instanceof Actor);
        GameMenu.counters[8] = 0;
        won(1);
        for (int i = 2; i < 20; i++) assertTrue(GameMenu.sprites[i] == null || GameMenu.sprites[i].health == 0);
    }

    @Test
    public void m03_destroyTheHeadquarters() throws Exception {
        fly(2);
        Phone.kill(2, 6);
        won(2);
    }

    @Test
    public void m04_surveyTheSevenBases() throws Exception {
        fly(3);
        // Visiting slots 1 to 7 in turn surveys the seven bases.
        for (int i = 1; i < 8; i++) moveTo(GameScreen.player, GameMenu.sprites[i]);
        won(3);
    }

    @Test
    public void m05_freeThePrisonersAndBringThemToThePickUp() throws Exception {
        fly(4);
        // Reaching slot 10 returns to the menu with slot 11 created; after fight, reaching slot 11
        // wins.
        moveTo(GameScreen.player, GameMenu.sprites[10]);
        Phone.waitForScreen(menu);
        assertNotNull(GameMenu.sprites[11]);
        Phone.command(GameCanvas.cmdFight);
        moveTo(GameScreen.player, GameMenu.sprites[11]);
        won(4);
    }

    @Test
    public void m06_destroyTheAirFleet() throws Exception {
        fly(5);
        Phone.kill(1, 30);
        won(5);
    }

    @Test
    public void m07_findTheShip() throws Exception {
        fly(6);
        moveTo(GameScreen.player, GameMenu.sprites[1]);
        won(6);
    }

    @Test
    public void m08_escortTheShipToTheSite() throws Exception {
        fly(7);
        moveTo(GameScreen.player, GameMenu.sprites[2]);
        // The player reaches the site first, then the escorted ship in slot 1 is moved onto it.
        moveTo(GameMenu.sprites[1], GameMenu.sprites[2]);
        won(7);
    }

    @Test
    public void m09_guardThePostForFiveMinutes() throws Exception {
        fly(8);
        Phone.frames(8);
        assertTrue(GameMenu.sprites[2] instanceof Actor);
        Phone.run(new Runnable() {
            public void run() {
                try {
                    // The private static clock is set to 300000 ms, five minutes, on the event
                    // thread, so no frame runs mid-change.
                    java.lang.reflect.Field f = GameScreen.class.getDeclaredField("elapsedMillis");
                    f.setAccessible(true);
                    f.setLong(null, 300000L);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        won(8);
    }

    @Test
    public void m10_liberationEndsInReplayMode() throws Exception {
        fly(9);
        // Destroying slots 1 to 99 ends the finale: replay mode, soft keys of a blank label and
        // score, and every mission at state 2.
        Phone.kill(1, 100);
        Phone.waitForScreen(menu);
        assertTrue(GameMenu.replayMode);
        assertEquals(" ;score;", Phone.commands());
        for (int i = 0; i < 10; i++) assertEquals(2, menu.levelStates[i]);
    }

    @Test
    public void z_scoreOpensNameEntryAndTheNameIsStored() throws Exception {
        long sum = 0;
        for (int i = 0; i < 10; i++) sum += GameMenu.stageTimes[i];
        Phone.command(GameCanvas.cmdScore);
        HighScores table = (HighScores) Phone.screen();
        assertEquals(1, table.editing);
        // The score is 60000 less the summed stage times divided by 1000, kept big-endian in two
        // bytes; a sum of 125000 gives 59875, stored as 233 and 227.
        assertEquals(60000 - sum / 1000, HighScores.toUnsigned(table.scoreBytes[0]) * 256 + HighScores.toUnsigned(table.scoreBytes[1]));
        // Expected trace: # and 4 give G, # again with 2 2 give a lower-case letter that clear
        // removes, and 6 adds m.
        for (int key : new int[] {Screen.keyHash, Screen.keyFour, Screen.keyHash, Screen.keyTwo, Screen.keyTwo}) Phone.press(key);
        Phone.command(GameCanvas.cmdClear);
        Phone.press(Screen.keySix);
        Phone.command(GameCanvas.cmdOk);
        assertEquals(0, table.editing);
        assertEquals("Gm", table.names[0]);
        // The name must survive a restart as the first of the stored names.
        assertTrue(Phone.restart().contains("names=[Gm, empty,"));
    }
}
