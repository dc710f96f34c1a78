/*
 * Base class for everything drawn on the wrapping game map, holding a five-slot bounds array plus
 * faction, health and state. Its static helpers move world coordinates across the world's edges so
 * they sit near the viewport, test rectangle overlap, convert between degree angles, sixteen
 * direction slots and vectors, draw health bars and keep one saved clip rectangle. It also loads
 * and caches the shared images, so loadGameImages has to run before a subclass paints. Subclasses
 * supply paint and may override interact and collide, which do nothing here.
 */
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

abstract class Sprite {
    /**
     * Holds x, y, width, height and one extra value read by getSpeed; Building stores its
     * direction there and Turret stores 0.
     */
    int[] bounds = new int[5];

    GameScreen game;

    Sprite owner = null;

    Date stateStart;

    Date lastUpdate;

    /**
     * Building sets 5, or 6 once destroyed, and Turret sets 7; Turret.collide reacts only to
     * sprites whose state is 3.
     */
    int state = 0;

    /**
     * isOnScreen returns false while this equals GameScreen.frameCounter.
     */
    long lastFrame = -1;

    int type;

    /**
     * One saved clip rectangle shared by every sprite, so saveClip and restoreClip pairs must not
     * nest.
     */
    private static int[] clipState = new int[4];

    /**
     * Factions run from 0 to 3; they index hostileMap and choose the health bar color.
     */
    int faction = 0;

    int health = 0;

    int maxHealth = 0;

    static final int TYPE_ONE = 1;

    static final int TYPE_TWO = 2;

    static final int TYPE_THREE = 3;

    static final int TYPE_FIVE = 5;

    static final int TYPE_SIX = 6;

    static final int TYPE_SEVEN = 7;

    static final int TYPE_EIGHT = 8;

    static Image[] groundImages;

    /**
     * Set number now held in groundImages; -1 until the first loadLevelImages call.
     */
    private static int currentSet = -1;

    static Image[] heroImages;

    static Image[] buildingImages = null;

    static Image[] gunImages;

    /**
     * Loaded when the class is initialized, unlike the other image arrays, which wait for the load
     * methods.
     */
    static final Image[] rocketImages = {
        HelpScreen.loadImage("/r1.png"), 
        HelpScreen.loadImage("/r2.png"), 
        HelpScreen.loadImage("/r3.png") 
    };

    /**
     * Six ints per direction slot, sixteen slots: source x and y in the gun image strip, frame
     * width and height, then the pivot offset taken off the turret center. Slots 8 to 15 give
     * source x values past the width of gunImages[0], which Turret.paint adds back when it draws
     * gunImages[1].
     */
    static final int[] frameData = { 
        0, 0, 10, 23, 4, 19,
        10, 0, 15, 23, 4, 19,
        26, 0, 22, 21, 5, 16,
        47, 0, 25, 16, 4, 11,
        72, 0, 23, 9, 3, 4,
        95, 0, 23, 16, 4, 4,
        118, 0, 21, 24, 5, 7,
        139, 0, 16, 25, 4, 4,
        155, 0, 9, 23, 4, 3,
        164, 0, 16, 23, 11, 3,
        180, 0, 22, 21, 16, 5,
        202, 0, 25, 16, 20, 4,
        227, 0, 23, 9, 19, 4,
        250, 0, 23, 16, 19, 11,
        273, 0, 21, 22, 15, 16,
        294, 0, 16, 25, 12, 21 
    };

    /**
     * Sixteen slots of four ints each, offsets from the turret's top-left corner, read by
     * Turret.shoot at index slot * 4.
     */
    static final int[] turretMuzzleOffsets = { 
        14, 0, 18, 0, 
        21, 2, 23, 2,
        27, 2, 29, 5, 
        29, 7, 31, 9, 
        32, 13, 31, 16, 
        31, 20, 28, 22, 
        28, 26, 26, 28,
        22, 28, 20, 30,
        17, 30, 14, 31,
        11, 29, 8, 28,
        5, 28, 3, 25,
        4, 23, 2, 21,
        1, 17, 1, 13,
        1, 10, 3, 8,
        2, 5, 5, 2,
        8, 3, 11, 1 
    };

    static Image[] boomImages;

    static final int[][][][] muzzleOffsets = { 
        { 
            { { 5, 5 }, { 22, 5 } },
            { { 7, -1 }, { 25, 7 } },
            { { 14, 5 }, { 24, 14 } },
            { { 18, -1 }, { 25, 19 } } 
        },
        { 
            { { -1, -2 }, { 14, -2 } },
            { { 1, -4 }, { 15, 3 } },
            { { 7, -3 }, { 16, 6 } },
            { { 9, -4 }, { 15, 8 } } 
        }, 
        { 
            { { 18, 18 } }, 
        }, 
    };

    /**
     * hostileMap[a][b] is 1 when faction a is hostile to faction b; only factions 0 and 1 are
     * hostile, to each other.
     */
    static int[][] hostileMap = { 
        { 0, 1, 0, 0 },
        { 1, 0, 0, 0 },
        { 0, 0, 0, 0 },
        { 0, 0, 0, 0 },
    };

    /**
     * This constructor gives a 100 by 100 box with 6 in bounds[4].
     */
    Sprite(GameScreen game, int x, int y) {
        this.game = game;

        bounds[0] = x;

        bounds[1] = y;

        bounds[2] = 100;

        bounds[3] = 100;

        bounds[4] = 6;
    }

    Sprite() {
    }

    abstract void paint(Graphics g);

    
    void interact(Sprite sprite) {
    }

    void collide(Sprite sprite) {
    }

    
    /**
     * The filled part is width * health / maxHealth wide, so width 26 with 12 of 24 health fills
     * 13 pixels, and maxHealth must not be zero. The bar is 3 pixels high at the bottom of the
     * given box, outlined in black over the full width; a faction outside 0 to 3 leaves the fill
     * black.
     */
    static void drawHealthBar(int health, int maxHealth, int faction,
            int x, int y, int width, int height, Graphics graphics) {

        int color = 0;
        switch (faction) {
        case 0:
            color = 0x22FF22;
            break;

        case 1:
            color = 0xFF2222;
            break;

        case 2:
            color = 0xFF22FF;
            break;

        case TYPE_THREE:
            color = 0x666666;
            break;
        }

        int healthWidth = width * health / maxHealth;
        graphics.setColor(color);
        graphics.fillRect(x, y + height - 3, healthWidth, 3);
        graphics.setColor(0);
        graphics.drawRect(x, y + height - 3, width, 3);
    }

    static void saveClip(Graphics graphics) {
        clipState[0] = graphics.getClipX();
        clipState[1] = graphics.getClipY();
        clipState[2] = graphics.getClipWidth();
        clipState[3] = graphics.getClipHeight();
    }

    static void restoreClip(Graphics graphics) {
        graphics
                .setClip(clipState[0], clipState[1], clipState[2],
                        clipState[3]);
    }

    
    static boolean isOnScreen(Sprite sprite, int[] visibleBounds) {
        // A sprite already handled in this frame counts as not visible.
        if (sprite.lastFrame == GameScreen.frameCounter) {
            return false;
        }
        int contentX = visibleBounds[0];
        int contentY = visibleBounds[1];

        while (contentX < 0) {
            contentX += GameScreen.worldWidth;
        }
        while (contentY < 0) {
            contentY += GameScreen.worldHeight;
        }
        while (contentX >= GameScreen.worldWidth / 2) {
            contentX -= GameScreen.worldWidth;
        }
        while (contentY >= GameScreen.worldHeight / 2) {
            contentY -= GameScreen.worldHeight;
        }
        int[] screenBounds = new int[4];
        screenBounds[0] = contentX;
        screenBounds[1] = contentY;
        screenBounds[2] = visibleBounds[2];
        screenBounds[3] = visibleBounds[3];

        // The answer comes from intersects on the sprite's own bounds and visibleBounds.
        return intersects(sprite, sprite.bounds, visibleBounds);
    }

    
    /**
     * Uses the sprite's wrapped screen position with the width and height from spriteBounds; boxes
     * whose edges only touch still count as overlapping.
     */
    static boolean intersects(Sprite sprite, int[] spriteBounds,
            int[] otherBounds) {
        if (sprite.getScreenX() + spriteBounds[2] < otherBounds[0]) {
            return false;
        }
        if (otherBounds[0] + otherBounds[2] < sprite.getScreenX()) {
            return false;
        }
        if (sprite.getScreenY() + spriteBounds[3] < otherBounds[1]) {
            return false;
        }
        if (otherBounds[1] + otherBounds[3] < sprite.getScreenY()) {
            return false;
        }
        return true;
    }

    int getX() {
        return bounds[0];
    }

    int getY() {
        return bounds[1];
    }

    int getWidth() {
        return bounds[2];
    }

    int getHeight() {
        return bounds[3];
    }

    int getSpeed() {
        return bounds[4];
    }

    int getScreenX() {
        return wrapHorizontal(this);
    }

    // Shifts the x coordinate by the world width so it lies near the viewport.
    private static int wrapHorizontal(Sprite sprite) {
        // Example with worldWidth 1000: viewport x at -50 and a sprite at x 980, width 20, gives
        // 1000 >= 950, so x becomes -20 and the sprite shows at the viewport's left. When the
        // viewport runs past the right edge, sprites near x 0 move up by worldWidth instead.
        int base = sprite.bounds[0];
        if ((GameScreen.getViewportX() < 0)
                & (base + sprite.bounds[2] >= GameScreen.worldWidth + GameScreen.getViewportX())) {
            while ((GameScreen.getViewportX() < 0)
                    & (base + sprite.bounds[2] >= GameScreen.worldWidth
                            + GameScreen.getViewportX())) {
                base = base - GameScreen.worldWidth;
            }
        } else {
            if ((GameScreen.getViewportX() + GameScreen.getViewportWidth() >= GameScreen.worldWidth)
                    & (base < GameScreen.getViewportX() + GameScreen.getViewportWidth() - GameScreen.worldWidth)) {
                while ((GameScreen.getViewportX() + GameScreen.getViewportWidth() >= GameScreen.worldWidth)
                        & (base < GameScreen.getViewportX() + GameScreen.getViewportWidth()
                                - GameScreen.worldWidth)) {
                    base = base + GameScreen.worldWidth;
                }
            }
        }
        return base;
    }

    int getScreenY() {
        return wrapVertical(this);
    }

    // Shifts the y coordinate so it lies near the viewport.
    private static int wrapVertical(Sprite sprite) {
        // Same rule as wrapHorizontal, using y, height and worldHeight.
        int base = sprite.bounds[1];
        if ((GameScreen.getViewportY() < 0)
                & (base + sprite.bounds[3] >= GameScreen.worldHeight + GameScreen.getViewportY())) {
            while ((GameScreen.getViewportY() < 0)
                    & (base + sprite.bounds[3] >= GameScreen.worldHeight
                            + GameScreen.getViewportY())) {
                base = base - GameScreen.worldHeight;
            }
        } else {
            if ((GameScreen.getViewportY() + GameScreen.getViewportHeight() >= GameScreen.worldHeight)
                    & (base < GameScreen.getViewportY() + GameScreen.getViewportHeight()
                            - GameScreen.worldHeight)) {
                while ((GameScreen.getViewportY() + GameScreen.getViewportHeight() >= GameScreen.worldHeight)
                        & (base < GameScreen.getViewportY() + GameScreen.getViewportHeight()
                                - GameScreen.worldHeight)) {
                    base = base + GameScreen.worldHeight;
                }
            }
        }
        return base;
    }

   
    /**
     * Rectangles are {x, y, width, height}; edges that only touch count as overlap.
     */
    static boolean rectsOverlap(int[] rectA, int[] rectB) {
        if (rectA[0] + rectA[2] < rectB[0]) {
            return false;
        }
        if (rectB[0] + rectB[2] < rectA[0]) {
            return false;
        }
        if (rectA[1] + rectA[3] < rectB[1]) {
            return false;
        }
        if (rectB[1] + rectB[3] < rectA[1]) {
            return false;
        }
        return true;
    }

    /**
     * Turret sets state to 7 and Building sets it to 5.
     */
    int getState() {
        return state;
    }

    /**
     * Uses the stored world position, not the wrapped screen position.
     */
    int getCenterX() {
        return bounds[0] + bounds[2] / 2;
    }

    int getCenterY() {
        return bounds[1] + bounds[3] / 2;
    }

    void removeFromGame() {
        GameScreen.removeSprite(this);
    }

    // Maps an angle in degrees to one of the direction slots.
    static int slotOfAngle(int a) {
        // Slots are 23 degrees wide: 100 gives slot 4 and 347 gives 15, while angles below 11,
        // angles from 348 up and negative angles all give slot 0.
        if (a >= 11) {
            if (a < 348) {
                return a / 23;
            }
        }
        return 0;
    }

    /**
     * Inverse of slotOfAngle: slot 4 gives 92, which maps back to slot 4, and slot 16 wraps to 0.
     */
    static int angleOfSlot(int slot) {
        if (slot == 16) {
            return 0;
        }
        return slot * 23;
    }

   
    static int[] slotVector(int slot) {
        // h covers the first quadrant with |x| + |y| at about 90, where negative y means up. Slots
        // run clockwise: 0 is (0, -90), 4 is (90, 0), 8 is (0, 90) and 12 is (-90, 0).
        int[][] h = { { 0, 90 }, { 26, 63 }, { 45, 45 }, { 63, 26 } };
        int[] vector = new int[2];
        if (slot < 4) {
            vector[0] = h[slot][0];
            vector[1] = -h[slot][1];
        } else {
            if (slot < 8) {
                vector[0] = h[slot - 4][1];
                vector[1] = h[slot - 4][0];
            } else {
                if (slot < 12) {
                    vector[0] = -h[slot - 8][0];
                    vector[1] = h[slot - 8][1];
                } else {
                    vector[0] = -h[slot - 12][1];
                    vector[1] = -h[slot - 12][0];
                }
            }
        }
        return vector;
    }

    // Note: scales the given vector in place.
    static int slotOfVector(int[] vector) {
        
        if(vector[0] == 0 && vector[1] == 0) return 0;
        // Scaling by 90 over |x| + |y| puts the vector on the same diamond that slotVector uses.
        int length = Math.abs(vector[0]) + Math.abs(vector[1]);
        
        vector[0] *= 90;
        vector[1] *= 90;
        
        vector[0] /= length;
        vector[1] /= length;
        
        
        // The pseudo-angle runs from 0 to 360 clockwise from up and rises with x along each
        // quarter of the diamond. For (-3, -3) the vector scales to (-45, -45), the angle is 360 -
        // 45 = 315, and 315 + 13 = 328 gives slot 14.
        int angle = 0;
        if ((vector[0] >= 0) && (vector[1] <= 0)) {
            angle = vector[0];
        } else {
            if ((vector[0] >= 0) && (vector[1] >= 0)) {
                angle = 180 - vector[0];
            } else {
                if ((vector[0] <= 0) && (vector[1] >= 0)) {
                    angle = 180 - vector[0];
                } else {
                    if ((vector[0] <= 0) && (vector[1] <= 0)) {
                        angle = 360 + vector[0];
                    }
                }
            }
        }
        // Adding 13 centers each slot on its vector: (10, 0) scales to (90, 0), angle 90, and 103
        // / 23 gives slot 4.
        return slotOfAngle(angle + 13);
    }

   
    static void loadLevelImages(int set) {
        // Calling again with the same set keeps the images already loaded.
        if (currentSet == set) {
            return;
        }
        currentSet = set;
        // Only index 0 of the nine slots is filled; set 0 loads /g1.png.
        groundImages = new Image[9];
        for (int i = 0; i < 3; i++) {
            if (i < 1) {
                groundImages[i] = HelpScreen.loadImage("/g" + (set + 1) + ".png");
            }
        }
    }

    static void ensureHeroImages() {
        loadHeroImages();
    }

    static void unloadHeroImages() {
        // The next ensureHeroImages or loadGameImages call that reaches loadHeroImages reads them
        // again.
        heroImages = null;
        System.gc();
    }

    
    private static void loadHeroImages() {
        if (heroImages != null) {
            return;
        }
        // Index 1 holds the enemy image, between the two hero images.
        heroImages = new Image[3];
        heroImages[0] = HelpScreen.loadImage("/hero1.png");
        heroImages[2] = HelpScreen.loadImage("/hero2.png");
        heroImages[1] = HelpScreen.loadImage("/enemy.png");
    }

    static void loadGameImages() {
        // Loads only while buildingImages is null, so later calls do not bring back hero images
        // dropped by unloadHeroImages; ensureHeroImages does that.
        if (buildingImages == null) {
            buildingImages = new Image[8];
            for (int i = 0; i < 8; i++) {
                buildingImages[i] = HelpScreen.loadImage("/builds" + (i + 1) + ".png");

            }
            gunImages = new Image[2];
            gunImages[0] = HelpScreen.loadImage("/gun1.png");
            gunImages[1] = HelpScreen.loadImage("/gun2.png");

            boomImages = new Image[2];
            boomImages[0] = HelpScreen.loadImage("/boom1.png");
            boomImages[1] = HelpScreen.loadImage("/boom2.png");
            loadHeroImages();
        }
    }

    
    static void collectGarbage() {
        System.gc();
        System.gc();
    }
    
    static boolean isPeaceful(int faction, int otherFaction)
    {
        // Both factions must be 0 to 3 to index hostileMap.
        if(hostileMap[faction][otherFaction] == 0) return true;
        return false;
    }
}
