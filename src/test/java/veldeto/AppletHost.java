package veldeto;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import bradero.SuperApplet;

/**
 * Stands in for the applet's host in the tests: a Frame holding a SuperApplet whose codebase is
 * the codebase folder as a file: URL, with the parameters a test gives. There is no sound device
 * here, so the sounds are clips that count their calls.
 */
class AppletHost implements AppletStub, AppletContext {
    final Properties params = new Properties();
    final Frame frame = new Frame();
    final SuperApplet applet = new SuperApplet();

    AppletHost(String... nameValues) {
        for(int i = 0; i < nameValues.length; i += 2)
            params.setProperty(nameValues[i], nameValues[i + 1]);
        applet.setStub(this);
        frame.setLayout(null);
        frame.add(applet);
        applet.setBounds(0, 0, 440, 360);
        frame.setSize(460, 380);
        frame.setVisible(true);
        applet.init();
    }

    KnockEmOutCanvas canvas() {
        return (KnockEmOutCanvas) applet.getComponent(0);
    }

    public URL getCodeBase() {
        try {
            return new File("src/main/codebase/").toURI().toURL();
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public URL getDocumentBase() { return getCodeBase(); }
    public String getParameter(String name) { return params.getProperty(name); }
    public AppletContext getAppletContext() { return this; }
    public boolean isActive() { return true; }
    public void appletResize(int width, int height) { }

    /** The sounds, in the order the applet asked for them; each counts what it was told. */
    final Vector<Clip> clips = new Vector<Clip>();

    static class Clip implements AudioClip {
        int played, stopped;
        public void play() { played++; }
        public void loop() { played++; }
        public void stop() { stopped++; }
    }

    public AudioClip getAudioClip(URL url) {
        Clip clip = new Clip();
        clips.add(clip);
        return clip;
    }

    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return null; }
    public void showDocument(URL url) { }
    public void showDocument(URL url, String target) { }
    public void showStatus(String status) { }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return null; }
}
