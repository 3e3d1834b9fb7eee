/*
 * A falling power-up pill that cycles through its images as it moves and, on touching the paddle's
 * swept hit strip, plays a sound, hands its type to the canvas and dies.
 */
package veldeto;

import java.awt.Image;
import java.awt.Rectangle;

public class PillObject extends MoveObject {

	protected int m_nStepSize;
	protected int m_nCurrentFrame;
	protected int m_nType;
	protected int m_nOriginalType;
	private PaddleObject m_paddle;
	private Image [] frames;

	public int getValue(){
		return m_nType;
	}
	
	public PillObject(KnockEmOutCanvas canvas, PaddleObject paddle, Image [] pill, int type, int nX, int nY) {
		super(canvas, pill[0], nX, nY, 0, 3);
		m_nStepSize = 25;
		m_paddle = paddle;
		frames = pill;
		m_nType = type;
		m_nOriginalType = type;
		m_nCurrentFrame = 0;
	}


	public int getFrame() {
		return m_nCurrentFrame;
	}

	public boolean nextFrame(int nTime, Rectangle rBound) {
		if (visible()){
			// Adding 25 per frame and dividing by 100 shows each image for four frames, wrapping
			// to 0 past the last.
			m_nCurrentFrame += m_nStepSize;
			int f = m_nCurrentFrame / 100;
			if (f >= frames.length) {
				m_nCurrentFrame = 0;
				f = 0;
			}
			change(frames[f] );
		}
		boolean retval = super.nextFrame(nTime, rBound);
		if (visible()){
			if (m_paddle.collision(this)){

				canvas.playHit();
				// Passes the type given at construction, not one set later through setPill.
				canvas.powerUp(m_nOriginalType);
				die();
			}
		}
		return retval;
	}
	
	/**
	 * Changes the images and the value getValue returns, but not the type powerUp receives.
	 */
	public void setPill(Image [] pill, int type){
		frames = pill;
		m_nType = type;
	}
}
