/*
 * Models a game unit that moves, turns, fires, takes damage and draws itself. Construction seeds
 * per-type stats and a heading. handleKey turns key codes into thrust, turns, shots or weapon
 * changes, and aimAt/faceTarget steer other units by sending those same codes. Motion is held in
 * momentum, a fixed-point step, with velocity as its whole-pixel copy; interact adds momentum to
 * fixedX/fixedY, wraps at the world edges and recomputes bounds. takeDamage sets effectState,
 * which paint reads to overlay hit sparks or an explosion, removing the actor once the explosion
 * frames run out.
 */
import java.util.Date;

import javax.microedition.lcdui.Graphics;

/**
 * Movable or fixed game actor whose behaviour depends on actorType: 0 and 1 draw from hero images
 * and fire paired shots, 2 and 3 draw from building images. Position is kept in fixed point
 * (fixedX/fixedY, scale 100), and bounds[0..1] are derived from it.
 */
class Actor extends Sprite {
    int actorType;
    int maxAmmo;
    /**
     * Every regen tick adds ten times this to ammoFine, so a rate of 9 adds 90, which is 0.9 of a
     * round.
     */
    private int ammoRegenRate;
    /**
     * Each forward thrust adds boostLevel*2*100 to the speed before the maxSpeed cap.
     */
    private int boostLevel;
    /**
     * Cap on |momentum x|+|momentum y| in fixed point, so 1000 allows up to 10 pixels per movement
     * step.
     */
    int maxSpeed;
    /**
     * Scratch value recomputed by accelerate, turn and brake from the current momentum.
     */
    private int currentSpeed = 0;
    int ammo;
    /**
     * Heading in degrees; Sprite.slotOfAngle maps it to one of 16 slots used for frames, muzzles
     * and turning.
     */
    private int angle;
    /**
     * Bumped on each turn (twice for type 0) and reset to 0 once it passes 1.
     */
    private int turnCount = 0;
    /**
     * momentum divided by 100, truncated toward zero, so speeds below 100 show as 0 here.
     */
    private int[] velocity = new int[2];
    /**
     * Unnormalised heading vector; accelerate and turn divide by |x|+|y| to scale it to
     * currentSpeed, so it must not be (0,0).
     */
    int[] direction = new int[2];
    static final int FIXED_POINT_SCALE = 100;
    int fixedX, fixedY; // position * 100
    private int ammoCost;
    /**
     * Index into weaponAmmo: slots 0..2 draw from the shared ammo pool, slots 3..5 spend their own
     * round counts.
     */
    int weapon = 2;
    /**
     * Minimum milliseconds between shots; for non-player types fire also checks a
     * frame-rate-scaled form of it.
     */
    private int reloadMillis = 0;
    private Date lastRegenTime;
    private Date regenTime;
    Date lastThrustTime;
    private Date thrustTime;
    private Date lastFireTime;
    private Date fireTime;
    /**
     * ammo times 100, so fractional regeneration builds up between ticks; ammo is always
     * recomputed as ammoFine/100.
     */
    private int ammoFine;
    /**
     * Fixed-point displacement added to fixedX/fixedY on each movement step; its L1 length is the
     * speed.
     */
    private int[] momentum = new int[2];
    /**
     * 0 means no overlay, 1 a hit spark at effectX/effectY, and 2 an explosion after which paint
     * removes the actor; effectFrames counts the paints left.
     */
    private int effectState = 0;
    private int effectX = 0;
    private int effectY = 0;
    private int effectFrames = 0;
    int labelOffsetX = -15;
    int labelOffsetY = -20;
    /**
     * Slots 0..2 hold the ammo cost per shot (2, 3, 4) and slots 3..5 hold remaining rounds, 99
     * each at the start.
     */
    int[] weaponAmmo = new int[6];
    /**
     * Wall-clock time of the last turn; stays null until the first turn.
     */
    Date lastTurnTime;

    Actor() {
    }

    Actor(GameScreen container, int homeX, int homeY, int actorType, int actorFaction) {
        int i;
        for (i = 0; i < 3; i++) {
            this.weaponAmmo[i] = i + 2;
        }
        for (i = 3; i < 6; i++) {
            this.weaponAmmo[i] = 99;
        }
        this.faction = actorFaction;
        // State 2 is what interact draws as a yellow radar dot; type 3 starts in state 8 instead.
        this.state = 2;
        if (actorType == 3) {
            this.state = 8;
        }
        this.game = container;
        // Registers with the active sprite list before the type, stats and position below are set.
        GameScreen.addActiveSprite(this);
        this.stateStart = GameScreen.lastPaintDate;
        this.lastRegenTime = GameScreen.lastPaintDate;
        this.lastThrustTime = GameScreen.lastPaintDate;
        this.actorType = actorType;
        // setLevel covers types 0..2 only; the type 3 stats are filled in a few lines below.
        setLevel(actorType);
        this.bounds[0] = homeX;
        this.bounds[1] = homeY;
        if (actorType < 2) {
            // Type 0 frames are 28 pixels square and type 1 frames 14, matching the strip offsets
            // used in paint.
            this.bounds[2] = actorType == 0 ? 28 : 14;
            this.bounds[3] = actorType == 0 ? 28 : 14;
        } else if (actorType == 2) {
            this.bounds[2] = 36;
            this.bounds[3] = 36;
        } else if (actorType == 3) {
            this.health = 10;
            this.maxSpeed = 600;
            this.reloadMillis = 1000;
            this.bounds[2] = 43;
            this.bounds[3] = 43;
            this.velocity[0] = 0;
            this.velocity[1] = 0;
            this.boostLevel = 1;
        }
        // Replaces the heading chosen in setLevel; direction is (angle, angle-90), so its y part
        // is nonzero for small angles.
        this.angle = HelpScreen.randomInt(4);
        this.direction[0] = this.angle;
        this.direction[1] = -(90 - this.angle);
        this.bounds[4] = 1;
        // Spawning at (12, 7) gives fixedX 1200 and fixedY 700.
        this.fixedX = homeX * FIXED_POINT_SCALE;
        this.fixedY = homeY * FIXED_POINT_SCALE;
    }

    void paint(Graphics g) {
        int i;
        // Saves the clip so each branch can narrow it to one frame or effect and then restore it.
        Sprite.saveClip(g);
        g.setClip(0, 0, GameScreen.gameWidth, GameScreen.gameHeight);
        if (this.actorType == 3) {
            int offset;
            // Type 3 draws one building image, clipped to its 43-pixel box.
            g.setClip(getScreenX() - GameScreen.getViewportX(), getScreenY() - GameScreen.getViewportY(), this.bounds[2], this.bounds[3]);
            g.drawImage(Sprite.buildingImages[3], getScreenX() - GameScreen.getViewportX(), getScreenY() - GameScreen.getViewportY(), 0);
            Sprite.restoreClip(g);
            if (GameMenu.stage != 7) {
                return;
            }
            if (this.faction == 0) {
                g.setColor(65280);
            } else if (this.faction == 1) {
                g.setColor(16711680);
            } else {
                Sprite.restoreClip(g);
                return;
            }
            // In stage 7 a ring pulses with a diameter of 0..56 centred on (21, 21), green for
            // faction 0 and red for faction 1; with frameCounter 13, offset is 40 and the ring
            // starts at (+1, +1).
            offset = (int) GameScreen.frameCounter % 8 * 8;
            g.drawArc((getScreenX() - GameScreen.getViewportX()) + 21 - (offset / 2), (getScreenY() - GameScreen.getViewportY()) + 21 - (offset / 2), offset, offset, 0, 360);
        } else if (this.effectState == 2) {
            int x = ((getScreenX() - GameScreen.getViewportX()) + (this.bounds[2] / 2)) - (Sprite.boomImages[1].getWidth() / 2);
            int y = ((getScreenY() - GameScreen.getViewportY()) + (this.bounds[3] / 2)) - (Sprite.boomImages[1].getHeight() / 2);
            g.setClip(x, y, Sprite.boomImages[1].getWidth(), Sprite.boomImages[1].getHeight());
            g.drawImage(Sprite.boomImages[1], x, y, 0);
            this.effectFrames--;
            if (this.effectFrames <= 0) {
                this.effectState = 0;
                this.owner = null;
                removeFromGame();
            }
            Sprite.restoreClip(g);
        } else if (this.health > 0) {
            // Frames sit side by side in a strip, so the strip is shifted left by slot*width and
            // the clip shows only frame i.
            i = Sprite.slotOfAngle(this.angle);
            g.clipRect(getScreenX() - GameScreen.getViewportX(), getScreenY() - GameScreen.getViewportY(), this.bounds[2], this.bounds[3]);
            if (this.actorType == 0 || this.actorType == 1) {
                if (this.actorType != 0) {
                    g.drawImage(Sprite.heroImages[this.actorType], (getScreenX() - GameScreen.getViewportX()) - (i * this.bounds[2]), getScreenY() - GameScreen.getViewportY(), Graphics.TOP | Graphics.LEFT);
                } else if (i < 8) {
                    g.drawImage(Sprite.heroImages[0], (getScreenX() - GameScreen.getViewportX()) - (i * this.bounds[2]), getScreenY() - GameScreen.getViewportY(), Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(Sprite.heroImages[2], (getScreenX() - GameScreen.getViewportX()) - ((i - 8) * this.bounds[2]), getScreenY() - GameScreen.getViewportY(), Graphics.TOP | Graphics.LEFT);
                }
            } else if (this.actorType == 2) {
                g.drawImage(Sprite.buildingImages[5], getScreenX() - GameScreen.getViewportX(), getScreenY() - GameScreen.getViewportY(), Graphics.TOP | Graphics.LEFT);
            }
            // Hit spark drawn at the random offset picked by takeDamage, shown for effectFrames
            // paints.
            if (this.effectState == 1) {
                int ox = (getScreenX() - GameScreen.getViewportX()) + this.effectX;
                int oy = (getScreenY() - GameScreen.getViewportY()) + this.effectY;
                g.setClip(ox, oy, Sprite.boomImages[0].getWidth(), Sprite.boomImages[0].getHeight());
                g.drawImage(Sprite.boomImages[0], ox, oy, 0);
                this.effectFrames--;
                if (this.effectFrames <= 0) {
                    this.effectState = 0;
                }
            }
            Sprite.restoreClip(g);
            if (this.health > 0) {
                Sprite.drawHealthBar(this.health, this.maxHealth, this.faction, getScreenX() - GameScreen.getViewportX(), ((getScreenY() - GameScreen.getViewportY()) - 1) + 0, this.bounds[2] - 1, this.bounds[3] - 1, g);
            }
            // In stages 7 and 8 a small red ring pulses at the centre, diameter 0..14.
            if (GameMenu.stage == 7 || GameMenu.stage == 8) {
                int offset;
                g.setColor(16711680);
                offset = (int) GameScreen.frameCounter % 8 * 2;
                g.drawArc((getScreenX() - GameScreen.getViewportX()) + (this.bounds[2] / 2) - (offset / 2), (getScreenY() - GameScreen.getViewportY()) + (this.bounds[3] / 2) - (offset / 2), offset, offset, 0, 360);
            }
        }
    }

    /**
     * Advances the target's position by its momentum and draws its marker on the small map in
     * radarGraphics. It returns early unless at least 10 ms have passed since the target last moved.
     */
    void interact(Sprite sTarget) {
        int y;
        int x;
        // Type 3 moves and marks targets only in stage 7.
        if (this.actorType == 3 && GameMenu.stage != 7) {
            return;
        }
        if (this.health > 0 || this.actorType == 3) {
            Actor target = (Actor) sTarget;
            // refillAmmo only has an effect on type 0 targets.
            if (this.actorType != 3) {
                target.refillAmmo();
            }
            target.lastUpdate = GameScreen.lastPaintDate;
            // The target moves only once 10 ms of paint time have passed since its last move;
            // stateStart is reused as that move timestamp.
            if (target.lastUpdate.getTime() - target.stateStart.getTime() < 10) {
                return;
            }
            target.fixedX += target.momentum[0];
            target.fixedY += target.momentum[1];
            // Wrapping tests bounds from the previous step, so an edge crossing is folded back one
            // step later; with worldWidth 640 and bounds[0] at 0, fixedX gains 64000.
            if (target.bounds[0] <= 0) {
                target.fixedX += GameScreen.worldWidth * FIXED_POINT_SCALE;
            }
            if (target.bounds[1] <= 0) {
                target.fixedY += GameScreen.worldHeight * FIXED_POINT_SCALE;
            }
            if (target.bounds[0] >= GameScreen.worldWidth) {
                target.fixedX -= GameScreen.worldWidth * FIXED_POINT_SCALE;
            }
            if (target.bounds[1] >= GameScreen.worldHeight) {
                target.fixedY -= GameScreen.worldHeight * FIXED_POINT_SCALE;
            }
            // bounds is always derived from the fixed-point position, never the other way round.
            target.bounds[0] = target.fixedX / FIXED_POINT_SCALE;
            target.bounds[1] = target.fixedY / FIXED_POINT_SCALE;
            target.stateStart = target.lastUpdate;
            if (target.health > 0) {
                GameMenu.updateSprite(target);
            }
            // Radar coordinates are (centre - viewport - 64)/20 + 10, so a centre 264 pixels right
            // of the viewport maps to x 20; state 2 is a 2x2 yellow dot and state 1 a small cross.
            if (target.state == 2) {
                GameScreen.radarGraphics.setColor(16776960);
                GameScreen.radarGraphics.fillRect((((target.getCenterX() - GameScreen.getViewportX()) - 64) / 20) + 10, (((target.getCenterY() - GameScreen.getViewportY()) - 64) / 20) + 10, 2, 2);
            } else if (target.state == 1) {
                GameScreen.radarGraphics.setColor(2293538);
                x = (((target.getCenterX() - GameScreen.getViewportX()) - 64) / 20) + 10;
                y = (((target.getCenterY() - GameScreen.getViewportY()) - 64) / 20) + 10;
                GameScreen.radarGraphics.fillRect(x - 2, y, 6, 2);
                GameScreen.radarGraphics.fillRect(x, y - 2, 2, 6);
            }
            // Type 3 also marks each target with a white dot.
            if (this.actorType == 3) {
                GameScreen.radarGraphics.setColor(16777215);
                GameScreen.radarGraphics.fillArc((((target.getCenterX() - GameScreen.getViewportX()) - 64) / 20) + 10, (((target.getCenterY() - GameScreen.getViewportY()) - 64) / 20) + 10, 4, 4, 0, 386);
            }
        }
    }

    static void handleKey(Actor actor, int keyCode) {
        // Dead actors ignore input, except type 3, which never uses health to gate control.
        if (actor.health <= 0 && actor.actorType != 3) {
            return;
        }
        // Number keys and negative action codes share cases, so AI steering can send action codes
        // through the same path as the player.
        switch (keyCode) {
            case GameCanvas.KEY_NUM8 /*56*/:
            case GameCanvas.ACTION_BACKWARD /*-2*/:
                accelerate(actor, -1);
                break;
            case GameCanvas.KEY_NUM2 /*50*/:
            case GameCanvas.ACTION_FORWARD /*-1*/:
                accelerate(actor, 1);
                break;
            case GameCanvas.KEY_NUM4 /*52*/:
            case GameCanvas.ACTION_TURN_LEFT /*-3*/:
                turn(actor, -1);
                break;
            case GameCanvas.KEY_NUM6 /*54*/:
            case GameCanvas.ACTION_TURN_RIGHT /*-4*/:
                turn(actor, 1);
                break;
            case GameCanvas.KEY_NUM5 /*53*/:
            case GameCanvas.ACTION_FIRE /*-5*/:
                actor.fire();
                break;
            case GameCanvas.KEY_NUM1 /*49*/:
            case GameCanvas.ACTION_NEXT_WEAPON /*-60*/:
                actor.nextWeapon();
                break;
            default:
                break;
        }
    }

    /**
     * Stops the actor at once; the position in fixedX/fixedY is kept.
     */
    void clearMomentum() {
        this.velocity[0] = 0;
        this.velocity[1] = 0;
        this.momentum[0] = 0;
        this.momentum[1] = 0;
    }

    /**
     * A positive direction thrusts along the heading; a negative one brakes.
     */
    static void accelerate(Actor actor, int direction) {
        actor.thrustTime = GameScreen.lastPaintDate;
        // Thrust is limited to one step per 50 ms of paint time.
        if (actor.thrustTime.getTime() - actor.lastThrustTime.getTime() < 50) {
            return;
        }
        actor.lastThrustTime = actor.thrustTime;
        if (direction < 0) {
            actor.brake();
            return;
        }
        // New speed is the current L1 speed plus boostLevel*200, capped at maxSpeed.
        actor.currentSpeed = Math.abs(actor.momentum[0]) + Math.abs(actor.momentum[1]);
        actor.currentSpeed += actor.boostLevel * 2 * FIXED_POINT_SCALE;
        if (actor.currentSpeed > actor.maxSpeed) {
            actor.currentSpeed = actor.maxSpeed;
        }
        // Spreads the speed over direction by its L1 length; with direction (3, -87) and speed
        // 200, momentum becomes (6, -193) after truncation.
        actor.momentum[0] = (actor.direction[0] * actor.currentSpeed) / (Math.abs(actor.direction[0]) + Math.abs(actor.direction[1]));
        actor.momentum[1] = (actor.direction[1] * actor.currentSpeed) / (Math.abs(actor.direction[0]) + Math.abs(actor.direction[1]));
        // Recomputed because truncation leaves the real speed slightly under the target, 199 in
        // the example.
        actor.currentSpeed = Math.abs(actor.momentum[0]) + Math.abs(actor.momentum[1]);
        actor.velocity[0] = actor.momentum[0] / FIXED_POINT_SCALE;
        actor.velocity[1] = actor.momentum[1] / FIXED_POINT_SCALE;
    }

    void brake() {
        // Below an L1 speed of 200 the actor stops dead; otherwise each component loses a third,
        // so 900 becomes 600.
        if (Math.abs(this.momentum[0]) + Math.abs(this.momentum[1]) < 200) {
            clearMomentum();
        }
        this.momentum[0] = this.momentum[0] - (this.momentum[0] / 3);
        this.momentum[1] = this.momentum[1] - (this.momentum[1] / 3);
        this.velocity[0] = this.momentum[0] / FIXED_POINT_SCALE;
        this.velocity[1] = this.momentum[1] / FIXED_POINT_SCALE;
        this.currentSpeed = Math.abs(this.momentum[0]) + Math.abs(this.momentum[1]);
    }

    static void turn(Actor actor, int step) {
        Date now;
        // Turning is throttled by the wall clock, 200 ms per turn, not by paint time.
        if (actor.lastTurnTime == null) {
            actor.lastTurnTime = new Date();
        } else {
            now = new Date();
            if (now.getTime() - actor.lastTurnTime.getTime() < 200) {
                return;
            }
        }
        actor.lastTurnTime = new Date();
        actor.turnCount++;
        // Type 0 moves two slots per press, type 1 and the others one.
        if (actor.actorType == 0) {
            actor.turnCount++;
        }
        int slot = Sprite.slotOfAngle(actor.angle) + step;
        if (actor.actorType == 0) {
            slot += step;
        }
        if (actor.turnCount > 1) {
            actor.turnCount = 0;
        }
        // Wraps the slot into 0..15, so 15+1 becomes 0 and a type 0 at slot 0 turning left goes to
        // 14.
        if (slot > 15) {
            slot -= 16;
        }
        if (slot < 0) {
            slot += 16;
        }
        actor.angle = Sprite.angleOfSlot(slot);
        if (actor.angle > 360) {
            actor.angle -= 360;
        } else if (actor.angle < 0) {
            actor.angle += 360;
        }
        // New unit direction for the slot; the old speed (capped) is then spread along it, so a
        // turn redirects motion without slowing it.
        actor.direction = Sprite.slotVector(slot);
        actor.currentSpeed = Math.abs(actor.momentum[0]) + Math.abs(actor.momentum[1]);
        if (actor.currentSpeed > actor.maxSpeed) {
            actor.currentSpeed = actor.maxSpeed;
        }
        actor.momentum[0] = (actor.direction[0] * actor.currentSpeed) / (Math.abs(actor.direction[0]) + Math.abs(actor.direction[1]));
        actor.momentum[1] = (actor.direction[1] * actor.currentSpeed) / (Math.abs(actor.direction[0]) + Math.abs(actor.direction[1]));
        actor.currentSpeed = Math.abs(actor.momentum[0]) + Math.abs(actor.momentum[1]);
        actor.velocity[0] = actor.momentum[0] / FIXED_POINT_SCALE;
        actor.velocity[1] = actor.momentum[1] / FIXED_POINT_SCALE;
    }

    private void refillAmmo() {
        // Only type 0 regenerates ammo.
        if (this.actorType != 0) {
            return;
        }
        this.regenTime = GameScreen.lastPaintDate;
        // One regen tick per 100 ms of paint time; with rate 9 and maxAmmo 30, an empty pool
        // refills in about 34 ticks.
        if (this.regenTime.getTime() - this.lastRegenTime.getTime() < 100) {
            return;
        }
        this.lastRegenTime = this.regenTime;
        this.ammoFine += 10 * this.ammoRegenRate;
        if (this.ammoFine > 100 * this.maxAmmo) {
            this.ammoFine = this.maxAmmo * 100;
        }
        this.ammo = this.ammoFine / 100;
    }

    void takeDamage(int damage) {
        // Dead actors take no more damage, so a kill is counted once.
        if (this.health > 0) {
            this.health -= damage;
            if (this.health < 0) {
                this.health = 0;
            }
            // A survivor gets a hit spark at a random point whose range is the box size minus the
            // spark size, shown for 5 paints.
            if (this.health > 0) {
                this.effectX = HelpScreen.randomInt(this.bounds[2] - Sprite.boomImages[0].getWidth());
                this.effectY = HelpScreen.randomInt(this.bounds[3] - Sprite.boomImages[0].getHeight());
                this.effectFrames = 5;
                this.effectState = 1;
                return;
            }
            // In stage 9 each destroyed actor of type above 0 lowers the enemy count.
            if (this.actorType > 0 && GameMenu.stage == 9) {
                GameMenu.enemyCount--;
            }
            GameMidlet.playBoom(1);
            this.effectX = this.bounds[2] / 2;
            this.effectY = this.bounds[3] / 2;
            this.effectFrames = 4;
            // Explosion state; paint removes the actor once the 4 frames are shown.
            this.effectState = 2;
        }
    }

    void collide(Sprite target) {
        if (this.health <= 0) {
            return;
        }
        int[] rect1 = new int[]{getScreenX(), getScreenY(), getWidth(), getHeight()};
        int[] rect2 = new int[]{target.getScreenX(), target.getScreenY(), target.getWidth(), target.getHeight()};
        // Only targets in state 3 are checked, and when the rectangles overlap the target's own
        // collide handles the hit.
        if (target.getState() == 3) {
            if (!rectsOverlap(rect1, rect2)) {
                return;
            }
            target.collide(this);
        }
    }

    void fire() {
        // Non-player types skip firing when free heap is under 4000 bytes.
        if (this.actorType != 0 && Runtime.getRuntime().freeMemory() < 4000) {
            return;
        }
        this.fireTime = GameScreen.lastPaintDate;
        // The first call only records the time, then fires without a reload check.
        if (this.lastFireTime == null) {
            this.lastFireTime = GameScreen.lastPaintDate;
        } else if ((this.actorType != 0) & (this.fireTime.getTime() - this.lastFireTime.getTime() < (this.reloadMillis * 5) / GameScreen.framesPerSecond)) {
            return;
        } else {
            if (this.fireTime.getTime() - this.lastFireTime.getTime() < this.reloadMillis) {
                return;
            }
        }
        int x;
        int y;
        // The player fires from both muzzles; each shot is paid for on its own, so the second may
        // fail for lack of ammo.
        if (this.actorType == 0) {
            x = getMuzzlePoints(Sprite.slotOfAngle(this.angle))[0][0] + this.bounds[0];
            y = getMuzzlePoints(Sprite.slotOfAngle(this.angle))[0][1] + this.bounds[1];
            if (this.weapon > 2) {
                if (this.weaponAmmo[this.weapon] > 0) {
                    new Unit(this.game, x, y, Sprite.slotOfAngle(this.angle), this.weapon, this.faction);
                    this.weaponAmmo[this.weapon]--;
                }
            } else {
                // Pool weapons need more ammo than their cost and take it from both ammo and
                // ammoFine; weapon 0 at ammo 5 fires twice and leaves 1.
                if (this.weaponAmmo[this.weapon] < this.ammo) {
                    new Unit(this.game, x, y, Sprite.slotOfAngle(this.angle), this.weapon, this.faction);
                    this.ammo -= this.weaponAmmo[this.weapon];
                    this.ammoFine -= this.weaponAmmo[this.weapon] * 100;
                }
            }
            x = getMuzzlePoints(Sprite.slotOfAngle(this.angle))[1][0] + this.bounds[0];
            y = getMuzzlePoints(Sprite.slotOfAngle(this.angle))[1][1] + this.bounds[1];
            if (this.weapon > 2) {
                if (this.weaponAmmo[this.weapon] > 0) {
                    new Unit(this.game, x, y, Sprite.slotOfAngle(this.angle), this.weapon, this.faction);
                    this.weaponAmmo[this.weapon]--;
                }
            } else {
                if (this.weaponAmmo[this.weapon] < this.ammo) {
                    new Unit(this.game, x, y, Sprite.slotOfAngle(this.angle), this.weapon, this.faction);
                    this.ammo -= this.weaponAmmo[this.weapon];
                    this.ammoFine -= this.weaponAmmo[this.weapon] * 100;
                }
            }
        } else if (this.actorType == 1) {
            x = getMuzzlePoints(Sprite.slotOfAngle(this.angle))[0][0] + this.bounds[0];
            y = getMuzzlePoints(Sprite.slotOfAngle(this.angle))[0][1] + this.bounds[1];
            new Unit(this.game, x, y, Sprite.slotOfAngle(this.angle), 0, this.faction);
            x = getMuzzlePoints(Sprite.slotOfAngle(this.angle))[1][0] + this.bounds[0];
            y = getMuzzlePoints(Sprite.slotOfAngle(this.angle))[1][1] + this.bounds[1];
            new Unit(this.game, x, y, Sprite.slotOfAngle(this.angle), 0, this.faction);
        } else if (this.actorType == 2) {
            // Type 2 fires one shot of kind 1 or 2 from a fixed offset, whatever its heading.
            x = Sprite.muzzleOffsets[2][0][0][0] + this.bounds[0];
            y = Sprite.muzzleOffsets[2][0][0][1] + this.bounds[1];
            new Unit(this.game, x, y, Sprite.slotOfAngle(this.angle), HelpScreen.randomInt(2) + 1, this.faction);
        }
        // The reload timer restarts even when no shot was fired for lack of ammo.
        this.lastFireTime = this.fireTime;
    }

    private void nextWeapon() {
        // Cycles 0..5 with 5 wrapping to 0 and skips empty slots; the cost slots 0..2 are
        // positive, so the search ends within six steps.
        this.weapon += this.weapon == 5 ? -5 : 1;
        while (this.weaponAmmo[this.weapon] <= 0) {
            this.weapon += this.weapon == 5 ? -5 : 1;
        }
    }

    private void setLevel(int actorType) {
        switch (actorType) {
            case 0:
                this.maxHealth = 800;
                this.health = 800;
                this.maxAmmo = 30;
                this.ammo = 30;
                this.ammoRegenRate = 9;
                this.boostLevel = 1;
                this.maxSpeed = 1000;
                this.velocity[0] = 0;
                this.velocity[1] = 0;
                this.ammoCost = 2;
                this.reloadMillis = 1000;
                this.weapon = 0;
                this.angle = HelpScreen.randomInt(4);
                this.direction[0] = this.angle;
                this.direction[1] = -(90 - this.angle);
                break;
            case 1:
                // Type 1 health grows with stage, so stage 8 gives 4+2 = 6.
                this.maxHealth = 4 + GameMenu.stage / 4;
                this.health = 4 + GameMenu.stage / 4;
                this.maxAmmo = 30;
                this.ammo = 30;
                this.ammoRegenRate = 5;
                this.boostLevel = 1;
                this.maxSpeed = 1500;
                this.velocity[0] = 0;
                this.velocity[1] = 0;
                this.ammoCost = 2;
                this.reloadMillis = 4000;
                this.angle = HelpScreen.randomInt(4);
                this.direction[0] = this.angle;
                this.direction[1] = -(90 - this.angle);
                break;
            case 2:
                this.maxHealth = 30;
                this.health = 30;
                this.maxAmmo = 30;
                this.ammo = 30;
                this.ammoRegenRate = 5;
                this.boostLevel = 1;
                this.maxSpeed = 1800;
                this.velocity[0] = 0;
                this.velocity[1] = 0;
                this.ammoCost = 2;
                this.reloadMillis = 2000;
                this.angle = HelpScreen.randomInt(4);
                this.direction[0] = this.angle;
                this.direction[1] = -(90 - this.angle);
                break;
        }
        // Ammo starts full, and momentum is rebuilt from velocity, which is zero here.
        this.ammoFine = this.maxAmmo * 100;
        this.momentum[0] = this.velocity[0] * FIXED_POINT_SCALE;
        this.momentum[1] = this.velocity[1] * FIXED_POINT_SCALE;
    }

    /**
     * muzzleOffsets stores two muzzle points for the first four slots only; slots 4..7 map (x, y)
     * to (w-y, x), 8..11 to (w-x, h-y) and 12..15 to (y, h-x). For type 0 (w=28), a stored (5, 2)
     * in slot 6 becomes (26, 5).
     */
    private int[][] getMuzzlePoints(int slot) {
        int[][] points = new int[2][2];
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                if (slot < 4) {
                    points[i][j] = Sprite.muzzleOffsets[this.actorType][slot][i][j];
                } else if (slot < 8) {
                    points[i][0] = this.bounds[2] - Sprite.muzzleOffsets[this.actorType][slot - 4][i][1];
                    points[i][1] = Sprite.muzzleOffsets[this.actorType][slot - 4][i][0];
                } else if (slot < 12) {
                    points[i][0] = this.bounds[2] - Sprite.muzzleOffsets[this.actorType][slot - 8][i][0];
                    points[i][1] = this.bounds[3] - Sprite.muzzleOffsets[this.actorType][slot - 8][i][1];
                } else {
                    points[i][0] = Sprite.muzzleOffsets[this.actorType][slot - 12][i][1];
                    points[i][1] = this.bounds[3] - Sprite.muzzleOffsets[this.actorType][slot - 12][i][0];
                }
            }
        }
        return points;
    }

    static void aimAt(Actor actor, int targetX, int targetY) {
        if (actor.health <= 0 && actor.actorType != 3) {
            return;
        }
        // Finds the slot that points at the target and compares it with the current heading slot.
        int slot = Sprite.slotOfVector(new int[]{targetX - actor.getCenterX(), targetY - actor.getCenterY()});
        int last = Sprite.slotOfAngle(actor.angle);
        // More than 2 slots off, the actor stops and turns the shorter way (8 slots or fewer)
        // unless randomInt(5) returns 0; from slot 2 toward slot 14 it turns left through 1, 0,
        // 15.
        if (Math.abs(slot - last) > 2) {
            actor.clearMomentum();
            if (slot - last < 0) {
                if (last - slot <= 8) {
                    if (HelpScreen.randomInt(5) > 0) {
                        handleKey(actor, GameCanvas.ACTION_TURN_LEFT);
                    } else {
                        handleKey(actor, GameCanvas.ACTION_TURN_RIGHT);
                    }
                } else if (HelpScreen.randomInt(5) > 0) {
                    handleKey(actor, GameCanvas.ACTION_TURN_RIGHT);
                } else {
                    handleKey(actor, GameCanvas.ACTION_TURN_LEFT);
                }
            } else if (slot - last <= 8) {
                if (HelpScreen.randomInt(5) > 0) {
                    handleKey(actor, GameCanvas.ACTION_TURN_RIGHT);
                } else {
                    handleKey(actor, GameCanvas.ACTION_TURN_LEFT);
                }
            } else if (HelpScreen.randomInt(5) > 0) {
                handleKey(actor, GameCanvas.ACTION_TURN_LEFT);
            } else {
                handleKey(actor, GameCanvas.ACTION_TURN_RIGHT);
            }
        } else if (GameScreen.spriteDistanceTo(actor, targetX, targetY) < 50 && actor.getSpeedSum() > (actor.maxSpeed * 1) / 8) {
            actor.clearMomentum();
        } else if (GameScreen.spriteDistanceTo(actor, targetX, targetY) < 100 && actor.getSpeedSum() > (actor.maxSpeed * 4) / 5) {
            handleKey(actor, GameCanvas.ACTION_BACKWARD);
        } else {
            handleKey(actor, GameCanvas.ACTION_FORWARD);
        }
    }

    /**
     * Turns one step the shorter way toward the target with no thrust and no random choice; it
     * does nothing once the slots match.
     */
    static void faceTarget(Actor actor, int targetX, int targetY) {
        if (actor.health <= 0 && actor.actorType != 3) {
            return;
        }
        int slot = Sprite.slotOfVector(new int[]{targetX - actor.getCenterX(), targetY - actor.getCenterY()});
        int last = Sprite.slotOfAngle(actor.angle);
        if (slot == last) {
            return;
        }
        if (slot - last < 0) {
            if (last - slot <= 8) {
                handleKey(actor, GameCanvas.ACTION_TURN_LEFT);
            } else {
                handleKey(actor, GameCanvas.ACTION_TURN_RIGHT);
            }
        } else if (slot - last <= 8) {
            handleKey(actor, GameCanvas.ACTION_TURN_RIGHT);
        } else {
            handleKey(actor, GameCanvas.ACTION_TURN_LEFT);
        }
    }

    /**
     * Sum of the fixed-point momentum, compared against maxSpeed fractions in aimAt.
     */
    private int getSpeedSum() {
        return Math.abs(this.momentum[0]) + Math.abs(this.momentum[1]);
    }
}
