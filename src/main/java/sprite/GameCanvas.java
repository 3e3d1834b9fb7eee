package sprite;

import inknet.User;

import java.applet.AudioClip;
import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.net.URL;

/**
 * A double-buffered game canvas. The game draws a frame into m_imageBG in redraw(), for the area
 * collected by changed(); nextFrame() does that when something changed and repaints the screen
 * from the image.
 */
public abstract class GameCanvas extends Canvas
{
    protected User m_user;
    protected String m_strDataFile;

    /**
     * The data file's lists: image and sound names, numbers and strings.
     */
    public String m_strImages[];
    public String m_strSounds[];
    public int m_nDataFile[];
    public String m_strStrings[];

    protected Image m_imageBG;
    protected Rectangle m_rUpdate = new Rectangle();
    protected boolean m_bRedraw;
    protected boolean m_bInitDone;
    protected int m_nFrameCount;

    protected AudioClip m_sounds[];
    protected boolean m_bSoundEnabled = true;

    public void InitCanvas(URL codeBase, User user, String dataFile, int buffSize)
    {
        m_user = user;
        m_strDataFile = dataFile;
    }

    protected int readNumber(StreamTokenizer st) throws IOException
    {
        if(st.nextToken() != StreamTokenizer.TT_NUMBER)
            throw new IOException("number expected in line " + st.lineno());
        return (int)st.nval;
    }

    protected String readString(StreamTokenizer st) throws IOException
    {
        if(st.nextToken() != '"')
            throw new IOException("string expected in line " + st.lineno());
        return st.sval;
    }

    public void setImageSize(int w, int h)
    {
        m_imageBG = createImage(w, h);
        changed(null);
    }

    /**
     * Draws the frame into m_imageBG.
     */
    protected abstract void redraw();

    /**
     * Marks an area of the canvas to be redrawn; null marks the whole canvas.
     */
    public void changed(Rectangle r)
    {
        if(r == null)
            r = new Rectangle(0, 0, size().width, size().height);
        Sprite.grow(m_rUpdate, r);
        m_bRedraw = true;
    }

    /**
     * The sounds are java.applet.AudioClip objects; a missing one stays silent.
     */
    public void setImages(Image images[], Object sounds[])
    {
        m_sounds = new AudioClip[sounds.length];
        for(int i = 0; i < sounds.length; i++)
            m_sounds[i] = (AudioClip)sounds[i];
        m_bInitDone = true;
    }

    public void nextFrame()
    {
        if(m_bRedraw)
        {
            redraw();
            repaint(m_rUpdate.x, m_rUpdate.y, m_rUpdate.width, m_rUpdate.height);
            m_rUpdate.reshape(0, 0, 0, 0);
        }
    }

    public void update(Graphics g)
    {
        paint(g);
    }

    public void paint(Graphics g)
    {
        if(m_imageBG != null)
            g.drawImage(m_imageBG, 0, 0, this);
    }

    public void playSound(int i)
    {
        if(m_bSoundEnabled && m_sounds[i] != null)
            m_sounds[i].play();
    }

    public void loopSound(int i)
    {
        if(m_bSoundEnabled && m_sounds[i] != null)
            m_sounds[i].loop();
    }

    public void stopSound(int i)
    {
        if(m_sounds[i] != null)
            m_sounds[i].stop();
    }

    /**
     * Turning sound off stops every clip.
     */
    public void enableSound(boolean bEnable)
    {
        m_bSoundEnabled = bEnable;
        if(!bEnable)
        {
            for(int i = 0; i < m_sounds.length; i++)
                stopSound(i);
        }
    }

    public void handCursor()
    {
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    public void normalCursor()
    {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
}
