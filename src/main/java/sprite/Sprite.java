package sprite;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * An image drawn at a position. Every change of image, place or visibility adds the area it covers
 * to the bounding area, which nextFrame hands to the canvas to be redrawn.
 */
public class Sprite
{
    protected int m_nX;
    protected int m_nY;
    protected int m_nWidth;
    protected int m_nHeight;
    protected Image m_image;
    protected boolean m_bVisible = true;
    protected Rectangle m_rBounding = new Rectangle();

    public Sprite()
    {
    }

    /**
     * The image must be loaded, since its width and height become the sprite's.
     */
    public void setImage(Image image)
    {
        addToBounding();
        m_image = image;
        m_nWidth = image.getWidth(null);
        m_nHeight = image.getHeight(null);
        addToBounding();
    }

    public void setPosition(int x, int y)
    {
        if(x == m_nX && y == m_nY)
            return;
        addToBounding();
        m_nX = x;
        m_nY = y;
        addToBounding();
    }

    public void show(boolean bVisible)
    {
        if(bVisible != m_bVisible)
        {
            m_bVisible = bVisible;
            addToBounding();
        }
    }

    public boolean visible()
    {
        return m_bVisible;
    }

    public boolean hittest(int x, int y)
    {
        return x >= m_nX && x < m_nX + m_nWidth && y >= m_nY && y < m_nY + m_nHeight;
    }

    public Rectangle getBounding()
    {
        return new Rectangle(m_nX, m_nY, m_nWidth, m_nHeight);
    }

    public void addToBounding()
    {
        grow(m_rBounding, getBounding());
    }

    /**
     * Adds r to the area; an empty area (width 0) becomes r.
     */
    static void grow(Rectangle area, Rectangle r)
    {
        if(area.width == 0)
            area.reshape(r.x, r.y, r.width, r.height);
        else
            area.add(r);
    }

    public void drawSprite(Graphics g)
    {
        if(m_image == null || !m_bVisible)
            return;
        g.drawImage(m_image, m_nX, m_nY, null);
    }

    /**
     * Adds the area changed since the last frame to rBound; true when there was one.
     */
    public boolean nextFrame(int nTime, Rectangle rBound)
    {
        if(m_rBounding.width == 0)
            return false;
        grow(rBound, m_rBounding);
        m_rBounding.reshape(0, 0, 0, 0);
        return true;
    }

    public int getX()
    {
        return m_nX;
    }

    public int getY()
    {
        return m_nY;
    }

    public int getWidth()
    {
        return m_nWidth;
    }

    public int getHeight()
    {
        return m_nHeight;
    }
}
