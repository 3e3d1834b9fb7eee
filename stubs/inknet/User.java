/*
 * Stand-in for inknet.User, the client of the game network that hosted the applet. Its server
 * can't be had here, so this keeps the applet and prints what the game sends to the network.
 */
package inknet;

import java.applet.Applet;

public class User
{
    protected Applet m_applet;

    public User(Applet applet)
    {
        m_applet = applet;
    }

    public Applet getApplet()
    {
        return m_applet;
    }

    /**
     * The game is over with this score.
     */
    public void cashOut(int score)
    {
        System.out.println("cashOut " + score);
    }

    public void runCommand(String command)
    {
        System.out.println(command);
    }
}
