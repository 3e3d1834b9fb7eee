/*
 * Adds velocity to a clamped sprite, using fixed point with four fractional bits. m_nXLarge,
 * m_nYLarge, m_dX and m_dY are in sixteenths of a pixel, and the pixel position is the large value
 * shifted right by 4. Each frame adds the velocity. Leaving a side or the top reflects the object
 * and sets it back to the edge, while passing the bottom kills it.
 */
package veldeto;

import java.awt.Image;
import java.awt.Rectangle;

abstract class MoveObject extends KnockObject
{
    protected int m_dX;
    protected int m_dY;

    protected int m_nXLarge;
    protected int m_nYLarge;

    /**
     * Takes sixteenths, unlike KnockObject.setX; a wall bounce here also plays the hit sound,
     * which setXY does not.
     */
    public void setX(int x)
    {
        m_nXLarge = x;
        x = m_nXLarge >> 4;
        if(x > maxX)
        {
            x = maxX;
            m_nXLarge = x << 4;
            invertDX();
            canvas.playHit();
        }
        else
        if(x < minX)
        {
            x = minX;
            m_nXLarge = x << 4;
            invertDX();
            canvas.playHit();
        }
        setPosition(x, m_nY);
    }

    public void setDX(int dX)
    {
        m_dX = dX;
    }

    public void invertDX()
    {
        m_dX = -m_dX;
    }


    public MoveObject(KnockEmOutCanvas canvas, Image image, int x, int y, int dX, int dY)
    {
        super(canvas, image, x, y);
        // Constructor velocities are in whole pixels and are converted to sixteenths.
        m_dX = dX << 4;
        m_dY = dY << 4;
        m_nXLarge = m_nX << 4;
        m_nYLarge = m_nY << 4;
    }

    public void die()
    {
        m_dX = 0;
        m_dY = 0;
        super.die();
    }

    public boolean nextFrame(int nTime, Rectangle rBound)
    {
        setXY(m_nXLarge + m_dX, m_nYLarge + m_dY);
        return super.nextFrame(nTime, rBound);
    }

    public void setXY(int x, int y)
    {
        m_nXLarge = x;
        m_nYLarge = y;
        
        x = m_nXLarge >> 4;
        y = m_nYLarge >> 4;
        
        if(x > maxX) {
            x = maxX;
            m_nXLarge = x << 4;
            invertDX();
        } else if(x < minX) {
            x = minX;
            m_nXLarge = x << 4;
            invertDX();
        }
        
        if(y > maxY) {
            // Falling past the bottom hides the object and zeroes its velocity; the position is
            // still set below the bound.
            die();
        } else if(y < minY) {
            y = minY;
            m_nYLarge = y << 4;
            invertDY();
        }
        setPosition(x, y);
    }

    public void setY(int y)
    {
        m_nYLarge = y;
        y = m_nYLarge >> 4;
        if(y > maxY)
            die();
        else
        if(y < minY)
        {
            y = minY;
            m_nYLarge = y << 4;
            invertDY();
        }
        setPosition(m_nX, y);
    }

    public void setDXDY(int dX, int dY)
    {
        m_dX = dX;
        m_dY = dY;
    }

    public void setDY(int dY)
    {
        m_dY = dY;
    }

    public void invertDXDY()
    {
        m_dX = -m_dX;
        m_dY = -m_dY;
    }

    public void invertDY()
    {
        m_dY = -m_dY;
    }

    public int getXVel() {
        return m_dX;
    }

    public int getYVel() {
        return m_dY;
    }
}
