/*
 * Runs a brick-breaking game on a double-buffered canvas. loadDataFile reads a tokenized data file
 * holding image and sound names, layout and score numbers, strings and level rows, so it must run
 * before setImages, which crops sprites from the sheet with those values and starts a demo game.
 * Each nextFrame steps the paddle, balls, pills, bullets, background stars and blocks held in
 * fixed-size arrays, and redraw paints them into the buffer. Input handlers only set flags such as
 * pause, goToNext and m_nLastKey, which nextFrame acts on at the next frame. Losing the last life
 * calls endGame, whose countdown leads to the upsell dialog or back to the demo.
 */
package veldeto;

import inknet.User;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.net.URL;

import sprite.Sprite;

public class KnockEmOutCanvas extends KnockEmBuffer {

    /**
     * Each row is {x, y, width, height} in the sprite sheet; loadDataFile replaces these defaults
     * when the data file holds at least 47 numbers.
     */
    int [][] ballRects			= {{0,60,12,12}, {12,60,12,12}};		// Locations in the image file
    int [][] paddleRects 		= {{24,60,40,12}, {64,60,32,12},
    {0, 72, 48, 12}, {48,72,40,12}};
    int [][] bulletRects 		= {{88,72, 5,12}};

    /**
     * Origin and size of one pill frame; setImages crops 6 pill types side by side, each with 3
     * frames stacked below, so type 2 frame 1 is at x = 0 + 2*12 = 24, y = 84 + 10 = 94.
     */
    int pillX = 0;
    int pillY = 84;
    int pillWidth = 12;
    int pillHeight = 10;

    /**
     * Array sizes match the loop bounds in setImages: 2 balls, 4 paddles, 16 blocks, 6 pill types
     * of 3 frames each, and 1 bullet.
     */
    protected Image ballImg[]		= new Image[2];  
    protected Image paddleImg[]		= new Image[4];
    protected Image blockImg[]		= new Image[16];        
    protected Image pillImg[][]		= new Image[6][3];
    protected Image bulletImg[]		= new Image[1];
	protected Image splashImg		= null;

	// promotional dialog sprites
	Sprite promoDlgSprite = null;	
	/**
	 * Built in setImages only when BUYURL is given and null otherwise, which is why every use
	 * checks for null.
	 */
	Sprite promoRetSprite = null;	
	Sprite promoYesSprite = null;	
	
	/**
	 * Read from the applet parameter BUYURL; its presence decides whether loadDataFile reads the
	 * 16 promo values and whether the upsell dialog ever appears.
	 */
	private String buyUrl;
	
	// values from datafile
	protected int promoDlgX, promoDlgY;	
	/**
	 * Filled in the order they are declared from the data file numbers that follow the sprite
	 * rectangles.
	 */
	protected int promoRetCol, promoRetRow;
	protected int promoRetOver, promoRetNorm, promoRetDisable;
	protected int promoRetX, promoRetY;
	protected int promoYesCol, promoYesRow;
	protected int promoYesOver, promoYesNorm, promoYesDisable;
	protected int promoYesX, promoYesY;
	
    /**
     * Grid and screen layout taken from the first nine numbers of the data file; the block sizes
     * are derived from the column and row sizes.
     */
    protected int m_nLevels, m_nLevelRows, m_nLevelCols, m_nColWidth, m_nRowHeight,
        m_nBlockWidth, m_nBlockHeight, m_nDisplayY, m_nPaddleY, m_nScoreY, m_nTopY;

    protected String levelNames[];
    protected String levelDefinitions[][];
    /**
     * Index into levelNames and levelDefinitions; nextLevel wraps it to 0 after the last level.
     */
    protected int m_nLevel		= 0;
    /**
     * Count of blocks placed by loadLevel and decremented when one breaks; nextFrame moves to the
     * next level when it reaches 0.
     */
    protected int m_nBlocksLeft	= 0;
    protected Block levelMap[][];

    /**
     * Also subtracted from demotiming on each game-over frame, so 3000 / 25 = 120 frames pass
     * before the demo restarts.
     */
    protected long gameRate					= 25;			// How fast the game plays
    protected int currentSound				= 0;
    protected boolean goToNext, demoMode;
    /**
     * -1 means the paddle cannot shoot; 0 and 1 select which side of the paddle the next bullet
     * leaves from, and launchBall flips between them.
     */
    protected int m_nFireMode				= -1;
    protected boolean soundOn				= true;
    /**
     * pause is a one-shot request that nextFrame turns into a toggle of paused, so a state change
     * only happens at a frame boundary.
     */
    protected boolean gameover, paused, pause, upsell;

    protected long demotiming				= 3000;
    protected boolean m_bKeyboard			= false;	// paddle is steered with the arrow keys
    protected int m_nLastKey				= -1;			// -1 for no key
   	/**
   	 * Last pointer x seen by mouseMove, compared in mouseExit.
   	 */
   	protected int m_nLastX					= 0;
	/**
	 * Frames left before the extra-life message is hidden.
	 */
	protected int m_nBonusFrames						= 0;

    /**
     * Frames left either before the upsell dialog after endGame or before a new ball after a lost
     * life.
     */
    protected int m_nCountdown = 0;
    protected KnockEmState m_state;
    /**
     * Fixed capacities: fireBullet and spawnPill take the first null slot and drop the new object
     * when all are full; balls[0] is the primary ball whose loss can cost a life.
     */
    protected PillObject pills[]		= new PillObject[4];
    protected Bullet bullets[]			= new Bullet[8];
    protected Ball balls[]				= new Ball[5];
    protected Point stars[]				= new Point[50];
    protected PaddleObject paddle		= null;

  private final int firstState=0,secondState=1,thirdState=2;


 /**
  * Sets a 40-frame countdown that the game-over branch of nextFrame counts down before the upsell
  * dialog can appear.
  */
 private final void endGame() {
  gameover = true;
  m_nCountdown = 40;
  // The demo's score is no player's to cash out.
  if (!demoMode)
    m_user.cashOut(m_state.getScore());
}
  	/**
  	 * Hides the level name and moves the paddle to the pointer; borderW is subtracted because
  	 * redraw offsets the play area by the border.
  	 */
  	public boolean mouseEnter(Event evt, int x, int y) {
		if(!m_bInitDone) return false;

		m_state.hideName();
	    if (!demoMode && paddle != null) {
	        System.out.println("Mouse Exit "+x);
			paddle.followMouse(x - borderW);
	        }
		return true;
		}

    /**
     * Uses sound index 2, the same one as playTouch.
     */
    public void playHit() {
        runsound(2, false);
        }

   /**
    * A null data file name falls back to the default one.
    */
   public void InitCanvas (URL codeBase, User user, String dataFile, int buffSize)
    {
     if (dataFile == null)
        {
        dataFile = "veldeto.dat";
        }
    	super.InitCanvas(codeBase, user, dataFile, buffSize);

		// buyUrl must be read before loadDataFile, because loadDataFile uses it to decide whether
		// the promo values are present.
		buyUrl = m_user.getApplet().getParameter("BUYURL");
     loadDataFile(codeBase);
    } // init

    public void playReject() {
        runsound(3, false);
        }

    /**
     * Maps a pixel to a grid cell, matching loadLevel's x = 2 + col * m_nColWidth. With
     * m_nColWidth 32, x = 70 gives col (70 - 2) / 32 = 2. Integer division truncates toward zero,
     * so x = 1 still lands in column 0. Returns null outside the grid or for an empty cell.
     */
    public Block block(int x, int y) {
        int col = (x - 2) / m_nColWidth;
        int row = (y - getTop()) / m_nRowHeight;
        if (col >= m_nLevelCols || row >= m_nLevelRows ||
            row < 0 || col < 0) {
            return null;
            }
        else {
            return levelMap[col][row];
            }
        }

    /**
     * Resolves a contact at pixel (x, y) with the block grid using the same cell mapping as block.
     * A broken block lowers m_nBlocksLeft, adds score, may drop a pill at the contact point and
     * empties its cell. The return value tells the caller whether the contact counts as a hit, for
     * example to bounce.
     */
    public boolean hitBlock(int x, int y, boolean killAll, int type, boolean silent) {
        boolean hit = false;
        int col = (x - 2) / m_nColWidth;
        int row = (y - getTop()) / m_nRowHeight;
        if (col >= m_nLevelCols || row >= m_nLevelRows ||
            row < 0 || col < 0) {
            hit = false;
            }
        else if (levelMap[col][row] == null) {
            hit = false;
            }
        else {
            hit = true;
            }
        if (hit) {
            if (killAll) {
                // A killer ball always clears the cell, but only counts the block and adds score
                // when kill() reports it broken.
                if (levelMap[col][row].kill()) {
                    m_nBlocksLeft--;
                    m_state.addScore();
                    }
                if (levelMap[col][row].isPowerBlock()) {
                    spawnPill(x, y);
                    }
                // The cell is emptied even when kill() reports the block was not broken, so it
                // stops being drawn and hit.
                levelMap[col][row] = null;
                }
            else if (levelMap[col][row].hit(type)) {
                m_nBlocksLeft--;
                // Block.BULLETBREAK in type selects the bullet score over the normal score.
                if ((type & Block.BULLETBREAK) != 0) {
                    m_state.addBulletScore();
                    }
                else {
                    m_state.addScore();
                    }
                if (levelMap[col][row].isPowerBlock()) {
                    spawnPill(x, y);
                    }
                levelMap[col][row] = null;
                }
            else if (!silent) { // sound for a hit that did not break the block
                playReject();
                }
            }
        // Only a contact with an occupied cell by anything but a killer ball reports a hit, so a
        // killer ball passes through blocks.
        return hit && !killAll;
        }

    /**
     * The firing sound plays even when all 8 bullet slots are taken and no bullet is created.
     */
    void fireBullet(int x, int y) {
        int loc = 0;
        playBullet();
        while(loc < bullets.length && bullets[loc] != null) {
            loc++;
            }
        if (loc < bullets.length) {
            bullets[loc] = new Bullet(this, bulletImg[0], x, y);
            }
        }

    public void playBullet() {
        runsound(4, false);
        }

	/**
	 * Fills at most two empty slots, searching from slot 1 up and passing balls[0] to each new
	 * ball; slot 0 is never replaced. With slots 1 and 3 taken, the new balls go to 2 and 4.
	 */
	void spawnExtraBalls() {
	int cnt = 0;
	int ballCount = 1;

        while(ballCount < balls.length && cnt < 2) {
            if (balls[ballCount] == null) {
                balls[ballCount] = new Ball(this, paddle,ballImg, balls[0], ballCount);
                cnt ++;
                }
            ballCount ++;
            }
		}

  	/**
  	 * Also drops the paddle, so startGame has to follow before the game can run again; the input
  	 * handlers check for a null paddle in the meantime.
  	 */
  	private final void clearObjects() {
		
		int cnt = 0;
		do {
			balls[cnt] = null;
		} while(++cnt < balls.length);

		cnt = 0;
		do {

			pills[cnt] = null;

		} while(++cnt < pills.length);

		cnt = 0;
		do {
			bullets[cnt] = null;
		} while(++cnt < bullets.length);

		paddle = null;
	}

 	/**
 	 * Keeps the paddle but empties all pills, bullets and balls before loadLevel, so trapped balls
 	 * from 'X' cells find free slots. loadLevel never touches slot 0, so the fresh primary ball
 	 * created afterwards cannot collide with them.
 	 */
 	void nextLevel() {

	int cnt = 0;
		int ballCount = 0;

		do {
		
			pills[cnt] = null;

		} while(++cnt < pills.length);
 	
		cnt = 0;
		do {
			bullets[cnt] = null;
		} while(++cnt < bullets.length);


    	do {
        	balls[ballCount] = null;
		} while(++ballCount < balls.length);

        goToNext = false;
        // The demo replays the same level; a real game advances and wraps, so with 10 levels level
        // 9 goes back to 0.
        if (demoMode) {
            clearBackground();
            loadLevel();
            m_state.sameLevel();
            }
        else {
            m_nLevel++;
            if (m_nLevel >= m_nLevels) {
                m_nLevel = 0;
                }

            clearBackground();
            loadLevel();
            m_state.addLevel();
            }


        balls[0] = new Ball(this, paddle, ballImg, m_nLevel);


        // The paddle always exists here, because nextFrame only calls nextLevel while a game is
        // running, after startGame has made one.
        paddle.setNormal();




        m_nFireMode = -1;
        if (demoMode) {
            balls[0].launch();
            }
        else {
            playStart();
            m_state.showName(levelNames[m_nLevel]);
			// Reports the new level index to the host through the user object.
			m_user.runCommand("LEVEL "+m_nLevel);
            }
        }

    /**
     * Builds the paddle before the primary ball, since the ball takes the paddle. Ball slots other
     * than 0, pills and bullets are not cleared here; callers that leave objects behind, such as
     * keyDown and mouseDown in demo mode, run clearObjects first. Resetting demotiming restarts
     * the 120-frame wait before the next demo.
     */
    void startGame(boolean demo) {
        demoMode = demo;
        goToNext = false;
        m_nFireMode = -1;
       	m_bKeyboard = false;
        pause = false;
        demotiming = 3000;
        m_nLevel = 0;
        clearBackground();
        paddle = new PaddleObject(this, paddleImg, m_nPaddleY, true);
        balls[0] = new Ball(this, paddle, ballImg, m_nLevel);

        loadLevel();
        m_state.reset();
        if (demoMode) {
            m_state.drawLastScore();
            balls[0].launch();
            }
        else {
            playStart();
            m_state.showName(levelNames[m_nLevel]);
            }

        gameover = false;
        paused = false;
		upsell = false;
		
        
        }
	
   	public void setUpsellMode(boolean doit) {
		if (doit) {
			upsell = true;
			} else {
			upsell = false;
			}
		}


    /**
     * Every existing ball first loses its killer and glue effects and any held ball is launched,
     * so a new pill ends the previous ball effect. The power numbers match spawnPill's pill types.
     */
    public void powerUp(int power) {
        int loc = 0;
        do  {
            if (balls[loc] != null) {
                balls[loc].setKiller(false);
                balls[loc].setGlue(false);
                if (!balls[loc].isLaunched()) {
                    balls[loc].launch();
                    }
                }
            }
        while(++loc < balls.length);
        switch (power) {
        case 0: spawnExtraBalls(); break;
        case 1: paddle.setFire();
            // Fire mode 0 makes the next launch press shoot from the right-hand offset first.
            m_nFireMode = 0;
            break;
        case 2: paddle.setBig(); break;
        case 3:
            runsound(5, false);
            m_state.addLife();
            m_state.showName(m_strStrings[7]);
			// The extra-life message shown through string 7 stays up for 100 frames, then
			// nextFrame hides it.
			m_nBonusFrames = 100;
            break;
        case 4:
            loc = 0;
            do {
                if (balls[loc] != null) {
                    balls[loc].setKiller(true);
                    }
                }
            while(++loc < balls.length);
            break;
        case 5:
            loc = 0;
            do {
                if (balls[loc] != null) {
                    // Glue is never turned on in the demo, because no player is there to launch a
                    // stuck ball.
                    balls[loc].setGlue(!demoMode);
                    }
                }
            while(++loc < balls.length);
        default: break;
            }
        }

    /**
     * The file holds four counted sections: a count and then that many image names, sound names,
     * numbers and strings. They are followed by, for each level, a name and one row string per
     * grid row. ';' starts a comment and '"' quotes strings. With a null codeBase it is read as a
     * local file. Any exception is printed and the method returns, leaving later fields unset.
     */
    protected void loadDataFile(URL codeBase)
    {
        int loc = 0;
        try {
        	InputStream is;
            if  (codeBase == null)
                {
                is = new FileInputStream(m_strDataFile);
                }
            else
                {
                URL dataBase = new URL(codeBase, m_strDataFile);
                is = dataBase.openStream();
                }
            StreamTokenizer st = new StreamTokenizer(is);
            st.eolIsSignificant(false);
            st.commentChar(';');
            st.quoteChar('"');
            st.parseNumbers();
            int count = readNumber(st);
            m_strImages = new String[count];
            for(int i = 0; i < count; i++)
                {
                m_strImages[i] = readString(st);
                }
            count = readNumber(st);
            m_strSounds = new String[count];
            for(int i = 0; i < count; i++)
                {
                m_strSounds[i] = readString(st);
                }
            count = readNumber(st);
            m_nDataFile = new int[count];
            for(int i = 0; i < count; i++)
                {
                m_nDataFile[i] = readNumber(st);
                }
            count = readNumber(st);
            m_strStrings = new String[count];
            for(int i = 0; i < count; i++)
                {
                m_strStrings[i] = readString(st);
                }

            m_nLevels		=  m_nDataFile[loc++];
            m_nLevelRows	= m_nDataFile[loc++];
            m_nLevelCols 	= m_nDataFile[loc++];
            m_nColWidth 	= m_nDataFile[loc++];
            // With a 32-pixel column, blocks are 30 pixels wide.
            m_nBlockWidth 	= m_nColWidth - 2;  // leave a 2 pixel gap between blocks
            m_nRowHeight 	= m_nDataFile[loc++];
            m_nBlockHeight 	= m_nRowHeight - 2;
            m_nDisplayY 	= m_nDataFile[loc++];
            m_nPaddleY 		= m_nDataFile[loc++];
            m_nScoreY 		= m_nDataFile[loc++];
            m_nTopY 		= m_nDataFile[loc++];

            // entries 9-14 are read by setImages, 15-18 hold the pill artwork
            loc = 19;
            // The 28 rectangle numbers (2 balls, 4 paddles and 1 bullet, 4 values each) fill
            // entries 19 to 46, which is why 47 entries are required.
            if (m_nDataFile.length >= 47) {
				// get coords of artwork
				pillX = m_nDataFile[15];
				pillY = m_nDataFile[16];
				pillWidth = m_nDataFile[17];
				pillHeight = m_nDataFile[18];
			int cnt = 0;
 			do {

				int x = 0;
				do {

				ballRects[cnt][x] = m_nDataFile[loc++];

				} while(++x < 4);
			} while(++cnt < 2);

			cnt = 0;
 			do {

				int x = 0;
				do {

				paddleRects[cnt][x] = m_nDataFile[loc++];

				} while(++x < 4);
			} while(++cnt < 4);

			cnt = 0;
 			do {

				int x = 0;
				do {

				bulletRects[cnt][x] = m_nDataFile[loc++];

				} while(++x < 4);
			} while(++cnt < 1);

			}

			// The 16 promo numbers follow the rectangles: the dialog position, then 7 values for
			// the return button and 7 for the buy button.
			if (buyUrl != null) {
				promoDlgX 			= m_nDataFile[loc++];
				promoDlgY 			= m_nDataFile[loc++];
				promoRetCol 		= m_nDataFile[loc++];
				promoRetRow 		= m_nDataFile[loc++];
				promoRetOver 		= m_nDataFile[loc++];
				promoRetNorm 		= m_nDataFile[loc++];
				promoRetDisable 	= m_nDataFile[loc++];
				promoRetX 			= m_nDataFile[loc++];
				promoRetY 			= m_nDataFile[loc++];
				promoYesCol 		= m_nDataFile[loc++];
				promoYesRow 		= m_nDataFile[loc++];
				promoYesOver 		= m_nDataFile[loc++];
				promoYesNorm 		= m_nDataFile[loc++];
				promoYesDisable 	= m_nDataFile[loc++];
				promoYesX 			= m_nDataFile[loc++];
				promoYesY 			= m_nDataFile[loc++];
			} else {
				loc += 16;
				}

            levelNames = new String[m_nLevels];
            levelDefinitions = new String[m_nLevels][m_nLevelRows];
            // The grid is indexed [col][row] everywhere in this class.
            levelMap = new Block[m_nLevelCols][m_nLevelRows];

            // Each row string gives one character per column, and loadLevel decodes those
            // characters.
            for(int i = 0; i < m_nLevels; i++)
                {
                levelNames[i] = readString(st);
                for(int row = 0; row < m_nLevelRows; row++)
                    {
                    levelDefinitions[i][row] = readString(st);
                    }
                }
            is.close();

            }
        catch (Exception e)
            {
            System.out.println("loadDataFile: " + e.toString());
            return;
            }

        }


    /**
     * Every key is ignored until initialization is done. Arrow keys only record a direction during
     * active play; nextFrame then moves the paddle each frame until keyUp clears it.
     */
    public boolean keyDown(Event evt, int key) {

	if(!m_bInitDone) return false;

        switch(key)
            {
            case Event.LEFT:
				if (!paused && !gameover && !demoMode) {
					m_bKeyboard = true;
					m_nLastKey = key;
					}
            break;
            case Event.RIGHT:
				if (!paused && !gameover && !demoMode) { 
					m_bKeyboard = true;
					m_nLastKey = key;
					}
				break;
            case 'b':
            case 'B':
           		// Passes a host command through the user object.
           		m_user.runCommand("casino");
            	break;
            case 'n':
            case 'N':
                if (!paused) {
                    // A new game can start from the demo or after game over. Only the demo still
                    // has objects to clear, since the game-over frames already clear them.
                    if (gameover || demoMode)  {
                        if (!gameover)
							clearObjects();
                        startGame(false);
                        }
                    }
                break;
            case ' ': if (!paused && !gameover && !demoMode) {
                    launchBall();
                    }
                break;
            case 'r':
            case 'R':
				upsell = false;
				// A game in play ends through endGame, which cashes out its score.
				if (!gameover)
					endGame();
				gameover = true;
            break;
            case 'p':
            case 'P':
            	// While paused, P always requests unpausing; otherwise only a running game can be
            	// paused.
            	if (paused) {
            		pause = true;
				} else if (!gameover) {
					pause = true;
					}
                break;
            case 's':
            case 'S':
                toggleSound();
                break;
            // Requests a level skip, which nextFrame applies at the start of its next running
            // frame.
            case '+':	goToNext = true;
            	break;
            default:
                break;
            }
        return true;
        }

	/**
	 * In fire mode each press also fires a bullet, alternating sides. With paddle x 100 and width
	 * 40 the centre is 120, so bullets start at 136 and then at 101, 16 pixels below the paddle's
	 * y. Then every unlaunched ball is launched.
	 */
	public void launchBall() {
		if(demoMode) return;
		if (m_nFireMode != -1) {
               		if (m_nFireMode == 0) {
				fireBullet(paddle.getX()+paddle.getWidth()/2+16, paddle.getY()+16);
				m_nFireMode = 1;
				}
			else {
				fireBullet(paddle.getX()+paddle.getWidth()/2-19, paddle.getY()+16);
			 	m_nFireMode = 0;
				}
			}
        m_state.hideName();
        int ct = 0;
        do {
            if (balls[ct] != null && !balls[ct].isLaunched()) {
                balls[ct].launch();
                }
            }
        while(++ct < balls.length);
		}

    /**
     * Sound index 6 marks a lost ball.
     */
    public void playLost() {
        runsound(6, false);
        }

    public void playTouch() {
        runsound(2, false);
        }
		
	/**
	 * Shows string 8 when the pointer leaves the canvas during play.
	 */
	public boolean mouseExit(Event evt, int x, int y) {
		if(!m_bInitDone) return false;

	    if (!demoMode && paddle != null) {
       		System.out.println("Mouse Exit "+x);
           	m_state.showName(m_strStrings[8]);
           	if (x < m_nLastX) {
				int edgeX = 0;
           		}
           else
           		if (x > m_nLastX) {
					int edgeX = size().width;
           			}
       		}
       	return true;
       	}   		
		
	/**
        Performs double buffering
	 */
    protected synchronized void redraw()
        {
        // Paints the whole frame into m_imageBG and clips to m_rUpdate when that rectangle is
        // non-empty. The fill covers the border, and the translate lets sprites use play-area
        // coordinates. Draw order puts blocks over stars, then paddle, balls, pills and bullets on
        // top.
        m_bRedraw = false;
        Graphics g = m_imageBG.getGraphics();  
        if( m_rUpdate.width > 0 )
	        {
	        g.clipRect( m_rUpdate.x, m_rUpdate.y, m_rUpdate.width, m_rUpdate.height );
	        }
        g.setColor(getBackground());	        
		g.fillRect(0, 0, borderW * 2 + this.width, borderH * 2 + this.height);
		g.drawImage(bufferImage, borderW, borderH, this);
		g.translate(borderW, borderH);

        g.setColor(Color.white);
        for (int cnt = 0; cnt < stars.length; cnt++) {
            g.fillRect(stars[cnt].x, stars[cnt].y, 1, 1);
            }

        for(int row = 0; row < m_nLevelRows; row++) {
            for(int col = 0; col < m_nLevelCols; col++) {
                if (levelMap[col][row] != null) {
                    levelMap[col][row].drawSprite(g);
                    }
                }
            }
        if (paddle != null) {
            paddle.drawSprite(g);
            }
        int loc = 0;
        do {
            if (balls[loc] != null) {
                balls[loc].drawSprite(g);
                }
            }
        while(++loc < balls.length);
        loc = 0;
        do {
            if (pills[loc] != null) {
                pills[loc].drawSprite(g);
                }
            }
        while(++loc < pills.length);
        loc = 0;
        do {
            if (bullets[loc] != null) {
                bullets[loc].drawSprite(g);
                }
            }
        while(++loc < bullets.length);
		// Translating back means the splash and promo sprites are placed in canvas coordinates, so
		// the promo positions from the data file are canvas positions.
		g.translate(-borderW, -borderH);

		if ((demoMode) && splashImg != null) {
			Dimension dim = size();
			int w = splashImg.getWidth(null);
			int h = splashImg.getHeight(null);
			// The splash is centred: on a 400-pixel-wide canvas a 200-pixel image is drawn at x =
			// 100.
			g.drawImage(splashImg, (dim.width - w)/2, (dim.height - h)/2, null);
			} else if (upsell) {
				if (promoDlgSprite != null) {
					promoDlgSprite.drawSprite(g);
					}
					
				if (promoRetSprite != null) {
					promoRetSprite.drawSprite(g);
					}

				if (promoYesSprite != null) {
					promoYesSprite.drawSprite(g);
					}
				}
        g.dispose();
    }



	public KnockEmOutCanvas()
	{
		super();
	}


   /**
    * Nothing plays and currentSound is not updated while sound is off. A looped sound first stops
    * any running instance of the same index. currentSound is kept so toggleSound can stop it.
    */
   public void runsound (int snd, boolean loop) {
		if (soundOn) {
			currentSound = snd;
			if (loop) {
				stopSound(snd);
				loopSound(snd);
				}
			else {
				playSound(snd);
				}
			}
		}
					

    public void playStart() {
        runsound(0, false);
        }


	/**
	 * Top edge of the block grid in pixels; the block lookups, loadLevel and the star wrap all
	 * measure from it.
	 */
	public final int getTop() {
		return m_nTopY;
		}
        
	public boolean initGame()
	    {
	    return true;
	    }


	/**
		Does all the things that must happen for a frame to play out.

	*/
	public synchronized void nextFrame()
	    {

	    // A frame runs in this order: the upsell, game-over or countdown phase; then pause
	    // requests; then, while the game is running, a level change, paddle steering, and the
	    // balls, pills, bullets, stars and blocks; then repaint and the frame counter.
	    boolean redraw = false;
        // Emptied before being handed to each sprite's nextFrame; when a redraw is needed it is
        // replaced by the full play area further down.
        m_rTemp1.reshape(0, 0, 0, 0);

		if (upsell) {
			m_state.drawUpsell();
			} else 
	        if (gameover) {
	        // Runs on every game-over frame, so the paddle stays null until startGame.
	        clearObjects();
			m_state.drawGameOver();
	        // The 40 frames set by endGame pass before the upsell dialog appears, and it only
	        // appears when BUYURL was given.
	        // Only the frame that reaches zero raises it, so R can dismiss it for good.
	        if (--m_nCountdown == 0) {
				if (buyUrl != null) {
					upsell = true;
					promoDlgSprite.show(true);
					promoYesSprite.show(true);
					promoRetSprite.show(true);
					changed(null);
					}
	            }
	        }
	    else
	        if (m_nCountdown > 0) {
	            if (--m_nCountdown == 0) {
	            	balls[0] = new Ball(this, paddle, ballImg, m_nLevel);
	                paddle.setNormal();
	                playStart();
	                // No player launches the demo's ball, as in nextLevel.
	                if (demoMode)
	                    balls[0].launch();
	            }
			}

        // Applying the request here keeps the pause toggle in step with frames, whichever handler
        // asked for it.
        if (pause) {
        	paused = !paused;
        	pause = false;
			if (paused)
	            m_state.drawPause();
			else
	            m_state.hideName();
        	}

		if (m_nBonusFrames > 0) {
            if (--m_nBonusFrames == 0) {
                m_state.hideName();
                }
            }

	    // Nothing moves while paused or after game over. After game over demotiming drops by
	    // gameRate each frame until a demo starts, unless the upsell dialog is showing.
	    if (paused || gameover) {
            if (!paused) {
    	        demotiming -= gameRate;
    	        if (demotiming < 0 && !upsell) {
                    startGame(true);
					changed(null);
                    }
				}
            }
        else {
	        // see if I have beaten a level
        	if (m_nBlocksLeft == 0 || goToNext) {
            	// nextLevel runs before any sprite moves, so the new level's first step uses its
            	// fresh objects.
            	nextLevel();
            	}

            if (paddle != null) {
                // The demo paddle tracks the centre of the primary ball; keyboard mode moves one
                // step per frame in the held direction.
                if (demoMode) {
                    // Slot 0 is empty during the countdown after a lost ball.
                    if (balls[0] != null)
                        paddle.followBall(balls[0].getX() + balls[0].getWidth()/2);
                    }
                else 
				if (m_bKeyboard) 
		        {
		            if (m_nLastKey == Event.LEFT)
		        	{
		            paddle.followKeys(-1);
		        	}
		        else
		            	if (m_nLastKey == Event.RIGHT)
		            	{
		                paddle.followKeys(1);
		            	}
				}
                redraw = paddle.nextFrame(m_nFrameCount, m_rTemp1);
                }

	        // next frame for balls
	        int loc = 0;
	        do {
	            if (balls[loc] != null) {
	                // The sprite call comes first in the expression so it always runs, even when
	                // redraw is already true.
	                redraw = balls[loc].nextFrame(m_nFrameCount, m_rTemp1) || redraw;
	                if (!balls[loc].visible()) {
	                    // loseBall may move another ball into slot 0; that ball's slot is then
	                    // null, so the ball is not stepped again this frame.
	                    loseBall(loc);
	                	}
	                }
	            }
	        while(++loc < balls.length);

	        // next frame for power bonus pills
	        loc = 0;
	        do {
	            if (pills[loc] != null) {
	                if (pills[loc].visible()) {
	                    redraw = pills[loc].nextFrame(m_nFrameCount, m_rTemp1) || redraw;
	                	}
	                else {
	                    // An invisible pill still gets its frame call before its slot is freed.
	                    redraw = pills[loc].nextFrame(m_nFrameCount, m_rTemp1) || redraw;
	                    pills[loc] = null;
	                	}
	                }
	            }
	        while(++loc < pills.length);

	        // next frame for bullets
	        loc = 0;
	        do {
	            if (bullets[loc] != null) {
	                redraw = bullets[loc].nextFrame(m_nFrameCount, m_rTemp1) || redraw;
	                if (!bullets[loc].visible()) {
	                    bullets[loc] = null;
	                	}
	                }
	            }
	        while(++loc < bullets.length);

            // The first half of the stars drift 2 right and 1 up per frame and the second half 4
            // right and 2 up. A star that passes the right edge or rises above the grid top is
            // placed again to the left and lower: for the first half x runs from -200 to width -
            // 201 and y from 100 to height + 99.
            loc = 0;
            while (loc < stars.length / 2) {
                stars[loc].x = stars[loc].x + 2;
                stars[loc].y = stars[loc].y - 1;
                if (stars[loc].x > width || stars[loc].y < getTop()) {
                    stars[loc].x = (int)(Math.random() * width) - 200;
                    stars[loc].y = (int)(Math.random() * height) + 100;
                    }
                loc++;
                }
            while (loc < stars.length) {
                stars[loc].x = stars[loc].x + 4;
                stars[loc].y = stars[loc].y - 2;
                if (stars[loc].x > width || stars[loc].y < getTop()) {
                    stars[loc].x = (int)(Math.random() * width) - 400;
                    stars[loc].y = (int)(Math.random() * height) + 200;
                	}
                loc++;
                }

	        // next frame for blocks
	        for (int row = 0; row < m_nLevelRows; row++) {
	            for(int col = 0; col < m_nLevelCols; col++) {
	                if (levelMap[col][row] != null) {
	                    levelMap[col][row].nextFrame(m_nFrameCount, m_rTemp1);
	                    }
	                }
	            }
        	// Set on every running frame, so the whole play area is repainted while the game runs.
        	redraw = true;
			}

        if (redraw) {
            // Shifted by the border to match where redraw places the play area.
            m_rTemp1.reshape(borderW, borderH, width, height);
		    changed(m_rTemp1);
        }

	    // The frame count is passed to every sprite's nextFrame.
	    m_nFrameCount++;
	    super.nextFrame();
	    }

	/**
	 * Higher-numbered pill types can only come up on later levels. On level 0 the roll is 0 to
	 * 499, giving only glue (0 to 200), big paddle (201 to 400) or extra ball (401 to 499). Level
	 * 1 adds kill (501 to 599), level 2 adds life (601 to 699), and from level 3 on fire (701 to
	 * 799) is possible. A roll of 650 gives a life.
	 */
	void spawnPill(int x, int y) {
        int loc = 0;
        int rand = 800;

        if (m_nLevel == 0) {
            rand = 500;
            }
        else if (m_nLevel == 1) {
            rand = 600;
            }
        else if (m_nLevel == 2) {
            rand = 700;
            }
        int roll = (int) (Math.random() * rand);
        int pillType = 0;
		if (roll > 700) {
            pillType = 1; // fire paddle
        	}
        else if (roll > 600) {
            pillType = 3; // life
            }
        else if (roll > 500) {
            pillType = 4; // kill
            }
        else if (roll > 400) {
            pillType = 0; // extraball
            }
        else if (roll > 200) {
            pillType = 2; // big paddle
            }
        else {
            pillType = 5; // glue ball
            }
        while(loc < pills.length && pills[loc] != null) {
            loc++;
            }
        // No pill appears when all 4 pill slots are in use.
        if (loc < pills.length) {
            pills[loc] = new PillObject(this, paddle, pillImg[pillType], pillType, x, y);
            }
        }

	/**
	 * Only raises a request when the state would change, so setPause(true) while already paused
	 * does nothing.
	 */
	public void setPause(boolean newPause)
		{
		if(paused != newPause)
			pause = newPause;
		}


	/**
	 * Losing a ball in slots 1 and up only frees that slot. Losing the primary ball promotes the
	 * first later ball that is not trapped, since trapped balls from 'X' cells cannot act as the
	 * primary. With none left a life is lost: pills and bullets are cleared, and the game ends
	 * when the lives drop below zero.
	 */
	void loseBall(int loc) {
        playLost();
        balls[loc] = null;
        if (loc == 0) {
            boolean found = false;
            int ct = 1;
            do {
                if (balls[ct] != null && !balls[ct].trapped()) {
                    balls[0] = balls[ct];
                    balls[ct] = null;
                    found = true;
                    break;
                	}
                }
            while(++ct < balls.length);
            if (!found) {
				int cnt = 0;
				do {

					pills[cnt] = null;

				} while(++cnt < pills.length);

				cnt = 0;
				do {
					bullets[cnt] = null;
				} while(++cnt < bullets.length);
	            m_state.removeLife();
	            if (m_state.getLives() < 0) {
	            	endGame();
	                }
	            else {
	                // Otherwise a new ball comes after 40 frames, and fire mode ends now; the
	                // paddle is reset when the countdown finishes.
	                m_nCountdown = 40;
			        m_nFireMode = -1;
	                }
        	}
        }
	}

    /**
     * Each row string must have at least m_nLevelCols characters. Every character other than those
     * listed leaves its cell empty. Block x is 2 + col * m_nColWidth, so column 3 with 32-pixel
     * columns starts at 98. '4' to '7' pick frames 8 to 11, so '6' gives 6 - 4 + 8 = 10.
     */
    void loadLevel() {
        m_nBlocksLeft = 0;
        for(int row = 0; row < m_nLevelRows; row++) {
            for(int col = 0; col < m_nLevelCols; col++) {
                levelMap[col][row] = null;
                }
            }

        for(int row = 0; row < m_nLevelRows; row++) {
            char[] line = levelDefinitions[m_nLevel][row].toCharArray();
            for(int col = 0; col < m_nLevelCols; col++)   {
                int x = 2 + col * m_nColWidth;
                int y = row * m_nRowHeight + getTop();
                switch (line[col]) {
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                        levelMap[col][row] = new Block(this, blockImg, x, y, 0, Block.NORMAL);
                        levelMap[col][row].setFrame(line[col] - '0');
                        m_nBlocksLeft++;
                        break;
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                        levelMap[col][row] = new Block(this, blockImg, x, y, 0, 62);
                        levelMap[col][row].setFrame(line[col] - '4' + 8);
                        m_nBlocksLeft++;
                        break;
                    case 'A':
                        levelMap[col][row] = new Block(this, blockImg, x, y, 2, Block.NORMAL);
                        levelMap[col][row].setFrame(12);
                        m_nBlocksLeft++;
                        break;
                    case 'B':
                        levelMap[col][row] = new Block(this, blockImg, x, y, 0, 20);
                        levelMap[col][row].setFrame(6);
                        m_nBlocksLeft++;
                        break;
                    case 'C':
                        levelMap[col][row] = new Block(this, blockImg, x, y, 0, 22);
                        levelMap[col][row].setFrame(7);
                        m_nBlocksLeft++;
                        break;
                    case 'D':
                        levelMap[col][row] = new Block(this, blockImg, x, y, 0, Block.TOPBREAK);
                        levelMap[col][row].setFrame(5);
                        m_nBlocksLeft++;
                        break;
                    case 'E':
                        levelMap[col][row] = new Block(this, blockImg, x, y, 0, 62);
                        levelMap[col][row].setFrame(15);
                        m_nBlocksLeft++;
                        break;
                    // 'X' places a trapped, already launched ball in the first free slot from 1 up
                    // and leaves the cell empty and uncounted. setX and setY receive the pixel
                    // position times 16 (x << 4). If no slot is free, no ball is placed.
                    case 'X':
						{
            				int ctr = 1;
						
			                do {
			                	if (balls[ctr] == null) {
			                		balls[ctr] = new Ball(this, paddle, ballImg, m_nLevel);
									balls[ctr].setTrapped(true);
									balls[ctr].setX(x << 4);
									balls[ctr].setY(y << 4);
			                    	balls[ctr].launch();
			        		        break;
				                	}
				               }
							while(++ctr < balls.length); 
			            }
						break;
                    default:
                    	levelMap[col][row]= null;
                    	break;
                    }
                }
            }
        }

    /**
     * Only releasing the last recorded key stops movement, so pressing right and then releasing
     * left keeps the paddle moving right.
     */
    public boolean keyUp(Event evt, int key) {
        if (!paused && !gameover && !demoMode) {
        	// ignore all keys up except for last key recorded.
			if (key == m_nLastKey) {
        		m_nLastKey = -1;
				}
        	}
        return true;
        }


    /**
     * A click turns off keyboard steering. While the upsell dialog shows, the return button
     * restarts the demo and the buy button runs the host command; any click there returns false
     * without starting play. Otherwise a click starts a real game from the demo or launches during
     * play.
     */
    public boolean mouseDown(Event evt, int x, int y) {
		if(!m_bInitDone) return false;

		m_bKeyboard = false;
		
    	if (upsell && buyUrl != null) {

			requestFocus();
			if ((promoRetSprite != null) && promoRetSprite.hittest(evt.x, evt.y)) {
         		upsell = false;
         		gameover = false;
	            startGame(true);
				changed(null);
         		} else
				if ((promoYesSprite != null) && promoYesSprite.hittest(evt.x, evt.y)) {
           			m_user.runCommand("casino");
           			}
			return false;
         	}

	    if (demoMode) {
            clearObjects();

	        startGame(false);
            requestFocus();
	        }
	    else if (paddle != null)
	        {
	        launchBall();
	        }
		return true;
		}

    /**
     * images[0] is the sprite sheet, images[1] the backdrop given to initBuffer, images[2] the
     * splash and images[3] to [5] the promo dialog, buy and return images. The rectangles and
     * block sizes from loadDataFile must already be set. All crops are awaited before KnockEmState
     * is built, and then a demo game starts.
     */
    public void setImages(Image images[], Object sounds[]) {
        Dimension dim = size();
        setImageSize(dim.width, dim.height);

		initBuffer(images[1]);

		MediaTracker tracker = new MediaTracker(this);
        CropImageFilter crop;
        Image sheet = images[0];
                int cnt;
		cnt = 0;
 		do {

            // Block tiles sit in a 4-wide grid from the sheet's top-left corner: tile 6 is column
            // 2, row 1, so with 30-pixel blocks it starts at x = 60, y = m_nBlockHeight.
            int x = (cnt % 4) * m_nBlockWidth;
            int y = (cnt / 4) * m_nBlockHeight;
            crop = new CropImageFilter(x, y, m_nBlockWidth, m_nBlockHeight);
            blockImg[cnt] = createImage(new FilteredImageSource(sheet.getSource(), crop));
            tracker.addImage(blockImg[cnt], 0);
		} while(++cnt < 16);

			cnt = 0;
 			do {

            crop = new CropImageFilter(ballRects[cnt][0], ballRects[cnt][1], ballRects[cnt][2], ballRects[cnt][3]);
            ballImg[cnt] = createImage(new FilteredImageSource(sheet.getSource(), crop));
            tracker.addImage(ballImg[cnt], 0);
		} while(++cnt < 2);

			cnt = 0;
 			do {

            crop = new CropImageFilter(paddleRects[cnt][0], paddleRects[cnt][1], paddleRects[cnt][2], paddleRects[cnt][3]);
            paddleImg[cnt] = createImage(new FilteredImageSource(sheet.getSource(), crop));
            tracker.addImage(paddleImg[cnt], 0);
		} while(++cnt < 4);

        for (int type = 0; type < 6; type++) {
            int x = pillX + type * pillWidth;
            int y = pillY;
            for (int size = 0; size < 3; size++) {
                crop = new CropImageFilter(x, y, pillWidth, pillHeight);
                pillImg[type][size] = createImage(new FilteredImageSource(sheet.getSource(), crop));
                tracker.addImage(pillImg[type][size], 0);
                y += pillHeight;
                }
	            }
			cnt = 0;
 			do {

			crop = new CropImageFilter(bulletRects[cnt][0], bulletRects[cnt][1], bulletRects[cnt][2], bulletRects[cnt][3]);
			bulletImg[cnt] = createImage(new FilteredImageSource(sheet.getSource(), crop));
			tracker.addImage(bulletImg[cnt], 0);
		} while(++cnt < 1);

		for (int cnt2 = 0; cnt2 < stars.length; cnt2++) {
            stars[cnt2] = new Point();
            stars[cnt2].x = (int)(Math.random() * width);
            stars[cnt2].y = (int)(Math.random() * height);
            }

		// set up promo dialogs if needed
        splashImg = images[2];

		if (buyUrl != null) {

			promoDlgSprite = new Sprite();
			promoDlgSprite.setImage(images[3]);
			promoDlgSprite.setPosition(promoDlgX, promoDlgY);
			promoDlgSprite.show(false);

			promoYesSprite = new Sprite();
			promoYesSprite.setImage(images[4]);
			promoYesSprite.setPosition(promoYesX, promoYesY);
			promoYesSprite.show(false);

			promoRetSprite = new Sprite();
			promoRetSprite.setImage(images[5]);
			promoRetSprite.setPosition(promoRetX, promoRetY);
			promoRetSprite.show(false);

			}

        try {
            // An interrupt is ignored and setup continues whether or not every crop is ready.
            tracker.waitForAll();
            }
        catch(InterruptedException e) {
            }
        m_state = new KnockEmState(this, ballImg[0], m_nScoreY, m_nDisplayY);
		// Entries 9 to 14 of the data file numbers give the score values and the life limits.
		m_state.hitScore = m_nDataFile[9];
		m_state.bonusScore = m_nDataFile[10];
		m_state.levelScore = m_nDataFile[11];
		m_state.bulletScore = m_nDataFile[12];
		m_state.maxLives = m_nDataFile[13];
		m_state.initialLives = m_nDataFile[14];
        super.setImages(images, sounds);
		startGame(true);
	
        }

    /**
     * Stops the last sound started before muting, so a looped sound does not keep playing.
     */
    public void toggleSound() {
        if (soundOn) {
        	stopSound(currentSound);
        	}
        soundOn = !soundOn;
        enableSound(soundOn);
		}

	/**
	 * Dragging moves the paddle the same way mouseMove does, shifted by the border.
	 */
	public boolean mouseDrag(Event evt,  int x, int y)
	    {
		if(!m_bInitDone) return false;
	        
        if( !demoMode && paddle != null )
	        {
            paddle.followMouse(x - borderW);
            }
		return true;
	    }

	/**
	 * Shows the hand cursor over the buy and return buttons while the upsell dialog is up, records
	 * the pointer x for mouseExit, and moves the paddle during play.
	 */
	public boolean mouseMove(Event evt,  int x, int y)
	    {
		if(!m_bInitDone) return false;

		boolean overSprite = false;

		if (upsell) {
			if ((promoYesSprite != null) && promoYesSprite.hittest(evt.x, evt.y)) {
				overSprite = true;
			} else
				if ((promoRetSprite != null) && promoRetSprite.hittest(evt.x, evt.y)) {
					overSprite = true;
				}
			}

		m_nLastX = x;

	    if (!demoMode && paddle != null) {
            paddle.followMouse(x - borderW);
		   	}

		if (overSprite) {
			handCursor();
			}
		else {
			normalCursor();
			}

		return true;
	    }

    }
