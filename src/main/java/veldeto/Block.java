/*
 * Implements a breakable block that takes a set number of hits before it hides, reacts only to the
 * hit directions in its type bitmask, wobbles by a pixel on a timed cycle and animates through its
 * image array. hit decides whether a direction counts and plays a sound, die spends hit points,
 * and nextFrame drives the wobble and the frame animation.
 */
package veldeto;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

public class Block extends KnockObject {

    public static final int NOBREAK = 0;
    public static final int TOPBREAK = 2;
    public static final int BOTTOMBREAK = 4;
    public static final int SIDEBREAK = 8;
    public static final int BULLETBREAK = 16;
    public static final int POWERUP = 32;
    /**
     * NORMAL accepts every direction and bullets, but it does not include the POWERUP flag.
     */
    public static final int NORMAL = TOPBREAK | SIDEBREAK | BOTTOMBREAK | BULLETBREAK;

    private int m_nType = NORMAL;

    private int hitPoints;

    private Image []frames;
    private int frame;
    private int direction;

    private int offsetX, offsetY;
    private int moveState;


    /**
     * Hides the block at once, whatever its hit points; returns false only if hitPoints is
     * negative.
     */
    public boolean kill()
    {
        super.die();
        if(hitPoints < 0)
            return false;
        return true;
    }

    /**
     * The wobble offset is applied only while drawing and undone afterwards, so the logical
     * position used for collisions stays fixed.
     */
    public void drawSprite(Graphics g) {
        m_nX += offsetX;
        m_nY += offsetY;
        super.drawSprite(g);
        m_nX -= offsetX;
        m_nY -= offsetY;
    }

    public Block(KnockEmOutCanvas canvas, Image[] images, int x, int y, int level, int nType) {
        super(canvas, images[0], x, y);
        hitPoints = level;
        m_nType = nType;
        frame = 0;
        frames = images;
        direction = 1;
        hitPoints = level;

        // Math.random()*3-1 lies in [-1,2) and the cast truncates toward zero, so an offset starts
        // at 0 or 1, and at -1 only for an exact 0.0 draw.
        offsetX = (int)(Math.random()*3 -1);
        offsetY = (int)(Math.random()*3 -1);
        moveState = (int)(Math.random()*8);
    }

    public void die() {
        // A block built with level n takes n+1 counted hits. Each hit before hitPoints reaches 0
        // only decrements it, and frames 12 and 13 step to the next image.
        if(hitPoints==0) {
            super.die();
        } else {
            if(frame == 12 || frame == 13) {
                setFrame(frame+1);
            }
            hitPoints--;
        }
    }

    /**
     * Returns true when the block is no longer visible, even if type matched none of its flags.
     */
    public boolean hit(int type) {
        if((type & m_nType) != 0) {
            die();
            if(this.visible()) {
                canvas.playTouch();
            } else {
                canvas.playHit();
            }
        }
        if(this.visible())
            return false;
        return true;
    }

    public void setFrame(int f) {
        frame = f;
        m_image = frames[f];
        addToBounding();
    }

    public boolean nextFrame(int nTime, Rectangle rBound) {
        // Every third tick the state machine moves the offset by one pixel. States 0-3 trace a
        // square through x and y in 0..1; states 4-7 trace one through x in -1..0 and y in 0..1.
        // Each square returns to its own start.
        if(nTime % 3 == 0) {
            switch(moveState) {
                case 0:
                    offsetX++;
                    if(offsetX >= 1)
                        moveState++;
                    break;
                case 1:
                    offsetY++;
                    if(offsetY >= 1)
                        moveState++;
                    break;
                case 2:
                    offsetX--;
                    if(offsetX <= 0)
                        moveState++;
                    break;
                case 3:
                    offsetY--;
                    if(offsetY <= 0)
                        moveState = 0;
                    break;
                case 4:
                    offsetX--;
                    if(offsetX <= -1)
                        moveState++;
                    break;
                case 5:
                    offsetY++;
                    if(offsetY >= 1)
                        moveState++;
                    break;

                case 6:
                    offsetX++;
                    if(offsetX >= 0)
                        moveState++;
                    break;
                case 7:
                    offsetY--;
                    if(offsetY <= 0)
                        moveState = 4;
                    break;
                default:
                    moveState = 0;
                    break;
            }
            addToBounding();
        }
        if(nTime%2 == 0 ) {
            // Frames 8-11 ping-pong every second tick. At each end that tick only flips direction,
            // so the end frames stay on screen for two steps.
            if(frame >= 8 && frame <= 11) {
                if(direction == 1 && frame == 11) {
                    direction = -1;
                } else if(direction == -1 && frame == 8) {
                    direction = 1;
                } else {
                    setFrame(frame + direction);
                }
            }
        }
        return super.nextFrame(nTime, rBound);
    }

    public boolean isPowerBlock() {
        if((m_nType & POWERUP) == 0)
            return false;
        else
            return true;
    }
}
