/*
 * Plays the first mission until the game menu returns, notes its stage time, quits through
 * main-menu item 6, then checks the output of a restarted JVM for the stored progress and time.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuitTest {
    @Test
    public void quitStoresProgressAndMissionTimesForContinue() throws Exception {
        Phone.start();
        GameMenu menu = Phone.newGame();
        Phone.startMission();
        Phone.command(GameCanvas.cmdFight);
        Phone.run(new Runnable() {
            public void run() {
                // Hits the four sprites in slots 5 to 8 with 24 each.
                for (int i = 5; i < 9; i++) ((Building) GameMenu.sprites[i]).hit(24);
            }
        });
        Phone.waitForScreen(menu);
        long time = GameMenu.stageTimes[0];
        assertTrue(time > 0);
        Phone.command(GameCanvas.cmdMain);
        Phone.moveToItem(6);
        Phone.run(new Runnable() {
            public void run() { GameCanvas.instance.commandAction(GameCanvas.cmdSelect, GameCanvas.instance); }
        });
        assertTrue(((Boolean) Phone.field(javax.microedition.midlet.MIDlet.class, GameCanvas.midlet, "destroyed")).booleanValue());

        String seen = Phone.restart();
        assertTrue(seen, seen.contains("item=0\n"));
        assertTrue(seen, seen.contains("levels=[1, 1, 0, 0, 0, 0, 0, 0, 0, 0]\ntab=6\n"));
        // The restored first time must equal the one read before quitting.
        assertTrue(seen, seen.contains("times=[" + time + ", 0,"));
    }
}
