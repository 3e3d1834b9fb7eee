/*
 * Fires a projectile upward at 6 pixels per frame. It disappears once it hits a bullet-breakable
 * block, or bounces off the top edge, which turns its dY positive.
 */
package veldeto;

import java.awt.Image;
import java.awt.Rectangle;

public class Bullet extends MoveObject {
    public Bullet(KnockEmOutCanvas canvas, Image image, int x, int y) {
        super(canvas, image, x, y, 0, -6);
    }
    public boolean nextFrame(int nTime, Rectangle rBound) {
        boolean bRet = super.nextFrame(nTime, rBound);
        if(visible() && ((m_dY > 0) || canvas.hitBlock(m_nX+m_nWidth/2, m_nY, false, Block.BULLETBREAK, false)))
            die();
        return bRet;
    }
}
