import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    /** Continue on a start with stored progress is QuitTest's. */
    @Test
    public void startsOnTheMainMenuAtNewGameWhenNothingIsStored() throws Exception {
        Phone.start();
        assertTrue(Phone.screen() instanceof MainMenu);
        assertEquals(1, Phone.item());
        assertEquals("New game", HelpScreen.mainStrings[1]);
    }
}
