/*
 * Loses three missions through lose, each by destroying one sprite slot, and checks the progress
 * and menu the loss leaves behind. The tests run in name order on one game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The lost paths: the player's or the guarded post's death withdraws progress to mission 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LossTest {
    static GameMenu menu;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        menu = Phone.newGame();
    }

    /**
     * Opens the stage, moves down the missions tab to it, flies it, destroys the victim slot and
     * waits for the menu, where the debrief's first line must begin the message loaded by the
     * given id. Selecting the missions tab again at the end lets the next call's down presses move
     * the mission selection.
     */
    static void lose(int stage, int victim, String message) throws Exception {
        menu.levelStates[stage] = 1;
        while (menu.selection[6] != stage) Phone.press(Screen.keyDown);
        Phone.startMission();
        Phone.command(GameCanvas.cmdFight);
        Phone.kill(victim, victim + 1);
        Phone.waitForScreen(menu);
        assertArrayEquals(new int[] {1, 0, 0, 0, 0, 0, 0, 0, 0, 0}, menu.levelStates);
        assertEquals(0, menu.selection[6]);
        assertEquals(2, menu.selection[0]);
        assertEquals(-1, GameMenu.stage);
        String first = ((String[]) GameMenu.pages[1].elementAt(0))[0];
        assertTrue(first, HelpScreen.loadMessage(message)[0].startsWith(first));
        menu.selection[0] = 6;
    }

    @Test
    public void a_playerShotDownOnAnEarlyMission() throws Exception {
        lose(0, 0, "09");
    }

    @Test
    public void b_commandPostLostOnMissionTwo() throws Exception {
        // Victim slot 1 is the guarded post on mission two.
        lose(1, 1, "09");
    }

    @Test
    public void c_playerShotDownOnALaterMission() throws Exception {
        lose(3, 0, "35");
    }
}
