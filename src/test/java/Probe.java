import java.util.Arrays;

/**
 * Test helper run in a second JVM by Phone.restart: starts the game on the stores under the given
 * home and prints what a player sees: the main-menu item and sound flag, then (on Continue) the
 * level menu's missions, tab and mission times, then the high-score table.
 */
public class Probe {
    public static void main(String[] args) throws Exception {
        Phone.startIn(args[0]);
        System.out.println("probe item=" + Phone.item());
        System.out.println("probe sound=" + GameMidlet.soundEnabled);
        if (Phone.item() == 0) {
            Phone.press(Screen.keyFive);
            System.out.println("probe levels=" + Arrays.toString(MainMenu.level.levelStates));
            System.out.println("probe tab=" + MainMenu.level.selection[0]);
            System.out.println("probe times=" + Arrays.toString(GameMenu.stageTimes));
            Phone.press(Screen.keyThree);
        }
        Phone.moveToItem(2);
        Phone.press(Screen.keyFive);
        System.out.println("probe names=" + Arrays.toString(((HighScores) Phone.screen()).names));
        System.exit(0);
    }
}
