/*
 * Drives a ball that rides on the paddle until launched, then moves in sixteenth-pixel steps and
 * bounces off the paddle and blocks. Whenever a new direction is chosen, setBallDX rebuilds the
 * velocity from a horizontal pixel speed so that the ball keeps its overall speed m_nSpeed.
 * handleCollisions probes the canvas blocks at the edge the ball is moving toward and flips the
 * matching velocity component. A history of bounce states detects repeating paths and breaks them
 * with a random angle. A second constructor spawns a child ball from an existing one and copies
 * its speed.
 */
package veldeto;

import java.awt.Image;
import java.awt.Rectangle;
import java.util.Vector;

public class Ball extends MoveObject {
    protected int m_nSpeed, m_nStartSpeed;

    protected PaddleObject m_paddle;

    /**
     * m_bSticky makes the paddle catch the ball. m_bTrapped is passed to every block test and
     * switches off loop detection; a paddle touch clears it.
     */
    protected boolean m_bLaunched, m_bKillAll, m_bSticky, m_bTrapped;

    protected Image m_imgBalls[];

    protected KnockEmOutCanvas m_canvas;

    /**
     * Offset of the ball from the paddle's top-left corner while it is not launched: centered one
     * ball height above the paddle, or wherever it was caught.
     */
    protected int posX, posY;

    /**
     * Horizontal pixel speed the paddle gave a caught ball; launch uses it when glue is on.
     */
    protected int m_nReleaseDX;

    /**
     * Counts paddle touches; every 14th touch raises m_nSpeed by one, up to 12.
     */
    protected int m_nLifeTime;

    /**
     * BallPoint states recorded since the last paddle touch or launch.
     */
    protected Vector m_vBounces;

    public Ball(KnockEmOutCanvas canvas, PaddleObject paddle, Image[] imgBalls, int level) {
        super(canvas, imgBalls[0], paddle.getX()+paddle.getWidth()/2, paddle.getY()-12, 0, 0);
        m_bLaunched = false;
        m_bSticky = false;
        m_bTrapped = false;
        m_bKillAll = false;
        m_nStartSpeed = 3;
        posX = 0;
        posY = 0;
        m_nLifeTime = 0;
        m_canvas = canvas;
        m_paddle = paddle;
        m_imgBalls = imgBalls;
        // Speed is in whole pixels per frame, e.g. level 3 gives 4+1 = 5.
        m_nSpeed = 4+level/2;
        m_nLifeTime = 0;
        posX = (m_paddle.getWidth() - m_nWidth)/2;
        posY = -m_nHeight;
        m_nReleaseDX = 0;

        m_vBounces = new Vector(10);
    }

    public void launch() {
        // Both branches launch upward: a free ball leaves at 3 pixels sideways, a caught one at
        // the angle stored when it landed.
        if (!m_bSticky)
            setBallDX(m_nStartSpeed, true);
        else
            setBallDX(m_nReleaseDX, true);
        m_bLaunched = true;
        m_vBounces.removeAllElements();
    }

    public void setGlue(boolean enable) {
        m_bSticky = enable;
    }

    public boolean trapped() {
        return m_bTrapped;
    }

    public Ball(KnockEmOutCanvas canvas, PaddleObject paddle, Image[] imgBalls, Ball parent, int nType) {
        super(canvas, imgBalls[0], parent.getX(), parent.getY(), 0, 0);
        m_bLaunched = false;
        m_bSticky = false;
        m_bTrapped = false;
        m_bKillAll = false;
        m_bTrapped = false;
        m_nStartSpeed = 3;
        posX = 0;
        posY = 0;
        m_nLifeTime = 0;
        m_canvas = canvas;
        m_paddle = paddle;
        m_imgBalls = imgBalls;
        m_nSpeed = parent.getSpeed();
        posX = (m_paddle.getWidth() - m_nWidth)/2;
        posY = -m_nHeight;
        m_nReleaseDX = 0;
        // parent.getXVel() is in sixteenths, so >>5 takes half the parent's pixel speed and >>3
        // twice it, e.g. 48 (3 px) gives 1 or 6; the child keeps the parent's vertical direction.
        if(nType==1) {
            setBallDX(parent.getXVel() >> 5, parent.getYVel() < 0);
        } else {
            setBallDX(parent.getXVel() >> 3, parent.getYVel() < 0);
        }
        m_nLifeTime = 0;
        m_bLaunched = true;

        m_vBounces = new Vector(10);
    }

    public boolean isLaunched() {
        return m_bLaunched;
    }

    public void setTrapped(boolean trapped) {
        m_bTrapped = trapped;
    }

    public void setKiller(boolean enable) {
        m_bKillAll = enable;
        if(m_bKillAll)
            change(m_imgBalls[1]);
        else
            change(m_imgBalls[0]);
    }

    private boolean handleCollisions() {
        boolean bHit = false;
        // Only a falling or still ball can touch the paddle or the top of a block; a rising ball
        // tests the block above its top-center point.
        if(m_dY>=0) {
            if(m_paddle.collision(this)) {
                m_bTrapped = false;
                m_nLifeTime++;
                if(m_nLifeTime >= 14 && m_nSpeed < 12) {
                    m_nLifeTime = 0;
                    m_nSpeed++;
                }
                if(!m_bSticky) {
                    // The paddle picks the new horizontal pixel speed from where the ball's center
                    // struck and from its current pixel dX; the ball always leaves upward.
                    setBallDX(m_paddle.hit(m_nX+m_nWidth/2, m_dX>>4, m_nSpeed), true);
                } else {
                    m_bLaunched = false;
                    posY = -m_nHeight;
                    posX = m_nX - m_paddle.getX();
                    int nPadWidth = m_paddle.getWidth();
                    // A ball caught more than its own width outside the paddle is moved to the
                    // paddle's left edge and released as if it had hit the center.
                    if(posX < -m_nWidth || posX > nPadWidth) {
                        posX = 0;
                        m_nReleaseDX = m_paddle.hit(m_paddle.getX()+(nPadWidth/2), m_dX>>4, m_nSpeed);
                    } else {
                        m_nReleaseDX = m_paddle.hit(m_nX+m_nWidth/2, m_dX>>4, m_nSpeed);
                    }
                    // Zero velocity keeps the ball on the paddle, because MoveObject.nextFrame
                    // still adds the velocity each frame.
                    m_dX = m_dY = 0;
                }
                bHit = true;
                m_vBounces.removeAllElements();
            } else if (m_canvas.hitBlock(m_nX+m_nWidth/2, m_nY+m_nHeight, m_bKillAll, Block.TOPBREAK, trapped())) {
                invertDY();
                bHit = true;
            }
        } else {
           if(m_canvas.hitBlock(m_nX+m_nWidth/2, m_nY, m_bKillAll, Block.BOTTOMBREAK, trapped())) {
                invertDY();
                bHit = true;
            }
        }

        // The side test uses the leading edge; a ball with dX 0 probes its right edge.
        if(m_dX<0) {
            if(m_canvas.hitBlock(m_nX, m_nY+m_nHeight/2, m_bKillAll, Block.SIDEBREAK, trapped())) {
                invertDX();
                bHit = true;
            }
        } else {
            if(m_canvas.hitBlock(m_nX+m_nWidth, m_nY+m_nHeight/2, m_bKillAll, Block.SIDEBREAK, trapped())) {
                invertDX();
                bHit = true;
            }
        }

        // A state that equals an earlier recorded bounce means the ball is repeating a path. The
        // history is cleared and the ball is sent upward at a random angle instead of recording
        // the state.
        if(bHit && !m_bTrapped) {
            BallPoint bp = new BallPoint(m_nX, m_nY, m_dX, m_dY);
            for(int i=0; i < m_vBounces.size(); i++){
                if(bp.equals(m_vBounces.elementAt(i))) {
                    m_vBounces.removeAllElements();
                    bp = null;
                    setRandomDX(true);
                    break;
                }
            }
            if(bp != null)
                m_vBounces.addElement(bp);
        }

        return bHit;
    }

    public boolean nextFrame(int nTime, Rectangle rBound) {
        if(visible()) {
            if(!m_bLaunched){
                // setXY takes sixteenths, hence the shift by 4.
                setXY((m_paddle.getX()+posX) << 4, (m_paddle.getY()+posY) << 4);
            } else {
                //split speed between the two
                //ensure there cannot be tunnelling outside the block
                int dx = m_dX/2;
                int dy = m_dY/2;

                setX(m_nXLarge + dx);
                setY(m_nYLarge + dy);
                if(!handleCollisions()) {
                    // The second half uses m_dX - dx so odd velocities lose nothing, e.g. -47
                    // moves -23 then -24. It runs only when the first half hit nothing, since a
                    // hit has already changed the velocity.
                    dx = m_dX - dx;
                    dy = m_dY - dy;
                    setX(m_nXLarge + dx);
                    setY(m_nYLarge + dy);
                    handleCollisions();
                }
            }
        }
        // MoveObject.nextFrame then adds one more full velocity step through setXY.
        return super.nextFrame(nTime, rBound);
    }

    private final void setRandomDX(boolean invertDY) {
        // m_nSpeed/2 is integer division. At speed 5 the factor is 2, and truncation toward zero
        // leaves dx in -1..1 apart from the extreme draws.
        int dx = (int)((m_nSpeed/2)*(2.0*Math.random()-1.0));
        setBallDX(dx, invertDY);
    }


    /**
     * a is in whole pixels sideways. Example at speed 5 with a=3: nSub=16, so dY=16*4=64 and dX=48
     * sixteenths. When dY would be under 10, as for a=6 where nSub clamps to 0, dY is pinned at 10
     * and dX is solved from the full speed in sixteenths: sqrt(80*80-100) ≈ 79, with the sign of
     * a.
     */
    public void setBallDX(int a, boolean invertDY) {
        //
        //solve for the new dy so that a^2 + dy^2 = m_nSpeed^2
        //where a,m_nSpeed are in pixels not integerized
        //
        int nSub = (m_nSpeed*m_nSpeed) - (a*a);
        if(nSub < 0)
            nSub = 0;
        m_dY = (int)(16*(Math.sqrt(nSub)));
        if(m_dY < 10) {
            m_dY = 10;
            nSub = (m_nSpeed<<4)*(m_nSpeed<<4) - (m_dY*m_dY);
            if(nSub < 0)
                nSub = 0;
            m_dX = (int)Math.sqrt(nSub);
            if(a<0)
                m_dX = -m_dX;
        } else {
            m_dX = a<<4;
        }
        if(invertDY)
            m_dY = -m_dY;
    }

    public int getSpeed() {
        return m_nSpeed;
    }
}
