/*
 * Projectiles: kind 0 is drawn as a green disc, kinds 1 and 2 as lines, kinds 3 to 5 as rocket
 * images, each flying in a straight line from its firing point. The constructor sets size, speed
 * and damage by kind, registers the unit with GameScreen and, for faction 0, plays a firing sound.
 * interact moves the unit in hundredths of a pixel, wraps it at the world edges, and removes it
 * after 5000 ms or once it leaves the viewport. collide damages an overlapping hostile target and
 * removes the projectile, and paint draws it relative to the viewport.
 */
import java.util.Date;

import javax.microedition.lcdui.Graphics;

class Unit
    extends Sprite
{

    int speed;
    int damage;
    /**
     * Positions are kept in hundredths of a pixel: posX is x*100, and bounds[0] is posX/100.
     */
    static int scale = 100;
    int kind;
    int posX;
    int posY;
    int angle;
    int[] direction = new int[2];
    Date spawnTime;
    private int speedFactor = 4;


    Unit(GameScreen game, int x, int y, int angle, int kind, int faction) {
        spawnTime=GameScreen.lastPaintDate;
	this.faction=faction;
        state = 3;
	this.game = game;
        // stateStart holds the time of the last move, which interact uses to pace updates.
        stateStart = GameScreen.lastPaintDate;
        this.kind = kind;
	posX = x*scale;
	posY = y*scale;
        this.angle = angle;
        direction=Sprite.slotVector(this.angle);

        bounds[0] = x;
        bounds[1] = y;

        switch(kind) {

            case 0:
                //plasma ball
		bounds[2]=4;
                bounds[3]=4;
                bounds[4]=1;
		speed=15;
		damage=1;
		GameScreen.addSprite(this,0);
		if (faction==0) GameMidlet.playPlazma(1);
		break;

	    case 1:
		//laser beams
	    case 2:
		// A laser's box spans four pixels along its direction: a component of 90 gives 90*4/90 =
		// 4, and a component of 0 gives 0.
		bounds[2]=Math.abs(direction[0]*speedFactor/90);
                bounds[3]=Math.abs(direction[1]*speedFactor/90);
                bounds[4]=1;
		speed=15;
		// Kind 1 deals 1 damage, kind 2 deals 3.
		damage=1+(kind-1)*2;
		GameScreen.addSprite(this,0);
		if (faction==0) GameMidlet.playLazer(1);
		break;
		
	    case 3:
		//rockets
	    case 4:
	    case 5:
		speed=15;
		// Kind 3 deals 6 damage, kind 4 deals 11 and kind 5 deals 16.
		damage=1+(kind-2)*5;
		bounds[2]=Sprite.rocketImages[kind-3].getWidth();
		bounds[3]=Sprite.rocketImages[kind-3].getHeight();
		// Rockets are centred on the firing point, and posX and posY then follow the shifted
		// corner.
		bounds[0]=x-bounds[2]/2;
		bounds[1]=y-bounds[3]/2;
		bounds[4]=1;
		posX = bounds[0]*scale;
		posY = bounds[1]*scale;
		GameScreen.addSprite(this,0);
		if (faction==0) {
		    switch(kind) {
			case 3:
	    		    GameMidlet.playRocket3(1);
			    break;
			case 4:
			    GameMidlet.playRocket2(1);
			    break;
			case 5:
			    GameMidlet.playRocket1(1);
			    break;
			}
    		    }
			
		break;
        }
    }

    void paint(Graphics g) {
	g.setClip(0,0,GameScreen.gameWidth,GameScreen.gameHeight);
        if (kind==0) {
	    g.setColor(0x00ff00);
	    g.fillArc(getScreenX()-GameScreen.getViewportX(),getScreenY()-GameScreen.getViewportY(),bounds[2],bounds[3],0,360);
	    }
	else if (kind<3) {
	    if (kind==1) g.setColor(0xffff00);
	    else g.setColor(0xddddff);
	    int ax,ay,bx,by;
	    // the line runs along the diagonal of the bounds that matches the angle
	    if ((angle>=5 && angle<=8) || angle>=12) {
		ax=getScreenX()-GameScreen.getViewportX();
		ay=getScreenY()-GameScreen.getViewportY();
		bx=getScreenX()-GameScreen.getViewportX()+bounds[2];
		by=getScreenY()-GameScreen.getViewportY()+bounds[3];
		}
	    else {
		ax=getScreenX()-GameScreen.getViewportX()+bounds[2];
		ay=getScreenY()-GameScreen.getViewportY();
		bx=getScreenX()-GameScreen.getViewportX();
		by=getScreenY()-GameScreen.getViewportY()+bounds[3];
		}
	    // Three lines offset by one pixel make the beam thicker.
	    g.drawLine(ax+1,ay,bx+1,by);
	    g.drawLine(ax,ay+1,bx,by+1);
	    g.drawLine(ax,ay,bx,by);
	    }
	else if (kind<6) {
	    // The clip is saved and restored around the draw, so later sprites keep the shared clip.
	    saveClip(g);
	    g.setClip(getScreenX()-GameScreen.getViewportX(),getScreenY()-GameScreen.getViewportY(),bounds[2],bounds[3]);
	    g.drawImage(Sprite.rocketImages[kind-3],getScreenX()-GameScreen.getViewportX(),getScreenY()-GameScreen.getViewportY(),0);
	    restoreClip(g);
	    }

	}

    void interact(Sprite unit) {
	Unit actor = (Unit) unit;
	actor.lastUpdate=GameScreen.lastPaintDate;
        // Moves at most once per 10 ms; a shorter gap leaves the unit unchanged.
        if (actor.lastUpdate.getTime() - actor.stateStart.getTime() < 10
) {
            return;
        }
	// A projectile lives at most 5000 ms from spawn.
	if (actor.lastUpdate.getTime() - actor.spawnTime.getTime() > 5000) {
	    actor.removeFromGame();
	    return;


	}
	// With a direction component of 90 and speed 15, posX grows by 100*15*90/90 = 1500, which is
	// 15 pixels per move.
	actor.posX+=scale*actor.speed*actor.direction[0]/90;
	actor.posY+=scale*actor.speed*actor.direction[1]/90;
	// wrap around the world edges
	if (actor.bounds[0]<=0) actor.posX+=scale*GameScreen.worldWidth;
	if (actor.bounds[1]<=0) actor.posY+=scale*GameScreen.worldHeight;
	if (actor.bounds[0]>=GameScreen.worldWidth) actor.posX-=scale*GameScreen.worldWidth;
	if (actor.bounds[1]>=GameScreen.worldHeight) actor.posY-=scale*GameScreen.worldHeight;
	// bounds is updated only after the wrap tests, so those tests see the position from before
	// this move.
	actor.bounds[0]=actor.posX/scale;
	actor.bounds[1]=actor.posY/scale;
	actor.stateStart=actor.lastUpdate;
	if (!isOnScreen(actor,GameScreen.getViewport())) actor.removeFromGame();
	
	// Lasers get their box recomputed from the direction after each move.
	if (kind>0 && kind<3) {
	    actor.bounds[2]=Math.abs(actor.direction[0]*actor.speedFactor/90);
            actor.bounds[3]=Math.abs(actor.direction[1]*actor.speedFactor/90);
	    }
    }

    void collide(Sprite actor) {
	// Hits are ignored for the first 100 ms after spawn.
	if (GameScreen.lastPaintDate.getTime()-spawnTime.getTime()<100) return;
	// Only faction pairs marked 1 in hostileMap can hit each other.
	if (Sprite.hostileMap[actor.faction][faction]!=1) return;
	if (actor.health<=0) return;
	if (!Sprite.rectsOverlap(new int[]{getScreenX(),getScreenY(),getWidth(),getHeight()},new int[]{actor.getScreenX(),actor.getScreenY(),actor.getWidth(),actor.getHeight()})) return;
	// A target in state 1 or 2 is treated as an Actor, 5 as a Building and 7 as a Turret; each
	// takes the damage and the projectile is removed. Targets in other states are passed over and
	// the projectile flies on.
	if (actor.getState()==2) {
	    ((Actor) actor).takeDamage(damage);
	    removeFromGame();
	}
	else if (actor.getState()==1) {
	    ((Actor) actor).takeDamage(damage);
	    removeFromGame();
	}
	else if (actor.getState()==5) {
	    ((Building) actor).hit(damage);
	    removeFromGame();
	    }
	else if (actor.getState()==7) {
	    ((Turret) actor).damage(damage);
	    removeFromGame();
	    }
    }

    static boolean isOnScreen(Sprite unit, int[] viewport) {
        // The test uses the full bounds array, so the unit's size counts toward staying on screen.
        return Sprite.intersects(unit, unit.bounds, viewport);
    }

}
