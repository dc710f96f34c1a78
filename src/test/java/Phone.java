import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;

/**
 * Test helper: starts GameMidlet in MicroEmulator's headless host (system class loader, so the
 * tests see the game's own statics) and drives it in step with its paint loop.
 */
class Phone {
    static String home;

    /** Starts the game with record stores kept in files under a fresh home folder. */
    static void start() throws Exception {
        // A new folder per start, so every test class begins with empty record stores.
        home = new File("target/home-" + System.nanoTime()).getAbsolutePath();
        startIn(home);
    }

    static void startIn(String userHome) throws Exception {
        home = userHome;
        // With --rms file the record stores live under user.home, so it is set before the host
        // starts.
        System.setProperty("user.home", userHome);
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "GameMidlet"});
        while (GameMidlet.display == null || GameCanvas.instance == null) Thread.sleep(20);
        frames(3);
    }

    /** Runs the action on the host's event thread, between two painted frames, and waits for it. */
    static <T> T get(final Callable<T> action) throws Exception {
        // result[1] holds the throwable or the "done" marker; while it is null the action has not
        // finished.
        final Object[] result = new Object[2];
        GameMidlet.display.callSerially(new Runnable() {
            public void run() {
                try {
                    result[0] = action.call();
                } catch (Throwable t) {
                    result[1] = t;
                }
                // The marker is set under the lock, so the waiter cannot miss it. wait(100) checks
                // it again in any case.
                synchronized (result) {
                    if (result[1] == null) result[1] = "done";
                    result.notifyAll();
                }
            }
        });
        synchronized (result) {
            long end = System.currentTimeMillis() + 10000;
            while (result[1] == null && System.currentTimeMillis() < end) result.wait(100);
        }
        if (result[1] instanceof Throwable) throw new RuntimeException((Throwable) result[1]);
        // After 10 seconds without an answer the event thread is taken as stuck.
        if (result[1] == null) throw new IllegalStateException("event thread did not answer");
        return (T) result[0];
    }

    static void run(final Runnable action) throws Exception {
        get(new Callable<Object>() {
            public Object call() {
                action.run();
                return null;
            }
        });
    }

    /** A key press and release, each consumed by a painted frame. */
    static void press(final int key) throws Exception {
        run(new Runnable() { public void run() { GameCanvas.instance.keyPressed(key); } });
        // The release is sent only after a frame has taken the press, so the game sees both.
        waitFor(new Callable<Boolean>() { public Boolean call() { return !GameCanvas.hasPressedKeys(); } });
        release(key);
    }

    static void release(final int key) throws Exception {
        run(new Runnable() { public void run() { GameCanvas.instance.keyReleased(key); } });
        waitFor(new Callable<Boolean>() { public Boolean call() { return !GameCanvas.hasReleasedKeys(); } });
    }

    /** Keys held for a while, as a player holds thrust. */
    static void hold(final int key, int millis) throws Exception {
        // Unlike press, this does not wait for a frame; the sleep alone sets how long the key is
        // down.
        run(new Runnable() { public void run() { GameCanvas.instance.keyPressed(key); } });
        Thread.sleep(millis);
        release(key);
    }

    /** Holds the key until the value read stops changing; returns where it settled. */
    static Object holdUntilSettled(int key, Callable<Object> value) throws Exception {
        Object before;
        // Repeats 1.5 second holds until one changes nothing, so the value must have a working
        // equals.
        do {
            before = get(value);
            hold(key, 1500);
        } while (!before.equals(get(value)));
        return before;
    }

    static void command(final Command command) throws Exception {
        run(new Runnable() {
            public void run() { GameCanvas.instance.commandAction(command, GameCanvas.instance); }
        });
        frames(2);
    }

    static void frames(int count) throws Exception {
        // About 60 ms per frame; the empty action then waits for the event thread to catch up.
        Thread.sleep(count * 60L);
        run(new Runnable() { public void run() { } });
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!get(condition).booleanValue()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Waits until the given screen is the one the canvas hands keys and commands to. */
    static void waitForScreen(final Object screen) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception { return Boolean.valueOf(screen() == screen); }
        });
    }

    /** Destroys the sprites in slots from to to - 1 by their own damage: hit for buildings, takeDamage for ships. */
    static void kill(final int from, final int to) throws Exception {
        run(new Runnable() {
            public void run() {
                for (int i = from; i < to; i++) {
                    Sprite s = GameMenu.sprites[i];
                    // Damage equal to health, so each kill goes through the game's own death path.
                    if (s instanceof Building) ((Building) s).hit(s.health);
                    if (s instanceof Actor) ((Actor) s).takeDamage(s.health);
                }
            }
        });
    }

    /** The main menu's item under the cursor. */
    static int item() throws Exception {
        return ((Integer) field(screen(), "currentState")).intValue();
    }

    /** Moves through the main menu with 6 until the item is under the cursor. */
    static void moveToItem(int item) throws Exception {
        // Never returns if the item cannot be reached, such as continue before a game has started.
        while (item() != item) {
            press(Screen.keySix);
            frames(12);
        }
    }

    /** New game from a fresh start: the level menu with mission 1 alone. */
    static GameMenu newGame() throws Exception {
        // Assumes the cursor is on new game, which is item 1 on a fresh start.
        press(Screen.keyFive);
        frames(2);
        return MainMenu.level;
    }

    /** "start" on the selected mission, then the loading screen until the messages tab shows. */
    static void startMission() throws Exception {
        command(GameCanvas.cmdStart);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception { return !((Boolean) field(MainMenu.level, "loading")).booleanValue(); }
        });
        frames(2);
    }

    /** The soft-key labels the canvas shows. */
    static String commands() throws Exception {
        java.lang.reflect.Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        StringBuffer labels = new StringBuffer();
        for (Object c : (java.util.Vector) m.invoke(GameCanvas.instance)) labels.append(((Command) c).getLabel()).append(';');
        return labels.toString();
    }

    static Object screen() throws Exception {
        return field(GameCanvas.class, null, "controller");
    }

    static Object field(Object owner, String name) throws Exception {
        return field(owner.getClass(), owner, name);
    }

    /**
     * owner is null for static fields.
     */
    static Object field(Class type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        // Looks only at the runtime class's own fields, not inherited ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** Starts the game again in a new JVM on the same record stores and returns what Probe saw. */
    static String restart() throws Exception {
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "Probe", home)
                .redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        StringBuffer seen = new StringBuffer();
        // The output is read to its end before waitFor, so a full pipe cannot block the child.
        // Only lines starting with "probe " are kept, with that prefix removed.
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith("probe ")) seen.append(line.substring(6)).append('\n');
        }
        p.waitFor();
        return seen.toString();
    }
}
