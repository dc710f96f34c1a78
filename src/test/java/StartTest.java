import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsOnNewGameThenOnContinueOnceMissionTwoIsStored() throws Exception {
        Phone.start();
        assertTrue(Phone.screen() instanceof MainMenu);
        assertEquals(1, Phone.field(Phone.screen(), "currentState"));
        assertEquals("New game", HelpScreen.mainStrings[1]);

        HighScores.saveLevels(new byte[] {1, 1, 0, 0, 0, 0, 0, 0, 0, 0});
        assertTrue(Phone.restart().contains("item=0\n"));
        assertEquals("Continue", HelpScreen.mainStrings[0]);
    }
}
