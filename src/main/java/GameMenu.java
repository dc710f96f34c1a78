/*
 * Drives a tabbed menu screen and the per-stage mission logic that feeds it. The instance side
 * draws a row of tabs (map, message log, level list), moves between them on key presses, and turns
 * the Start, Fight, Main and Score commands into loading a stage, resuming it or leaving. Loading
 * runs one step per frame: paintLoading calls startStage, which reaches a spawnStage method
 * through setupStage, and then initScene rebuilds the intro messages. During play the static
 * paintGameplay tests each mission step with isStepDone and lets the first pending one update the
 * menu held in MainMenu.level and show it. The static sprites, counters, flagsDone, visited,
 * pages, scroll and stage fields are shared by both sides.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tabs are the seven indices of itemStates and selection[0]. A tab's state decides its icon row in
 * paint: 0 is not drawn, 1, 3 and 2 pick rows 0, 1 and 2, and 4 or more blinks between rows 1 and
 * 2. The arrow keys can only land on tabs in state 2 or higher, and the tab they land on is set to
 * 2.
 */
class GameMenu extends Screen {

    /**
     * Screen size captured once when the class loads; the paint methods use the pair for clip
     * resets, for centring level names and for the loading bar.
     */
    private static int menuHeight;
    private static int menuWidth;
    /**
     * selection[0] is the open tab and selection[6] the highlighted level, which handleKey wraps
     * within 0 to 9. selection[2] is set to 0 when a stage starts loading and to 1 whenever a
     * finished step reopens the menu; nothing else in this class reads it.
     */
    int[] selection;
    /**
     * Frame count of the loading sequence: paintLoading runs stage setup for values 0 to 9, only
     * draws at 10 and finishes at 11.
     */
    private int loadStep;
    /**
     * While set, paint shows the loading bar instead of the menu, and handleKey and handleCommand
     * drop all input, so a second Start cannot begin another load.
     */
    private boolean loading;
    /**
     * Index of the stage being loaded or played, 0 to 9; endingSequence and failSequence set it to
     * -1. All static mission code branches on it.
     */
    static int stage;
    /**
     * Per-tab state as described on the class. The constructor opens tab 0, and paint resets tabs
     * 3, 4 and 5 to 0 on every frame.
     */
    int[] itemStates;
    /**
     * When set, handleKey skips arrow navigation and onRepeat ignores every key; the soft keys and
     * keys 1 and 3 still work in handleKey because they are checked first.
     */
    private boolean inputLocked;
    /**
     * Per-level state for the level list: 0 hides the level and the up and down keys skip it, 1
     * lists it, and 2 marks the level whose world is loaded, which makes addCommands offer Fight
     * rather than Start and makes Start resume instead of reload.
     */
    int[] levelStates;
    /**
     * Text colours for message entries; addPage stores one with each entry and drawPage sets it
     * before drawing that entry's lines. colorGreen also marks the highlighted level and the
     * loading text.
     */
    static final int colorGreen = 2293538;
    private static final int colorGray = 13421772;
    static final int colorLightBlue = 11184895;
    static final int colorOrange = 16746632;
    /**
     * Message-log offset in steps of 5 pixels: paintMessages draws every entry 5 * scroll pixels
     * higher. The key handlers move it down by 2 (one 10-pixel text line) and up by 1 or 2, and
     * keep it at 0 or above.
     */
    static int scroll;
    /**
     * Number of page slots minus one: each stage case in initScene allocates pageCount + 1 = 2
     * slots, slot 0 for the stage intro and slot 1 for messages added as mission steps complete.
     */
    private static int pageCount;
    /**
     * Message log, one Vector per slot. Each Vector holds flat triples of wrapped lines
     * (String[]), icon cell (Integer, or null for no icon) and colour (Integer); readers walk it
     * as size() / 3 entries.
     */
    static Vector[] pages;
    /**
     * Set by stageBriefing9 after the last stage. In this mode addCommands offers Space and Score
     * instead of Start or Fight and Main, the left soft key no longer starts a stage, and leaving
     * the menu resets progress and posts a score instead of returning to the main menu.
     */
    static boolean replayMode = false;
    /**
     * Elapsed milliseconds per stage, written by completeStage and stageBriefing9 when a stage is
     * won. The constructor loads it from HighScores, leaving the menu in normal mode saves it
     * back, and the replay exit sums it into the score.
     */
    static long[] stageTimes = new long[10];
    /**
     * Icon cell numbers for addPage: drawPage shifts iconImage left by this many cell widths so
     * the chosen third of the strip shows. A null icon gives full-width lines and no picture.
     */
    static final Integer integerOne = new Integer(1);
    static final Integer integerTwo = new Integer(2);
    static final Integer integerZero = new Integer(0);
    /**
     * Strip of three equal icon cells side by side; the code divides its width by 3 to get one
     * cell, and its height decides how many message lines drawPage indents beside the icon.
     */
    static final Image iconImage;
    /**
     * GameScreen for the stage being loaded or played, set by startStage; the render helpers and
     * step methods draw through it and show the menu from it.
     */
    static GameScreen game;
    /**
     * Frame and progress counters for mission steps. Index 0 paces stageBriefing1, 2 and 6 are
     * run-once guards for briefings, 5 times rescueSequence, 8 holds stage 1's remaining spawns,
     * and 9 guards the ending, the failure and the stage 8 finish.
     */
    static int[] counters;
    static boolean[] triggered;
    /**
     * Finished markers read by isStepDone: index 0 for steps 0 and 3, index 5 for step 5.
     * rescueSequence sets index 5 and startStage clears them when a load begins.
     */
    static boolean[] flagsDone;
    /**
     * Bases the player has come within 150 pixels of on stage 3; paintGameplay sets them, step 4
     * fires when slots 1 to 7 are all set, and paintMap uses them to pick each base's marker
     * frame.
     */
    static boolean[] visited;
    /**
     * Sprites the mission logic tracks by slot. Slot 0 is the player, placed by setupViewport; the
     * other slots and the array size (10 to 100) depend on the stage's spawn method, and many
     * spawned objects are never stored here.
     */
    static Sprite[] sprites;
    /**
     * World size in pixels, handed to GameScreen.setWorldSize on step 0 and used to place every
     * spawn. For example worldWidth / 2 and worldHeight / 2 give the centre, (1408, 1664).
     */
    private static int worldWidth;
    private static int worldHeight;
    /**
     * Living-target count for stage 9. spawnStage10 seeds it with 7 plus every guard it creates,
     * and in this class paintMap is the only place that recounts it, from the living sprites in
     * slots 1 to 99, when the map tab is drawn on that stage; step 11 fires once it reaches 0.
     */
    static int enemyCount;

    static {
        menuHeight = Screen.screenHeight;
        menuWidth = Screen.screenWidth;
        scroll = 0;
        pageCount = 1;
        iconImage = HelpScreen.loadImage("/av.png");
        // counters, triggered and flagsDone hold 20 entries each, though startStage clears only
        // the first ten.
        counters = new int[20];
        triggered = new boolean[20];
        flagsDone = new boolean[20];
        visited = new boolean[10];
        worldWidth = 2816;
        worldHeight = 3328;
        enemyCount = 0;
    }

    /**
     * Restores saved times and levels from HighScores, then forces level 0 to be listed and tab 0
     * to be open, so even empty saved data leaves one level to start and one tab to land on.
     */
    GameMenu() {
        this.selection = new int[7];
        this.loadStep = 0;
        this.loading = false;
        this.itemStates = new int[7];
        GameMenu.stageTimes = HighScores.loadTimes();
        this.frameDelay = 0L;
        this.levelStates = HighScores.loadLevels();
        this.levelStates[0] = 1;
        this.itemStates[0] = 2;
    }

    /**
     * Copies the given tab states and opens the last tab found in state 2; with none, selection[0]
     * keeps its old value. The level highlight follows stageIndex, the commands are rebuilt, and
     * the stage's intro messages replace the whole message log.
     */
    void initScene(final int[] itemStates, final boolean inputLocked, final int stageIndex, final int levelIndex) {
        System.out.println("initScene GMenu");
        for (int i = 0; i < 7; ++i) {
            this.itemStates[i] = itemStates[i];
            if (this.itemStates[i] == 2) {
                this.selection[0] = i;
            }
        }
        GameMenu.stage = stageIndex;
        this.selection[6] = stageIndex;
        this.inputLocked = inputLocked;
        System.gc();
        System.gc();
        System.gc();
        // Removing all five commands first means the rebuilt set never holds both Start and Fight,
        // or both Main and Score, after a change of mode or level state.
        this.removeCommands();
        this.addCommands();
        // Each case allocates a fresh two-slot pages array, so slot 1 and any earlier messages are
        // dropped; a stage outside 0 to 9, such as -1, leaves pages as it was.
        switch (GameMenu.stage) {
            case 0: {
                GameMenu.pageCount = 1;
                GameMenu.pages = new Vector[GameMenu.pageCount + 1];
                this.addPage(0, HelpScreen.loadMessage("01"), GameMenu.integerOne, colorGreen);
                this.addPage(0, HelpScreen.loadMessage("02"), GameMenu.integerOne, colorGreen);
                this.addPage(0, HelpScreen.loadMessage("03"), GameMenu.integerOne, colorGreen);
                break;
            }
            case 1: {
                GameMenu.pageCount = 1;
                GameMenu.pages = new Vector[GameMenu.pageCount + 1];
                this.addPage(0, HelpScreen.loadMessage("11"), GameMenu.integerOne, colorGreen);
                this.addPage(0, HelpScreen.loadMessage("12"), GameMenu.integerOne, colorGreen);
                break;
            }
            case 2: {
                GameMenu.pageCount = 1;
                GameMenu.pages = new Vector[GameMenu.pageCount + 1];
                this.addPage(0, HelpScreen.loadMessage("21"), GameMenu.integerOne, colorGreen);
                this.addPage(0, HelpScreen.loadMessage("22"), GameMenu.integerZero, colorLightBlue);
                this.addPage(0, HelpScreen.loadMessage("23"), GameMenu.integerOne, colorGreen);
                break;
            }
            case 3: {
                GameMenu.pageCount = 1;
                GameMenu.pages = new Vector[GameMenu.pageCount + 1];
                this.addPage(0, HelpScreen.loadMessage("31"), null, colorGray);
                this.addPage(0, HelpScreen.loadMessage("32"), GameMenu.integerOne, colorGreen);
                this.addPage(0, HelpScreen.loadMessage("33"), GameMenu.integerOne, colorGreen);
                break;
            }
            case 4: {
                GameMenu.pageCount = 1;
                GameMenu.pages = new Vector[GameMenu.pageCount + 1];
                this.addPage(0, HelpScreen.loadMessage("41"), GameMenu.integerOne, colorGreen);
                break;
            }
            case 5: {
                GameMenu.pageCount = 1;
                GameMenu.pages = new Vector[GameMenu.pageCount + 1];
                this.addPage(0, HelpScreen.loadMessage("51"), GameMenu.integerOne, colorGreen);
                this.addPage(0, HelpScreen.loadMessage("52"), GameMenu.integerOne, colorGreen);
                break;
            }
            case 6: {
                GameMenu.pageCount = 1;
                GameMenu.pages = new Vector[GameMenu.pageCount + 1];
                this.addPage(0, HelpScreen.loadMessage("61"), GameMenu.integerOne, colorGreen);
                break;
            }
            case 7: {
                GameMenu.pageCount = 1;
                GameMenu.pages = new Vector[GameMenu.pageCount + 1];
                this.addPage(0, HelpScreen.loadMessage("71"), GameMenu.integerZero, colorLightBlue);
                this.addPage(0, HelpScreen.loadMessage("72"), GameMenu.integerOne, colorGreen);
                break;
            }
            case 8: {
                GameMenu.pageCount = 1;
                GameMenu.pages = new Vector[GameMenu.pageCount + 1];
                this.addPage(0, HelpScreen.loadMessage("81"), GameMenu.integerOne, colorGreen);
                this.addPage(0, HelpScreen.loadMessage("82"), GameMenu.integerZero, colorLightBlue);
                break;
            }
            case 9: {
                GameMenu.pageCount = 1;
                GameMenu.pages = new Vector[GameMenu.pageCount + 1];
                this.addPage(0, HelpScreen.loadMessage("91"), GameMenu.integerOne, colorGreen);
                this.addPage(0, HelpScreen.loadMessage("92"), GameMenu.integerOne, colorGreen);
                break;
            }
        }
    }

    // Wraps the message into lines and stores lines, icon and colour as one entry of the page.
    void addPage(final int pageIndex, final String[] message, final Integer icon, final int color) {
        System.gc();
        Sprite.collectGarbage();
        if (GameMenu.pages[pageIndex] == null) {
            GameMenu.pages[pageIndex] = new Vector();
        }
        // First pass: counts the pieces fitLine cuts the message into. offset moves past each
        // piece; when a call returns an empty piece the offset stops moving and the count becomes
        // j + 1, so that trailing empty piece is counted too. For example a message cut into two
        // pieces stops at j = 2, giving three lines with the last one empty; if all 40 calls
        // advance, lineCount stays 0.
        int offset = 0;
        int lineCount = 0;
        for (int j = 0; j < 40; ++j) {
            final int previous = offset;
            // The first three lines share their row with the icon, so they get the width of one
            // icon cell and 8 pixels less, as in the pass that fills them.
            if (icon != null && j <= 2) {
                offset += fitLine(message, offset, 100 - GameMenu.iconImage.getWidth() / 3 - 8, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)).length();
            }
            else {
                offset += fitLine(message, offset, 100, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)).length();
            }
            if (previous == offset) {
                lineCount = j + 1;
                break;
            }
        }
        // Second pass: recomputes the same pieces with the same widths and font in the same order
        // and stores them, so the stored lines match the count from the first pass.
        final String[] lines = new String[lineCount];
        int position = 0;
        // An exception from fitLine is printed and the entry is still stored, with only the lines
        // filled so far.
        try {
            for (int k = 0; k < lineCount; ++k) {
                if (icon != null && k <= 2) {
                    lines[k] = fitLine(message, position, 100 - GameMenu.iconImage.getWidth() / 3 - 8, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                }
                else {
                    lines[k] = fitLine(message, position, 100, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                }
                position += lines[k].length();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Entries are appended as three consecutive elements; paintMessages, totalHeight and
        // heightUpTo index them as 3 * j, 3 * j + 1 and 3 * j + 2, so this order must not change.
        GameMenu.pages[pageIndex].addElement(lines);
        GameMenu.pages[pageIndex].addElement(icon);
        GameMenu.pages[pageIndex].addElement(new Integer(color));
    }

    /**
     * Writes one byte per level for the first ten levels through HighScores.saveLevels: 1 for any
     * listed level (state 1 or 2) and 0 for a hidden one.
     */
    void saveProgress() {
        final byte[] array = new byte[10];
        for (int i = 0; i < 10; ++i) {
            if (this.levelStates[i] > 0) {
                array[i] = 1;
            }
            else {
                array[i] = 0;
            }
        }
        HighScores.saveLevels(array);
    }

    void resetState() {
    }

    /**
     * Outside replay mode the first command is Start, or Fight when the highlighted level is the
     * loaded one (state 2), and the second is Main; in replay mode they are Space and Score.
     */
    void addCommands() {
        if (!GameMenu.replayMode) {
            if (this.levelStates[this.selection[6]] != 2) {
                GameCanvas.instance.addCommand(GameCanvas.cmdStart);
            }
            else {
                GameCanvas.instance.addCommand(GameCanvas.cmdFight);
            }
        }
        else {
            GameCanvas.instance.addCommand(GameCanvas.cmdSpace);
        }
        if (!GameMenu.replayMode) {
            GameCanvas.instance.addCommand(GameCanvas.cmdMain);
        }
        else {
            GameCanvas.instance.addCommand(GameCanvas.cmdScore);
        }
    }

    /**
     * Removes every command addCommands can add, whichever mode added it, so the pair can be
     * rebuilt from scratch.
     */
    void removeCommands() {
        GameCanvas.instance.removeCommand(GameCanvas.cmdSpace);
        GameCanvas.instance.removeCommand(GameCanvas.cmdMain);
        GameCanvas.instance.removeCommand(GameCanvas.cmdScore);
        GameCanvas.instance.removeCommand(GameCanvas.cmdStart);
        GameCanvas.instance.removeCommand(GameCanvas.cmdFight);
    }

    /**
     * All commands are ignored while a stage is loading. Main and Score leave the menu; Start and
     * Fight either resume the loaded level or begin loading the highlighted one.
     */
    void handleCommand(final Command command) {
        if (this.loading) {
            return;
        }
        if (command != GameCanvas.cmdFight && command != GameCanvas.cmdStart) {
            if (command == GameCanvas.cmdMain || command == GameCanvas.cmdScore) {
                Sprite.collectGarbage();
                GameMidlet.playClick(1);
                MainMenu.loadLogo();
                // Normal mode saves the stage times and returns to the main menu. In replay mode
                // the code below resets progress so only level 0 is listed and only the level tab
                // (6) is open, leaves replay mode, shows the high-score screen and adds a score.
                if (!GameMenu.replayMode) {
                    HighScores.saveTimes(GameMenu.stageTimes);
                    this.show(new MainMenu());
                    return;
                }
                this.selection[6] = 0;
                for (int i = 1; i < 10; ++i) {
                    this.levelStates[i] = 0;
                }
                for (int j = 0; j < 7; ++j) {
                    this.itemStates[j] = 0;
                    this.selection[j] = 0;
                }
                this.levelStates[0] = 1;
                this.selection[0] = 6;
                this.itemStates[0] = 0;
                this.itemStates[1] = 0;
                this.itemStates[2] = 0;
                this.itemStates[3] = 0;
                this.itemStates[4] = 0;
                this.itemStates[5] = 0;
                this.itemStates[6] = 2;
                GameMenu.replayMode = false;
                final HighScores highScores = new HighScores(new MainMenu());
                this.show(highScores);
                // The score is 60000 minus the total play time in whole seconds. For example
                // 1,234,567 ms in total gives 1234 s and a score of 58766; a total above 60000 s
                // is clamped to 60000000 ms, which gives 0.
                long sum = 0L;
                for (int k = 0; k < 10; ++k) {
                    sum += GameMenu.stageTimes[k];
                }
                if (sum / 1000L > 60000L) {
                    sum = 60000000L;
                }
                System.out.println("S0 " + sum + " " + (int)(60000L - sum / 1000L));
                highScores.addScore((int)(60000L - sum / 1000L));
            }
            return;
        }
        GameMidlet.playClick(1);
        // The GameScreen is created on the first start and reused for every later stage.
        if (MainMenu.gameScreen == null) {
            MainMenu.gameScreen = new GameScreen();
        }
        // Resuming: when the highlighted level is the loaded one (state 2), its images are
        // reloaded and the game screen is shown again without rebuilding the stage.
        if (this.levelStates[this.selection[6]] == 2) {
            this.resetState();
            GameMenu.stage = this.selection[6];
            MainMenu.gameScreen.flashTimer = 0;
            Sprite.loadGameImages();
            this.show(MainMenu.gameScreen);
            return;
        }
        // At most one level may be in state 2. addCommands uses that state to choose between the
        // Start and Fight commands.
        for (int l = 0; l < 10; ++l) {
            if (this.levelStates[l] == 2) {
                this.levelStates[l] = 1;
            }
        }
        // Prepares a fresh load: scroll back to the top, old sprites cleared, the chosen level
        // marked as loaded and stage set. Setting loading makes paint hand each following frame to
        // paintLoading, starting at step 0.
        this.selection[2] = 0;
        GameMenu.scroll = 0;
        GameScreen.clearSprites();
        this.levelStates[this.selection[6]] = 2;
        GameMenu.stage = this.selection[6];
        this.loading = true;
        this.loadStep = 0;
        this.frameDelay = 100L;
    }

    /**
     * Soft left (outside replay mode) and key 1 act like Start or Fight; soft right and key 3 act
     * like Main or Score. Arrows and keys 2, 4, 6 and 8 switch tabs, scroll messages or move
     * through levels unless inputLocked is set, and every path that reaches the end marks the open
     * tab as state 2.
     */
    void handleKey(final int key) {
        if (this.loading) {
            return;
        }
        if ((key == keySoftLeft && !GameMenu.replayMode) || key == keyOne) {
            GameMidlet.playClick(1);
            if (MainMenu.gameScreen == null) {
                MainMenu.gameScreen = new GameScreen();
            }
            if (this.levelStates[this.selection[6]] == 2) {
                this.resetState();
                GameMenu.stage = this.selection[6];
                MainMenu.gameScreen.flashTimer = 0;
                Sprite.loadGameImages();
                this.show(MainMenu.gameScreen);
                return;
            }
            // Mirrors the Start and Fight path of handleCommand step for step.
            for (int i = 0; i < 10; ++i) {
                if (this.levelStates[i] == 2) {
                    this.levelStates[i] = 1;
                }
            }
            this.selection[2] = 0;
            GameMenu.scroll = 0;
            GameScreen.clearSprites();
            this.levelStates[this.selection[6]] = 2;
            GameMenu.stage = this.selection[6];
            this.loading = true;
            this.loadStep = 0;
            this.frameDelay = 100L;
            return;
        }
        // Mirrors the Main and Score path of handleCommand. In replay mode this branch does not
        // return, so the key then passes through the inputLocked check and the navigation switch
        // below.
        if (key == keySoftRight || key == keyThree) {
            Sprite.collectGarbage();
            GameMidlet.playClick(1);
            MainMenu.loadLogo();
            if (!GameMenu.replayMode) {
                HighScores.saveTimes(GameMenu.stageTimes);
                this.show(new MainMenu());
                return;
            }
            this.selection[6] = 0;
            for (int j = 1; j < 10; ++j) {
                this.levelStates[j] = 0;
            }
            for (int k = 0; k < 7; ++k) {
                this.itemStates[k] = 0;
                this.selection[k] = 0;
            }
            this.levelStates[0] = 1;
            this.selection[0] = 6;
            this.itemStates[0] = 0;
            this.itemStates[1] = 0;
            this.itemStates[2] = 0;
            this.itemStates[3] = 0;
            this.itemStates[4] = 0;
            this.itemStates[5] = 0;
            this.itemStates[6] = 2;
            GameMenu.replayMode = false;
            final HighScores highScores = new HighScores(new MainMenu());
            this.show(highScores);
            long sum = 0L;
            for (int l = 0; l < 10; ++l) {
                sum += GameMenu.stageTimes[l];
            }
            if (sum / 1000L > 60000L) {
                sum = 60000000L;
            }
            System.out.println("S0 " + sum + " " + (int)(60000L - sum / 1000L));
            highScores.addScore((int)(60000L - sum / 1000L));
        }
        if (this.inputLocked) {
            return;
        }
        switch (key) {
            case keyRight:
            case keySix: {
                GameMidlet.playMove(1);
                // The tab being left drops to state 3 before moving; that also guarantees the skip
                // loop below finds a tab in state 2 or more, at worst the one just left.
                this.itemStates[this.selection[0]] = 3;
                // Wraps from the last tab to the first: from 6 the step is -(7 - 1) = -6, landing
                // on 0. The loop then skips tabs in state 0 or 1.
                this.selection[0] += ((this.selection[0] == this.selection.length - 1) ? (-(this.selection.length - 1)) : 1);
                while (this.itemStates[this.selection[0]] < 2) {
                    this.selection[0] += ((this.selection[0] == this.selection.length - 1) ? (-(this.selection.length - 1)) : 1);
                }
                break;
            }
            case keyLeft:
            case keyFour: {
                GameMidlet.playMove(1);
                this.itemStates[this.selection[0]] = 3;
                // From tab 0 the step subtracts -6, landing on 6; otherwise it moves one tab left.
                this.selection[0] -= ((this.selection[0] == 0) ? (-(this.selection.length - 1)) : 1);
                while (this.itemStates[this.selection[0]] < 2) {
                    this.selection[0] -= ((this.selection[0] == 0) ? (-(this.selection.length - 1)) : 1);
                }
                break;
            }
            case keyDown:
            case keyEight: {
                GameMidlet.playMove(1);
                if (this.selection[0] == 2) {
                    // On the message tab, down scrolls by 2 until (scroll / 2) * 10 reaches
                    // totalHeight - 10. For example with a total height of 100 it stops at scroll
                    // 18, since (18 / 2) * 10 = 90.
                    GameMenu.scroll += ((GameMenu.scroll / 2) * 10 >= this.totalHeight() - 10) ? 0 : 2;
                    break;
                }
                // On the level tab, down moves to the next listed level, wrapping from 9 to 0 and
                // skipping hidden ones; the loop needs one listed level, and every reset in this
                // class keeps level 0 listed. Commands are rebuilt only when the new level's state
                // differs from the old one's, which is when Start and Fight swap.
                if (this.selection[0] == 6) {
                    final int previousState = this.levelStates[this.selection[6]];
                    this.selection[6] += ((this.selection[6] == 9) ? -9 : 1);
                    while (this.levelStates[this.selection[6]] == 0) {
                        this.selection[6] += ((this.selection[6] == 9) ? -9 : 1);
                    }
                    if (this.levelStates[this.selection[6]] != previousState) {
                        this.removeCommands();
                        this.addCommands();
                    }
                }
                break;
            }
            case keyUp:
            case keyTwo: {
                GameMidlet.playMove(1);
                if (this.selection[0] == 2) {
                    // A single up press scrolls by 1, half the down step, and stops at 0.
                    GameMenu.scroll -= ((GameMenu.scroll == 0) ? 0 : 1);
                    break;
                }
                if (this.selection[0] == 6) {
                    final int previousState = this.levelStates[this.selection[6]];
                    // Moves back one level, wrapping from 0 to 9 by subtracting -9, again skipping
                    // hidden levels.
                    this.selection[6] -= ((this.selection[6] == 0) ? -9 : 1);
                    while (this.levelStates[this.selection[6]] == 0) {
                        this.selection[6] -= ((this.selection[6] == 0) ? -9 : 1);
                    }
                    if (this.levelStates[this.selection[6]] != previousState) {
                        this.removeCommands();
                        this.addCommands();
                    }
                }
                break;
            }
        }
        // Marks whichever tab is now open as state 2, which paint draws from the third icon row.
        this.itemStates[this.selection[0]] = 2;
    }

    /**
     * Handles held keys, only for scrolling the message tab. Down uses the same step and limit as
     * a press; up moves 2 at a time, or 1 when scroll is 1, so it stops at 0.
     */
    void onRepeat(final int key) {
        if (this.inputLocked) {
            return;
        }
        switch (key) {
            case keyDown:
            case keyEight: {
                GameMidlet.playMove(1);
                if (this.selection[0] == 2) {
                    GameMenu.scroll += ((GameMenu.scroll / 2) * 10 >= this.totalHeight() - 10) ? 0 : 2;
                }
                break;
            }
            case keyUp:
            case keyTwo: {
                GameMidlet.playMove(1);
                if (this.selection[0] == 2) {
                    GameMenu.scroll -= ((GameMenu.scroll == 1) ? 1 : ((GameMenu.scroll == 0) ? 0 : 2));
                }
                break;
            }
        }
    }

    /**
     * Draws the background, header arrows, tab icons and the open tab's content; while loading,
     * the whole frame goes to paintLoading instead.
     */
    void paint(final Graphics graphics) {
        if (this.loading) {
            this.paintLoading(graphics);
            return;
        }
        // Tabs 3, 4 and 5 are zeroed each frame, so they are never drawn and the arrow keys skip
        // them, even though completeStage sets them to 1.
        this.itemStates[3] = 0;
        this.itemStates[4] = 0;
        this.itemStates[5] = 0;
        graphics.drawImage(MainMenu.groundImage, 0, 0, 0);
        graphics.setColor(16777215);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        graphics.drawString("<", 40, 5, 0);
        graphics.drawString(">", 120, 5, 0);
        // iconsImage is a three-by-three grid. Each tab is clipped to one cell and the whole grid
        // is drawn shifted so that cell shows: the column comes from the clip's offset from the
        // draw point (tab 1 column 0, tab 2 column 1, tab 6 column 2) and the row from the state.
        final int cellWidth = MainMenu.iconsImage.getWidth() / 3;
        final int cellHeight = MainMenu.iconsImage.getHeight() / 3;
        for (int i = 1; i < 7; ++i) {
            if (i != 3 && i != 4 && i != 5) {
                if (i < 3) {
                    graphics.setClip(47 + (i - 1) * cellWidth, -1, cellWidth, cellHeight);
                }
                else {
                    graphics.setClip(47 + 3 * cellWidth, -1, cellWidth, cellHeight);
                }
                if (this.itemStates[i] > 0) {
                    if (this.itemStates[i] == 1) {
                        if (i < 3) {
                            graphics.drawImage(MainMenu.iconsImage, 47, -1, 0);
                        }
                        else {
                            graphics.drawImage(MainMenu.iconsImage, 47 + cellWidth * 1, -1, 0);
                        }
                    }
                    else if (this.itemStates[i] == 3) {
                        if (i < 3) {
                            graphics.drawImage(MainMenu.iconsImage, 47, -1 - cellHeight, 0);
                        }
                        else {
                            graphics.drawImage(MainMenu.iconsImage, 47 + cellWidth * 1, -1 - cellHeight, 0);
                        }
                    }
                    else if (this.itemStates[i] == 2) {
                        if (i < 3) {
                            graphics.drawImage(MainMenu.iconsImage, 47, -1 - 2 * cellHeight, 0);
                        }
                        else {
                            graphics.drawImage(MainMenu.iconsImage, 47 + cellWidth * 1, -1 - 2 * cellHeight, 0);
                        }
                    }
                    else if (this.itemStates[i] >= 4) {
                        if (i < 3) {
                            graphics.drawImage(MainMenu.iconsImage, 47, -1 - (this.itemStates[i] / 8 % 2 + 1) * cellHeight, 0);
                        }
                        else {
                            graphics.drawImage(MainMenu.iconsImage, 47 + cellWidth * 1, -1 - (this.itemStates[i] / 8 % 2 + 1) * cellHeight, 0);
                        }
                        ++this.itemStates[i];
                        if (this.itemStates[i] > 104) {
                            this.itemStates[i] -= 100;
                        }
                    }
                }
            }
        }
        // The tab loop leaves a one-cell clip set, so the clip is reset before the content; only
        // tabs 1, 2 and 6 have content, and tab 0 shows just the header.
        graphics.setClip(0, 0, GameMenu.menuWidth, GameMenu.menuHeight);
        switch (this.selection[0]) {
            case 1: {
                this.paintMap(graphics);
                break;
            }
            case 2: {
                this.paintMessages(graphics);
                break;
            }
            case 6: {
                this.paintLevels(graphics);
                break;
            }
        }
        graphics.setClip(0, 0, GameMenu.menuWidth, GameMenu.menuHeight);
    }

    /**
     * Draws a grid and one marker per tracked sprite, chosen by stage, with the player's marker
     * drawn again last so it sits on top. Positions are scaled by GameScreen's world size, not by
     * this class's worldWidth and worldHeight fields.
     */
    private void paintMap(final Graphics graphics) {
        graphics.setColor(colorGreen);
        // Eleven lines each way at 10-pixel steps frame a 100-pixel square from (14, 18).
        for (int i = 0; i < 11; ++i) {
            graphics.drawLine(14 + i * 10, 18, 14 + i * 10, 118);
            graphics.drawLine(14, 18 + i * 10, 114, 18 + i * 10);
        }
        final int worldWidth = GameScreen.worldWidth;
        final int worldHeight = GameScreen.worldHeight;
        final int x = GameScreen.player.getX();
        final int y = GameScreen.player.getY();
        // Each case reads only the slots its spawn method fills; most cases leave off sprites with
        // health 0 or less, so markers vanish as targets are destroyed.
        switch (GameMenu.stage) {
            case 0: {
                drawSprite(x, y, worldWidth, worldHeight, 0, graphics);
                for (int j = 0; j < 4; ++j) {
                    if (GameMenu.sprites[5 + j].health > 0) {
                        drawSprite(GameMenu.sprites[5 + j].bounds[0], GameMenu.sprites[5 + j].bounds[1], worldWidth, worldHeight, 3, graphics);
                    }
                }
                break;
            }
            case 1: {
                drawSprite(x, y, worldWidth, worldHeight, 0, graphics);
                drawSprite(GameMenu.sprites[1].bounds[0], GameMenu.sprites[1].bounds[1], worldWidth, worldHeight, 5, graphics);
                // Stage 1 spawned actors live in slots 2 to 19, which spawnEnemies fills and
                // empties, so empty slots are skipped.
                for (int k = 2; k < 20; ++k) {
                    if (GameMenu.sprites[k] != null && GameMenu.sprites[k].health > 0) {
                        drawSprite(GameMenu.sprites[k].bounds[0], GameMenu.sprites[k].bounds[1], worldWidth, worldHeight, 2, graphics);
                    }
                }
                break;
            }
            case 2: {
                for (int l = 0; l < 4; ++l) {
                    if (GameMenu.sprites[2 + l].health > 0) {
                        drawSprite(GameMenu.sprites[2 + l].bounds[0], GameMenu.sprites[2 + l].bounds[1], worldWidth, worldHeight, 3, graphics);
                    }
                }
                break;
            }
            case 3: {
                // Each living stage 3 base gets frame 3 once visited and frame 4 before that.
                for (int m = 0; m < 7; ++m) {
                    if (GameMenu.sprites[1 + m].health > 0) {
                        if (GameMenu.visited[1 + m]) {
                            drawSprite(GameMenu.sprites[1 + m].bounds[0], GameMenu.sprites[1 + m].bounds[1], worldWidth, worldHeight, 3, graphics);
                        }
                        else {
                            drawSprite(GameMenu.sprites[1 + m].bounds[0], GameMenu.sprites[1 + m].bounds[1], worldWidth, worldHeight, 4, graphics);
                        }
                    }
                }
                break;
            }
            case 4: {
                for (int m = 0; m < 7; ++m) {
                    if (GameMenu.sprites[1 + m].health > 0) {
                        drawSprite(GameMenu.sprites[1 + m].bounds[0], GameMenu.sprites[1 + m].bounds[1], worldWidth, worldHeight, 3, graphics);
                    }
                }
                // On stage 4 slot 10 is filled at spawn and cleared by rescueSequence, which then
                // fills slot 11, so at most one of these two markers shows.
                if (GameMenu.sprites[10] != null) {
                    drawSprite(GameMenu.sprites[10].bounds[0], GameMenu.sprites[10].bounds[1], worldWidth, worldHeight, 1, graphics);
                }
                if (GameMenu.sprites[11] != null) {
                    drawSprite(GameMenu.sprites[11].bounds[0], GameMenu.sprites[11].bounds[1], worldWidth, worldHeight, 1, graphics);
                }
                break;
            }
            case 5: {
                for (int m = 1; m < 30; ++m) {
                    if (GameMenu.sprites[m].health > 0) {
                        drawSprite(GameMenu.sprites[m].bounds[0], GameMenu.sprites[m].bounds[1], worldWidth, worldHeight, 3, graphics);
                    }
                }
                break;
            }
            case 6: {
                drawSprite(GameMenu.sprites[1].bounds[0], GameMenu.sprites[1].bounds[1], worldWidth, worldHeight, 1, graphics);
                break;
            }
            case 7: {
                drawSprite(GameMenu.sprites[2].bounds[0], GameMenu.sprites[2].bounds[1], worldWidth, worldHeight, 5, graphics);
                drawSprite(GameMenu.sprites[1].bounds[0], GameMenu.sprites[1].bounds[1], worldWidth, worldHeight, 1, graphics);
                break;
            }
            case 8: {
                drawSprite(GameMenu.sprites[1].bounds[0], GameMenu.sprites[1].bounds[1], worldWidth, worldHeight, 5, graphics);
                break;
            }
            case 9: {
                // On stage 9 the living targets are recounted into enemyCount while their markers
                // are drawn; step 11 reads that count.
                int enemyCount = 0;
                for (int m = 1; m < 100; ++m) {
                    if (GameMenu.sprites[m] != null && GameMenu.sprites[m].health > 0) {
                        drawSprite(GameMenu.sprites[m].bounds[0], GameMenu.sprites[m].bounds[1], worldWidth, worldHeight, 3, graphics);
                        ++enemyCount;
                    }
                }
                GameMenu.enemyCount = enemyCount;
                break;
            }
        }
        drawSprite(x, y, worldWidth, worldHeight, 0, graphics);
    }

    /**
     * Maps a world point onto the map: x * 88 / mapWidth + 14 and y * 98 / mapHeight + 14. For
     * example x = 1408 of 2816 gives 58 and y = 1664 of 3328 gives 63. The clip is a square as
     * tall as mapImage, and the image is drawn 15 * frame pixels to the left so the frame-th
     * 15-pixel cell shows.
     */
    private static void drawSprite(final int x, final int y, final int mapWidth, final int mapHeight, final int frame, final Graphics graphics) {
        graphics.setClip(14 + x * 88 / mapWidth, 14 + y * 98 / mapHeight, MainMenu.mapImage.getHeight(), MainMenu.mapImage.getHeight());
        graphics.drawImage(MainMenu.mapImage, 14 + x * 88 / mapWidth - frame * 15, 14 + y * 98 / mapHeight, 0);
    }

    /**
     * Entries of each slot are stacked downward, shifted up by scroll * 5; after each non-null
     * slot the running height grows by 20 and a separator bar is drawn. The scroll thumb then goes
     * to 22 + 85 * scroll * 5 / top, so scroll 10 with a total of 200 puts it at 22 + 4250 / 200 =
     * 43.
     */
    private void paintMessages(final Graphics graphics) {
        int top = 0;
        // The top 6 rows of arrowsImage are shown at y 16 and its bottom 6 rows at y 114, by
        // drawing the image at 120 minus its height.
        graphics.setClip(1, 16, MainMenu.arrowsImage.getWidth(), 6);
        graphics.drawImage(MainMenu.arrowsImage, 1, 16, 0);
        graphics.setClip(1, 114, MainMenu.arrowsImage.getWidth(), 6);
        graphics.drawImage(MainMenu.arrowsImage, 1, 110 - MainMenu.arrowsImage.getHeight() + 10, 0);
        boolean first = false;
        for (int i = 0; i < GameMenu.pages.length; ++i) {
            if (GameMenu.pages[i] != null) {
                for (int j = 0; j < GameMenu.pages[i].size() / 3; ++j) {
                    if (!first & top - GameMenu.scroll * 5 >= 0) {
                        top += this.drawPage((String[])GameMenu.pages[i].elementAt(3 * j), (Integer)GameMenu.pages[i].elementAt(3 * j + 1), graphics, ((Integer)GameMenu.pages[i].elementAt(3 * j + 2)).intValue(), top - GameMenu.scroll * 5);
                        first = true;
                    }
                    else {
                        top += this.drawPage((String[])GameMenu.pages[i].elementAt(3 * j), (Integer)GameMenu.pages[i].elementAt(3 * j + 1), graphics, ((Integer)GameMenu.pages[i].elementAt(3 * j + 2)).intValue(), top - GameMenu.scroll * 5);
                    }
                }
                top += 20;
                graphics.setColor(16737860);
                graphics.fillRect(30, top - GameMenu.scroll * 5 + 5, GameMenu.menuWidth - 60, 2);
            }
        }
        // The thumb's 13-pixel clip sits at the computed position and the image is drawn 6 pixels
        // higher, so rows 6 to 18 of arrowsImage show there.
        graphics.setClip(1, 22 + 85 * GameMenu.scroll * 5 / top, MainMenu.arrowsImage.getWidth(), 13);
        graphics.drawImage(MainMenu.arrowsImage, 0, 22 + 85 * GameMenu.scroll * 5 / top - 6, 0);
        graphics.setClip(0, 0, GameMenu.menuWidth, GameMenu.menuHeight);
    }

    /**
     * Draws one entry at vertical offset top inside the 104 by 100 message view and returns its
     * height. The icon cell is cut out with clipRect inside the view clip, then the lines are
     * drawn 10 pixels apart starting 21 pixels below top.
     */
    private int drawPage(final String[] lines, final Integer icon, final Graphics graphics, final int color, final int top) {
        graphics.setClip(10, 18, 104, 100);
        graphics.setColor(color);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (icon != null) {
            graphics.clipRect(10, 19 + top, GameMenu.iconImage.getWidth() / 3, GameMenu.iconImage.getHeight());
            graphics.drawImage(GameMenu.iconImage, 10 - GameMenu.iconImage.getWidth() / 3 * icon.intValue(), 19 + top, 0);
        }
        graphics.setClip(12, 18, 104, 100);
        for (int i = 0; i < lines.length; ++i) {
            if (icon != null) {
                if (GameMenu.iconImage.getHeight() + 1 < i * 12) {
                    graphics.drawString(lines[i], 12, i * 10 + 21 + top, 0);
                }
                else {
                    graphics.drawString(lines[i], GameMenu.iconImage.getWidth() / 3 + 12, i * 10 + 21 + top, 0);
                }
            }
            else {
                graphics.drawString(lines[i], 12, i * 10 + 21 + top, 0);
            }
        }
        return pageHeight(lines, icon);
    }

    // Returns the next piece of text from the given offset that fits into maxWidth, broken at spaces.
    private static String fitLine(final String[] text, final int offset, final int maxWidth, final Font font) {
        int total = 0;
        for (int j = 0; j < text.length; ++j) {
            total += text[j].length();
            if (total >= offset) {
                total -= text[j].length();
            }
        }
        // Only text[0] is wrapped. end starts just past the first space at or after offset, so
        // when a space follows, a piece holds at least the first word and its space even if that
        // is wider than maxWidth.
        int end = text[0].indexOf(32, offset) + 1;
        // Each pass tries to extend the piece to the next space. The width test measures from
        // offset up to, not including, that space, while the returned piece keeps the space. With
        // "ab cd ef", offset 0 and a width that fits "ab cd" but not "ab cd e", end starts at 3,
        // moves to 6 after the space at 5 passes, the next test fails, and "ab cd " is returned.
        for (int position = offset; position < text[0].length(); ++position) {
            int space = text[0].indexOf(32, end);
            // With no further space, or only one before offset, the candidate end becomes the
            // text's last index and end is stepped back to it below, so a call starting at that
            // index returns an empty string; addPage's counting loop stops on that.
            if (space < 0 || space < offset) {
                space = text[0].length() - 1;
            }
            if (font.substringWidth(text[0], offset, space - offset) > maxWidth) {
                break;
            }
            end = space + 1;
            if (space == text[0].length() - 1) {
                --end;
                break;
            }
        }
        return text[0].substring(offset, end);
    }

    /**
     * 10 pixels per line, or the icon height if the icon is taller, plus a 10-pixel gap. For
     * example 3 lines beside an icon 40 high give max(30, 40) + 10 = 50.
     */
    private static int pageHeight(final String[] lines, final Integer icon) {
        int height = lines.length * 10;
        if (icon != null) {
            height = Math.max(lines.length * 10, GameMenu.iconImage.getHeight());
        }
        return height + 10;
    }

    /**
     * Sums entry heights over all slots, without the 20-pixel slot spacing that paintMessages
     * adds; handleKey and onRepeat use it to stop scrolling down.
     */
    private int totalHeight() {
        int height = 0;
        for (int i = 0; i < GameMenu.pages.length; ++i) {
            if (GameMenu.pages[i] != null) {
                for (int j = 0; j < GameMenu.pages[i].size() / 3; ++j) {
                    height += pageHeight((String[])GameMenu.pages[i].elementAt(3 * j), (Integer)GameMenu.pages[i].elementAt(3 * j + 1));
                }
            }
        }
        return height;
    }

    /**
     * Height of the first count slots plus 10, or 0 when count exceeds the number of slots.
     * Briefings set scroll to heightUpTo(1) / 5: slot 0 entries of 50 and 40 pixels give 100 and
     * scroll 20, and slot 1, which paintMessages starts at 110, then shows 10 pixels from the top.
     */
    int heightUpTo(final int count) {
        int height = 0;
        if (count > GameMenu.pages.length) {
            return 0;
        }
        for (int i = 0; i < count; ++i) {
            if (GameMenu.pages[i] != null) {
                for (int j = 0; j < GameMenu.pages[i].size() / 3; ++j) {
                    height += pageHeight((String[])GameMenu.pages[i].elementAt(3 * j), (Integer)GameMenu.pages[i].elementAt(3 * j + 1));
                }
            }
        }
        return height + 10;
    }

    /**
     * Each listed level's name is centred on its own 10-pixel row (level i at y = i * 10 + 19),
     * first as a shadow 2 pixels to the right, then in front; the highlighted level gets its own
     * pair of colours, and hidden levels leave their row blank.
     */
    private void paintLevels(final Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(16777215);
        final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        for (int i = 0; i < 10; ++i) {
            if (this.levelStates[i] != 0) {
                graphics.setColor(0);
                final int halfWidth = font.stringWidth(HelpScreen.missionStrings[i]) / 2;
                if (this.selection[6] == i) {
                    graphics.setColor(26112);
                }
                graphics.drawString(HelpScreen.missionStrings[i], GameMenu.menuWidth / 2 + 2 - halfWidth, i * 10 + 19, 0);
                graphics.setColor(16777215);
                if (this.selection[6] == i) {
                    graphics.setColor(colorGreen);
                }
                graphics.drawString(HelpScreen.missionStrings[i], GameMenu.menuWidth / 2 - halfWidth, i * 10 + 19, 0);
            }
        }
        graphics.setClip(1, 16, MainMenu.arrowsImage.getWidth(), 6);
        graphics.drawImage(MainMenu.arrowsImage, 1, 16, 0);
        graphics.setClip(1, 114, MainMenu.arrowsImage.getWidth(), 6);
        graphics.drawImage(MainMenu.arrowsImage, 1, 110 - MainMenu.arrowsImage.getHeight() + 10, 0);
        // The level thumb at 22 + 72 * selection * 11 / 90 runs from 22 for level 0 to 101 for
        // level 9, since 7128 / 90 = 79.
        graphics.setClip(1, 22 + 72 * this.selection[6] * 11 / 90, MainMenu.arrowsImage.getWidth(), 13);
        graphics.drawImage(MainMenu.arrowsImage, 0, 22 + 72 * this.selection[6] * 11 / 90 - 6, 0);
    }

    /**
     * Runs one loading step per frame. Step 0 empties the old message log first, steps 0 to 9 draw
     * the loading screen and call startStage with the step number, step 10 only draws, and step 11
     * ends loading.
     */
    private void paintLoading(final Graphics graphics) {
        // The rebuilt scene opens tab 2 with tab 0 hidden and the others in state 3, input
        // unlocked, and the stage intro messages loaded by initScene.
        if (this.loadStep == 11) {
            this.frameDelay = 0L;
            this.initScene(new int[] { 0, 3, 2, 3, 3, 3, 3 }, false, GameMenu.stage, GameMenu.stage);
            this.loading = false;
            this.loadStep = 0;
            return;
        }
        // The old message vectors are emptied and the array dropped; initScene builds a new one at
        // step 11.
        if (this.loadStep == 0) {
            if (GameMenu.pages != null) {
                for (int i = 0; i < GameMenu.pages.length; ++i) {
                    if (GameMenu.pages[i] != null) {
                        GameMenu.pages[i].removeAllElements();
                    }
                }
            }
            GameMenu.pages = null;
        }
        graphics.drawImage(MainMenu.groundImage, 0, 0, 0);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // The bar grows 13 pixels per step: the clip width loadStep * 13 limits the fill, giving
        // 130 pixels at step 10.
        graphics.setClip(0, GameMenu.menuHeight - 25, this.loadStep * 13, 25);
        graphics.setColor(2105376);
        graphics.fillRect(0, GameMenu.menuHeight - 7, GameMenu.menuWidth, 7);
        graphics.setClip(0, 0, GameMenu.menuWidth, GameMenu.menuHeight);
        graphics.setColor(colorGreen);
        graphics.drawString("Loading... ", 10, GameMenu.menuHeight - 15, 0);
        System.gc();
        if (this.loadStep != 10) {
            startStage(MainMenu.gameScreen, GameMenu.stage, this.loadStep);
        }
        ++this.loadStep;
    }

    /**
     * Dispatches on sprite.state: 2 goes to updateActorAi, 7 to updateTurretAi and 8 to
     * updateActorState, and other states do nothing. The casts require sprites in those states to
     * be of the matching class.
     */
    static void updateSprite(final Sprite sprite) {
        if (sprite.state == 2) {
            updateActorAi((Actor)sprite);
        }
        else if (sprite.state == 7) {
            updateTurretAi((Turret)sprite);
        }
        else if (sprite.state == 8) {
            updateActorState((Actor)sprite);
        }
    }

    /**
     * Without a living owner the actor takes sprites[1] on stages 1 and 8 and the player in
     * sprites[0] otherwise; if that choice is dead too, it does nothing this frame. Peaceful
     * faction pairs are skipped.
     */
    static void updateActorAi(final Actor actor) {
        if (actor.owner == null || actor.owner.health <= 0) {
            if (GameMenu.stage == 1 || GameMenu.stage == 8) {
                if (GameMenu.sprites[1].health <= 0) {
                    return;
                }
                actor.owner = GameMenu.sprites[1];
            }
            else {
                if (GameMenu.sprites[0].health <= 0) {
                    return;
                }
                actor.owner = GameMenu.sprites[0];
            }
        }
        if (Sprite.isPeaceful(actor.faction, actor.owner.faction)) {
            return;
        }
        final int centerX = actor.owner.getCenterX();
        final int centerY = actor.owner.getCenterY();
        // The distance test always uses the player, even when the target is sprites[1]: farther
        // than 80 the actor aims at the target's centre, within 80 it stops, faces the target and
        // fires.
        if (GameScreen.spriteDistance(GameMenu.sprites[0], actor) > 80) {
            Actor.aimAt(actor, centerX, centerY);
        }
        else {
            actor.clearMomentum();
            Actor.faceTarget(actor, centerX, centerY);
            actor.fire();
        }
    }

    /**
     * A turret without a living target takes the player. Within 100 of the player it turns and
     * shoots once aimed, from 100 to 199 it only turns, and farther away it does nothing.
     */
    static void updateTurretAi(final Turret turret) {
        if (turret.target == null || turret.target.health <= 0) {
            if (GameMenu.sprites[0].health <= 0) {
                return;
            }
            turret.target = GameMenu.sprites[0];
        }
        if (Sprite.isPeaceful(turret.faction, turret.target.faction)) {
            return;
        }
        final int centerX = turret.target.getCenterX();
        final int centerY = turret.target.getCenterY();
        if (GameScreen.spriteDistance(GameMenu.sprites[0], turret) < 100) {
            Turret.aimAt(turret, centerX, centerY);
            if (turret.isAimedAt(centerX, centerY)) {
                turret.shoot();
            }
        }
        else if (GameScreen.spriteDistance(GameMenu.sprites[0], turret) < 200) {
            Turret.aimAt(turret, centerX, centerY);
        }
    }

    /**
     * Within 120 of the player the actor's faction becomes 0, otherwise 2, and then its momentum
     * is cleared. At faction 0 it faces and aims at the player only when more than 40 away.
     */
    static void updateActorState(final Actor actor) {
        if (GameScreen.spriteDistance(GameMenu.sprites[0], actor) < 120) {
            actor.faction = 0;
        }
        else {
            actor.faction = 2;
        }
        if (actor.faction != 0) {
            actor.clearMomentum();
            return;
        }
        final int centerX = GameMenu.sprites[0].getCenterX();
        final int centerY = GameMenu.sprites[0].getCenterY();
        if (GameScreen.spriteDistance(GameMenu.sprites[0], actor) > 40) {
            Actor.faceTarget(actor, centerX, centerY);
            Actor.aimAt(actor, centerX, centerY);
        }
    }

    /**
     * Runs one loading step for a stage. Images and GameScreen.resetTimer run on every step, the
     * last time at step 9. Step 0 also clears counters, triggered and flagsDone 0 to 9 and blanks
     * the 60 by 60 radar. Exceptions from setupStage are printed and swallowed, so loading carries
     * on to the next step.
     */
    static void startStage(final GameScreen game, final int stageIndex, final int step) {
        System.out.println("zz " + step);
        Sprite.ensureHeroImages();
        Sprite.loadGameImages();
        GameMenu.game = game;
        GameScreen.resetTimer();
        GameMenu.stage = stageIndex;
        if (step == 0) {
            for (int i = 0; i < 10; ++i) {
                GameMenu.counters[i] = 0;
                GameMenu.triggered[i] = false;
                GameMenu.flagsDone[i] = false;
            }
            GameScreen.radarGraphics.setColor(0);
            GameScreen.radarGraphics.fillRect(0, 0, 60, 60);
        }
        try {
            setupStage(stageIndex, step);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * cullingPaused is cleared at step 0 before the spawn method runs, so only stages that set it
     * again keep it. Level images come from group stageIndex / 3 (stages 0 to 2 use 0, 3 to 5 use
     * 1, 6 to 8 use 2), and stage 9 uses group 1.
     */
    private static void setupStage(final int stageIndex, final int step) {
        System.gc();
        GameMenu.stage = stageIndex;
        if (step == 0) {
            GameScreen.cullingPaused = false;
        }
        if (stageIndex != 9) {
            Sprite.loadLevelImages(stageIndex / 3);
        }
        else {
            Sprite.loadLevelImages(1);
        }
        // Step 9 sets the player's health before the spawn method's own step 9, relying on every
        // spawn method creating the player at step 2 or 3. Health is 500 plus 60 per stage index
        // (stage 4 gets 740); stage 9 gets 40000.
        if (step == 9) {
            if (stageIndex != 9) {
                GameScreen.player.health = stageIndex * 60 + 500;
                GameScreen.player.maxHealth = stageIndex * 60 + 500;
            }
            else {
                GameScreen.player.health = 40000;
                GameScreen.player.maxHealth = 40000;
            }
        }
        // Step 0 fixes the world size and starting view before any spawn method places sprites.
        if (step == 0) {
            GameScreen.initialViewWidth = 120;
            GameScreen.initialViewHeight = 160;
            GameScreen.initialized = true;
            GameScreen.setWorldSize(GameMenu.worldWidth, GameMenu.worldHeight);
        }
        switch (stageIndex) {
            case 0: {
                spawnStage1(step);
                break;
            }
            case 1: {
                spawnStage2(step);
                break;
            }
            case 2: {
                spawnStage3(step);
                break;
            }
            case 3: {
                spawnStage4(step);
                break;
            }
            case 4: {
                spawnStage5(step);
                break;
            }
            case 5: {
                spawnStage6(step);
                break;
            }
            case 6: {
                spawnStage7(step);
                break;
            }
            case 7: {
                spawnStage8(step);
                break;
            }
            case 8: {
                spawnStage9(step);
                break;
            }
            case 9: {
                spawnStage10(step);
                break;
            }
        }
    }

    // Places a base of buildings around (x, y) with turrets on its outer ring.
    static void spawnBase(final int x, final int y, final int dx, final int dy, final int owner) {
        // The eight buildings fill the corners and edge midpoints of a square of half-size (dx,
        // dy) around the centre; five take randomInt(2) and owner as their last two arguments, and
        // the top, bottom-left and bottom-right ones take the fixed values 6 and 3.
        new Building(GameScreen.instance, x - dx, y - dy, 0, HelpScreen.randomInt(2), owner);
        new Building(GameScreen.instance, x + dx, y - dy, 0, HelpScreen.randomInt(2), owner);
        new Building(GameScreen.instance, x - dx, y, 0, HelpScreen.randomInt(2), owner);
        new Building(GameScreen.instance, x + dx, y, 0, HelpScreen.randomInt(2), owner);
        new Building(GameScreen.instance, x, y + dy, 0, HelpScreen.randomInt(2), owner);
        new Building(GameScreen.instance, x, y - dy, 0, 6, 3);
        new Building(GameScreen.instance, x - dx, y + dy, 0, 6, 3);
        new Building(GameScreen.instance, x + dx, y + dy, 0, 6, 3);
        // Eight turrets ring the base at twice the spacing: three along the top and three along
        // the bottom at x - 2dx, x and x + 2dx, plus one at each side. With dx = dy = 80 at (1408,
        // 1664) they sit at x 1248, 1408 and 1568 on y 1504 and 1824, and at (1248, 1664) and
        // (1568, 1664). None is stored in sprites.
        for (int i = 0; i < 3; ++i) {
            new Turret(GameScreen.instance, x + 2 * dx * (i - 1), y - 2 * dy, 0, owner);
            new Turret(GameScreen.instance, x + 2 * dx * (i - 1), y + 2 * dy, 0, owner);
        }
        new Turret(GameScreen.instance, x - 2 * dx, y, 0, owner);
        new Turret(GameScreen.instance, x + 2 * dx, y, 0, owner);
    }

    /**
     * Finishes a load at step 9: puts the player in slot 0, sets the weapons unlocked by the stage
     * index, places the view and advances 16 frames of off-screen movement. For example stage 5
     * gets ammo {1, 1, 1, 99, 0, 0}.
     */
    static void setupViewport() {
        GameMenu.sprites[0] = GameScreen.player;
        final int[] weaponAmmo = new int[6];
        weaponAmmo[0] = 1;
        if (GameMenu.stage > 1) {
            weaponAmmo[3] = 99;
        }
        if (GameMenu.stage > 2) {
            weaponAmmo[1] = 1;
        }
        if (GameMenu.stage > 4) {
            weaponAmmo[2] = 1;
        }
        if (GameMenu.stage > 6) {
            weaponAmmo[4] = 99;
        }
        if (GameMenu.stage > 8) {
            weaponAmmo[5] = 99;
        }
        GameScreen.player.weaponAmmo = weaponAmmo;
        // The view is 30 pixels shorter than the game area, and the 15-pixel shift keeps the
        // player at its vertical centre: top centerY + 15 - gameHeight / 2 plus half of gameHeight
        // - 30 gives centerY.
        GameScreen.setViewport(GameScreen.player.getCenterX() - GameScreen.gameWidth / 2, GameScreen.player.getCenterY() + 15 - GameScreen.gameHeight / 2, GameScreen.gameWidth, GameScreen.gameHeight - 30);
        for (int i = 0; i < 16; ++i) {
            GameScreen.moveOffscreenSprites();
            ++GameScreen.frameCounter;
        }
    }

    /**
     * Stage 0: ten slots; step 3 places the player at the centre and four groups of five unstored
     * actors; step 5 places four buildings in slots 5 to 8, which step 0 and paintMap read.
     */
    private static void spawnStage1(final int step) {
        switch (step) {
            case 0: {
                GameMenu.sprites = new Sprite[10];
                break;
            }
            case 3: {
                GameScreen.player = new Actor(GameScreen.instance, GameMenu.worldWidth / 2, GameMenu.worldHeight / 2, 0, 0);
                GameScreen.player.state = 1;
                for (int i = 0; i < 5; ++i) {
                    new Actor(GameScreen.instance, GameMenu.worldWidth * 1 / 5 + HelpScreen.randomInt(100) - 50, GameMenu.worldHeight * 1 / 5 + HelpScreen.randomInt(100) - 50, 1, 1);
                }
                for (int j = 0; j < 5; ++j) {
                    new Actor(GameScreen.instance, GameMenu.worldWidth * 2 / 5 + HelpScreen.randomInt(100) - 50, GameMenu.worldHeight * 4 / 5 + HelpScreen.randomInt(100) - 50, 1, 1);
                }
                for (int k = 0; k < 5; ++k) {
                    new Actor(GameScreen.instance, GameMenu.worldWidth * 3 / 5 + HelpScreen.randomInt(100) - 50, GameMenu.worldHeight * 2 / 5 + HelpScreen.randomInt(100) - 50, 1, 1);
                }
                for (int l = 0; l < 5; ++l) {
                    new Actor(GameScreen.instance, GameMenu.worldWidth * 4 / 5 + HelpScreen.randomInt(100) - 50, GameMenu.worldHeight * 4 / 5 + HelpScreen.randomInt(100) - 50, 1, 1);
                }
                break;
            }
            case 5: {
                // Three buildings share their group's point, for example worldWidth * 2 / 5 and
                // worldHeight * 4 / 5, which is (1126, 2662); the first uses a quarter of each
                // axis instead of a fifth.
                GameMenu.sprites[5] = new Building(GameScreen.instance, GameMenu.worldWidth * 1 / 4 + HelpScreen.randomInt(100) - 50, GameMenu.worldHeight * 1 / 4 + HelpScreen.randomInt(100) - 50, 0, 1, 1);
                GameMenu.sprites[6] = new Building(GameScreen.instance, GameMenu.worldWidth * 2 / 5 + HelpScreen.randomInt(100) - 50, GameMenu.worldHeight * 4 / 5 + HelpScreen.randomInt(100) - 50, 0, 1, 1);
                GameMenu.sprites[7] = new Building(GameScreen.instance, GameMenu.worldWidth * 3 / 5 + HelpScreen.randomInt(100) - 50, GameMenu.worldHeight * 2 / 5 + HelpScreen.randomInt(100) - 50, 0, 1, 1);
                GameMenu.sprites[8] = new Building(GameScreen.instance, GameMenu.worldWidth * 4 / 5 + HelpScreen.randomInt(100) - 50, GameMenu.worldHeight * 4 / 5 + HelpScreen.randomInt(100) - 50, 0, 1, 1);
                break;
            }
            case 9: {
                setupViewport();
                break;
            }
        }
        System.gc();
    }

    /**
     * Stage 1: twenty slots with culling paused; the player and the 200-health building in slot 1
     * share the world centre, with a base around it. Step 9 puts 20 remaining spawns in
     * counters[8], which step 1 counts down and step 2 waits on.
     */
    private static void spawnStage2(final int step) {
        switch (step) {
            case 0: {
                GameMenu.sprites = new Sprite[20];
                // GameScreen.cullingPaused starts set on stages 1 and 8; setupStage clears it only
                // at step 0, before this runs.
                GameScreen.cullingPaused = true;
                break;
            }
            case 3: {
                GameScreen.player = new Actor(GameScreen.instance, GameMenu.worldWidth / 2, GameMenu.worldHeight / 2, 0, 0);
                GameScreen.player.state = 1;
                break;
            }
            case 5: {
                GameMenu.sprites[1] = new Building(GameScreen.instance, GameMenu.worldWidth / 2, GameMenu.worldHeight / 2, 0, 3, 0);
                GameMenu.sprites[1].health = 200;
                GameMenu.sprites[1].maxHealth = 200;
                break;
            }
            case 6: {
                spawnBase(GameMenu.worldWidth / 2, GameMenu.worldHeight / 2, 80, 80, 3);
                break;
            }
            case 9: {
                setupViewport();
                GameMenu.counters[8] = 20;
                break;
            }
        }
        System.gc();
    }

    /**
     * Stage 2: the player's building in slot 1 with its base at the centre, plus four enemy
     * compounds, each with a centre building in slots 2 to 5 (read by step 3), the same ring of
     * eight buildings as spawnBase but no turrets, and randomInt(4) + 2 guards.
     */
    private static void spawnStage3(final int step) {
        final int dx = 80;
        final int dy = 80;
        final int actorCount = HelpScreen.randomInt(6) + 2;
        switch (step) {
            case 0: {
                GameMenu.sprites = new Sprite[20];
                break;
            }
            case 2: {
                GameScreen.player = new Actor(GameScreen.instance, GameMenu.worldWidth / 2, GameMenu.worldHeight / 2, 0, 0);
                GameScreen.player.state = 1;
                break;
            }
            case 4: {
                GameMenu.sprites[1] = new Building(GameScreen.instance, GameMenu.worldWidth / 2, GameMenu.worldHeight / 2, 0, 3, 0);
                spawnBase(GameMenu.worldWidth / 2, GameMenu.worldHeight / 2, dx, dy, 0);
                break;
            }
            case 5: {
                // Compound centres as x, y pairs for the 2816 by 3328 world: (469, 475), (1609,
                // 475), (469, 2773) and (2011, 2377).
                final int[] positions = { GameMenu.worldWidth * 1 / 6, GameMenu.worldHeight * 1 / 7, GameMenu.worldWidth * 4 / 7, GameMenu.worldHeight * 1 / 7, GameMenu.worldWidth * 1 / 6, GameMenu.worldHeight * 5 / 6, GameMenu.worldWidth * 5 / 7, GameMenu.worldHeight * 5 / 7 };
                for (int i = 0; i < 4; ++i) {
                    final int x = positions[2 * i];
                    final int y = positions[2 * i + 1];
                    GameMenu.sprites[i + 2] = new Building(GameScreen.instance, x, y, 0, 3, 1);
                    new Building(GameScreen.instance, x - dx, y - dy, 0, HelpScreen.randomInt(2), 1);
                    new Building(GameScreen.instance, x + dx, y - dy, 0, HelpScreen.randomInt(2), 1);
                    new Building(GameScreen.instance, x - dx, y, 0, HelpScreen.randomInt(2), 1);
                    new Building(GameScreen.instance, x + dx, y, 0, HelpScreen.randomInt(2), 1);
                    new Building(GameScreen.instance, x, y + dy, 0, HelpScreen.randomInt(2), 1);
                    new Building(GameScreen.instance, x, y - dy, 0, 6, 3);
                    new Building(GameScreen.instance, x - dx, y + dy, 0, 6, 3);
                    new Building(GameScreen.instance, x + dx, y + dy, 0, 6, 3);
                    for (int guards = HelpScreen.randomInt(4) + 2, j = 0; j < guards; ++j) {
                        new Actor(GameScreen.instance, x + HelpScreen.randomInt(400) - 200, y + HelpScreen.randomInt(400) - 200, 1, 1);
                    }
                }
                break;
            }
            case 9: {
                setupViewport();
                break;
            }
        }
        System.gc();
    }

    /**
     * Stage 3: visited flags cleared, player at the centre, and seven bases at cells of an 8 by 9
     * grid, each with its centre building in slots 1 to 7 and actorCount guards; actorCount is
     * drawn once per call, so every base gets the same number.
     */
    private static void spawnStage4(final int step) {
        final int dx = 80;
        final int dy = 80;
        final int actorCount = HelpScreen.randomInt(4) + 2;
        switch (step) {
            case 0: {
                GameMenu.sprites = new Sprite[20];
                for (int i = 0; i < 10; ++i) {
                    GameMenu.visited[i] = false;
                }
                break;
            }
            case 2: {
                GameScreen.player = new Actor(GameScreen.instance, GameMenu.worldWidth / 2, GameMenu.worldHeight / 2, 0, 0);
                GameScreen.player.state = 1;
                break;
            }
            case 4: {
                final int[][] cells = { { 1, 2 }, { 2, 8 }, { 4, 3 }, { 4, 6 }, { 5, 1 }, { 6, 7 }, { 7, 6 } };
                for (int j = 0; j < 7; ++j) {
                    // Cell (column, row) maps to column * worldWidth / 8 and row * worldHeight /
                    // 9; cell {4, 6} gives (1408, 2218).
                    final int x = cells[j][0] * GameMenu.worldWidth / 8;
                    final int y = cells[j][1] * GameMenu.worldHeight / 9;
                    GameMenu.sprites[j + 1] = new Building(GameScreen.instance, x, y, 0, 3, 1);
                    spawnBase(x, y, dx, dy, 1);
                    for (int k = 0; k < actorCount; ++k) {
                        new Actor(GameScreen.instance, x + HelpScreen.randomInt(200) - 100, y + HelpScreen.randomInt(200) - 100, 1, 1);
                    }
                }
                break;
            }
            case 9: {
                setupViewport();
                break;
            }
        }
        System.gc();
    }

    /**
     * Stage 4: the same seven bases with the player starting at a fifth of each axis.
     */
    private static void spawnStage5(final int step) {
        final int dx = 80;
        final int dy = 80;
        final int actorCount = HelpScreen.randomInt(4) + 2;
        switch (step) {
            case 0: {
                GameMenu.sprites = new Sprite[20];
                for (int i = 0; i < 10; ++i) {
                    GameMenu.visited[i] = false;
                }
                break;
            }
            case 2: {
                GameScreen.player = new Actor(GameScreen.instance, GameMenu.worldWidth / 5, GameMenu.worldHeight / 5, 0, 0);
                GameScreen.player.state = 1;
                break;
            }
            case 4: {
                final int[][] cells = { { 1, 2 }, { 2, 8 }, { 4, 3 }, { 4, 6 }, { 5, 1 }, { 6, 7 }, { 7, 6 } };
                for (int j = 0; j < 7; ++j) {
                    final int x = cells[j][0] * GameMenu.worldWidth / 8;
                    final int y = cells[j][1] * GameMenu.worldHeight / 9;
                    GameMenu.sprites[j + 1] = new Building(GameScreen.instance, x, y, 0, 3, 1);
                    // The base at cell {6, 7} (j = 5) also gets the building in slot 10 that step
                    // 5 and rescueSequence use, 40 pixels right of and below the centre at (2112,
                    // 2588), so at (2152, 2628).
                    if (j == 5) {
                        GameMenu.sprites[10] = new Building(GameScreen.instance, x + dx / 2, y + dy / 2, 0, 4, 3);
                    }
                    spawnBase(x, y, dx, dy, 1);
                    for (int k = 0; k < actorCount; ++k) {
                        new Actor(GameScreen.instance, x + HelpScreen.randomInt(200) - 100, y + HelpScreen.randomInt(200) - 100, 1, 1);
                    }
                }
                break;
            }
            case 9: {
                setupViewport();
                break;
            }
        }
        System.gc();
    }

    /**
     * Stage 5: seven bases whose centre buildings are not stored, and 29 actors in slots 1 to 29
     * inside the middle three fifths of the world; step 7 fires when all 29 are dead.
     */
    private static void spawnStage6(final int step) {
        final int dx = 80;
        final int dy = 80;
        switch (step) {
            case 0: {
                GameMenu.sprites = new Sprite[50];
                for (int i = 0; i < 10; ++i) {
                    GameMenu.visited[i] = false;
                }
                break;
            }
            case 2: {
                GameScreen.player = new Actor(GameScreen.instance, GameMenu.worldWidth / 6, GameMenu.worldHeight / 6, 0, 0);
                GameScreen.player.state = 1;
                break;
            }
            case 4: {
                final int[][] cells = { { 1, 2 }, { 2, 8 }, { 4, 3 }, { 4, 6 }, { 5, 1 }, { 6, 7 }, { 7, 6 } };
                for (int j = 0; j < 7; ++j) {
                    final int x = cells[j][0] * GameMenu.worldWidth / 8;
                    final int y = cells[j][1] * GameMenu.worldHeight / 9;
                    new Building(GameScreen.instance, x, y, 0, 3, 1);
                    spawnBase(x, y, dx, dy, 1);
                }
                for (int k = 1; k < 30; ++k) {
                    GameMenu.sprites[k] = new Actor(GameScreen.instance, HelpScreen.randomInt(GameMenu.worldWidth * 3 / 5) + GameMenu.worldWidth * 1 / 5, HelpScreen.randomInt(GameMenu.worldHeight * 3 / 5) + GameMenu.worldHeight * 1 / 5, 1, 1);
                }
                break;
            }
            case 9: {
                setupViewport();
                break;
            }
        }
        System.gc();
    }

    /**
     * Stage 6: 58 unstored actors in the middle of the world and one actor in slot 1 at the
     * centre, created with different last arguments; step 8 fires when the player gets within 40
     * of it.
     */
    private static void spawnStage7(final int step) {
        switch (step) {
            case 0: {
                GameMenu.sprites = new Sprite[50];
                for (int i = 0; i < 10; ++i) {
                    GameMenu.visited[i] = false;
                }
                break;
            }
            case 2: {
                GameScreen.player = new Actor(GameScreen.instance, GameMenu.worldWidth / 6, GameMenu.worldHeight / 6, 0, 0);
                GameScreen.player.state = 1;
                break;
            }
            case 4: {
                for (int j = 2; j < 60; ++j) {
                    new Actor(GameScreen.instance, HelpScreen.randomInt(GameMenu.worldWidth * 3 / 5) + GameMenu.worldWidth * 1 / 5, HelpScreen.randomInt(GameMenu.worldHeight * 3 / 5) + GameMenu.worldHeight * 1 / 5, 1 + HelpScreen.randomInt(2), 1);
                }
                GameMenu.sprites[1] = new Actor(GameScreen.instance, GameMenu.worldWidth / 2, GameMenu.worldHeight / 2, 3, 0);
                break;
            }
            case 9: {
                setupViewport();
                break;
            }
        }
        System.gc();
    }

    /**
     * Stage 7: the actor in slot 1 starts beside the player at a sixth of each axis and the
     * building in slot 2 stands at four sixths, (1877, 2218); step 3 adds 98 unstored actors, and
     * step 9 fires when slot 1 comes within 40 of slot 2.
     */
    private static void spawnStage8(final int step) {
        switch (step) {
            case 0: {
                GameMenu.sprites = new Sprite[50];
                for (int i = 0; i < 10; ++i) {
                    GameMenu.visited[i] = false;
                }
                break;
            }
            case 2: {
                GameScreen.player = new Actor(GameScreen.instance, GameMenu.worldWidth / 6, GameMenu.worldHeight / 6, 0, 0);
                GameScreen.player.state = 1;
                GameMenu.sprites[1] = new Actor(GameScreen.instance, GameMenu.worldWidth / 6, GameMenu.worldHeight / 6, 3, 0);
                GameMenu.sprites[2] = new Building(GameScreen.instance, GameMenu.worldWidth * 4 / 6, GameMenu.worldHeight * 4 / 6, 0, 5, 3);
                break;
            }
            case 3: {
                for (int j = 2; j < 100; ++j) {
                    new Actor(GameScreen.instance, HelpScreen.randomInt(GameMenu.worldWidth * 3 / 5) + GameMenu.worldWidth * 1 / 5, HelpScreen.randomInt(GameMenu.worldHeight * 3 / 5) + GameMenu.worldHeight * 1 / 5, 1 + HelpScreen.randomInt(2), 1);
                }
                break;
            }
            case 9: {
                setupViewport();
                break;
            }
        }
        System.gc();
    }

    /**
     * Stage 8: culling paused; the 200-health building in slot 1 at the centre with the player 40
     * pixels below-right and an actor in slot 2 40 pixels above-left. spawnWave later refills
     * slots 2 to 7 around slot 1, and step -1 fails the stage if slot 1 dies.
     */
    private static void spawnStage9(final int step) {
        switch (step) {
            case 0: {
                GameMenu.sprites = new Sprite[50];
                for (int i = 0; i < 10; ++i) {
                    GameMenu.visited[i] = false;
                }
                GameScreen.cullingPaused = true;
                break;
            }
            case 2: {
                GameScreen.player = new Actor(GameScreen.instance, GameMenu.worldWidth / 2 + 40, GameMenu.worldHeight / 2 + 40, 0, 0);
                GameScreen.player.state = 1;
                GameMenu.sprites[2] = new Actor(GameScreen.instance, GameMenu.worldWidth / 2 - 40, GameMenu.worldHeight / 2 - 40, 3, 3);
                GameMenu.sprites[1] = new Building(GameScreen.instance, GameMenu.worldWidth / 2, GameMenu.worldHeight / 2, 0, 3, 0);
                GameMenu.sprites[1].health = 200;
                GameMenu.sprites[1].maxHealth = 200;
                break;
            }
            case 9: {
                setupViewport();
                break;
            }
        }
        System.gc();
    }

    /**
     * Stage 9: a hundred slots and the seven-base layout.
     */
    private static void spawnStage10(final int step) {
        final int dx = 80;
        final int dy = 80;
        final int actorCount = HelpScreen.randomInt(4) + 2;
        switch (step) {
            case 0: {
                GameMenu.sprites = new Sprite[100];
                GameMenu.enemyCount = 0;
                for (int i = 0; i < 10; ++i) {
                    GameMenu.visited[i] = false;
                }
                break;
            }
            case 2: {
                GameScreen.player = new Actor(GameScreen.instance, GameMenu.worldWidth / 5, GameMenu.worldHeight / 5, 0, 0);
                GameScreen.player.state = 1;
                break;
            }
            case 4: {
                final int[][] cells = { { 1, 2 }, { 2, 8 }, { 4, 3 }, { 4, 6 }, { 5, 1 }, { 6, 7 }, { 7, 6 } };
                GameMenu.enemyCount = 7;
                for (int j = 0; j < 7; ++j) {
                    final int x = cells[j][0] * GameMenu.worldWidth / 8;
                    final int y = cells[j][1] * GameMenu.worldHeight / 9;
                    GameMenu.sprites[j + 1] = new Building(GameScreen.instance, x, y, 0, 3, 1);
                    spawnBase(x, y, dx, dy, 1);
                    // Each base's guards fill a block of ten slots from 10 + 10 * j, so base 2's
                    // guards start at slot 30; enemyCount, set to 7 for the centre buildings,
                    // grows by one per guard.
                    for (int guards = HelpScreen.randomInt(4) + 4, k = 0; k < guards; ++k) {
                        GameMenu.sprites[k + j * 10 + 10] = new Actor(GameScreen.instance, x + HelpScreen.randomInt(200) - 100, y + HelpScreen.randomInt(200) - 100, HelpScreen.randomInt(2) + 1, 1);
                        ++GameMenu.enemyCount;
                    }
                }
                break;
            }
            case 9: {
                setupViewport();
                break;
            }
        }
        System.gc();
    }

    /**
     * Per-frame entry for a stage in play. It updates stage 3's visited flags and stage 9's ammo,
     * then runs at most one mission step: the first from -1 to 11 whose trigger holds and which is
     * not finished, and that step draws the frame itself.
     */
    static void paintGameplay(final Graphics graphics) {
        int stepsRun = 0;
        // A base counts as visited the first time the player is within 150 pixels of its centre
        // building.
        if (GameMenu.stage == 3) {
            for (int i = 1; i < 8; ++i) {
                if (!GameMenu.visited[i] && GameScreen.spriteDistance(GameMenu.sprites[i], GameMenu.sprites[0]) < 150) {
                    GameMenu.visited[i] = true;
                }
            }
        }
        if (GameMenu.stage == 9) {
            GameScreen.player.weaponAmmo[5] = 99;
        }
        // Step -1 is checked first, so losing takes precedence over any other step in the same
        // frame.
        for (int j = -1; j < 12; ++j) {
            if (isStepDone(GameMenu.stage, j, true) && !isStepDone(GameMenu.stage, j, false)) {
                runStep(j, graphics);
                ++stepsRun;
                GameScreen.inputLocked = 10;
                break;
            }
        }
        // GameScreen.inputLocked, unlike this class's own field, is a number: 10 while a step runs
        // and 0 when a normal frame is drawn.
        if (stepsRun == 0) {
            GameScreen.inputLocked = 0;
            renderFrame(graphics);
        }
    }

    /**
     * Step -1 goes to endingSequence on stages below 3 and to failSequence otherwise; the
     * handlers' return values are not used by paintGameplay.
     */
    private static boolean runStep(final int step, final Graphics graphics) {
        boolean result = false;
        switch (step) {
            case -1: {
                if (GameMenu.stage < 3) {
                    return endingSequence(graphics);
                }
                return failSequence(graphics);
            }
            case 0: {
                result = stageBriefing1(graphics);
                break;
            }
            case 1: {
                result = spawnEnemies(graphics);
                break;
            }
            case 2: {
                result = stageBriefing2(graphics);
                break;
            }
            case 3: {
                result = stageBriefing3(graphics);
                break;
            }
            case 4: {
                result = stageBriefing4(graphics);
                break;
            }
            case 5: {
                result = rescueSequence(graphics);
                break;
            }
            case 6: {
                result = stageBriefing5(graphics);
                break;
            }
            case 7: {
                result = stageBriefing6(graphics);
                break;
            }
            case 8: {
                result = stageBriefing7(graphics);
                break;
            }
            case 9: {
                result = stageBriefing8(graphics);
                break;
            }
            case 10: {
                result = spawnWave(graphics);
                break;
            }
            case 11: {
                result = stageBriefing9(graphics);
                break;
            }
        }
        return result;
    }

    /**
     * A full frame is pointer hint, world, stage 8's timer and the UI update. drawWorldOnly draws
     * just the world and drawWorldAndTick adds the UI update, for frames where a step has taken
     * over.
     */
    private static void renderFrame(final Graphics graphics) {
        GameMenu.game.onPointerHint(GameMenu.game.exitCode);
        GameMenu.game.renderWorld(graphics);
        if (GameMenu.stage == 8) {
            GameMenu.game.renderTimer(graphics);
        }
        GameScreen.updateUi();
    }

    private static void drawWorldOnly(final Graphics graphics) {
        GameMenu.game.renderWorld(graphics);
    }

    private static void drawWorldAndTick(final Graphics graphics) {
        GameMenu.game.renderWorld(graphics);
        GameScreen.updateUi();
    }

    // With check set, tells whether the step's trigger holds; otherwise whether the step is already finished.
    private static boolean isStepDone(final int stageIndex, final int step, final boolean check) {
        // With check false, most steps report not finished, so they keep firing while their
        // trigger holds and their handlers use a counters entry to act once. Steps 0, 3 and 5 read
        // flagsDone instead, and step 1 reports finished exactly when its trigger does not hold.
        switch (step) {
            // Step -1 fires when the player dies on any stage, and also when slot 1 dies on stages
            // 1, 2 and 8.
            case -1: {
                switch (stageIndex) {
                    case 1: {
                        if (check) {
                            return GameMenu.sprites[0].health <= 0 | GameMenu.sprites[1].health <= 0;
                        }
                        return false;
                    }
                    case 2: {
                        if (check) {
                            return GameMenu.sprites[0].health <= 0 || GameMenu.sprites[1].health <= 0;
                        }
                        return false;
                    }
                    case 8: {
                        if (check) {
                            return GameMenu.sprites[0].health <= 0 || GameMenu.sprites[1].health <= 0;
                        }
                        return false;
                    }
                    default: {
                        if (check) {
                            return GameMenu.sprites[0].health <= 0;
                        }
                        return false;
                    }
                }
            }
            case 0: {
                if (stageIndex != 0) {
                    break;
                }
                if (check) {
                    // Step 0 (stage 0) fires when the summed health of the four buildings in slots
                    // 5 to 8 is 0 or less.
                    return GameMenu.sprites[5].health + GameMenu.sprites[6].health + GameMenu.sprites[7].health + GameMenu.sprites[8].health <= 0;
                }
                return GameMenu.flagsDone[0];
            }
            case 1: {
                if (stageIndex != 1) {
                    break;
                }
                if (check) {
                    // Step 1 (stage 1) fires in the first 200 ms of each 10-second period while
                    // spawns remain: at 20150 ms elapsed, 150 is at most 200 and it fires; at
                    // 20300 ms it does not.
                    if (GameScreen.getElapsedMillis() % 10000L >= 0L) {
                        if (GameScreen.getElapsedMillis() % 10000L <= 200L && GameMenu.counters[8] > 0) {
                            return true;
                        }
                    }
                    return false;
                }
                if (GameScreen.getElapsedMillis() % 10000L >= 0L) {
                    if (GameScreen.getElapsedMillis() % 10000L <= 200L && GameMenu.counters[8] > 0) {
                        return false;
                    }
                }
                return true;
            }
            case 2: {
                if (stageIndex != 1) {
                    break;
                }
                if (check) {
                    // Step 2 (stage 1) fires once every spawn counted in counters[8] has been
                    // used.
                    return GameMenu.counters[8] <= 0;
                }
                return false;
            }
            case 3: {
                if (stageIndex != 2) {
                    break;
                }
                if (check) {
                    // Step 3 (stage 2) fires when the summed health of the four compound centres
                    // is 0 or less.
                    return GameMenu.sprites[2].health + GameMenu.sprites[3].health + GameMenu.sprites[4].health + GameMenu.sprites[5].health <= 0;
                }
                return GameMenu.flagsDone[0];
            }
            case 4: {
                if (stageIndex != 3) {
                    break;
                }
                if (check) {
                    // Step 4 (stage 3) fires when all seven bases have been visited.
                    return GameMenu.visited[1] && GameMenu.visited[2] && GameMenu.visited[3] && GameMenu.visited[4] && GameMenu.visited[5] && GameMenu.visited[6] && GameMenu.visited[7];
                }
                return false;
            }
            case 5: {
                if (stageIndex != 4) {
                    break;
                }
                if (check) {
                    // Step 5 (stage 4) starts when the player is within 40 of slot 10 and then
                    // keeps firing on its own counter until rescueSequence clears slot 10 and sets
                    // flagsDone[5].
                    return GameMenu.sprites[10] != null && (GameScreen.spriteDistance(GameMenu.sprites[10], GameMenu.sprites[0]) < 40 || GameMenu.counters[5] > 0);
                }
                return GameMenu.flagsDone[5];
            }
            case 6: {
                if (stageIndex != 4) {
                    break;
                }
                if (check) {
                    // Step 6 (stage 4) fires when the player is within 40 of the building
                    // rescueSequence placed in slot 11.
                    return GameMenu.sprites[11] != null && GameScreen.spriteDistance(GameMenu.sprites[11], GameMenu.sprites[0]) < 40;
                }
                return false;
            }
            case 7: {
                if (stageIndex != 5) {
                    break;
                }
                if (check) {
                    // Step 7 (stage 5) fires when every actor in slots 1 to 29 has health 0 or
                    // less.
                    for (int i = 1; i < 30; ++i) {
                        if (GameMenu.sprites[i].health > 0) {
                            return false;
                        }
                    }
                    return true;
                }
                return false;
            }
            case 8: {
                if (stageIndex != 6) {
                    break;
                }
                if (check) {
                    // Step 8 (stage 6) fires when the player is within 40 of slot 1.
                    return GameScreen.spriteDistance(GameMenu.sprites[0], GameMenu.sprites[1]) < 40;
                }
                return false;
            }
            case 9: {
                if (stageIndex != 7) {
                    break;
                }
                if (check) {
                    // Step 9 (stage 7) fires when slot 1 is within 40 of slot 2.
                    return GameMenu.sprites[2] != null && GameScreen.spriteDistance(GameMenu.sprites[1], GameMenu.sprites[2]) < 40;
                }
                return false;
            }
            case 10: {
                if (stageIndex != 8) {
                    break;
                }
                if (check) {
                    // Step 10 (stage 8) fires in the first 200 ms of each 10-second period; 300000
                    // ms is a multiple of 10000, so spawnWave's five-minute check is reached in
                    // the window that opens then.
                    if (GameScreen.getElapsedMillis() % 10000L >= 0L) {
                        if (GameScreen.getElapsedMillis() % 10000L <= 200L) {
                            return true;
                        }
                    }
                    return false;
                }
                return false;
            }
            case 11: {
                if (stageIndex != 9) {
                    break;
                }
                if (check) {
                    // Step 11 (stage 9) fires when enemyCount reaches 0 or less.
                    return GameMenu.enemyCount <= 0;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * The first call only counts and draws nothing; the counter then rises each frame up to 40,
     * and on the fifth call (counter 5) the stage is completed and slot 1 gets the "04" and "05"
     * messages. Step 0 never reports finished, so later calls only draw the world.
     */
    private static boolean stageBriefing1(final Graphics graphics) {
        if (GameMenu.counters[0] == 0) {
            ++GameMenu.counters[0];
            return false;
        }
        if (GameMenu.counters[0] < 40) {
            ++GameMenu.counters[0];
        }
        if (GameMenu.counters[0] == 5) {
            completeStage();
            GameMenu.pages[1] = new Vector();
            MainMenu.level.addPage(1, HelpScreen.loadMessage("04"), GameMenu.integerZero, colorLightBlue);
            MainMenu.level.addPage(1, HelpScreen.loadMessage("05"), GameMenu.integerOne, colorGreen);
            GameMenu.scroll = MainMenu.level.heightUpTo(1) / 5;
            GameMenu.flagsDone[0] = false;
            drawWorldOnly(graphics);
            return false;
        }
        drawWorldOnly(graphics);
        return false;
    }

    /**
     * In the first second of each 10-second period it walks slots 2 to 19, freeing slots of dead
     * actors, and fills the first empty one with a new actor near slot 1, using up one of
     * counters[8]; at most one actor is spawned per frame.
     */
    private static boolean spawnEnemies(final Graphics graphics) {
        if (GameScreen.getElapsedMillis() / 1000L % 10L == 0L) {
            for (int j = 2; j < 20; ++j) {
                if (GameMenu.sprites[j] == null) {
                    int offsetX = HelpScreen.randomInt(1200) - 600;
                    int offsetY = HelpScreen.randomInt(1200) - 600;
                    // Offsets under 200 on an axis are pushed 200 further out on their side: -150
                    // becomes -350 and 120 becomes 320, so new actors are at least 200 from slot 1
                    // on each axis.
                    if (Math.abs(offsetX) < 200) {
                        offsetX += ((offsetX < 0) ? -200 : 200);
                    }
                    if (Math.abs(offsetY) < 200) {
                        offsetY += ((offsetY < 0) ? -200 : 200);
                    }
                    GameMenu.sprites[j] = new Actor(GameScreen.instance, GameMenu.sprites[1].bounds[0] + offsetX, GameMenu.sprites[1].bounds[1] + offsetY, HelpScreen.randomInt(1) + 1, 1);
                    --GameMenu.counters[8];
                    break;
                }
                if (GameMenu.sprites[j].health <= 0) {
                    GameMenu.sprites[j] = null;
                }
            }
        }
        renderFrame(graphics);
        return false;
    }

    /**
     * Runs once through counters[2]: every living spawned actor in slots 2 to 19 takes damage
     * equal to its health, then the stage is completed and the "13" and "14" messages replace slot
     * 1.
     */
    private static boolean stageBriefing2(final Graphics graphics) {
        if (GameMenu.counters[2] == 0) {
            ++GameMenu.counters[2];
            for (int i = 2; i < 20; ++i) {
                if (GameMenu.sprites[i] != null && GameMenu.sprites[i].health > 0) {
                    ((Actor)GameMenu.sprites[i]).takeDamage(GameMenu.sprites[i].health);
                }
            }
            completeStage();
            GameMenu.pages[1] = new Vector();
            MainMenu.level.addPage(1, HelpScreen.loadMessage("13"), GameMenu.integerOne, colorGreen);
            GameMenu.scroll = MainMenu.level.heightUpTo(1) / 5;
            MainMenu.level.addPage(1, HelpScreen.loadMessage("14"), GameMenu.integerZero, colorLightBlue);
            drawWorldAndTick(graphics);
            return false;
        }
        drawWorldOnly(graphics);
        return false;
    }

    /**
     * Runs once through counters[2]: completes the stage and replaces slot 1 with the "24"
     * message; later calls only draw the world.
     */
    private static boolean stageBriefing3(final Graphics graphics) {
        if (GameMenu.counters[2] == 0) {
            ++GameMenu.counters[2];
            completeStage();
            GameMenu.pages[1] = new Vector();
            MainMenu.level.addPage(1, HelpScreen.loadMessage("24"), GameMenu.integerTwo, colorOrange);
            GameMenu.scroll = MainMenu.level.heightUpTo(1) / 5;
            drawWorldAndTick(graphics);
            return false;
        }
        drawWorldOnly(graphics);
        return false;
    }

    /**
     * Runs once through counters[2]: completes the stage and replaces slot 1 with the "34"
     * message.
     */
    private static boolean stageBriefing4(final Graphics graphics) {
        if (GameMenu.counters[2] == 0) {
            ++GameMenu.counters[2];
            completeStage();
            GameMenu.pages[1] = new Vector();
            MainMenu.level.addPage(1, HelpScreen.loadMessage("34"), GameMenu.integerZero, colorLightBlue);
            GameMenu.scroll = MainMenu.level.heightUpTo(1) / 5;
            drawWorldAndTick(graphics);
            return false;
        }
        drawWorldOnly(graphics);
        return false;
    }

    private static boolean rescueSequence(final Graphics graphics) {
        // Frames of the rescue are counted here; step 5 keeps firing through its counters[5] > 0
        // clause until this reaches 20.
        ++GameMenu.counters[5];
        // On the 20th frame the prison building is removed and sprites[10] is cleared. A second
        // target is placed at grid cell (4,8), which is x = 1408 and y = 2958. flagsDone[5] then
        // marks step 5 finished, so it stops triggering.
        if (GameMenu.counters[5] == 20) {
            System.gc();
            GameMenu.flagsDone[5] = true;
            GameMenu.sprites[10].removeFromGame();
            GameScreen.inputLocked = 0;
            GameMenu.game.flashTimer = 2;
            GameMenu.pages[1] = new Vector();
            MainMenu.level.addPage(1, HelpScreen.loadMessage("42"), GameMenu.integerOne, colorGreen);
            GameMenu.scroll = MainMenu.level.heightUpTo(1) / 5;
            // Tabs 1 and 2 are both set to state 2, but the message tab is the one opened. The
            // stage is not completed here; step 6 does that later.
            MainMenu.level.itemStates[1] = 2;
            MainMenu.level.itemStates[2] = 2;
            MainMenu.level.selection[0] = 2;
            final int x = 4 * GameMenu.worldWidth / 8;
            final int y = 8 * GameMenu.worldHeight / 9;
            GameMenu.sprites[11] = new Building(GameScreen.instance, x, y, 0, 5, 3);
            GameMenu.sprites[10] = null;
            MainMenu.level.selection[0] = 2;
            GameMenu.game.show(MainMenu.level);
            return true;
        }
        // Shakes the player back and forth while the prisoners are being taken out.
        if (GameMenu.counters[5] < 10) {
            ++((Actor)GameMenu.sprites[0]).labelOffsetX;
            ++((Actor)GameMenu.sprites[0]).labelOffsetY;
            --GameMenu.sprites[0].bounds[0];
            ((Actor)GameMenu.sprites[0]).fixedX -= Actor.FIXED_POINT_SCALE;
            --GameMenu.sprites[0].bounds[1];
            ((Actor)GameMenu.sprites[0]).fixedY -= Actor.FIXED_POINT_SCALE;
        }
        else {
            --((Actor)GameMenu.sprites[0]).labelOffsetX;
            --((Actor)GameMenu.sprites[0]).labelOffsetY;
            ++GameMenu.sprites[0].bounds[0];
            ((Actor)GameMenu.sprites[0]).fixedX += Actor.FIXED_POINT_SCALE;
            ++GameMenu.sprites[0].bounds[1];
            ((Actor)GameMenu.sprites[0]).fixedY += Actor.FIXED_POINT_SCALE;
        }
        // Input is locked and momentum cleared on every frame of the sequence. Frames 1 to 9 move
        // the player one pixel up-left and frames 10 to 19 one pixel down-right, in both the pixel
        // bounds and the fixed-point coordinates.
        GameScreen.inputLocked = 10;
        ((Actor)GameMenu.sprites[0]).clearMomentum();
        drawWorldAndTick(graphics);
        return false;
    }

    /**
     * Runs once through counters[6] when the slot 11 building is reached, completing stage 4.
     */
    private static boolean stageBriefing5(final Graphics graphics) {
        if (GameMenu.counters[6] == 0) {
            ++GameMenu.counters[6];
            completeStage();
            // Unlike the other briefings, slot 1 is not cleared here, so this message is appended
            // after the rescue message.
            MainMenu.level.addPage(1, HelpScreen.loadMessage("43"), GameMenu.integerZero, colorLightBlue);
            GameMenu.scroll = MainMenu.level.heightUpTo(1) / 5;
            drawWorldOnly(graphics);
            return false;
        }
        drawWorldOnly(graphics);
        return false;
    }

    /**
     * Runs once through counters[6]: completes the stage and replaces slot 1 with the "53" and
     * "54" messages.
     */
    private static boolean stageBriefing6(final Graphics graphics) {
        if (GameMenu.counters[6] == 0) {
            ++GameMenu.counters[6];
            completeStage();
            GameMenu.pages[1] = new Vector();
            MainMenu.level.addPage(1, HelpScreen.loadMessage("53"), GameMenu.integerZero, colorLightBlue);
            MainMenu.level.addPage(1, HelpScreen.loadMessage("54"), GameMenu.integerOne, colorGreen);
            GameMenu.scroll = MainMenu.level.heightUpTo(1) / 5;
            drawWorldOnly(graphics);
            return false;
        }
        drawWorldOnly(graphics);
        return false;
    }

    /**
     * Runs once through counters[6]: completes the stage and replaces slot 1 with the "62"
     * message.
     */
    private static boolean stageBriefing7(final Graphics graphics) {
        if (GameMenu.counters[6] == 0) {
            ++GameMenu.counters[6];
            completeStage();
            GameMenu.pages[1] = new Vector();
            MainMenu.level.addPage(1, HelpScreen.loadMessage("62"), GameMenu.integerZero, colorLightBlue);
            GameMenu.scroll = MainMenu.level.heightUpTo(1) / 5;
            drawWorldOnly(graphics);
            return false;
        }
        drawWorldOnly(graphics);
        return false;
    }

    /**
     * Runs once through counters[6]: completes the stage and replaces slot 1 with the "73" and
     * "74" messages.
     */
    private static boolean stageBriefing8(final Graphics graphics) {
        if (GameMenu.counters[6] == 0) {
            ++GameMenu.counters[6];
            completeStage();
            GameMenu.pages[1] = new Vector();
            MainMenu.level.addPage(1, HelpScreen.loadMessage("73"), GameMenu.integerZero, colorLightBlue);
            MainMenu.level.addPage(1, HelpScreen.loadMessage("74"), GameMenu.integerOne, colorGreen);
            GameMenu.scroll = MainMenu.level.heightUpTo(1) / 5;
            drawWorldOnly(graphics);
            return false;
        }
        drawWorldOnly(graphics);
        return false;
    }

    /**
     * Once 300000 ms (five minutes) have passed, the stage is completed with the "83" and "84"
     * messages, guarded by counters[9]. Before that, each call clears dead actors from slots 2 to
     * 7 and refills the first empty slot near slot 1.
     */
    private static boolean spawnWave(final Graphics graphics) {
        if (GameScreen.getElapsedMillis() >= 300000L) {
            if (GameMenu.counters[9] > 0) {
                drawWorldOnly(graphics);
                return false;
            }
            completeStage();
            GameMenu.pages[1] = new Vector();
            MainMenu.level.addPage(1, HelpScreen.loadMessage("83"), GameMenu.integerOne, colorGreen);
            MainMenu.level.addPage(1, HelpScreen.loadMessage("84"), GameMenu.integerOne, colorGreen);
            GameMenu.scroll = MainMenu.level.heightUpTo(1) / 5;
            ++GameMenu.counters[9];
            drawWorldOnly(graphics);
            return false;
        }
        for (int i = 2; i < 8; ++i) {
            if (GameMenu.sprites[i] != null) {
                // The dead actor's owner link is cleared before its slot is dropped.
                if (GameMenu.sprites[i].health <= 0) {
                    GameMenu.sprites[i].owner = null;
                    GameMenu.sprites[i] = null;
                }
            }
            else {
                // Offsets under 100 on an axis are pushed 100 further out, so 40 becomes 140 and
                // -30 becomes -130.
                int offsetX = HelpScreen.randomInt(1000) - 500;
                int offsetY = HelpScreen.randomInt(1000) - 500;
                if (Math.abs(offsetX) < 100) {
                    offsetX += ((offsetX < 0) ? -100 : 100);
                }
                if (Math.abs(offsetY) < 100) {
                    offsetY += ((offsetY < 0) ? -100 : 100);
                }
                GameMenu.sprites[i] = new Actor(GameScreen.instance, GameMenu.sprites[1].bounds[0] + offsetX, GameMenu.sprites[1].bounds[1] + offsetY, HelpScreen.randomInt(2) + 1, 1);
                --GameMenu.counters[8];
                break;
            }
        }
        renderFrame(graphics);
        return false;
    }

    /**
     * Runs once through counters[6]. Instead of completeStage it lists all ten levels as state 2,
     * turns on replay mode, records the time, fills slot 1 with the "93" and "94" messages and
     * shows the menu on the message tab with level 9 highlighted.
     */
    private static boolean stageBriefing9(final Graphics graphics) {
        if (GameMenu.counters[6] == 0) {
            ++GameMenu.counters[6];
            MainMenu.level.levelStates[0] = 2;
            MainMenu.level.levelStates[1] = 2;
            MainMenu.level.levelStates[2] = 2;
            MainMenu.level.levelStates[3] = 2;
            MainMenu.level.levelStates[4] = 2;
            MainMenu.level.levelStates[5] = 2;
            MainMenu.level.levelStates[6] = 2;
            MainMenu.level.levelStates[7] = 2;
            MainMenu.level.levelStates[8] = 2;
            MainMenu.level.levelStates[9] = 2;
            MainMenu.level.itemStates[0] = 0;
            MainMenu.level.itemStates[1] = 1;
            MainMenu.level.itemStates[2] = 2;
            MainMenu.level.itemStates[3] = 1;
            MainMenu.level.itemStates[4] = 1;
            MainMenu.level.itemStates[5] = 1;
            MainMenu.level.itemStates[6] = 1;
            MainMenu.level.selection[0] = 2;
            MainMenu.level.selection[2] = 1;
            MainMenu.level.selection[6] = 9;
            GameMenu.game.flashTimer = 2;
            GameMenu.replayMode = true;
            GameMenu.stageTimes[GameMenu.stage] = GameScreen.getElapsedMillis();
            GameMenu.pages[1] = new Vector();
            MainMenu.level.addPage(1, HelpScreen.loadMessage("93"), GameMenu.integerOne, colorGreen);
            MainMenu.level.addPage(1, HelpScreen.loadMessage("94"), GameMenu.integerZero, colorLightBlue);
            GameMenu.scroll = MainMenu.level.heightUpTo(1) / 5;
            GameMenu.game.show(MainMenu.level);
            return false;
        }
        drawWorldOnly(graphics);
        return false;
    }

    /**
     * Runs once through counters[9] after step -1 on stages below 3: hides every level but 0, sets
     * the level tab blinking, opens the message tab with the "09" message and sets stage to -1.
     * Later calls only draw the world.
     */
    private static boolean endingSequence(final Graphics graphics) {
        if (GameMenu.counters[9] == 0) {
            MainMenu.level.itemStates[0] = 0;
            MainMenu.level.itemStates[1] = 1;
            MainMenu.level.itemStates[2] = 2;
            MainMenu.level.itemStates[3] = 1;
            MainMenu.level.itemStates[4] = 1;
            MainMenu.level.itemStates[5] = 1;
            MainMenu.level.itemStates[6] = 4;
            MainMenu.level.levelStates[0] = 1;
            MainMenu.level.levelStates[1] = 0;
            MainMenu.level.levelStates[2] = 0;
            MainMenu.level.levelStates[3] = 0;
            MainMenu.level.levelStates[4] = 0;
            MainMenu.level.levelStates[5] = 0;
            MainMenu.level.levelStates[6] = 0;
            MainMenu.level.levelStates[7] = 0;
            MainMenu.level.levelStates[8] = 0;
            MainMenu.level.levelStates[9] = 0;
            MainMenu.level.selection[0] = 2;
            MainMenu.level.selection[2] = 1;
            MainMenu.level.selection[6] = 0;
            GameMenu.game.flashTimer = 2;
            GameMenu.stage = -1;
            GameMenu.pages[1] = new Vector();
            MainMenu.level.addPage(1, HelpScreen.loadMessage("09"), GameMenu.integerTwo, colorOrange);
            try {
                GameMenu.scroll = MainMenu.level.heightUpTo(1) / 5;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            ++GameMenu.counters[9];
            GameMenu.game.show(MainMenu.level);
        }
        drawWorldOnly(graphics);
        return false;
    }

    /**
     * Performs the same reset as endingSequence for stages 3 and above, with the "35" message.
     * Once stage is -1, step -1 is routed to endingSequence, whose counters[9] guard stops a
     * second run.
     */
    private static boolean failSequence(final Graphics graphics) {
        if (GameMenu.counters[9] == 0) {
            MainMenu.level.itemStates[0] = 0;
            MainMenu.level.itemStates[1] = 1;
            MainMenu.level.itemStates[2] = 2;
            MainMenu.level.itemStates[3] = 1;
            MainMenu.level.itemStates[4] = 1;
            MainMenu.level.itemStates[5] = 1;
            MainMenu.level.itemStates[6] = 4;
            MainMenu.level.levelStates[0] = 1;
            MainMenu.level.levelStates[1] = 0;
            MainMenu.level.levelStates[2] = 0;
            MainMenu.level.levelStates[3] = 0;
            MainMenu.level.levelStates[4] = 0;
            MainMenu.level.levelStates[5] = 0;
            MainMenu.level.levelStates[6] = 0;
            MainMenu.level.levelStates[7] = 0;
            MainMenu.level.levelStates[8] = 0;
            MainMenu.level.levelStates[9] = 0;
            MainMenu.level.selection[0] = 2;
            MainMenu.level.selection[2] = 1;
            MainMenu.level.selection[6] = 0;
            GameMenu.game.flashTimer = 2;
            GameMenu.stage = -1;
            GameMenu.pages[1] = new Vector();
            MainMenu.level.addPage(1, HelpScreen.loadMessage("35"), GameMenu.integerOne, colorOrange);
            try {
                GameMenu.scroll = MainMenu.level.heightUpTo(1) / 5;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            ++GameMenu.counters[9];
            GameMenu.game.show(MainMenu.level);
        }
        drawWorldOnly(graphics);
        return false;
    }

    /**
     * Levels 0 to stage + 1 become listed (state 1), which also drops the loaded level from 2 so
     * the next Start reloads it; the level tab blinks, the message tab opens, the highlight moves
     * to the next level and the time is stored. For stage 3, levels 0 to 4 are listed and level 4
     * is highlighted.
     */
    private static void completeStage() {
        for (int i = 0; i < GameMenu.stage + 2; ++i) {
            MainMenu.level.levelStates[i] = 1;
        }
        MainMenu.level.itemStates[0] = 0;
        MainMenu.level.itemStates[1] = 1;
        MainMenu.level.itemStates[2] = 2;
        MainMenu.level.itemStates[3] = 1;
        MainMenu.level.itemStates[4] = 1;
        MainMenu.level.itemStates[5] = 1;
        MainMenu.level.itemStates[6] = 4;
        MainMenu.level.selection[0] = 2;
        MainMenu.level.selection[2] = 1;
        MainMenu.level.selection[6] = GameMenu.stage + 1;
        GameMenu.game.flashTimer = 2;
        GameMenu.stageTimes[GameMenu.stage] = GameScreen.getElapsedMillis();
        GameMenu.game.show(MainMenu.level);
    }
}
