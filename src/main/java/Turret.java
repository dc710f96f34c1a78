/*
 * Models a stationary gun that turns toward a point one direction slot at a time and fires pairs
 * of Unit objects. aimAt picks the shorter way round and calls rotate, while shoot creates two
 * Units at the muzzle offsets for the current slot. rotate and shoot wait out the same cooldown
 * measured from lastFireTime, which only shoot moves forward, and both read
 * GameScreen.lastPaintDate as the clock. paint draws the base, then the gun frame for the current
 * slot pushed back by recoil, then the health bar.
 */
import java.util.Date;

import javax.microedition.lcdui.Graphics;

class Turret extends Sprite {
   
    /**
     * Facing in degrees; after the first rotate it holds a multiple of 23 from Sprite.angleOfSlot.
     */
    private int direction;

    /**
     * Counts turn requests; only every second one moves the gun by a slot.
     */
    private int turnCount = 0;

    /**
     * Milliseconds that must pass after a shot before the next shot or turn.
     */
    private int cooldownMillis = 0;

    /**
     * Facing as a vector with |x| + |y| at about 90, used to push the gun back during recoil.
     */
    private int[] aimVector = new int[2];

    private Date lastFireTime;

    private Date currentTime;

    Sprite target = null;

    /**
     * Paint calls of recoil left; each shot adds 3.
     */
    private int recoil = 0;

    
    Turret(GameScreen game, int x, int y, int type, int faction) {
        this.faction = faction;
        state = 7;
        this.game = game;
        stateStart = GameScreen.lastPaintDate;
        this.type = type;
        maxHealth = 80;
        health = 80;
        direction = HelpScreen.randomInt(4);
        aimVector[0] = direction;
        // Keeps |x| + |y| at 90, so the starting vector points nearly straight up.
        aimVector[1] = -(90 - direction);
        cooldownMillis = 2000;
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = 33;
        this.bounds[3] = 32;
        this.bounds[4] = 0;
        GameScreen.addActiveSprite(this);
    }

    
    void paint(Graphics dest) {
        Sprite.saveClip(dest);
        dest.setClip(0, 0, GameScreen.gameWidth, GameScreen.gameHeight);
        // The base image is clipped to the 33 by 32 turret box.
        dest.clipRect(getScreenX() - GameScreen.getViewportX(),
                getScreenY() - GameScreen.getViewportY(), bounds[2], bounds[3]);
        dest.drawImage(Sprite.buildingImages[4], getScreenX()
                - GameScreen.getViewportX(), getScreenY() - GameScreen.getViewportY(),
                0);
        Sprite.restoreClip(dest);
        if (health > 0) {
            int[] rotatedBounds = new int[4];
            rotatedBounds[0] = bounds[0] + bounds[2] / 2;
            rotatedBounds[1] = bounds[1] + bounds[3] / 2;
            rotatedBounds[2] = 10;
            rotatedBounds[3] = 10;

            // Recoil moves the gun back along aimVector: facing (90, 0) with recoil 3 shifts it 90
            // * 3 / 45 = 6 pixels left, then 4, then 2 on the next paints.
            if (recoil > 0) {
                rotatedBounds[0] = rotatedBounds[0] - aimVector[0]
                        * recoil / 45;
                rotatedBounds[1] = rotatedBounds[1] - aimVector[1]
                        * recoil / 45;
                recoil--;
            }
            int slot = Sprite.slotOfAngle(direction);
            dest.setClip(0, 0, GameScreen.gameWidth, GameScreen.gameHeight);
            // The clip box sits at the center minus the pivot, and the image is shifted further by
            // the frame's source position so only that frame shows.
            dest.clipRect(rotatedBounds[0] - GameScreen.getViewportX()
                    - Sprite.frameData[slot * 6 + 4], rotatedBounds[1] - GameScreen.getViewportY()
                    - Sprite.frameData[slot * 6 + 5], Sprite.frameData[slot * 6 + 2],
                    Sprite.frameData[slot * 6 + 3]);
            // Slots 0 to 7 come from gunImages[0], slots 8 to 15 from gunImages[1].
            if (slot < 8) {
                dest.drawImage(Sprite.gunImages[0], rotatedBounds[0]
                        - GameScreen.getViewportX() - Sprite.frameData[slot * 6 + 4]
                        - Sprite.frameData[slot * 6], rotatedBounds[1]
                        - GameScreen.getViewportY() - Sprite.frameData[slot * 6 + 5]
                        - Sprite.frameData[slot * 6 + 1], 0);
            } else {
                dest.drawImage(Sprite.gunImages[1], rotatedBounds[0]
                        - GameScreen.getViewportX() - Sprite.frameData[slot * 6 + 4]
                        - Sprite.frameData[slot * 6]
                        + Sprite.gunImages[0].getWidth(), rotatedBounds[1]
                        - GameScreen.getViewportY() - Sprite.frameData[slot * 6 + 5]
                        - Sprite.frameData[slot * 6 + 1], 0);
            }
            Sprite.restoreClip(dest);
            if (faction != TYPE_THREE) {
                Sprite.drawHealthBar(health, maxHealth, faction, getScreenX()
                        - GameScreen.getViewportX(), getScreenY()
                        - GameScreen.getViewportY() - 1, bounds[2] - 1, bounds[3] - 1, dest);
            }
        }
    }

    
    void interact(Sprite sprite) {
        stateStart = lastUpdate;
        if (health > 0) {
            GameMenu.updateSprite(this);
        }
        // Same radar formula as Building.interact, but the dot is drawn even when health is zero.
        int mapX = (getCenterX() - GameScreen.getViewportX() - 64)
                / 20 + 10;
        int mapY = (getCenterY() - GameScreen.getViewportY() - 64)
                / 20 + 10;
        GameScreen.radarGraphics.setColor(0xff99bb);
        GameScreen.radarGraphics.fillRect(mapX, mapY, 2, 2);
    }

    private static void rotate(Turret t, int turnDir) {
        t.currentTime = GameScreen.lastPaintDate;
        // The first call starts the cooldown clock and turns at once.
        if (t.lastFireTime == null) {
            t.lastFireTime = GameScreen.lastPaintDate;
        } else {
            if ((t.currentTime.getTime() - t.lastFireTime.getTime()) <
                            t.cooldownMillis) {
                return;
            }
        }
        // turnCount 1 gives a step of turnDir / 2, which is 0 for either sign in integer division;
        // turnCount 2 gives a full step and resets to 0.
        t.turnCount++;
        int slot = Sprite.slotOfAngle(t.direction)
            + turnDir * t.turnCount / 2;
        if (t.turnCount > 1) {
            t.turnCount = 0;
        }
        // Wraps the slot back into 0 to 15.
        if (slot > 15) {
            slot = slot - 16;
        }
        if (slot < 0) {
            slot = slot + 16;
        }
        t.direction = Sprite.angleOfSlot(slot);
        if (slot > 360) {
            slot = slot - 360;
        } else {
            if (slot < 0) {
                slot = slot + 360;
            }
        }
        // aimVector follows the new slot so recoil pushes along the new facing.
        t.aimVector = Sprite.slotVector(slot);
    }

    
    void damage(int amount) {
        // Not clamped, so health can go below zero.
        health = health - amount;
    }

    
    void collide(Sprite sprite) {
        // Both boxes use wrapped screen positions, so sprites on either side of the world edge can
        // still meet.
        int[] myBounds = { getScreenX(), getScreenY(), getWidth(), getHeight() };
        int[] theirBounds = { sprite.getScreenX(), sprite.getScreenY(),
                sprite.getWidth(), sprite.getHeight() };
        // Only sprites in state 3 are tested, and an overlap is passed to that sprite's collide
        // with this turret as the argument.
        if (sprite.getState() == TYPE_THREE) {
            if (!Sprite.rectsOverlap(myBounds, theirBounds)) {
                return; 
            }
            sprite.collide(this); 
        }
    }

    
    void shoot() {
        // Skips firing while less than 1000 bytes of heap are free.
        if (Runtime.getRuntime().freeMemory() < 1000) {return;}
        currentTime = GameScreen.lastPaintDate;
        if (lastFireTime == null) {
            lastFireTime = GameScreen.lastPaintDate;
        } else {
            if ((currentTime.getTime() - lastFireTime.getTime()) <
                            cooldownMillis) {
                return;
            }
        }
        // Sprite.turretMuzzleOffsets holds four values per slot: the x, y offsets of the two muzzle
        // points for that facing.
        int index = Sprite.slotOfAngle(direction);
        // Slot 4, from a direction of 92, reads entries 16 to 19: muzzles at (32, 13) and (31, 16)
        // from the top-left corner.
        int position = index * 4;
        try {
            int posX = Sprite.turretMuzzleOffsets[position] + bounds[0];
            int posY = Sprite.turretMuzzleOffsets[position + 1] + bounds[1];
            new Unit(game, posX, posY,
                    index, TYPE_ONE, faction);
            posX = Sprite.turretMuzzleOffsets[position + 2] + bounds[0];
            posY = Sprite.turretMuzzleOffsets[position + 3] + bounds[1];
            new Unit(game, posX, posY,
                    index, TYPE_ONE, faction);
        } catch (Exception e) {
            e.printStackTrace();
        }
        recoil = recoil + 3;
        lastFireTime = currentTime;
    }

    /**
     * Turns toward (x, y) the shorter way round the 16 slots: from slot 2 to target 14 the gap is
     * 12, more than 8, so it turns by -1 through 1, 0 and 15. Each call is still held back by
     * rotate's cooldown and its every-second-call stepping.
     */
    static void aimAt(Turret turret, int x, int y) {
        int[] vector = new int[2];
        vector[0] = x - turret.getCenterX();
        vector[1] = y - turret.getCenterY();
        int targetAngle = Sprite.slotOfVector(vector);
        int currentAngle = Sprite.slotOfAngle(turret.direction);
        if (targetAngle != currentAngle) {
            if (targetAngle - currentAngle < 0) {
                if (currentAngle - targetAngle <= 8) {
                    rotate(turret, -1);
                } else {
                    rotate(turret, 1);
                }
            } else {
                if (targetAngle - currentAngle <= 8) {
                    rotate(turret, 1);
                } else {
                    rotate(turret, -1);
                }
            }
        }
    }

    /**
     * True only when the slot of the vector toward (x, y) equals the slot the gun now faces.
     */
    boolean isAimedAt(int x, int y) {
        int[] v1 = { x - getCenterX(), y - getCenterY() };
        int angleToTarget = Sprite.slotOfVector(v1);
        int angle = Sprite.slotOfAngle(direction);
        if (angleToTarget == angle) {
            return true;
        }
        return false;
    }

}
