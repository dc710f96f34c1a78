/**
 * Test helper run in a second JVM by Phone.restart: starts the game on the stores under the given
 * home and prints what a player sees first: the main-menu item, the sound flag, the score table.
 */
public class Probe {
    public static void main(String[] args) throws Exception {
        Phone.startIn(args[0]);
        Object menu = Phone.screen();
        System.out.println("probe item=" + Phone.field(menu, "currentState"));
        System.out.println("probe sound=" + GameMidlet.soundEnabled);
        while (((Integer) Phone.field(menu, "currentState")).intValue() != 2) {
            Phone.press(Screen.keySix);
            Phone.frames(12);
        }
        Phone.press(Screen.keyFive);
        Phone.frames(3);
        HighScores table = (HighScores) Phone.screen();
        System.out.println("probe names=" + String.join(",", table.names));
        System.exit(0);
    }
}
