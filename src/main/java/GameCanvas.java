/*
 * Game canvas that double-buffers: paint has the current Screen controller render into a 128x160
 * offscreen image and then draws that image. run repaints in a loop and sleeps according to
 * GameScreen.framesPerSecond. Key events fill pressedKeys (the key held), keyQueue (the latest
 * press) and releasedKeys (the latest release), and screens read them through pollPressedKey and
 * pollReleasedKey. Commands are passed straight to the controller, so setController must run
 * before the first paint or command.
 */
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable,
                                           CommandListener {
   private static Screen controller;

   static final int ACTION_TURN_LEFT       = -3;
   static final int ACTION_TURN_RIGHT      = -4;
   static final int ACTION_FORWARD         = -1;
   static final int ACTION_BACKWARD        = -2;
   static final int ACTION_NEXT_WEAPON     = -60;
   static final int ACTION_MENU            = -70;
   static final int ACTION_FIRE            = -5;
   /**
    * keyPressed drops the oldest entry before adding one, so this holds at most one key.
    */
   static final Vector pressedKeys = new Vector();
   /**
    * At most one pending press; a second press before polling clears both.
    */
   static final Vector keyQueue = new Vector();
   private static final Vector releasedKeys = new Vector();

   static final int KEY_NUM1 = 49;
   static final int KEY_NUM2 = 50;
   static final int KEY_NUM3 = 51;
   static final int KEY_NUM4 = 52;
   static final int KEY_NUM5 = 53;
   static final int KEY_NUM6 = 54;
   static final int KEY_NUM8 = 56;
   static final int KEY_POUND = 35;
   static final int KEY_STAR = 42;

   /**
    * Returned by both polls when nothing is queued.
    */
   static final int NO_KEY = -1000;

   static GameMidlet midlet;
   private static boolean running = true;

   static int screenWidth;
   static int screenHeight;

   static final Command cmdSpace = new Command(" ",
                                               Command.OK,
                                               0);
   static final Command cmdSelect = new Command("select",
                                                Command.OK,
                                                0);
   static final Command cmdMain = new Command("main",
                                              Command.OK,
                                              0);
   static final Command cmdOk = new Command("OK",
                                            Command.OK,
                                            0);
   static final Command cmdClear = new Command("clear",
                                               Command.OK,
                                               0);
   static final Command cmdStart = new Command("start",
                                               Command.OK,
                                               0);
   static final Command cmdFight = new Command("fight!",
                                               Command.OK,
                                               0);

   static final Command cmdScore = new Command("score",
                                               Command.OK,
                                               0);

   static final Command cmdWeapon = new Command("weapon",
                                               Command.OK,
                                               0);
   static final Command cmdMenu = new Command("menu",
                                              Command.OK,
                                              0);
   static final Command cmdChange = new Command("change",
                                                Command.OK,
                                                0);
   /**
    * Offscreen frame that every screen draws into; 160 pixels tall while screenHeight is set to
    * 127.
    */
   static final Image buffer = Image.createImage(128, 160);
   static final Graphics bufferGraphics = buffer.getGraphics();

   static GameCanvas instance;
   static int lastKey = 0;
   static Date lastKeyTime;
   Thread thread;
   static int frames = 0;

   GameCanvas(GameMidlet thisMidlet) {
      GameCanvas.instance = this;
      GameCanvas.screenWidth = 128;
      GameCanvas.screenHeight = 127;
      GameCanvas.midlet = thisMidlet;
      Screen.midlet = thisMidlet;
      setCommandListener(this);
   }

   protected void keyPressed(int keyCode) {
      // Star toggles sound and is still queued like any other key.
      if (keyCode == KEY_STAR) {
         GameMidlet.soundEnabled = !GameMidlet.soundEnabled;
      }

      lastKey = keyCode;
      lastKeyTime = new Date();

      if (pressedKeys.size() > 0) {
         // remove old keycode and add in new code
         pressedKeys.removeElementAt(0);
      }

      pressedKeys.addElement(new Integer(keyCode));
      keyQueue.addElement(new Integer(keyCode));
      if (keyQueue.size() > 1) {
         keyQueue.removeAllElements();
      }
   }

   protected void keyReleased(int keyCode) {
      pressedKeys.removeElement(new Integer(keyCode));
      releasedKeys.addElement(new Integer(keyCode));
      if (releasedKeys.size() > 1) {
         releasedKeys.removeAllElements();
      }
   }

   static void setController(Screen theController) {
      GameCanvas.controller = theController;
   }

   protected void paint(Graphics g) {
      controller.render(bufferGraphics);

      g.drawImage(buffer, 0, 0, 0);
      // Clears held keys after 5 seconds without a press, in case a release event was lost.
      if ((lastKeyTime != null) &&
          (new Date().getTime() - lastKeyTime.getTime() > 5000)) {
         pressedKeys.removeAllElements();
      }
   }

   static void markReady() {
      running = true;
   }

   public void run() {
      try {
         while (true) {
            this.repaint();
            this.serviceRepaints();
            Thread.yield();
            // At 4 fps or more it sleeps 10 ms, at 1..3 fps 60/fps ms (30 at 2 fps), and always
            // another 25 ms.
            if (GameScreen.framesPerSecond >= 4) {
                Thread.sleep(10);
            } else if (GameScreen.framesPerSecond > 0) {
                Thread.sleep(60 / GameScreen.framesPerSecond);
            }
            Thread.sleep(25);
         }
      } catch (Exception e) {
         startThread();
      }
   }

   void startThread() {
      running = false;
      thread = new Thread(this);
      thread.start();
   }

   static boolean hasPressedKeys() {
      return keyQueue.size() > 0;
   }

   static boolean hasReleasedKeys() {
      return releasedKeys.size() > 0;
   }

   static int pollPressedKey() {
      if (keyQueue.size() == 0) {
         return NO_KEY;
      }

      // Takes the newest press and removes it, so each press is handled once.
      int lastKey = ((Integer) keyQueue.lastElement()).intValue();

      keyQueue.removeElementAt(keyQueue.size()-1);

      return lastKey;
   }

   static int pollReleasedKey() {
      if (releasedKeys.size() == 0) {
         return NO_KEY;
      }

      int lastKey = ((Integer) releasedKeys.lastElement()).intValue();

      releasedKeys.removeElementAt(releasedKeys.size()-1);

      return lastKey;
   }

   public void commandAction(Command c, Displayable d) {
      controller.handleCommand(c);
   }
}
