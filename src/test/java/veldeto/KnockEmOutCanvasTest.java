/*
 * Runs the game end to end through AppletHost: start() builds the applet and runs SuperApplet.init
 * with the test's parameters, then each test calls nextFrame itself and feeds AWT 1.0 events
 * straight to the canvas's handlers. System.out is redirected into a buffer before each test, so
 * printed() can check the lines the User stub prints, such as cashOut and runCommand output. The
 * helpers build levels, aim balls and drop pills by writing the canvas's fields directly, so they
 * depend on those fields' names and units. After each test stdout is restored and the frame
 * disposed.
 */
package veldeto;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Event;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.URL;
import java.util.Arrays;

import javax.swing.ImageIcon;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the game as its host would: SuperApplet's init, then frames and AWT 1.0 events.
 */
public class KnockEmOutCanvasTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    AppletHost host;
    /**
     * Counts shoot calls; each shot starts 2 pixels further right than the last, and a test sets
     * it back to 0 to repeat a shot exactly.
     */
    int shots;
    KnockEmOutCanvas c;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;

    /**
     * The PrintStream flushes on each println, so printed() sees a line as soon as the game prints
     * it.
     */
    @Before public void captureOutput() { System.setOut(new PrintStream(out, true)); }

    @After public void close() {
        System.setOut(stdout);
        // host stays null when start() was never reached.
        if(host != null)
            host.frame.dispose();
    }

    /**
     * Parameters come in name/value pairs, e.g. start("DATAFILE", url).
     */
    void start(String... params) { host = new AppletHost(params); c = host.canvas(); }
    /**
     * applet.start() is never called, so no frame thread runs; frames advance only here, one
     * nextFrame per step.
     */
    void frames(int n) { for(int i = 0; i < n; i++) c.nextFrame(); }
    Event ev(int x, int y) { return new Event(c, 0, Event.MOUSE_DOWN, x, y, 0, 0); }
    void click(int x, int y) { c.mouseDown(ev(x, y), x, y); }
    void key(int k) { c.keyDown(ev(0, 0), k); }
    /**
     * Splits on any line break and matches whole lines only, so "casino" will not match a longer
     * line.
     */
    boolean printed(String line) { return Arrays.asList(out.toString().split("\\R")).contains(line); }

    /** A level of the given top rows, the rest empty; a click in the demo starts it. */
    void newGame(String... rows) {
        // With no rows, the level 0 layout read from the data file is kept; otherwise the given
        // rows are padded with 12-dot empty rows up to m_nLevelRows.
        if(rows.length > 0) {
            String[] def = new String[c.m_nLevelRows];
            for(int i = 0; i < def.length; i++)
                def[i] = i < rows.length ? rows[i] : "............";
            c.levelDefinitions[0] = def;
        }
        click(10, 10);
    }

    /** Sends balls[0] straight up into the cell from below, each shot a little further right. */
    void shoot(int col, int row) {
        Ball b = c.balls[0];
        // Positions are shifted left by 4; the ball starts 10 pixels below the cell's bottom edge,
        // e.g. col 2 with shots at 1 gives x = 2 * m_nColWidth + 6 pixels before the shift.
        b.setXY((col * c.m_nColWidth + 4 + 2 * shots++) << 4, (c.getTop() + (row + 1) * c.m_nRowHeight + 10) << 4);
        b.setDXDY(0, -32);
        frames(10);
    }

    void catchPill(int kind) {
        PaddleObject p = c.paddle;
        // Slot 3 gets a pill whose bottom edge sits 1 pixel inside the paddle's top (y = paddle y
        // - pillHeight + 1), so two frames are enough for it to be caught.
        c.pills[3] = new PillObject(c, p, c.pillImg[kind], kind, p.getX() + 10, p.getY() - c.pillHeight + 1);
        frames(2);
    }

    void dropAll() {
        // Null slots are skipped; each live ball keeps its x and moves to y 400, below the
        // 360-pixel-high applet.
        for(Ball b : c.balls)
            if(b != null)
                b.setXY(b.m_nXLarge, 400 << 4);
        frames(2);
    }

    void loseGame() {
        // Each round drops every ball, then waits 40 frames, time enough for the next ball to be
        // launched, as losingBallsLivesAndTheGame checks.
        while(!c.gameover) {
            dropAll();
            frames(40);
        }
    }

    static BufferedImage copy(Image img, int w, int h) {
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Redrawn into an RGB image so getRGB can read pixels; init has already waited for the
        // images with its MediaTracker.
        b.getGraphics().drawImage(img, 0, 0, null);
        return b;
    }

    BufferedImage painted() {
        BufferedImage b = new BufferedImage(c.size().width, c.size().height, BufferedImage.TYPE_INT_RGB);
        // Calls paint directly, giving exactly what the screen would show.
        c.paint(b.getGraphics());
        return b;
    }

    /** Width of the white text on the name line of the permanent buffer, 0 when there is none. */
    int nameWidth() {
        BufferedImage b = copy(c.bufferImage, c.getWidth(), c.getHeight());
        // Scans the string-height band starting m_nDisplayY above the bottom; white at x 10 and x
        // 57 would give a width of 48.
        int y0 = c.getHeight() - c.m_nDisplayY, min = Integer.MAX_VALUE, max = -1;
        for(int y = y0; y < y0 + c.getStringHeight(); y++)
            for(int x = 0; x < b.getWidth(); x++)
                if(b.getRGB(x, y) == 0xffffffff) {
                    min = Math.min(min, x);
                    max = Math.max(max, x);
                }
        return max < 0 ? 0 : max - min + 1;
    }

    @Test public void demoRunsAfterInit() {
        start();
        assertTrue(c.demoMode);
        for(int row = 0; row < c.m_nLevelRows; row++)
            for(int col = 0; col < c.m_nLevelCols; col++)
                assertEquals(c.levelDefinitions[0][row].charAt(col) != '.', c.levelMap[col][row] != null);
        c.nextFrame();
        int w = c.splashImg.getWidth(null), h = c.splashImg.getHeight(null);
        // One frame after init, the centre of the painted canvas matches the centre pixel of the
        // splash image.
        assertEquals(copy(c.splashImg, w, h).getRGB(w / 2, h / 2), painted().getRGB(c.size().width / 2, c.size().height / 2));
        frames(10);
        int ballX = c.balls[0].getX() + c.balls[0].getWidth() / 2;
        c.nextFrame();
        // In the demo the paddle follows the ball: one frame later its centre is where the ball's
        // centre was.
        assertEquals(ballX, c.paddle.getX() + c.paddle.getWidth() / 2);
        c.balls[0].setXY(0, 400 << 4); // lost with lives left: the paddle waits, then a new ball is launched
        frames(42);
        assertTrue(c.balls[0].isLaunched());
    }

    @Test public void clickInDemoAndNAfterGameOverStartAGame() {
        start();
        newGame();
        assertFalse(c.demoMode);
        // The test takes m_nDataFile[14] as the lives a new game starts with.
        assertEquals(c.m_nDataFile[14], c.m_state.getLives());
        assertEquals(0, c.m_nLevel);
        assertEquals(c.getStringWidth(c.levelNames[0]), nameWidth(), 2);
        loseGame();
        // After game over, N starts a new game with full lives again.
        key('N');
        assertFalse(c.gameover || c.demoMode);
        assertEquals(c.m_nDataFile[14], c.m_state.getLives());
    }

    @Test public void mouseAndArrowKeysSteerThePaddle() {
        start();
        newGame();
        c.mouseMove(ev(150, 200), 150, 200);
        c.nextFrame();
        // The mouse at x 150 centres the paddle there, less the border width; each frame with the
        // right arrow held moves it 8 pixels, and releasing the key stops it.
        int x = 150 - c.borderW - c.paddle.getWidth() / 2;
        assertEquals(x, c.paddle.getX());
        c.keyDown(ev(0, 0), Event.RIGHT);
        c.nextFrame();
        assertEquals(x + 8, c.paddle.getX());
        c.keyUp(ev(0, 0), Event.RIGHT);
        c.nextFrame();
        assertEquals(x + 8, c.paddle.getX());
        c.keyDown(ev(0, 0), Event.LEFT);
        c.nextFrame();
        assertEquals(x, c.paddle.getX());
    }

    @Test public void spaceLaunchesAndBlocksBreakByTheirSideRules() {
        start();
        newGame("...........X", "............", "............", "..D..A..0.A.");
        // The level starts with a second ball trapped; it is removed so only balls[0] is shot.
        assertTrue(c.balls[1].trapped());
        c.balls[1] = null;
        key(' ');
        assertTrue(c.balls[0].isLaunched());
        shoot(2, 3);
        assertNotNull(c.levelMap[2][3]);
        // Clip 3 is the fourth name in m_strSounds; hitting the D block leaves it standing and
        // plays that clip once.
        assertEquals(1, host.clips.get(3).played);
        shoot(5, 3);
        shoot(5, 3);
        assertNotNull(c.levelMap[5][3]);
        assertEquals(0, c.m_state.getScore());
        // The A block at column 5 goes only on the third hit, and only then is m_nDataFile[9]
        // scored.
        shoot(5, 3);
        assertNull(c.levelMap[5][3]);
        assertEquals(c.m_nDataFile[9], c.m_state.getScore());
        shoot(8, 3);
        assertNull(c.levelMap[8][3]);
        assertEquals(2 * c.m_nDataFile[9], c.m_state.getScore());
        // Resetting shots before each shot makes both start from the same point, so the ball
        // repeats the same bounce.
        shots = 0;
        shoot(10, 3);
        shots = 0;
        shoot(10, 3);
        assertNull(c.levelMap[10][3]); // the repeated bounce is sent back up at a new angle
    }

    @Test public void eachPillGivesItsPower() {
        start();
        newGame("0...........", "............", "............", "............", "......33....");
        catchPill(0);
        assertNotNull(c.balls[1]);
        assertNotNull(c.balls[2]);
        c.balls[1] = c.balls[2] = null;

        catchPill(1);
        int center = c.paddle.getX() + c.paddle.getWidth() / 2, score = c.m_state.getScore();
        key(' ');
        key(' ');
        // Each space press fires one bullet, the first 16 pixels right of the paddle centre and
        // the second 19 pixels left of it.
        assertEquals(center + 16, c.bullets[0].getX());
        assertEquals(center - 19, c.bullets[1].getX());
        // Runs at most 60 frames, stopping early once both bullet slots are empty.
        for(int i = 0; i < 60 && (c.bullets[0] != null || c.bullets[1] != null); i++)
            c.nextFrame();
        assertEquals(score + 2 * c.m_nDataFile[12], c.m_state.getScore());

        catchPill(2);
        // Pill 2 sets the paddle width to paddleRects[2][2].
        assertEquals(c.paddleRects[2][2], c.paddle.getWidth());
        int lives = c.m_state.getLives();
        catchPill(3);
        assertEquals(lives + 1, c.m_state.getLives());
        catchPill(4);
        assertTrue(c.balls[0].m_bKillAll);

        catchPill(5);
        Ball b = c.balls[0];
        // After pill 5, a ball falling onto the paddle stays there unlaunched until space is
        // pressed.
        b.setXY((c.paddle.getX() + 14) << 4, (c.paddle.getY() - 14) << 4);
        b.setDXDY(0, 32);
        frames(3);
        assertFalse(b.isLaunched());
        key(' ');
        assertTrue(b.isLaunched());
    }

    @Test public void losingBallsLivesAndTheGame() {
        start();
        // Two blocks, so breaking one does not clear the level.
        newGame("0..........0");
        key(' ');
        shoot(0, 0);
        catchPill(0);
        int lives = c.m_state.getLives();
        c.balls[0].setXY(0, 400 << 4);
        c.nextFrame();
        // Losing one ball while another is in play costs no life.
        assertEquals(lives, c.m_state.getLives());
        assertNotNull(c.balls[0]);
        dropAll();
        assertEquals(lives - 1, c.m_state.getLives());
        assertNull(c.balls[0]);
        frames(40);
        assertNotNull(c.balls[0]);
        loseGame();
        // The single broken block's points, m_nDataFile[9], are what cashOut is given.
        assertTrue(printed("cashOut " + c.m_nDataFile[9]));
        frames(120);
        assertTrue(c.demoMode);
        // Without a BUYURL parameter, game over leads back to the demo with no promo dialog.
        assertFalse(c.upsell);
        assertNull(c.promoDlgSprite);
    }

    @Test public void clearingALevelOrPlusGoesToTheNextAndWraps() {
        start();
        newGame("0...........");
        c.levelDefinitions[1] = c.levelDefinitions[0];
        key(' ');
        shoot(0, 0);
        assertEquals(1, c.m_nLevel);
        // Clearing the level adds the block's points plus m_nDataFile[11].
        assertEquals(c.m_nDataFile[9] + c.m_nDataFile[11], c.m_state.getScore());
        assertTrue(printed("LEVEL 1"));
        for(int level = 2; level <= c.m_nLevels; level++) {
            key('+');
            c.nextFrame();
            // Each + skips one level; after the last, the number wraps to 0.
            assertEquals(level % c.m_nLevels, c.m_nLevel);
        }
        assertTrue(printed("LEVEL 0"));
    }

    @Test public void pAndTheAppletsStopPause() {
        start();
        newGame();
        key(' ');
        Ball b = c.balls[0];
        int y = b.getY();
        key('p');
        frames(3);
        assertTrue(c.paused);
        assertEquals(y, b.getY());
        // The string's baseline is half of m_nDisplayY above the canvas bottom.
        int base = c.getHeight() - c.m_nDisplayY / 2, white = 0; // a string drawn now is repainted from its top
        c.drawPermanentString("Top", 2, base, Color.white);
        c.nextFrame();
        BufferedImage drawn = copy(c.bufferImage, c.getWidth(), c.getHeight()), shown = painted();
        for(int py = base - c.getStringAscent(); py < base; py++)
            for(int px = 2; px < 2 + c.getStringWidth("Top"); px++)
                if(drawn.getRGB(px, py) == 0xffffffff) {
                    white++;
                    // The buffer appears on screen offset by borderW and borderH, so each white
                    // pixel drawn there must show as white on the screen.
                    assertEquals(0xffffffff, shown.getRGB(px + c.borderW, py + c.borderH));
                }
        assertTrue(white > 0);
        key('p');
        c.nextFrame();
        assertFalse(c.paused);
        assertTrue(b.getY() < y);
        // SuperApplet.stop pauses the game through setPause.
        host.applet.stop();
        c.nextFrame();
        assertTrue(c.paused);
    }

    @Test public void sTurnsSoundOffAndOn() {
        start();
        newGame();
        AppletHost.Clip reject = host.clips.get(3);
        key('s');
        assertFalse(c.soundOn);
        // Turning sound off stops every clip the host handed out.
        for(AppletHost.Clip clip : host.clips)
            assertTrue(clip.stopped > 0);
        c.playReject();
        assertEquals(0, reject.played);
        key('s');
        assertTrue(c.soundOn);
        c.playReject();
        assertEquals(1, reject.played);
    }

    @Test public void buyUrlBringsUpThePromoDialogAfterGameOver() throws Exception {
        // Given a BUYURL, game over brings up the promo dialog with its yes and return buttons.
        start("BUYURL", "http://localhost/buy");
        newGame();
        loseGame();
        assertTrue(c.upsell);
        assertTrue(c.promoDlgSprite.visible() && c.promoYesSprite.visible() && c.promoRetSprite.visible());
        // The dialog's art is m_strImages[3], loaded here by ImageIcon to compare one pixel inside
        // it.
        Image dialog = new ImageIcon(new URL(host.getCodeBase(), c.m_strImages[3])).getImage();
        assertEquals(copy(dialog, 4, 4).getRGB(2, 2), painted().getRGB(c.promoDlgX + 2, c.promoDlgY + 2));
        click(c.promoYesX + 1, c.promoYesY + 1);
        assertTrue(printed("casino"));
        click(c.promoRetX + 1, c.promoRetY + 1);
        assertTrue(c.demoMode);
        assertFalse(c.upsell);
    }

    @Test public void bSendsCasinoAndThePointerLeavingShowsTheLine() {
        start();
        newGame();
        key('B');
        assertTrue(printed("casino"));
        key(' ');
        // After launch the name line is blank; the pointer leaving the canvas shows
        // m_strStrings[8] there, and coming back blanks it again.
        assertEquals(0, nameWidth());
        c.mouseExit(ev(500, 100), 500, 100);
        assertEquals(c.getStringWidth(c.m_strStrings[8]), nameWidth(), 2);
        c.mouseEnter(ev(100, 100), 100, 100);
        assertEquals(0, nameWidth());
    }

    @Test public void dataFileIsReadAsWritten() throws Exception {
        File f = tmp.newFile("short.dat");
        FileWriter w = new FileWriter(f);
        // Each list is a count followed by its items; the semicolon starts a comment, and the last
        // line gives a level's name and its rows.
        w.write("6 \"sprites.gif\" \"background.gif\" \"splash.gif\" \"promo.gif\" \"yes.gif\" \"return.gif\"\n"
            + "7 \"silence.wav\" \"silence.wav\" \"silence.wav\" \"silence.wav\" \"silence.wav\" \"silence.wav\" \"b.wav\"\n"
            + "19 1 2 12 32 15 140 30 6 30 10 50 500 5 5 3 1 2 3 4 ; too short for the rectangles\n"
            + "10 \"s0\" \"s1\" \"s2\" \"s3\" \"s4\" \"s5\" \"s6\" \"s7\" \"s8\" \"s9\"\n"
            + "\"Only\" \"0123456789AB\" \"CDEX4567....\"\n");
        w.close();
        start("DATAFILE", f.toURI().toString());
        assertEquals("return.gif", c.m_strImages[5]);
        assertEquals("b.wav", c.m_strSounds[6]);
        assertArrayEquals(new int[] {1, 2, 12, 32, 15, 140, 30, 6, 30, 10, 50, 500, 5, 5, 3, 1, 2, 3, 4}, c.m_nDataFile);
        assertEquals("s9", c.m_strStrings[9]);
        assertEquals("Only", c.levelNames[0]);
        assertArrayEquals(new String[] {"0123456789AB", "CDEX4567...."}, c.levelDefinitions[0]);
        // With only 19 numbers in the file, these are the values the game derives for the pill
        // position and the first ball rectangle.
        assertEquals(0, c.pillX);
        assertArrayEquals(new int[] {0, 60, 12, 12}, c.ballRects[0]);
    }
}
