/*
 * Checks the first screen after a start with nothing stored, and that the private string-table
 * loader reads a thousand-byte resource through to its last string.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    /**
     * One start serves both tests, so the first relies on no earlier key presses.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** Continue on a start with stored progress is QuitTest's. */
    @Test
    public void startsOnTheMainMenuAtNewGameWhenNothingIsStored() throws Exception {
        assertTrue(Phone.screen() instanceof MainMenu);
        assertEquals(1, Phone.item());
        assertEquals("New game", HelpScreen.mainStrings[1]);
    }

    @Test
    public void tableOfAThousandBytesKeepsItsLastString() throws Exception {
        java.lang.reflect.Method load = HelpScreen.class.getDeclaredMethod("loadStringTable", String.class);
        load.setAccessible(true);
        String[] strings = (String[]) load.invoke(Phone.field(HelpScreen.class, null, "instance"), "/thousand.eng");
        // The resource must yield 100 strings, with the last one, index 99, complete.
        assertEquals(100, strings.length);
        assertEquals("string 99", strings[99]);
    }
}
