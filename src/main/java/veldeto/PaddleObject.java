/*
 * A player paddle sprite that moves toward a target X set by key, mouse or ball input, works out
 * the ricochet of a ball from where it struck, and draws a second image under its body. Each
 * nextFrame moves the paddle to the target and records the span swept in that step, which
 * collision then tests against. frames must hold at least four images: 0 normal body, 2 big body,
 * and 1 or 3 drawn beneath, chosen by the fire flag.
 */
package veldeto;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

import sprite.Sprite;

public class PaddleObject extends KnockObject {

	private Rectangle hitArea;
	private int keyStep = 8;
	private int targetX;
	private boolean firing;
	private Image frames[];
	
	/**
	 * Each call sets a target one keyStep from the current X, so the paddle moves one step per key
	 * event.
	 */
	public void followKeys(int direction){
		targetX = m_nX + direction*keyStep;
	}
	
	public PaddleObject(KnockEmOutCanvas canvas, Image [] sprite, int bottomOffset, boolean useKeys) {
		super(canvas, sprite[0], canvas.getWidth()/2, canvas.getHeight() - bottomOffset);
		hitArea = new Rectangle();
		frames = sprite;
		minX = 0;
		firing = false;
		maxX = canvas.getWidth() - m_nWidth;
		targetX = m_nX;
	}

	/**
	 * Example: width 60, m_nX 100, nX 145, speed 5 gives 17*5*15/600 = 2; a hit near the centre
	 * rounds to 0.
	 */
	public int hit(int nX, int nDefaultReturn, int speed) {
		/*
		 * Angle of ricochet depends on where the ball hit.
		 * This method determines that based on the X coordinates 
		 */
		int ret = 17*speed*(nX - m_nX - m_nWidth/2)/(m_nWidth*10);
		canvas.playTouch();
		if (ret == 0) {
			return nDefaultReturn;	// better a pure vertical than horizontal
		}else {
			return ret;
		}
	}
	
	public void setFire(){
		firing = true;
	}
	public void setBig(){
		change(frames[2]);
	}

	public boolean nextFrame(int nTime, Rectangle rBound) {
		Rectangle old = getBounding();
		// hitArea joins the bounds before and after the move, so a fast move cannot skip over an
		// object; it is empty until the first nextFrame.
		hitArea.reshape(old.x, old.y, old.width, old.height);
		setX(targetX);
		hitArea.add(getBounding());
		// Only a 4-pixel strip from the top edge counts as a hit.
		hitArea.height = 4;
		return super.nextFrame(nTime, rBound);
	}

	public void setNormal() {
		firing = false;
		change(frames[0]);
	}

	public void drawSprite(Graphics g) {
		if (m_image  == null || !m_bVisible)
			return;
		g.drawImage(m_image, m_nX, m_nY, null);
		int f;
		if (!firing)
			f = 1;
		else
			f = 3;
		// Centres the lower image under the body.
		int offset = ((m_image.getWidth(null)- frames[f].getWidth(null))/2);
		g.drawImage(frames[f], m_nX + offset, m_nY + m_image.getHeight(null), null);
	}

	public void followBall(int x){
		targetX = x-m_nWidth/2;
	}
	
	public void followMouse(int x) {
		targetX = x-m_nWidth/2;
	}

	public boolean collision(Sprite object) {
		return (object.getBounding().intersects(hitArea));
	}
}
