package bradero;

/**
 * Holds the applet passed at construction; the reference is final and never reassigned.
 */
public class SuperApplet$COMClassObject {

    final SuperApplet applet;
    
    public SuperApplet$COMClassObject(SuperApplet applet) {
        this.applet = applet;
    }
}
