/*
 * Serves three screens picked by a mode value fixed at construction (0 scrolls help text, 1 shows
 * about text, any other value paints the sound option), plus static helpers used elsewhere: string
 * tables loaded per language, story messages cut from the built-in text, image loading and random
 * numbers. The no-argument constructor only sets the static instance, which loadStrings and
 * loadMessage dereference, so it must run before either is called. The sound screen paints
 * optionStrings[0], so loadStrings must also have run before that screen is shown. When the sound
 * screen is left, the sound state and the language are saved as two flag bytes through
 * HighScores.saveFlag.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each object returns to the MainMenu given at construction and asks it to redraw when it is left.
 */
class HelpScreen extends Screen {

  /**
   * Index of the first help line drawn; onRepeat keeps it at or above 0 and stops it at
   * helpLines.length minus 7.
   */
  private int scrollOffset = 0;
  /**
   * Copies of the shared Screen size taken when the object is built, so later changes to
   * screenWidth or screenHeight do not reach this screen.
   */
  private int width = screenWidth;
  private int height = screenHeight;
  private MainMenu returnScreen;
  /**
   * Set only by the no-argument constructor; the static loaders call their private helpers through
   * it.
   */
  static HelpScreen instance;

  /**
   * One entry per drawn row, 11 pixels apart, and leading spaces indent continuation rows; paint
   * draws them only while language is langEng.
   */
  private static final String[] helpLines = new String[]{
                                            "Ship controls on", " the main game", " screen",
                                            "",
                                            "FORWARD(UP)", " - accelerate",
                                            "",
                                            "LEFT/RIGHT", " - left/right turn",
                                            "",
                                            "BACKWARDS(DOWN)", " - decrease speed",
                                            "",
                                            "LEFT SOFTKEY/5", " - shoot",
                                            "",
                                            "1 - change weapon",
                                            "",
                                            "RIGHT SOFTKEY/3", " - exit to game", " menu",
                                            "",
                                            "In the game menu:",
                                            "",
                                            "LEFT/RIGHT", " - change an", " information tag",
                                            "",
                                            "LEFT SOFTKEY", " - begin a level/", " continue the game", "",
                                            "RIGHT SOFTKEY", " - exit to main", " menu",
                                            ""
                                          };

  /**
   * Drawn in mode 1 from y=30, 14 pixels per entry; the empty entries only take up rows.
   */
  private static final String[] aboutLines = new String[]{
        "(c) Developer:",
        "   devstudio.example",
        "",
        "","",""
      };
  private int mode;
  /**
   * Only index 3 is used: 1 while sound is on and 0 while it is off, and it becomes byte 0 of the
   * saved flags.
   */
  private int[] settings = {0, 0, 0, 0};
  /**
   * Loaded only by the mode-2 constructor; paint shows its first quarter-width frame when sound is
   * off and its second when sound is on.
   */
  private static Image checkImage;

  /**
   * Shared generator behind randomInt.
   */
  private static final Random random = new Random();

  /**
   * Each table holds one entry per '|'-terminated record of its language file and is filled by
   * loadStrings.
   */
  static String[] interStrings;

  static String[] missionStrings;

  static String[] optionStrings;

  static String[] mainStrings;

  /**
   * Language is compared with == throughout, so it must hold one of these two constants and not an
   * equal string built elsewhere.
   */
  final static String langRus = "rus";
  final static String langEng = "eng";
  static String language = langEng;

  /**
   * Messages are separated by '|', and the text ends with a bar, so readMessage can stop at the
   * bar that follows the wanted message.
   */
  final static String storyText = " We have arrived, finally. Planet Shoran is rich in minerals and good for farming. From now on we will call it Home. " +
                                  "|However, the signs of activity of Empirians were found on the surface. It is necessary to destroy all their posts so that we could begin a new life. " +
                                  "|Be careful! Having our most powerful ship you are still very vulnerable. May the Creator's mercy be with you! " +
                                  "|Mission accomplished, Commander! Our ships have successfully landed! " +
                                  "|People will not forget you! From now on you are named Killar, or the Savior! " +
                                  "|You, filthy worms! No one has ever taken away the Empire's property! Let your death be the edification for others. " +
                                  "|Urgent message! While we were deploying the base, the reserve troops of Empire have approached from the circumplanetary orbit. " +
                                  "We cannot stop them, since the installation of defensive constructions hasn't been completed yet. Killar, try to deter their pressure. You must do it, otherwise we are dead! " +
                                  "|One more thing. It is crucial to keep our command post intact. " +
                                  "|Excellent! The construction has been completed and our defensive capacity is on a high level again. And though we cannot feel completely safe, our chances to survive are much higher. " +
                                  "|I am glad to serve, sir! " +
                                  "|Here you go, our base has been strengthened. However, the enemy has also managed to deploy his headquarters not far from us. " +
                                  "In order to gain full control over their territory we have to destroy them completely. Go ahead, you know what to do! " +
                                  "|Aye, sir! " +
                                  "|To make the task easier I can only add that the enemy's troops are supervised from several command posts. Destroying them will make the victory easier. " +
                                  "|We are defeated, but the Empire will not forget this day. Get ready for the WAR! " +
                                  "|2 years have passed. The People of Killar have fully settled in their new home and the time to explore the neighboring systems has come. However, the Galaxy seemed to be too tight. " +
                                  "|This is planet Erini. With sands and deserts it is an excellent guard post and at the same time is a fine base for launching attacks on our system. " +
                                  "This is what the Empirians used, having built their fortifications here. " +
                                  "|Your mission is to fly around all their fortifications and report the situation so that we could work out our strategy. " +
                                  "|Sir, I have presented you my report. I would like to mention that it looks like the Empirians are not the first people on this planet. " +
                                  "I have noticed the signs of human existence. Possibly, we may rely on their support in the future. " +
                                  "|You have not accomplished the mission. If we survive, this will not be because of you. Go away. " +
                                  "|Yes, Killar, you are right. I have started negotiations with the natives. " +
                                  "It turned out that they belong to the ancient Mikon civilization, which had lost its power a long time ago however. " +
                                  "They have agreed to help us, if we set their leaders free. We have been given accurate position data of imprisonment location. " +
                                  "Now it's all about getting in there and taking them out. There is some work, we'd better hurry up. " +
                                  "|Excellent, get them to the place, marked with a green circle on the map. We will pick you up there. " +
                                  "|Done! " +
                                  "|After long negotiations we have been proposed the deal: we destroy the Empire's air fleet, and in return they reveal us the location of a secret depository place of their ancestors. " +
                                  "According to the unconfirmed data, very useful things can be found in this depository, namely weapons and lost technologies. " +
                                  "|You will have to destroy the enemy's fighters near one of the bases. We have to hurry up. " +
                                  "|Mission accomplished! Have we received what they had promised? " +
                                  "|Yes. Our new goal is planet Ark, which is several light months away . We go there immediately. " +
                                  "|Empire turned out to be faster than we are. They are already here and they are close enough. Fortunately, we know the location of the depository for sure. " +
                                  "Here is the 'key',  the Erinians gave me, we will have to find out how to use it. Fly and find him, Killar. Report as soon as you find him. " +
                                  "|Sir, I have found him, but this is the SHIP. It is strange and seems to be practically invulnerable. It looks like it left the dockyard only yesterday. " +
                                  "another strange thing, the 'key' seems to exchange some information with the ship.. " +
                                  "|I believe I found out how to make the ship follow me, but unfortunately the key's operation range is limited. " +
                                  "|Excellent, bring it here (blue square on the map). " +
                                  "|I am on the site. " +
                                  "|Good, let's do the research. " +
                                  "|While we are copying the data from the ship's memory, you will have to deter the enemy's forces. Specialists say it will take not more than 5 minutes, and then we'll be able to leave this planet. " +
                                  "Hold on, the goal is worth it! " +
                                  "|I will do my best. " +
                                  "|The Time has come. Information is just incredible, our scientists will have to process it, but it is already clear - we will become the most powerful nation in the Universe, if we can use it. " +
                                  "|And now we go back home. " +
                                  "|A year later we arrived to planet Erini. The time has come to pay our debt. " +
                                  "|Killar, your ship is modernized with the best technologies of Mikon civilization. " +
                                  "It will not be hard for you to smash the troops of the Empire and free the planet. Let the Creator forgive their souls. " +
                                  "|The Empire is doomed. the whole Universe will be ours soon! " +
                                  "|I believe in this, sir! " +
                                  "|";

  final static byte[] storyBytes = storyText.getBytes();

  /**
   * Position i holds the level number whose message is story segment i; for example, level 11 sits
   * at position 6, so loadMessage asks readMessage for index 6.
   */
  final static int[] messageIds = new int[]{
                             1, 2, 3, 4, 5,
                             9, 11, 12, 13, 14,
                             21, 22, 23, 24,
                             31, 32, 33, 34, 35,
                             41, 42, 43,
                             51, 52, 53, 54,
                             61, 62,
                             71, 72, 73, 74,
                             81, 82, 83, 84,
                             91, 92, 93, 94
                           };

  /**
   * frameDelay 50 makes render process at most one frame per 50 ms. In mode 2 the check image is
   * loaded and settings[3] is set from the current sound state; if loading fails, a stack trace is
   * printed and checkImage keeps its earlier value, possibly null.
   */
  HelpScreen(MainMenu returnScreen, int mode) {
    this.returnScreen = returnScreen;
    frameDelay = 50;
    this.mode = mode;
    if (mode == 2) {
      try {
        checkImage = Image.createImage("/check.png");
      } catch (IOException ex) {
        ex.printStackTrace();
      }
      if (GameMidlet.soundEnabled) settings[3] = 1;
      else settings[3] = 0;
    }
  }

  /**
   * Only registers the static instance; mode and returnScreen stay unset, so this object serves
   * the static loaders rather than being shown.
   */
  HelpScreen() {
    instance = this;
  }

  /**
   * Mode 2 gets cmdChange and the other modes get cmdSpace; removeCommands takes off the same
   * pair, so the two must change together.
   */
  void addCommands() {
    if (mode == 2) GameCanvas.instance.addCommand(GameCanvas.cmdChange);
    else GameCanvas.instance.addCommand(GameCanvas.cmdSpace);
    GameCanvas.instance.addCommand(GameCanvas.cmdMain);
  }

  void removeCommands() {
    GameCanvas.instance.removeCommand(GameCanvas.cmdMain);
    if (mode == 2) GameCanvas.instance.removeCommand(GameCanvas.cmdChange);
    else GameCanvas.instance.removeCommand(GameCanvas.cmdSpace);
  }

  /**
   * cmdMain leaves the screen, first saving the flags in mode 2, and cmdChange toggles sound;
   * handleKey repeats both actions for key presses, so edits belong in both places.
   */
  void handleCommand(Command command) {
    if (command == GameCanvas.cmdMain) {
      if (mode == 2) {
        byte[] flags = new byte[2];
        flags[0] = (byte)settings[3];
        // Byte 1 is 0 for English and 1 for any other language.
        if (language == langEng) flags[1] = 0;
        else flags[1] = 1;
        HighScores.saveFlag(flags);
      }
      // show swaps the command sets and the controller, and needsRedraw makes the menu repaint
      // itself, since this screen has drawn over it.
      show(returnScreen);
      returnScreen.needsRedraw = true;
    }
    if (command == GameCanvas.cmdChange) {
      GameMidlet.soundEnabled = !GameMidlet.soundEnabled;
      if (GameMidlet.soundEnabled) settings[3] = 1;
      else settings[3] = 0;
      GameMidlet.playClick(1);
    }
  }

  /**
   * render calls this once per processed frame for each held key, so holding up or down moves one
   * line every 50 ms; only the help mode scrolls.
   */
  protected void onRepeat(int key) {
    if (mode != 0) return;
    if (key == keyTwo || key == keyUp) {
      if (scrollOffset == 0) {
        scrollOffset = 0;
      } else {
        scrollOffset--;
      }
    }
    // Both branches use the same count. With the 36 help lines the offset stops at 29.
    if (key == keyEight || key == keyDown) {
      int maxOffset=0;
      if (language == langEng) maxOffset = helpLines.length;
      else maxOffset = helpLines.length;
      maxOffset -= 7;
      if (scrollOffset == maxOffset) {
        scrollOffset = maxOffset;
      }
      else {
        scrollOffset++;
      }
    }
  }

  /**
   * The right soft key or 3 leaves, saving the flags first in mode 2. In mode 2 the left soft key,
   * 1 or the fire key toggles sound and plays a click.
   */
  protected void handleKey(int key) {
    if (key == keySoftRight || key == keyThree) {
      if (mode == 2) {
        byte[] flags = new byte[2];
        flags[0] = (byte)settings[3];
        if (language == langEng) flags[1] = 0;
        else flags[1] = 1;
        HighScores.saveFlag(flags);
      }
      show(returnScreen);
      returnScreen.needsRedraw = true;
    }
    if (mode == 2) {
      if (key == keySoftLeft || key == keyOne || key == keyFireAlt) {
        GameMidlet.soundEnabled = !GameMidlet.soundEnabled;
        if (GameMidlet.soundEnabled) settings[3] = 1;
        else settings[3] = 0;
        GameMidlet.playClick(1);
      }
    }
  }

  /**
   * The background is drawn first. Each text is drawn twice, black and shifted by 2 pixels, then
   * in colour, to give a shadow; the titles are centred at two thirds of the width.
   */
  protected void paint(Graphics g) {
    g.drawImage(MainMenu.groundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    if (mode == 0) {
      g.setClip(10, 15, 144, 99);
      g.setColor(0x000000);
      if (language == langEng) {
        for (int i = scrollOffset; i < helpLines.length; i++) {
          g.drawString(helpLines[i], 12, 19 + (i - scrollOffset) * 11 + 2, Graphics.TOP | Graphics.LEFT);
        }
      }
      g.setColor(0x22ff22);
      if (language == langEng) {
        for (int i = scrollOffset; i < helpLines.length; i++) {
          g.drawString(helpLines[i], 10, 19 + (i - scrollOffset) * 11, Graphics.TOP | Graphics.LEFT);
        }
      }
      // The full clip is restored before the title, or the title would be clipped to the text box.
      g.setClip(0, 0, width, height);
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      g.setColor(0x000000);
      g.drawString("HELP", (width * 2) / 3 + 2, 3, Graphics.TOP | Graphics.HCENTER);
      g.setColor(0xffffff);
      g.drawString("HELP", (width * 2) / 3, 1, Graphics.TOP | Graphics.HCENTER);
    } else if (mode == 1) {
      g.setColor(0x000000);
      for (int i = 0; i < aboutLines.length; i++) {
        g.drawString(aboutLines[i], 12, 30 + i * 14 + 2, Graphics.TOP | Graphics.LEFT);
      }
      g.setColor(0x22ff22);
      for (int i = 0; i < aboutLines.length; i++) {
        g.drawString(aboutLines[i], 10, 30 + i * 14, Graphics.TOP | Graphics.LEFT);
      }
      g.setClip(0, 0, width, height);
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      g.setColor(0x000000);
      g.drawString("ABOUT", (width * 2) / 3 + 2, 3, Graphics.TOP | Graphics.HCENTER);
      g.setColor(0xffffff);
      g.drawString("ABOUT", (width * 2) / 3, 1, Graphics.TOP | Graphics.HCENTER);
    } else {
      // The clip shows one quarter-width frame at (25, height/2). With sound on, the image is
      // drawn a quarter width further left, so a 40-pixel-wide image is drawn at x=15 and its
      // second frame fills the clip.
      g.setClip(25, height / 2, checkImage.getWidth() / 4, checkImage.getHeight());
      g.drawImage(checkImage, 25 - ((GameMidlet.soundEnabled) ? 1 : 0)*checkImage.getWidth() / 4, height / 2, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, width, height);
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      g.setColor(0x000000);
      g.drawString("SOUND", 67, height / 2 + 8, Graphics.TOP | Graphics.HCENTER);
      g.setColor(0xffffff);
      g.drawString("SOUND", 65, height / 2 + 8 - 2, Graphics.TOP | Graphics.HCENTER);
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      g.setColor(0x000000);
      // optionStrings must be loaded, or this throws NullPointerException.
      g.drawString(optionStrings[0], (width * 2) / 3 + 2, 3, Graphics.TOP | Graphics.HCENTER);
      g.setColor(0xffffff);
      g.drawString(optionStrings[0], (width * 2) / 3, 1, Graphics.TOP | Graphics.HCENTER);
    }
    // The clip is reset to the shared Screen size, so the next painter starts unclipped.
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * The result is the absolute value of a random int modulo limit: for limit 6, a draw of -17
   * becomes 17 and gives 5. limit must not be 0, or the modulo throws ArithmeticException.
   */
  public static int randomInt(int limit) {
    int v = random.nextInt();
    if (v < 0) v = -v;
    return v % limit;
  }

  /**
   * On IOException the path and the stack trace are printed and null is returned, so callers must
   * handle a missing image.
   */
  static Image loadImage(String path) {

    Image image = null;
    try {
      image = Image.createImage(path);            // load the image
    } catch (IOException ex) {
      System.out.println("Error " + path);
      ex.printStackTrace();                       // on failure null is returned
    }
    return image;
  }

  /**
   * The resource is read twice: the first pass only counts its bytes in 1000-byte chunks, and the
   * second reads them into an array of exactly that size. Each byte is then widened to a char. Any
   * exception, including a missing resource, whose null stream fails on read, is printed, and null
   * is returned.
   */
  private String readText(String fileName) {
    InputStream is = getClass().getResourceAsStream(fileName);
    int chunkSize = 1000;
    int totalSize = 0;
    int curSize = 0;
    int offset = 0;
    byte[] temp = new byte[chunkSize];

    String text = null;
    try {
      do {
        curSize = is.read(temp);
        if (curSize > 0) totalSize += curSize;
      } while (curSize >= 0);
      is.close();

      is = getClass().getResourceAsStream(fileName);
      byte[] bytes = new byte[totalSize];
      // One read call may fill fewer bytes than asked, so reading goes on until the array is full.
      while (offset < totalSize && (curSize = is.read(bytes, offset, totalSize - offset)) > 0) offset += curSize;
      is.close();

      int delta = 0;
      if (language == langRus)
        delta = 849; //to fit the cyrillic codepage
      char[] chars = new char[bytes.length];
      int[] intChars = new int[bytes.length];

      for (int i = 0; i < bytes.length; i++) {
        // Negative bytes are moved into the upper range: -50 becomes 205, which is at least 190,
        // so in Russian mode it becomes char 1054 and in English char 205.
        if (bytes[i] < 0) intChars[i] = 255 + bytes[i];
        else intChars[i] = bytes[i];
        if ((intChars[i] >= 190) & (intChars[i] < 256)) {
          chars[i] = (char)(intChars[i] + delta);
        } else {
          chars[i] = (char)intChars[i];
        }
      }
      text = new String(chars);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return text;
  }


  /**
   * Counts the '|' bars and cuts the text into that many records, each ending at a bar. Text after
   * the last bar is dropped, and two bars in a row give an empty string. If readText returned
   * null, the call to length throws NullPointerException.
   */
  private String[] loadStringTable(String fileName) {
    String strings = instance.readText(fileName);
    int totalLines = 0;
    for (int i = 0; i < strings.length(); i++) {
      if (strings.charAt(i) == '|') totalLines++;
    }
    String[] resStrings = new String[totalLines];
    int cl = 0;
    int ps = 0;
    for (int i = 0; i < totalLines; i++) {
      cl = strings.indexOf('|', ps);
      resStrings[i] = new String(strings.substring(ps, cl));
      ps = cl + 1;
    }
    return resStrings;
  }


  // the message text is taken from the built-in story text, not from the file
  private String readMessage(String fileName, int index) {
    Sprite.collectGarbage();
    InputStream is = getClass().getResourceAsStream(fileName);
    int curGroup = 0;
    int pos = 0;
    int posInFile = 0;
    int group = index;
    // Counts bars from the start. posInFile keeps the position of bar number index, and the loop
    // stops on the next bar. index must be below the number of bars, or pos runs past the array
    // and throws.
    while (true) {
      if (storyBytes[pos] == '|') {
        curGroup++;
        if (curGroup == group) posInFile = pos;
      }
      if (curGroup > group) break;
      pos++;
    }
    is = getClass().getResourceAsStream(fileName);
    // The copy starts after the opening bar and runs through the closing bar. For index 0,
    // posInFile stays 0, so the copy starts at byte 1.
    byte[] bytes = new byte[pos - posInFile];
    System.arraycopy(storyBytes, posInFile + 1, bytes, 0, bytes.length);
    return new String(bytes);
  }

  /**
   * The first two characters are read as decimal digits: "09" gives 0*10 + 9 = 9, which sits at
   * position 5 of messageIds. If no entry matches, mes[0] stays null, and strings shorter than two
   * characters throw.
   */
  static String[] loadMessage(String strLevel) {
    int level = (strLevel.getBytes()[0] - 48) * 10 + (strLevel.getBytes()[1] - 48);

    String[] mes = new String[1];
    String fileName = "/mes." + language;
    System.gc();
    for (int i = 0; i < messageIds.length; i++) {
      if (messageIds[i] == level) {
        System.gc();
        mes[0] = instance.readMessage(fileName, i);
        System.gc();
        break;
      }
    }
    return mes;
  }

  /**
   * The file names end in the current language, so calling this again after a language change
   * reloads every table; instance must already be set.
   */
  static void loadStrings() {
    interStrings = instance.loadStringTable("/inter." + language);
    mainStrings = instance.loadStringTable("/main." + language);
    missionStrings = instance.loadStringTable("/missions." + language);
    optionStrings = instance.loadStringTable("/options." + language);
  }


}
