/*
 * Plays each job of the game through Phone's helpers. They send phone key codes to the canvas,
 * then wait on its public fields (state, menuIndex, lives, score and others) or on painted pixels.
 * The tests share the one MIDlet held in Phone's static fields, so each reaches its starting
 * screen through toMenu, openEntry or newGame instead of counting on a fresh game. The first test
 * restarts the MIDlet, and the exit test ends it twice.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Each job of the game played once through the real MIDlet, headless in MicroEmulator.
 */
public class GameJobsTest {

    /** Whether the cover's prompt is on screen: its light glyph colour on the prompt's line. */
    private static boolean promptShown() {
        // Scans the band x 20..107, y 96..105 for the prompt's colour, and one matching pixel is
        // enough.
        int[] rgb = paint();
        for (int x = 20; x < 108; x++) {
            for (int y = 96; y < 106; y++) {
                if (pixel(rgb, x, y) == 0xFFE8A0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void startShowsLogoThenBlinkingCoverThenMenuOnAKey() {
        PuzzleCanvas c = restart();
        // Two seconds in, the logo is still up because it stays for 3 s, and waitState(1) then
        // waits for the cover.
        sleep(2000);
        assertEquals("the logo for 3 s", 0, c.state);
        waitState(1);
        // The cover's two command codes.
        assertEquals(3, c.leftCommand);
        assertEquals(4, c.rightCommand);
        boolean seen = false;
        boolean hidden = false;
        // Thirty samples 50 ms apart span about 1.5 s, so a blinking prompt must be caught both
        // drawn and hidden.
        for (int i = 0; i < 30; i++) {
            if (promptShown()) {
                seen = true;
            } else {
                hidden = true;
            }
            sleep(50);
        }
        assertTrue("the prompt blinks", seen && hidden);
        // Any key leaves the cover, and DOWN shows that select is not the only one.
        key(DOWN);
        waitState(2);
        // Five entries, the first taken from string 1 and the last from string 67.
        assertEquals(5, c.menuItems.length);
        assertEquals(c.strings[1], c.menuItems[0]);
        assertEquals(c.strings[67], c.menuItems[4]);
    }

    @Test
    public void menuMovesWithWrapAroundAndSwaysTheSelectedEntry() {
        toMenu();
        PuzzleCanvas c = canvas;
        // The menu may keep its cursor from an earlier test, so LEFT is pressed until the first
        // entry is selected.
        while (c.menuIndex != 0) {
            key(LEFT);
        }
        key(LEFT);
        assertEquals("left from the first wraps to the last", 4, c.menuIndex);
        key(RIGHT);
        assertEquals(0, c.menuIndex);
        // UP and DOWN move as LEFT and RIGHT do: UP from 0 wraps to 4, and two DOWNs from 4 pass 0
        // to reach 1.
        key(UP);
        assertEquals(4, c.menuIndex);
        key(DOWN);
        key(DOWN);
        assertEquals(1, c.menuIndex);
        // The selected row (second, y 35..50) changes as animCounter goes on; the others don't.
        boolean selectedMoved = false;
        // Differences are accepted only in rows 30..55, a margin around the selected entry's band.
        int[] first = paint();
        // Up to ten paints 60 ms apart, stopping at the first frame that differs.
        for (int i = 0; i < 10 && !selectedMoved; i++) {
            sleep(60);
            int[] next = paint();
            for (int p = 0; p < next.length; p++) {
                // The image is 128 pixels wide and row-major, so p / 128 is the row.
                int y = p / 128;
                // Alpha is masked off so that only the colour counts.
                if ((first[p] & 0xFFFFFF) != (next[p] & 0xFFFFFF)) {
                    assertTrue("only the selected entry moves, not row " + y, y >= 30 && y < 56);
                    selectedMoved = true;
                }
            }
        }
        assertTrue(selectedMoved);
    }

    @Test
    public void browserPagesTextAndPictureStepBackToTheMenu() {
        openEntry(0);
        waitState(13);
        PuzzleCanvas c = canvas;
        key(SELECT);
        waitState(3);
        assertEquals("PAGE 1/30", c.statusText);
        // LEFT from page 1 wraps to the last page, index 29.
        key(LEFT);
        assertEquals(29, c.menuIndex);
        assertEquals("PAGE 30/30", c.statusText);
        // RIGHT wraps back to index 0, and the eleven more presses below reach index 11, page 12.
        key(RIGHT);
        // Held down to the end of a long page (8 lines, 7 shown), then on to a page that fits.
        for (int i = 0; i < 11; i++) {
            key(RIGHT);
        }
        key(SELECT);
        waitState(4);
        // keyPressed without a release holds DOWN; 8 lines less the 7 shown leave a scroll of 1.
        c.keyPressed(DOWN);
        waitUntil("the end of the page", () -> canvas.scrollPos == 1);
        // RIGHT pressed while DOWN is still held turns to page 13, which opens at its first line.
        c.keyPressed(RIGHT);
        sleep(150);
        c.keyReleased(RIGHT);
        c.keyReleased(DOWN);
        sleep(100);
        assertEquals("PAGE 13/30", c.statusText);
        assertEquals("the first line shown", 0, c.scrollPos);
        // The right soft key steps back one screen each time: picture to text (5 to 4), text to
        // list (4 to 3), list to menu.
        key(RIGHT_SOFT);
        waitState(3);
        // Page 1's text is string 34, and its last line must end at that string's length.
        while (c.menuIndex != 0) {
            key(RIGHT);
        }
        key(SELECT);
        waitState(4);
        assertEquals(c.strings[34].length(), c.textLines[c.textLines.length - 1][1]);
        assertEquals("the picture's key", 7, c.leftCommand);
        key(SELECT);
        waitState(5);
        key(RIGHT_SOFT);
        waitState(4);
        key(RIGHT_SOFT);
        waitState(3);
        // Six RIGHTs from page 1 reach page 7.
        for (int i = 0; i < 6; i++) {
            key(RIGHT);
        }
        assertEquals("PAGE 7/30", c.statusText);
        key(RIGHT_SOFT);
        waitState(2);
        assertEquals("the cursor back on the browser", 0, c.menuIndex);
        key(SELECT);
        waitState(13);
    }

    /**
     * (64, 119) is the middle of the bottom border of the field x 9..119, y 20..119 that the other
     * tests' coordinates use.
     */
    @Test
    public void newGameStartsLevelOneWithThreeLivesAndOneEnemy() {
        openEntry(1);
        waitState(14);
        key(SELECT);
        waitState(6);
        PuzzleCanvas c = canvas;
        assertEquals(1, c.level);
        assertEquals(3, c.lives);
        assertEquals(1, c.enemyCount);
        assertEquals(0, c.claimedArea);
        assertEquals(0, c.score);
        assertEquals(64, c.playerX);
        assertEquals(119, c.playerY);
    }

    @Test
    public void playWalksTheBorderAndClaimsTheSmallerPart() {
        // newGame takes the enemies away, so nothing can end a cut but the test itself.
        PuzzleCanvas c = newGame();
        key(UP);
        assertEquals("the shield blocks the cut", 119, c.playerY);
        // A straight cut up at x 64 splits the field in half. The right half is claimed: 50%,
        // scored as 500 + 111 × 50 = 6050.
        cut(UP);
        assertEquals(50, c.claimedArea * 100 / c.totalArea);
        assertEquals(6050, c.score);
        assertEquals("+50%", c.popupText);
        // (100, 70) lies in the claimed right half and (30, 70) in the left half still in play.
        int[] rgb = paint();
        assertEquals("the picture in the claimed part", 0x205030, pixel(rgb, 100, 70));
        assertEquals("the floor in the rest", 0x707070, pixel(rgb, 30, 70));
        assertEquals(20, c.playerY);
        c.keyPressed(LEFT);
        waitUntil("the player to walk", () -> canvas.playerX < 50);
        c.keyReleased(LEFT);
        // Two reads 150 ms apart after the release must agree, which shows that the player has
        // stopped.
        sleep(150);
        int x = c.playerX;
        sleep(150);
        assertEquals("stopped on release", x, c.playerX);
        assertEquals("along the border", 20, c.playerY);
        // Turn after turn in one cut: the trail keeps room for its end and the claim is made.
        placePlayer(20, 20);
        startCut(DOWN);
        for (int i = 0; i < 60; i++) {
            c.keyPressed(i % 2 == 0 ? RIGHT : DOWN);
            sleep(i % 20 == 19 ? 60 : 0);
        }
        waitUntil("a full trail", () -> canvas.trailLength == 49);
        waitUntil("the claim", () -> canvas.onPath && canvas.trailLength == 0);
        assertEquals(3, c.lives);
        // A field of many edges, as cuts with turns leave it: a staircase of 2 px steps.
        int n = 0;
        int[] stairs = {9, 20, 119, 20, 119, 119};
        for (; n < stairs.length / 2; n++) {
            c.polyX[n] = stairs[2 * n];
            c.polyY[n] = stairs[2 * n + 1];
        }
        for (int sx = 89; sx > 9; sx -= 2, n += 2) {
            c.polyX[n] = c.polyX[n + 1] = sx;
            c.polyY[n] = 30 + sx;
            c.polyY[n + 1] = 28 + sx;
        }
        c.polyX[n] = 9;
        c.polyY[n] = 39;
        c.polyCount = n + 1;
        placePlayer(100, 20);
        cut(DOWN);
        // The cut at x 100 replaces the two right corners with two points at x 100, so the count
        // stays 84.
        assertEquals(84, c.polyCount);
        assertTrue(c.fillCount > 50);
    }

    @Test
    public void bonusItemGivesALifeOrTrapsAnEnemy() {
        PuzzleCanvas c = newGame();
        placePlayer(100, 119);
        // Sleeps 17 s with the player idle away from the start, then waits for itemActive.
        sleep(17000);
        waitUntil("the bonus item", () -> canvas.itemActive);
        assertTrue(c.itemX > 9 && c.itemX < 119 && c.itemY > 20 && c.itemY < 119);
        // The item is moved to (110, 70), inside the 19-wide strip that a cut up at x 100 claims,
        // so type 0 adds a fourth life.
        c.itemX = 110;
        c.itemY = 70;
        c.itemType = 0;
        cut(UP);
        assertEquals(4, c.lives);
        assertFalse(c.itemActive);
        // Shown again for the second type, still within its 10 s.
        placePlayer(20, 20);
        c.itemX = 14;
        c.itemY = 70;
        c.itemType = 1;
        c.itemActive = true;
        int score = c.score;
        startCut(DOWN);
        waitUntil("the cut to near the bottom", () -> canvas.playerY >= 95);
        Enemy enemy = pinEnemy(60, 60, 1);
        waitUntil("the claim", () -> canvas.onPath);
        assertEquals(4, c.lives);
        assertEquals(1, enemy.state);
        // The strip is 11 × 99 = 1089 of 10890, so 10% scores 500 + 1110, and the trapped enemy
        // adds 5000.
        assertEquals(score + 500 + 111 * 10 + 5000, c.score);
    }

    @Test
    public void levelEndsAt70PercentWithStatsThenTheNextLevel() {
        PuzzleCanvas c = newGame();
        // The cut at x 64 claims 50%. A cut down at x 35 then splits the left half into 26- and
        // 29-wide parts, and the 26 × 99 = 2574 part adds 23%, 73 in all.
        cut(UP);
        placePlayer(35, 20);
        cut(DOWN);
        waitState(7);
        assertEquals(73, c.claimedArea * 100 / c.totalArea);
        // The bonus is 250 for each whole second under 30; the score keeps it after the next level
        // starts.
        assertEquals((30 - (int) c.levelTime / 1000) * 250, c.bonus);
        assertTrue(c.bonus > 0);
        int score = c.score;
        assertEquals(6050 + 500 + 111 * 23 + c.bonus, score);
        key(LEFT_SOFT);
        waitState(6);
        assertEquals(2, c.level);
        assertEquals(2, c.enemyCount);
        assertEquals(3, c.lives);
        assertEquals(score, c.score);
        assertEquals(0, c.claimedArea);
    }

    /**
     * With one life left, an enemy crossing the trail takes it. The player rises (moveState 2),
     * and state 10 follows with the player at y ≤ -25, above the screen.
     */
    @Test
    public void gameOverAfterTheLastLifeShowsTheSummaryThenTheMenu() {
        PuzzleCanvas c = newGame();
        c.lives = 1;
        enemyCrossesTrail();
        assertEquals(0, c.lives);
        waitUntil("the angel to rise", () -> canvas.moveState == 2);
        waitState(10);
        assertTrue("off the screen", c.playerY <= -25);
        key(LEFT_SOFT);
        waitState(2);
    }

    /**
     * The right soft key pauses (16) and resumes (6); select in the pause goes to the menu.
     */
    @Test
    public void pauseResumesOrQuitsToTheMenu() {
        newGame();
        key(RIGHT_SOFT);
        waitState(16);
        key(RIGHT_SOFT);
        waitState(6);
        key(RIGHT_SOFT);
        waitState(16);
        key(SELECT);
        waitState(2);
    }

    /**
     * Leaving a page with the right soft key puts the menu cursor back on the entry that opened
     * it.
     */
    @Test
    public void helpAndInfoPagesReturnToTheMenu() {
        openEntry(2);
        waitState(11);
        PuzzleCanvas c = canvas;
        assertTrue(c.textLines.length > 1);
        key(RIGHT_SOFT);
        waitState(2);
        assertEquals(2, c.menuIndex);
        // String 80 must contain the first text and not the second.
        openEntry(3);
        waitState(12);
        assertTrue(c.strings[80].indexOf("LQNS42001") > 0);
        assertEquals(-1, c.strings[80].indexOf("$SRL$"));
        key(RIGHT_SOFT);
        waitState(2);
        assertEquals(3, c.menuIndex);
    }

    /**
     * MicroEmulator's current MIDlet changing is the sign that one has ended. toMenu starts a
     * fresh MIDlet, and the right soft key in the menu ends that one too.
     */
    @Test
    public void exitEndsTheMidletFromItsEntryOrTheRightSoftKey() {
        openEntry(4);
        waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        toMenu();
        Object second = midlet;
        key(RIGHT_SOFT);
        waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != second);
    }
}
