/*
 * Draws a fixed structure on the wrapping game map, tracks its health and shows a hit or
 * destruction explosion. The constructor sizes it from buildingSizes and registers it as an active
 * sprite. hit lowers health and arms a short explosion, which paint and paintBuilding draw while
 * they count hitTimer down. interact puts a radar dot on the map while the building stands and
 * switches it to state 6 once health is zero.
 */
import javax.microedition.lcdui.Graphics;

class Building extends Sprite {

    /**
     * Frame counter value at the last paintBuilding call; when it equals GameScreen.frameCounter
     * the body has already been drawn this frame.
     */
    private long lastPaintFrame = -1;

    /**
     * 0 means no explosion, 1 a small hit explosion drawn by paintBuilding at hitOffsetX/Y, and 2
     * the destruction explosion drawn centered by paint.
     */
    private int hitState = 0;

    private int hitOffsetX = 0;

    private int hitOffsetY = 0;

    /**
     * Paint calls left before hitState drops back to 0; hit sets it to 5 for a hit and 4 for
     * destruction.
     */
    private int hitTimer = 0;

    /**
     * Four ints per type, of which only the third and fourth (width, height) are read; type 5
     * starts at index 20 and gives 43 by 43.
     */
    static final int[] buildingSizes = { 
        0, 0, 0, 0,
        242, 0, 27, 22, 
        0, 0, 0, 0, 
        43, 0, 43, 42, 
        0, 0, 43, 36,
        87, 0, 43, 43, 
        242, 23, 26, 22
    };
   
    Building(GameScreen game, int x, int y, int direction, int type,
            int faction) {
        this.faction = faction;
        state = 5;
        this.game = game;
        // Rows 0 and 2 of buildingSizes are all zero, so these types become type 1, a 27 by 22
        // building.
        if (type == 0) {
            type = 1;
        }
        if (type == 2) {
            type = 1;
        }
        this.type = type;
        // Health grows with type: type 1 gets (1 + 3) * 6 = 24 and type 6 gets 54.
        maxHealth = (type + 3) * 6;
        health = maxHealth;
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = buildingSizes[type * 4 + 2];
        bounds[3] = buildingSizes[type * 4 + 3];
        // bounds[4] is the value Sprite.getSpeed returns.
        bounds[4] = direction;
        GameScreen.addActiveSprite(this);
    }

   
    void paint(Graphics graphics) {
        graphics.setClip(0, 0, GameScreen.gameWidth, GameScreen.gameHeight);
        paintBuilding(this, graphics);

        // Faction 3 gets no health bar; drawHealthBar puts the bar along the bottom edge of the
        // box.
        if (faction != TYPE_THREE) {
            if (health > 0) {
                Sprite.drawHealthBar(health, maxHealth, faction,
                        getScreenX() - GameScreen.getViewportX(),
                        getScreenY() - GameScreen.getViewportY() - 1,
                        bounds[2] - 1, bounds[3] - 1, graphics);
            }
        }
        if (hitState == 2) {
            saveClip(graphics);
            int x = getScreenX() - GameScreen.getViewportX() + bounds[2]
                    / 2 - boomImages[1].getWidth() / 2;
            int y = getScreenY() - GameScreen.getViewportY() + bounds[3]
                    / 2 - boomImages[1].getHeight() / 2;
            graphics.setClip(x, y, boomImages[1].getWidth(),
                    boomImages[1].getHeight());
            graphics.drawImage(boomImages[1], x, y, 0);
            // Here hitTimer drops on every paint call, without the once-per-frame guard that
            // paintBuilding uses.
            hitTimer--;
            if (hitTimer <= 0) {
                hitState = 0;
            }
            restoreClip(graphics);
        }
    }

    
    private static void paintBuilding(Building building, Graphics dest) {
        if (building.lastPaintFrame == GameScreen.frameCounter) {
            return;
        }
        building.lastPaintFrame = GameScreen.frameCounter;


        saveClip(dest);
        dest.clipRect(building.getScreenX() - GameScreen.getViewportX(),
                building.getScreenY() - GameScreen.getViewportY(),
                building.bounds[2], building.bounds[3]);
        // Maps type to a buildingImages index: type 1 uses image 6, type 3 uses 1, type 4 uses 0,
        // type 5 uses 2 and type 6 uses 7.
        int[] imageMap = { 0, 6, 0, 1, 0, 2, 7 };
        if (building.health > 0) {
            dest
                    .drawImage(buildingImages[imageMap[building.type]],
                            building.getScreenX() - GameScreen.getViewportX(),
                            building.getScreenY() - GameScreen.getViewportY(), 0);
        }
        if (building.hitState == 1) {
            int x = building.getScreenX() - GameScreen.getViewportX()
                    + building.hitOffsetX;
            int y = building.getScreenY() - GameScreen.getViewportY()
                    + building.hitOffsetY;
            // setClip replaces the building's clip so the whole explosion image shows; restoreClip
            // below returns to the clip saved on entry.
            dest.setClip(x, y, boomImages[0].getWidth(),
                    boomImages[0].getHeight());
            dest.drawImage(boomImages[0], x, y, 0);
            building.hitTimer--;
            if (building.hitTimer <= 0) {
                building.hitState = 0;
            }
        }
        restoreClip(dest);
    }

    
    void interact(Sprite sprite) {
        if (health <= 0) {
            state = 6;
            return;
        }
        // Radar position is the screen offset minus 64, one dot per 20 pixels, plus 10: a center
        // 264 pixels right of the viewport gives (264 - 64) / 20 + 10 = 20.
        int mapX = (getCenterX() - GameScreen.getViewportX() - 64)
                / 20 + 10;
        int mapY = (getCenterY() - GameScreen.getViewportY() - 64)
                / 20 + 10;
        GameScreen.radarGraphics.setColor(0x99ffbb); 
        GameScreen.radarGraphics.fillRect(mapX, mapY, 2, 2);
    }

    
    /**
     * A building already at zero health ignores further hits.
     */
    void hit(int power) {
        if (health > 0) {
            health = health - power;
            if (health < 0) {
                health = 0;
            }
            if (health > 0) {
                // The room left after the explosion image's size is the limit passed to randomInt,
                // keeping the small explosion over the building.
                hitOffsetX = HelpScreen.randomInt(bounds[2]
                        - boomImages[0].getWidth());
                hitOffsetY = HelpScreen.randomInt(bounds[3]
                        - boomImages[0].getHeight());
                hitTimer = 5;
                hitState = 1;
            } else {
                // In stage 9 each destroyed building lowers GameMenu.enemyCount.
                if (GameMenu.stage == 9) {
                    GameMenu.enemyCount--;
                }
                GameMidlet.playBoom(1);
                // These center offsets are not read for hitState 2; paint works out the center
                // itself.
                hitOffsetX = bounds[2] / 2;
                hitOffsetY = bounds[3] / 2;
                hitTimer = 4;
                hitState = 2;
            }
        }
    }
}
