/*
 * Tests single rules of the running game through Phone's helpers, mostly by playing a cut and
 * reading the canvas's fields. KeyQueue and BitmapFont are tested directly, without the MIDlet.
 * The expected figures come from the field x 9..119, y 20..119: 99 high, 110 × 99 = 10890 in area.
 * A claim scores 500 plus 111 for each whole percent.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;

/**
 * The rules the jobs rest on: claims, traps, the trail, the level's end, scrolling, keys, text
 * and the screens, through the running game where they live in it.
 */
public class GameRulesTest {

    /**
     * minX and maxX read the extremes of the polygon's x values to tell which side of a cut was
     * kept; 999 and -1 start outside any x of the field.
     */
    private static int minX(PuzzleCanvas c) {
        int min = 999;
        for (int i = 0; i < c.polyCount; i++) {
            min = Math.min(min, c.polyX[i]);
        }
        return min;
    }

    private static int maxX(PuzzleCanvas c) {
        int max = -1;
        for (int i = 0; i < c.polyCount; i++) {
            max = Math.max(max, c.polyX[i]);
        }
        return max;
    }

    /**
     * The cut at x 100 leaves 19 of the 110 columns: 19 × 99 = 1881, 17%. The cut at x 30 then
     * claims the 21-wide left part, not the 70-wide right part: 2079, 19%.
     */
    @Test
    public void aClaimKeepsTheLargerPartWhicheverSideItIs() {
        PuzzleCanvas c = newGame();
        placePlayer(100, 119);
        cut(UP);
        assertEquals("the left part stays", 100, maxX(c));
        assertEquals(9, minX(c));
        assertEquals(19 * 99, c.claimedArea);
        assertEquals(500 + 111 * 17, c.score);
        placePlayer(30, 20);
        cut(DOWN);
        assertEquals("the right part stays", 30, minX(c));
        assertEquals(100, maxX(c));
        assertEquals(19, c.percentGain);
        assertEquals(500 + 111 * 17 + 500 + 111 * 19, c.score);
    }

    /**
     * Pinned at (110, 90) while the cut at x 64 climbs, the enemy ends up in the claimed right
     * half. No life is lost, and 5000 is added to the 6050 of a 50% claim.
     */
    @Test
    public void enemiesLeftInTheClaimedPartSpinScoreAndDie() {
        PuzzleCanvas c = newGame();
        startCut(UP);
        waitUntil("the cut to near the top", () -> canvas.playerY <= 60);
        Enemy enemy = pinEnemy(110, 90, 1);
        waitUntil("the claim", () -> canvas.onPath);
        assertEquals(3, c.lives);
        assertEquals(1, enemy.state);
        assertEquals(6050 + 5000, c.score);
        waitUntil("the enemy to die", () -> enemy.dead);
        assertEquals(0, c.countAliveEnemies());
    }

    /**
     * The player goes up to y 80, left to x 50 and down to y 95, then RIGHT runs into the trail's
     * first leg at x 64. The player comes back at (64, 119), where the cut began.
     */
    @Test
    public void touchingTheTrailCostsALifeAndReturnsToItsStart() {
        PuzzleCanvas c = newGame();
        startCut(UP);
        waitUntil("up", () -> canvas.playerY <= 80);
        key(LEFT);
        waitUntil("left", () -> canvas.playerX <= 50);
        key(DOWN);
        waitUntil("down", () -> canvas.playerY >= 95);
        key(RIGHT);
        waitUntil("the player to meet the trail", () -> canvas.moveState == 1);
        assertEquals(2, c.lives);
        assertEquals(0, c.trailLength);
        waitUntil("the angel", () -> canvas.moveState == 2);
        waitUntil("the return", () -> canvas.moveState == 0);
        assertEquals(64, c.playerX);
        assertEquals(119, c.playerY);
        // The second death comes from an enemy, and one of the three lives is left.
        enemyCrossesTrail();
        assertEquals("an enemy crossing the trail", 1, c.lives);
    }

    @Test
    public void theShieldAndTheTrailRestrictACut() {
        PuzzleCanvas c = newGame();
        assertTrue(c.shielded);
        key(UP);
        assertTrue("no cut with the shield up", c.onPath);
        assertEquals(119, c.playerY);
        startCut(UP);
        // FIVE lowers the shield on the border, but once a cut is under way it cannot raise it.
        key(FIVE);
        assertFalse("the shield can't go up in the field", c.shielded);
        int y = c.playerY;
        // A key that reverses the cut is refused: the player keeps rising and trailLength stays 1.
        key(DOWN);
        assertTrue("doubling back is refused", c.playerY < y);
        assertEquals(1, c.trailLength);
        waitUntil("the claim", () -> canvas.onPath);
        assertEquals(6050, c.score);
    }

    @Test
    public void theLevelEndsAt70PercentWithNoBonusWhenSlow() {
        PuzzleCanvas c = newGame();
        cut(UP);
        placePlayer(30, 20);
        cut(DOWN);
        // The cuts at x 64 and x 30 give 50 + 19 = 69%, under 70, so play (state 6) goes on.
        assertEquals(69, c.claimedArea * 100 / c.totalArea);
        sleep(100);
        assertEquals(6, c.state);
        // Moving levelStart back makes the level look 20 s older, and the bonus then comes out as
        // 0.
        c.levelStart = c.elapsed - 20000;
        placePlayer(40, 119);
        int score = c.score;
        cut(UP);
        waitState(7);
        // The cut up at x 40 takes the 10 × 99 part, 9%, for 78.
        assertEquals(78, c.claimedArea * 100 / c.totalArea);
        assertEquals(0, c.bonus);
        assertEquals(score + 500 + 111 * 9, c.score);
    }

    /**
     * The help text scrolls only between 0 and maxScroll. UP at the top does nothing, and a held
     * key stays at either end 200 ms after reaching it.
     */
    @Test
    public void textPagesScrollWithinTheirBounds() {
        openEntry(2);
        waitState(11);
        PuzzleCanvas c = canvas;
        assertTrue(c.maxScroll > 0);
        key(UP);
        assertEquals(0, c.scrollPos);
        c.keyPressed(DOWN);
        waitUntil("the end of the text", () -> canvas.scrollPos == canvas.maxScroll);
        sleep(200);
        c.keyReleased(DOWN);
        assertEquals("held, it stops at the end", c.maxScroll, c.scrollPos);
        c.keyPressed(UP);
        waitUntil("the top of the text", () -> canvas.scrollPos == 0);
        sleep(200);
        c.keyReleased(UP);
        assertEquals(0, c.scrollPos);
    }

    /**
     * Each press and release queues two events, taken back in order. Mapped keys become 0..6, and
     * the digits keep their character codes, '2' being 50 and '8' 56. The queue is empty after all
     * 18 are taken, and clearKeys drops a waiting key.
     */
    @Test
    public void keysMapToTheGameCodesInOrder() {
        KeyQueue keys = new KeyQueue();
        int[] phone = {LEFT_SOFT, RIGHT_SOFT, SELECT, LEFT, RIGHT, UP, DOWN, '2', '8'};
        int[] game = {0, 1, 2, 3, 4, 5, 6, 50, 56};
        for (int i = 0; i < phone.length; i++) {
            keys.press(phone[i]);
            keys.release(phone[i]);
        }
        for (int i = 0; i < phone.length; i++) {
            assertEquals(game[i], keys.nextKey());
            assertEquals(0, keys.keyState);
            assertEquals(game[i], keys.nextKey());
            assertEquals(1, keys.keyState);
        }
        assertFalse(keys.hasKey);
        keys.press(UP);
        keys.clearKeys();
        assertFalse(keys.hasKey);
    }

    @Test
    public void textWrapsAtSpacesWithinTheWidth() {
        BitmapFont font = new BitmapFont(new ResourceLoader().loadBytes("fontText.ssf"));
        char[] text = "a claim of the field and a verylongwordthatcannotfitononeline end".toCharArray();
        short[][] lines = font.layoutLines(text, 60);
        for (int i = 0; i < lines.length; i++) {
            String line = new String(text, lines[i][0], lines[i][1] - lines[i][0]);
            assertTrue(line, font.textWidth(line.toCharArray()) <= 60);
            assertFalse(line, line.startsWith(" ") || line.endsWith(" "));
            int next = i + 1 < lines.length ? lines[i + 1][0] : text.length;
            assertTrue("nothing but spaces is left out", new String(text, lines[i][1], next - lines[i][1]).trim().isEmpty());
        }
        assertTrue("the next word would not fit", font.textWidth("a claim of the".toCharArray()) > 60);
        // "a claim of the" is wider than 60, so the first line ends after "a claim of", at index
        // 10.
        assertEquals(10, lines[0][1]);
        assertEquals("a long word is split", 'v', text[lines[3][0]]);
        assertEquals(lines[4][0], lines[3][1]);
        // Two lines fit in a box two lines high, so the limit is the line count less 2.
        assertEquals(lines.length - 2, font.scrollLimit(2 * (font.height + font.spacing)));
    }

    /**
     * Sets a state for one paint only and restores it even if painting throws, so states 20 and 15
     * are drawn without being reached in play.
     */
    private static void paintsIn(int state) {
        PuzzleCanvas c = canvas;
        int before = c.state;
        c.state = state;
        try {
            paint();
        } finally {
            c.state = before;
        }
    }

    /**
     * Paints every screen met on the way through the browser, help, info, play, pause, the level's
     * end and game over; any exception thrown while painting fails the test.
     */
    @Test
    public void everyScreenPaints() {
        PuzzleCanvas c = restart();
        paint();
        waitState(1);
        paint();
        key(SELECT);
        waitState(2);
        paint();
        paintsIn(20);
        openEntry(0);
        waitState(13);
        paint();
        key(SELECT);
        waitState(3);
        paint();
        key(SELECT);
        waitState(4);
        paint();
        key(SELECT);
        waitState(5);
        paint();
        openEntry(2);
        waitState(11);
        paint();
        openEntry(3);
        waitState(12);
        paint();
        newGame();
        paint();
        paintsIn(15);
        key(RIGHT_SOFT);
        waitState(16);
        paint();
        key(RIGHT_SOFT);
        waitState(6);
        cut(UP);
        placePlayer(35, 20);
        cut(DOWN);
        waitState(7);
        paint();
        key(LEFT_SOFT);
        waitState(6);
        c.lives = 1;
        enemyCrossesTrail();
        paint();
        waitUntil("the angel", () -> canvas.moveState == 2);
        paint();
        waitState(10);
        paint();
    }
}
