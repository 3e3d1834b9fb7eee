package bradero;

import inknet.User;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.MediaTracker;

import veldeto.KnockEmOutCanvas;

/**
 * The applet the host loads: it sets up the game canvas with the data file, art and sounds from
 * the codebase, and runs the game's frames on a thread of its own.
 */
public class SuperApplet extends Applet implements Runnable
{
    protected KnockEmOutCanvas m_canvas;
    protected Thread m_thread;

    public void init()
    {
        User user = new User(this);
        m_canvas = new KnockEmOutCanvas();
        setLayout(new BorderLayout());
        add("Center", m_canvas);
        validate();
        m_canvas.InitCanvas(getCodeBase(), user, getParameter("DATAFILE"), 0);

        MediaTracker tracker = new MediaTracker(this);
        Image images[] = new Image[m_canvas.m_strImages.length];
        for(int i = 0; i < images.length; i++)
        {
            images[i] = getImage(getCodeBase(), m_canvas.m_strImages[i]);
            tracker.addImage(images[i], 0);
        }
        try {
            tracker.waitForAll();
        }
        catch(InterruptedException e) {
        }
        Object sounds[] = new Object[m_canvas.m_strSounds.length];
        for(int i = 0; i < sounds.length; i++)
            sounds[i] = getAudioClip(getCodeBase(), m_canvas.m_strSounds[i]);
        m_canvas.setImages(images, sounds);
    }

    public void start()
    {
        m_thread = new Thread(this);
        m_thread.start();
    }

    public void stop()
    {
        m_canvas.setPause(true);
        m_thread = null;
    }

    /**
     * One frame every 25 ms, the game's rate, until stop() lets the thread go.
     */
    public void run()
    {
        Thread me = Thread.currentThread();
        while(m_thread == me)
        {
            m_canvas.nextFrame();
            try {
                Thread.sleep(25);
            }
            catch(InterruptedException e) {
            }
        }
    }

    /**
     * Holds the applet passed at construction; the reference is final and never reassigned.
     */
    public static class COMClassObject {

        final SuperApplet applet;

        public COMClassObject(SuperApplet applet) {
            this.applet = applet;
        }
    }
}
