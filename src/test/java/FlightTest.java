/*
 * Flies one mission through thrust, turning, combat, leaving and resuming, the unlock code and the
 * sound key, with tests run in name order on one game so each picks up where the last left the
 * player. Setup opens the third mission and selects it. The first test starts that mission and
 * stores the player, which later tests steer with keys and inspect through reflection. Sprites are
 * created and moved on the host's event thread between frames through Phone.run and Phone.get, and
 * checks follow a few painted frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Starting a mission, flying and fighting, leaving and resuming, the unlock code, sound in flight. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlightTest {
    static GameMenu menu;
    /**
     * The player ship of the started mission, set by the first test and read by the later ones.
     */
    static Actor player;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        menu = Phone.newGame();
        // Mission three is opened before the first key, so down on the missions list selects it
        // and selection[6] becomes 2.
        menu.levelStates[2] = 1;
        Phone.press(Screen.keyDown);
    }

    /** Puts the sprite where the player's guns point, the given distance ahead. */
    static void placeAhead(final Sprite target, final int distance) throws Exception {
        Phone.run(new Runnable() {
            public void run() {
                try {
                    // The player's angle is rounded to its slot, and that slot's vector is scaled
                    // by distance/90; half the target's width and height are taken off so its
                    // centre lands on the line. For a vector of (90, 0) and a distance of 40, the
                    // centre sits 40 pixels right of the player's.
                    int[] v = Sprite.slotVector(Sprite.slotOfAngle(((Integer) Phone.field(player, "angle")).intValue()));
                    target.bounds[0] = player.getCenterX() + v[0] * distance / 90 - target.bounds[2] / 2;
                    target.bounds[1] = player.getCenterY() + v[1] * distance / 90 - target.bounds[3] / 2;
                    // Ships also hold their position in fixedX and fixedY at a hundred times the
                    // pixel bounds, so both are set together.
                    if (target instanceof Actor) {
                        ((Actor) target).fixedX = target.bounds[0] * 100;
                        ((Actor) target).fixedY = target.bounds[1] * 100;
                    }
                } catch (Exception e) {
                    // Runnable.run cannot throw the checked reflection exception, so it is wrapped
                    // here and Phone.get rethrows it on the test thread.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Test
    public void a_startLoadsTheStageThenShowsTheBriefing() throws Exception {
        assertEquals(2, menu.selection[6]);
        Phone.command(GameCanvas.cmdStart);
        // The start command shows the loading state at once, and startMission then waits for it to
        // clear.
        assertTrue(((Boolean) Phone.field(menu, "loading")).booleanValue());
        Phone.startMission();
        player = GameScreen.player;
        // Slot 0 holds the player and slots 1 to 5 hold buildings; starting moves the mission's
        // state from 1 to 2, and page 0 holds nine entries.
        assertSame(player, GameMenu.sprites[0]);
        assertEquals(0, player.actorType);
        for (int i = 1; i < 6; i++) assertTrue(GameMenu.sprites[i] instanceof Building);
        assertEquals(2, menu.levelStates[2]);
        assertEquals(2, menu.selection[0]);
        assertEquals(9, GameMenu.pages[0].size());
        assertEquals("fight!;main;", Phone.commands());
    }

    @Test
    public void b_thrustMovesAndTheKeysTurn() throws Exception {
        Phone.command(GameCanvas.cmdFight);
        assertSame(MainMenu.gameScreen, Phone.screen());
        int x = player.getX(), y = player.getY();
        // A second of thrust must move the player more than 20 pixels, counted as the x distance
        // plus the y distance.
        Phone.hold(Screen.keyTwo, 1000);
        assertTrue(Math.abs(player.getX() - x) + Math.abs(player.getY() - y) > 20);
        Phone.press(Screen.keyEight);
        Object angle = Phone.field(player, "angle");
        // Key 6 and, a few frames later, key 4 must each change the angle.
        Phone.press(Screen.keySix);
        assertNotEquals(angle, Phone.field(player, "angle"));
        Phone.frames(5);
        angle = Phone.field(player, "angle");
        Phone.press(Screen.keyFour);
        assertNotEquals(angle, Phone.field(player, "angle"));
    }

    @Test
    public void c_shotsSpendAmmoAndDamageBuildingsEnemiesAndTurrets() throws Exception {
        Phone.hold(Screen.keyEight, 1500);
        // Key 1 picks weapon 3 and the weapon command returns to weapon 0; the second press of 1
        // is expected to pick 3 again, the weapon whose ammo the loop checks.
        Phone.press(Screen.keyOne);
        assertEquals(3, player.weapon);
        Phone.command(GameCanvas.cmdWeapon);
        assertEquals(0, player.weapon);
        Phone.press(Screen.keyOne);

        Sprite[] targets = {GameMenu.sprites[2], null, null};
        // New ships and turrets are built on the event thread so that they join the game between
        // frames.
        targets[1] = Phone.get(new Callable<Sprite>() {
            public Sprite call() { return new Actor(GameScreen.instance, 0, 0, 2, 1); }
        });
        targets[2] = Phone.get(new Callable<Sprite>() {
            public Sprite call() { return new Turret(GameScreen.instance, 0, 0, 0, 1); }
        });
        // Each target is placed 40 pixels ahead, shot once with 5 after 20 frames, and checked 10
        // frames later; the failure message names its class and its health before the shot.
        for (Sprite target : targets) {
            int health = target.health;
            placeAhead(target, 40);
            Phone.frames(20);
            Phone.press(Screen.keyFive);
            Phone.frames(10);
            assertTrue(target.getClass() + " " + health, target.health < health);
            assertTrue(player.weaponAmmo[3] < 99);
        }
    }

    static void waitForHit(int health) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (player.health >= health && System.currentTimeMillis() < end) Phone.frames(5);
        assertTrue(player.health < health);
    }

    @Test
    public void d_turretsAndEnemiesShootThePlayer() throws Exception {
        final Turret turret = Phone.get(new Callable<Turret>() {
            public Turret call() { return new Turret(GameScreen.instance, 0, 0, 0, 1); }
        });
        // A turret 60 pixels ahead must hit the player; it then takes 80 damage before an enemy
        // ship is placed at the same distance, and the ship must also hit.
        placeAhead(turret, 60);
        waitForHit(player.health);
        Phone.run(new Runnable() { public void run() { turret.damage(80); } });
        final Actor enemy = Phone.get(new Callable<Actor>() {
            public Actor call() { return new Actor(GameScreen.instance, 0, 0, 1, 1); }
        });
        placeAhead(enemy, 60);
        Phone.frames(5);
        waitForHit(player.health);
    }

    @Test
    public void e_menuLeavesAndFightResumesTheSameStage() throws Exception {
        int x = player.getX();
        // Key 3 leaves flight for the level menu, which then offers fight! to resume.
        Phone.press(Screen.keyThree);
        assertSame(menu, Phone.screen());
        assertEquals("fight!;main;", Phone.commands());
        Phone.command(GameCanvas.cmdFight);
        assertSame(MainMenu.gameScreen, Phone.screen());
        // Resuming keeps the same player object and stage 2, with the player within 40 pixels of
        // where it was.
        assertSame(player, GameMenu.sprites[0]);
        assertEquals(2, GameMenu.stage);
        assertEquals(x, player.getX(), 40);
    }

    @Test
    public void f_unlockCodeOpensTheNextMission() throws Exception {
        // The first nine keys of the unlock sequence must not open mission four yet; the tenth
        // sets levelStates[3] to 1.
        for (int key : new int[] {48, 48, 48, 48, 48, 55, 56, 48, 56}) Phone.press(key);
        assertEquals(0, menu.levelStates[3]);
        Phone.press(56);
        assertEquals(1, menu.levelStates[3]);
    }

    @Test
    public void g_starTogglesSoundInFlight() throws Exception {
        boolean sound = GameMidlet.soundEnabled;
        // The star key flips the sound flag without leaving the flight screen.
        Phone.press(Screen.keyStar);
        assertEquals(!sound, GameMidlet.soundEnabled);
        assertSame(MainMenu.gameScreen, Phone.screen());
    }

    @Test
    public void h_noShotWithoutAmmoSpendsNoAmmo() throws Exception {
        player.weapon = 0;
        Phone.frames(20);
        // Ammo is set, fire is called and ammo is read in one event-thread call, so no frame runs
        // between them; with weapon 0 and one round, fire must leave ammo at 1.
        assertEquals(1, Phone.get(new Callable<Integer>() {
            public Integer call() { player.ammo = 1; player.fire(); return Integer.valueOf(player.ammo); }
        }).intValue());
    }

    @Test
    public void i_aiShipAtFullSpeedStopsNearItsTarget() throws Exception {
        final Actor ally = Phone.get(new Callable<Actor>() {
            // An AI ship 400 pixels to the player's right is given forward actions for up to 40
            // frames, until its speed, |x| plus |y| of momentum, is within 20 of maxSpeed.
            public Actor call() { return new Actor(GameScreen.instance, player.getX() + 400, player.getY(), 1, 0); }
        });
        // This is the ship's own array, read once; later reads still see its updates.
        final int[] momentum = (int[]) Phone.field(ally, "momentum");
        for (int i = 0; i < 40 && Math.abs(momentum[0]) + Math.abs(momentum[1]) < ally.maxSpeed - 20; i++) {
            Phone.run(new Runnable() { public void run() { Actor.handleKey(ally, GameCanvas.ACTION_FORWARD); } });
            Phone.frames(1);
        }
        assertEquals(ally.maxSpeed, Math.abs(momentum[0]) + Math.abs(momentum[1]), 20);
        Phone.run(new Runnable() {
            public void run() {
                try {
                    int[] v = Sprite.slotVector(Sprite.slotOfAngle(((Integer) Phone.field(ally, "angle")).intValue()));
                    // The aim point is a third of a slot vector ahead of the ship's centre, close
                    // in front, and the ship must come to a full stop within this single aimAt
                    // call.
                    Actor.aimAt(ally, ally.getCenterX() + v[0] / 3, ally.getCenterY() + v[1] / 3);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        assertEquals(0, Math.abs(momentum[0]) + Math.abs(momentum[1]));
    }

    @Test
    public void j_turretsTurnAcrossSlotZeroOneSlotAtATime() throws Exception {
        // Each pair is a start slot and a target slot; 15 and 0 sit on either side of slot zero,
        // so one turn step must land on the target in both directions.
        int[][] turns = {{15, 0}, {0, 15}};
        for (final int[] turn : turns) {
            assertEquals(turn[1], Phone.get(new Callable<Integer>() {
                public Integer call() throws Exception {
                    Turret turret = new Turret(GameScreen.instance, player.getX() + 600, player.getY(), 0, 1);
                    // The turret starts facing the first slot with turnCount at 1, then aims at a
                    // point one slot vector from its centre toward the second slot.
                    Phone.set(turret, "direction", Integer.valueOf(Sprite.angleOfSlot(turn[0])));
                    Phone.set(turret, "turnCount", Integer.valueOf(1));
                    int[] v = Sprite.slotVector(turn[1]);
                    Turret.aimAt(turret, turret.getCenterX() + v[0], turret.getCenterY() + v[1]);
                    // The new direction is read back as a slot for the comparison.
                    return Integer.valueOf(Sprite.slotOfAngle(((Integer) Phone.field(turret, "direction")).intValue()));
                }
            }).intValue());
        }
    }
}
