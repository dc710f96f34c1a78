/*
 * Base class for the game's screens. GameCanvas keeps one Screen as its controller and calls
 * render, which limits frames by frameDelay, sends queued key presses, key releases and held keys
 * to the hooks that subclasses override, and then paints. show hands control to another screen.
 */
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

abstract class Screen {
  static final int keyLeft = -3;
  static final int keyRight = -4;
  static final int keyUp = -1;
  static final int keyDown = -2;
  static final int keySoftLeft = -60;
  static final int keySoftRight = -70;
  static final int keyFireAlt = -5;
  static final int keyOne = 49;
  static final int keyTwo = 50;
  static final int keyThree = 51;
  static final int keyFour = 52;
  static final int keyFive = 53;
  static final int keySix = 54;
  static final int keyEight = 56;
  static final int keyHash = 35;
  static final int keyStar = 42;
  static final int keyNone = -1000;

  /**
   * Time of the last processed frame, which render compares against.
   */
  Date lastFrameTime = new Date();
  private Date currentTime;
  long frameDelay = 10;

  static GameMidlet midlet = GameCanvas.midlet;

  static int screenWidth = 128;
  static int screenHeight = 127;

  /**
   * The current screen's commands are removed before the next screen's are added, and then that
   * screen becomes the controller.
   */
  void show(Screen screen) {
    removeCommands();
    screen.addCommands();
    GameCanvas.setController(screen);
    GameCanvas.instance.setCommandListener(GameCanvas.instance);
  }

  void removeCommands() {
  }

  void addCommands() {
  }

  void handleCommand(Command command) {
  }

  void handleKey(int key) {
  }

  void handleRelease(int key) {
  }

  void onRepeat(int key) {
  }

  /**
   * If less than frameDelay ms has passed, for example 30 ms against 50, this returns without
   * painting. Otherwise at most one press and one release are handled per frame.
   */
  void render(Graphics g) {
    currentTime = new Date();
    if (currentTime.getTime() - lastFrameTime.getTime() < frameDelay) {
       return;
    }

    if (GameCanvas.hasPressedKeys()) {
        handleKey(readKey());
    }

    if (GameCanvas.hasReleasedKeys()) {
        handleRelease(readReleasedKey());
    }

    // Every key still held gets onRepeat once per frame, in reverse list order.
    for (int i = GameCanvas.pressedKeys.size() - 1; i >= 0; --i) {
        onRepeat(((Integer) GameCanvas.pressedKeys.elementAt(i)).intValue());
    }

    lastFrameTime = currentTime;

    paint(g);
  }

  static void tick() {
  }

  /**
   * Quit hook; the caller already disposes the game, saves progress and destroys the MIDlet.
   */
  static void quit() {
  }

  abstract void paint(Graphics g);

  static void updateUi() {
    GameCanvas.markReady();
  }

  static int readKey() {
    return GameCanvas.pollPressedKey();
  }

  static int readReleasedKey() {
    return GameCanvas.pollReleasedKey();
  }
}
