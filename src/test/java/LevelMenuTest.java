/*
 * Walks the level menu in name order on one game: a new game resetting progress, the tab cycle,
 * message scrolling, mission choice and the way back. Each test starts from the screen and
 * selection the test before left, so the order matters.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game and the level menu: tabs, messages, missions, back to the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelMenuTest {
    static GameMenu menu;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        menu = Phone.newGame();
    }

    @Test
    public void a_newGameResetsProgressToMissionOne() throws Exception {
        // Mission four is opened first so that the reset is visible; from the main menu, 6 moves
        // the cursor one item and 5 runs it, which must give a new game on the same menu object.
        menu.levelStates[3] = 1;
        Phone.command(GameCanvas.cmdMain);
        Phone.press(Screen.keySix);
        Phone.frames(12);
        Phone.press(Screen.keyFive);
        assertEquals(menu, Phone.screen());
        assertArrayEquals(new int[] {1, 0, 0, 0, 0, 0, 0, 0, 0, 0}, menu.levelStates);
        assertEquals(6, menu.selection[0]);
    }

    @Test
    public void b_leftAndRightVisitTheActiveTabs() throws Exception {
        Phone.startMission();
        // Once the mission loads, the messages tab (2) is selected; right must visit 6, then 1,
        // then 2 again, and left from 2 goes to 1.
        assertEquals(2, menu.selection[0]);
        int[] right = {6, 1, 2};
        for (int i = 0; i < 3; i++) {
            Phone.press(Screen.keyRight);
            assertEquals(right[i], menu.selection[0]);
        }
        Phone.press(Screen.keyLeft);
        assertEquals(1, menu.selection[0]);
    }

    @Test
    public void c_messagesScrollWithinTheirText() throws Exception {
        Phone.press(Screen.keyRight);
        assertEquals(2, menu.selection[0]);
        Callable<Object> scroll = new Callable<Object>() {
            public Object call() { return Integer.valueOf(GameMenu.scroll); }
        };
        // Holding down scrolls until the value stops changing, which must be past 0; holding up
        // must settle back at 0.
        assertTrue(((Integer) Phone.holdUntilSettled(Screen.keyDown, scroll)).intValue() > 0);
        assertEquals(0, Phone.holdUntilSettled(Screen.keyUp, scroll));
    }

    @Test
    public void d_upAndDownChooseOnlyOpenMissions() throws Exception {
        // With missions one and three open, down on the missions tab skips closed mission two and
        // selects 2, then wraps to 0, and up returns to 2; the soft keys offer fight! for the
        // loaded mission and start once another is selected.
        menu.levelStates[2] = 1;
        Phone.press(Screen.keyRight);
        assertEquals(6, menu.selection[0]);
        assertTrue(Phone.commands().contains("fight!"));
        Phone.press(Screen.keyDown);
        assertEquals(2, menu.selection[6]);
        assertTrue(Phone.commands().contains("start"));
        Phone.press(Screen.keyDown);
        assertEquals(0, menu.selection[6]);
        Phone.press(Screen.keyUp);
        assertEquals(2, menu.selection[6]);
    }

    @Test
    public void e_mainReturnsToTheMainMenu() throws Exception {
        Phone.command(GameCanvas.cmdMain);
        assertTrue(Phone.screen() instanceof MainMenu);
    }
}
