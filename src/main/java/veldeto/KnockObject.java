/*
 * Base sprite that keeps its position inside the canvas. The bounds run from 0 to the canvas width
 * and from the canvas top to its height, each less the image size so that the whole image stays
 * inside. Every setter clamps pixel coordinates to these bounds.
 */
package veldeto;

import java.awt.Image;

import sprite.Sprite;

abstract class KnockObject extends Sprite
{
    protected int minX;
    protected int maxX;
    protected int minY;
    protected int maxY;
    KnockEmOutCanvas canvas;

    public void setX(int x)
    {
        if(x > maxX)
            x = maxX;
        else
        if(x < minX)
            x = minX;
        setPosition(x, m_nY);
    }

    public KnockObject(KnockEmOutCanvas canvas, Image image, int x, int y)
    {
        // setImage must come first, because the bounds use the image's width and height.
        setImage(image);
        this.canvas = canvas;
        setPosition(x, y);
        minX = 0;
        maxX = this.canvas.getWidth() - m_nWidth;
        minY = canvas.getTop();
        maxY = this.canvas.getHeight() - m_nHeight;
    }

    public void die()
    {
        show(false);
    }

    public void change(Image image)
    {
        // A new image may differ in size, so the bounds are recomputed.
        setImage(image);
        minX = 0;
        maxX = canvas.getWidth() - m_nWidth;
        minY = canvas.getTop();
        maxY = canvas.getHeight() - m_nHeight;
    }

    public void setXY(int x, int y)
    {
        if(x > maxX)
            x = maxX;
        else
        if(x < minX)
            x = minX;
        if(y > maxY)
            y = maxY;
        else
        if(y < minY)
            y = minY;
        setPosition(x, y);
    }

    public boolean hittest(int x, int y)
    {
        // Hidden objects never report a hit.
        if(visible() && super.hittest(x, y))
            return true;
        else
            return false;
    }

    public void setY(int y)
    {
        if(y > maxY)
            y = maxY;
        else
        if(y < minY)
            y = minY;
        setPosition(m_nX, y);
    }
}
