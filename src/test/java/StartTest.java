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

    @Test
    public void tableOfAThousandBytesKeepsItsLastString() throws Exception {
        Phone.start();
        java.lang.reflect.Method load = HelpScreen.class.getDeclaredMethod("loadStringTable", String.class);
        load.setAccessible(true);
        String[] strings = (String[]) load.invoke(Phone.field(HelpScreen.class, null, "instance"), "/thousand.eng");
        assertEquals(100, strings.length);
        assertEquals("string 99", strings[99]);
    }
}
