package bradero;

import java.applet.Applet;

public class SuperApplet extends Applet
{
}
