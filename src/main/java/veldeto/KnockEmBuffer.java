/*
 * Keeps an off-screen image the size of the background, centered inside the canvas, onto which
 * permanent images and text are drawn. Each drawing call paints into the buffer in buffer
 * coordinates. It then reports the touched rectangle through changed, shifted by the border
 * offsets into canvas coordinates. initBuffer must run first: it sizes the buffer and, through
 * clearBackground, creates the shared Graphics and the font metrics that the string measuring
 * methods rely on.
 */
package veldeto;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

import sprite.GameCanvas;

abstract class KnockEmBuffer extends GameCanvas {

    FontMetrics fontMetrics;
    Graphics bufferGraphics;
    Image bufferImage;
    Image backgroundImage;
    Font font = new Font("Sans Serif", Font.BOLD, 12);
    protected int width;
    protected int height;
    /**
     * Left and top offsets that center the buffer in the component: half the difference between
     * the component size and the background size.
     */
    protected int borderW;
    protected int borderH;

    protected int currentFrame = 0;

    /**
     * Reused rectangles for dirty regions, so the drawing calls do not allocate.
     */
    protected Rectangle m_rTemp1 = new Rectangle();
    protected Rectangle m_rTemp2 = new Rectangle();

    public Color textColor = new Color(0,51,51);

    protected void initBuffer(Image backgroundImage) {
        this.backgroundImage = backgroundImage;
        width = this.backgroundImage.getWidth(null);
        height = this.backgroundImage.getHeight(null);
        // size() is the component's current size; if the component has no size yet, the borders
        // come out negative.
        Dimension d = size();
        borderW = (d.width - width)/2;
        borderH = (d.height - height)/2;
        bufferImage = createImage(width, height);
        clearBackground();
    }

    public void drawPermanentImage(Image image, int x, int y, int w, int h)
    {
        Graphics backGraphics = getBackGraphics();
        backGraphics.drawImage(image, x, y, w, h, this);
        m_rTemp2.reshape(x + borderW, y + borderH, w, h);
        changed(m_rTemp2);
    }

    public int getStringHeight()
    {
        return fontMetrics.getHeight();
    }

    public String getResourceString(int id)
    {
        return m_strStrings[id];
    }

    public KnockEmBuffer()
    {
    }

    public int getStringWidth(String s)
    {
        return fontMetrics.stringWidth(s);
    }

    public int getStringAscent()
    {
        return fontMetrics.getAscent();
    }

    public void drawPermanentString(String s, int x, int y, Color outline, Color inside) {
        Graphics backGraphics = getBackGraphics();
        if(backGraphics == null)
            return;
        backGraphics.setColor(outline);
        // Six one-pixel-offset copies in the outline color, with the inside color drawn on top,
        // give bordered text. The dirty rectangle grows by one pixel on each side to cover them.
        backGraphics.drawString(s, x-1, y-1);
        backGraphics.drawString(s, x+1, y-1);
        backGraphics.drawString(s, x, y-1);
        backGraphics.drawString(s, x+1, y+1);
        backGraphics.drawString(s, x-1, y+1);
        backGraphics.drawString(s, x, y+1);
        backGraphics.setColor(inside);
        backGraphics.drawString(s, x, y);
        m_rTemp2.reshape(x-1 + borderW, y-1 - getStringAscent() + borderH, getStringWidth(s)+2, getStringHeight()+2);
        changed(m_rTemp2);
    }

    public void drawPermanentString(String s, int x, int y, Color outline) {
        Graphics backGraphics = getBackGraphics();
        if(backGraphics == null)
            return;
        backGraphics.setColor(outline);
        backGraphics.drawString(s, x, y);
        // drawString's y is the baseline, so the dirty rectangle starts one ascent above it.
        m_rTemp2.reshape(x + borderW, y - getStringAscent() + borderH, getStringWidth(s), getStringHeight());
        changed(m_rTemp2);
    }

    public void drawPermanentString(String s, int x, int y) {

            Graphics backGraphics = getBackGraphics();
            if(backGraphics == null)
                return;

            backGraphics.setColor(textColor);
            backGraphics.drawString(s, x, y);
            m_rTemp2.reshape(x + borderW, y - getStringAscent() + borderH, getStringWidth(s), getStringHeight());
            changed(m_rTemp2);
    }

    protected Graphics getBackGraphics() {
        // The Graphics is created once and shared. If the image cannot supply one, this returns
        // null and the drawing calls do nothing.
        if(bufferGraphics == null) {
            bufferGraphics = bufferImage.getGraphics();
            if(bufferGraphics == null)
                return null;
            bufferGraphics.setColor(textColor);
            bufferGraphics.setFont(font);
            fontMetrics = bufferGraphics.getFontMetrics();
        }
        return bufferGraphics;
    }

    public void clearPermanentImage(int x, int y, int w, int h)
    {
        Graphics backGraphics = getBackGraphics();
        if(backGraphics == null)
            return;
        // Drawing through a copy keeps the clip off the shared Graphics, so only the clipped part
        // of the background is copied back.
        Graphics tempGraphics = backGraphics.create();
        tempGraphics.clipRect(x, y, w, h);
        tempGraphics.drawImage(backgroundImage, 0, 0, this);
        m_rTemp2.reshape(x+borderW, y+borderH, w, h);
        changed(m_rTemp2);
        tempGraphics.dispose();
    }

    /**
     * Reports the buffer height, not the component's.
     */
    public int getHeight()
    {
        return height;
    }

    public void clearBackground()
    {
        Graphics backGraphics = getBackGraphics();
        if(backGraphics == null)
            return;
        backGraphics.drawImage(backgroundImage, 0, 0, this);
        changed(null);
    }

    public int getWidth()
    {
        return width;
    }

}
