/*
 * Tracks score, lives and level, and repaints the status row into the permanent buffer when they
 * change. Most scoring methods add a fixed point value and call draw. draw clears the band
 * covering both the text and the life icons, then redraws them. A centered message line,
 * bottomMargin pixels above the buffer bottom, shows resource strings and the previous game's
 * score that reset keeps. The buffer's font metrics must exist before construction, since the
 * constructor reads the string height and ascent.
 */
package veldeto;

import java.awt.Color;
import java.awt.Image;
import java.text.NumberFormat;

public class KnockEmState {
    protected int m_nLastScore = 0;
    protected int m_nScore = 0;
    protected int m_nLives = 0;
    protected int m_nLevel = 0;
    protected int scoreX;
    protected int livesX;
    protected int levelX;
    protected int namesX;
    protected int statusY;
    protected int namesY;
    protected int livesY;
    protected int width;
    protected int height;
    protected int ascent;
    protected NumberFormat m_nf;
    KnockEmBuffer buffer;
    int hitScore;
    int bonusScore;
    int levelScore;
    int bulletScore;
    int maxLives;
    int initialLives;
    Image lifeImage;
    int lifeWidth;
    int lifeHeight;
    public void hideName()
    {
        buffer.clearPermanentImage(0, namesY, width, height);
    }
    public void reset()
    {
        // The finished game's score is kept for drawLastScore before the score is zeroed.
        m_nLastScore = m_nScore;
        m_nLives = initialLives;
        m_nLevel = 1;
        m_nScore = 0;
        draw();
    }

    public void addLevel()
    {
        m_nLevel++;
        m_nScore += levelScore;
        draw();
    }

    public void sameLevel()
    {
        m_nScore = 0;
        draw();
    }

    public KnockEmState(KnockEmBuffer buffer, Image lifeImage, int statusY, int bottomMargin)
    {
        m_nScore = 0;
        m_nLives = 0;
        m_nLevel = 0;
        this.buffer = buffer;
        m_nf = NumberFormat.getNumberInstance();
        m_nf.setGroupingUsed(true);
        m_nf.setParseIntegerOnly(true);

        this.lifeImage = lifeImage;
        lifeWidth = lifeImage.getWidth(null);
        lifeHeight = lifeImage.getHeight(null);

        width = this.buffer.getWidth();
        height = this.buffer.getStringHeight();
        ascent = this.buffer.getStringAscent();

        livesX = 95;
        levelX = 250;
        scoreX = 370;
        namesX = width / 2;
        this.statusY = statusY;
        namesY = this.buffer.getHeight() - bottomMargin;

        // Aligns the bottom of the icons with the bottom of the text row: livesY + lifeHeight =
        // statusY + string height.
        livesY = (this.statusY - lifeHeight) + this.buffer.getStringHeight();
    }

    protected void draw()
    {
        // The band runs from the higher of the text and icon tops to the lower of their bottoms,
        // so neither leaves traces.
        int upperY = statusY >= livesY ? livesY : statusY;
        int lowerY = livesY + lifeHeight;
        lowerY = lowerY <= statusY + height ? statusY + height : lowerY;
        buffer.clearPermanentImage(0, upperY, width, lowerY - upperY);
        // Icons beyond maxLives are not drawn, though the count keeps rising.
        for(int i = 0; i < m_nLives; i++) {
            if(i < maxLives)
                buffer.drawPermanentImage(lifeImage, livesX + i * lifeWidth, livesY, lifeWidth, lifeHeight);
        }
        buffer.drawPermanentString(Integer.toString(m_nLevel), levelX, statusY + ascent);
        String sText = buffer.getResourceString(0) + m_nf.format(m_nScore);
        int w = buffer.getStringWidth(sText);
        // Right-aligns the score at scoreX, e.g. a text 60 pixels wide starts at 310.
        buffer.drawPermanentString(sText, scoreX - w, statusY + ascent);
    }

    public final void drawLastScore()
    {
        int h = height / 2;
        String sText = buffer.getResourceString(3) + m_nf.format(m_nLastScore);
        // Four times height/2 places the text about two text lines below the message line.
        buffer.drawPermanentString(sText, namesX - buffer.getStringWidth(sText) / 2, namesY + 4 * h);
    }

    public int getScore()
    {
        return m_nScore;
    }

    public final void drawGameOver()
    {
        showName(buffer.getResourceString(4));
    }

    public final void drawPause()
    {
        showName(buffer.getResourceString(5));
    }

    public void addScore()
    {
        m_nScore += hitScore;
        draw();
    }

    public final void drawUpsell()
    {
        showName(buffer.getResourceString(9));
    }

    public void addBonus()
    {
        m_nScore += bonusScore;
        draw();
    }

    public void removeLife()
    {
        m_nLives--;
        draw();
    }

    public void showName(String sText)
    {
        int w = buffer.getStringWidth(sText);
        int x = namesX - w / 2;
        int y = namesY + ascent;
        hideName();
        buffer.drawPermanentString(sText, x, y, Color.white);
    }

    public int getLives()
    {
        return m_nLives;
    }

    public void addBulletScore()
    {
        m_nScore += bulletScore;
        draw();
    }

    public void addLife()
    {
        // Draws only the new icon, in slot m_nLives before the increment, instead of calling draw.
        if(m_nLives < maxLives)
            buffer.drawPermanentImage(lifeImage, livesX + m_nLives * lifeWidth, livesY, lifeWidth, lifeHeight);
        m_nLives++;
    }
}
