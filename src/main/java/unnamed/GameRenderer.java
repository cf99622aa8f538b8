package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders all game screens.
 *
 * <p>It handles every screen state: cover, splash logo, menu, in-game view,
 * loading screen, text pages, level preview, statistics, summary and
 * dialogs, plus the soft-key HUD icons.  Images and fonts are loaded and
 * released by id through {@link #loadAsset} / {@link #unloadAsset}.
 *
 * <p>Example usage:
 * <pre>
 * GameRenderer renderer = new GameRenderer(canvas);
 * renderer.drawMenu(graphics);
 * </pre>
 */
public final class GameRenderer {

    /** Index of the last top-bar tile column (nine 16 px tiles are drawn). */
    private static final int TOP_BAR_TILE_COLS = 8;

    /** Tile pixel size used for the top-bar UI row. */
    private static final int TOP_BAR_TILE_SIZE = 16;

    private PuzzleCanvas canvas;

    private Image[] backgrounds = null;
    private Image bufferImage = null;

    private Image playerImage = null;
    private Image losaImage = null;
    private Image wallTile = null;
    private Image monkImage = null;
    private Image deadMonkImage = null;
    private Image shieldImage = null;
    private Image barTile = null;
    private Image logoImage = null;
    private Image coverImage = null;
    private Image iconsImage = null;
    private Image icons2Image = null;
    private Image pictureImage = null;
    private Image lifeImage = null;
    private Image angelImage = null;
    private Image deadImage = null;
    private Image itemsImage = null;

    private Image alphaImage = null;

    private Graphics bufferGraphics = null;

    public BitmapFont fontMenu = null;
    public BitmapFont fontNum = null;
    public BitmapFont fontText = null;

    public boolean showMessage = false;
    public boolean redrawBar = false;
    public boolean redrawHud = false;

    /** Counts load and unload steps; drives the loading text animation. */
    private int loadCount = 0;

    public boolean showTitle = false;

    public ResourceLoader loader;

    public GameRenderer(PuzzleCanvas canvas) {
        this.canvas = canvas;
        this.backgrounds = new Image[3];
        this.loader = new ResourceLoader();
    }

    // ========================================================================
    //  Asset lifecycle
    // ========================================================================

    /**
     * Loads a specific image asset by ID and triggers a repaint so the player
     * sees incremental progress.
     *
     * <p>Each case loads one image (or a font/buffer image).  After loading,
     * {@link #loadCount} is incremented and the canvas repaints to show
     * animated loading feedback.
     *
     * <p>Example: {@code renderer.loadAsset(5)} loads {@code losa.png}.
     *
     * @param assetId the numeric identifier for the image to load (0-23)
     * @see #unloadAsset(int)
     */
    public final void loadAsset(int assetId) {
        switch (assetId) {
            case 0:
                backgrounds[0] = loader.loadImage("bg0.png"); break;

            case 1:
                backgrounds[1] = loader.loadImage("bg1.png"); break;

            case 2:
                backgrounds[2] = loader.loadImage("bg2.png"); break;

            case 3:
                // A 128x128 off-screen buffer matches the full screen; the floor, walls and HUD
                // are kept in it between frames.
                bufferImage = Image.createImage(128, 128);
                bufferGraphics = bufferImage.getGraphics();
                break;

            case 4:
                playerImage = loader.loadImage("player.png"); break;

            case 5:
                losaImage = loader.loadImage("losa.png"); break;

            case 6:
                monkImage = loader.loadImage("monje.png");
                deadMonkImage = loader.loadImage("monjeMuerto.png");
                break;

            case 7:
                shieldImage = loader.loadImage("escudo.png"); break;

            case 8:
                barTile = loader.loadImage("barra_tile.png"); break;

            case 9:
                fontNum = new BitmapFont(loader.loadBytes("fontNum.ssf")); break;

            case 10:
                fontMenu = new BitmapFont(loader.loadBytes("fontMenu.ssf"));
                fontText = new BitmapFont(loader.loadBytes("fontText.ssf"));
                break;

            case 11:
                logoImage = loader.loadImage("logo.png"); break;

            case 12:
                coverImage = loader.loadImage("cover.png"); break;

            case 13:
                iconsImage = loader.loadImage("icons.png"); break;

            case 14:
                // The image is loaded but not stored in any field.
                loader.loadImage("camera.png"); break;

            case 15:
                // Loads the picture for the selected menu entry; menuIndex must be a valid index
                // into imageNames.
                pictureImage = loader.loadImage(canvas.imageNames[canvas.menuIndex]); break;

            case 16:
                lifeImage = loader.loadImage("vida.png"); break;

            case 17:
                wallTile = loader.loadImage("tiles_losa.png"); break;

            case 18:
                deadImage = loader.loadImage("muerto.png"); break;

            case 19:
                angelImage = loader.loadImage("angel.png"); break;

            case 20:
                itemsImage = loader.loadImage("items.png"); break;

            case 22:
                icons2Image = loader.loadImage("icons2.png"); break;

            case 23:
                alphaImage = loader.loadImage("alpha.png"); break;

            default:
                break;
        }

        // Increment the counter and refresh the canvas for animated loading feedback
        loadCount++;
        // serviceRepaints blocks until the paint finishes, so the loading screen updates between
        // assets even during a long load chain.
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Releases the image asset associated with the given ID and forces garbage
     * collection so memory is reclaimed during gameplay.
     *
     * <p>Example: {@code renderer.unloadAsset(5)} frees {@code losa.png}.
     *
     * @param assetId the numeric identifier for the image to unload (0-23)
     * @see #loadAsset(int)
     */
    public final void unloadAsset(int assetId) {
        switch (assetId) {
            case 0:
                backgrounds[0] = null; break;

            case 1:
                backgrounds[1] = null; break;

            case 2:
                backgrounds[2] = null; break;

            case 3:
                bufferImage = null;
                bufferGraphics = null;
                break;

            case 4:
                playerImage = null; break;

            case 5:
                losaImage = null; break;

            case 6:
                monkImage = null;
                deadMonkImage = null;
                break;

            case 8:
                barTile = null; break;

            case 9:
                fontNum = null; break;

            case 10:
                fontMenu = null;
                fontText = null;
                break;

            case 11:
                logoImage = null; break;

            case 12:
                coverImage = null; break;

            case 13:
                iconsImage = null; break;

            case 15:
                pictureImage = null; break;

            case 16:
                lifeImage = null; break;

            case 17:
                wallTile = null; break;

            case 18:
                deadImage = null; break;

            case 19:
                angelImage = null; break;

            case 20:
                itemsImage = null; break;

            case 22:
                icons2Image = null; break;

            case 23:
                alphaImage = null; break;

            default:
                break;
        }

        // Free unused resources
        System.gc();
        // Unloading also counts as a loading step, so the animated text keeps moving while memory
        // is freed.
        loadCount++;
        canvas.repaint();
        canvas.serviceRepaints();
    }
    /**
     * Pre-renders the floor tile into the buffer.
     *
     * <p>Loads the losa (tile) image, draws it onto the buffer, renders the
     * border walls on top, then immediately releases the image to free memory.
     */
    public final void renderLosaTile() {
        // Buffer (asset 3) and wall tiles (asset 17) must already be loaded, since drawBorder uses
        // wallTile.
        loadAsset(5); // losa.png

        // The loop inside loadAsset repaints through the canvas, so the clip is set again here
        // before drawing into the buffer.
        bufferGraphics.setClip(0, 0, 128, 128);
        // The 9,20 offset lines up with the playfield rectangle drawn by drawRoutePath; the tile
        // itself is placed at 9,21.
        bufferGraphics.drawImage(losaImage, 9, 21, Graphics.TOP | Graphics.LEFT);
        drawBorder(bufferGraphics);

        // The floor is now baked into the buffer, so losa.png can be freed right away; later
        // frames use bufferImage only.
        unloadAsset(5);
    }

    /**
     * Draws the top and bottom wall borders (used by drawBorder and
     * drawLives which both need the same wall-tile row).
     */
    private void drawTopBottomBorder(Graphics g) {
        for (int tileIndex = 0; tileIndex <= 4; tileIndex++) {
            int x = tileIndex * 33;
            // Top wall
            g.setClip(x, 6, 33, 14);
            // Each clip shows a 33 px window of the wall sheet, shifted left by 45 px; the same
            // source slice repeats across five columns to span 165 px.
            g.drawImage(wallTile, x - 45, 6, Graphics.TOP | Graphics.LEFT);
            // Bottom wall
            g.setClip(x, 119, 33, 14);
            // Bottom wall is clipped at y = 119 but the image is drawn at 105, so the sheet's
            // lower 14 px rows appear.
            g.drawImage(wallTile, x - 45, 105, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the wall border frame around the game area.
     *
     * <p>Top and bottom rows are drawn as horizontal strips; left and right
     * columns as vertical strips plus corner patches.
     */
    private void drawBorder(Graphics g) {
        // Top and bottom horizontal walls
        drawTopBottomBorder(g);

        // Left and right vertical walls
        for (int tileIndex = 0; tileIndex <= 4; tileIndex++) {
            int y = 20 + tileIndex * 28;
            // Left wall
            g.setClip(-6, y, 15, 28);
            g.drawImage(wallTile, -36, y, Graphics.TOP | Graphics.LEFT);
            // Right wall
            g.setClip(119, y, 15, 28);
            g.drawImage(wallTile, 41, y, Graphics.TOP | Graphics.LEFT);
        }

        // Corner patches
        g.setClip(-6, 6, 15, 14);
        g.drawImage(wallTile, -6, 6, Graphics.TOP | Graphics.LEFT);
        g.setClip(119, 6, 15, 14);
        g.drawImage(wallTile, 104, 6, Graphics.TOP | Graphics.LEFT);
        g.setClip(119, 119, 15, 14);
        g.drawImage(wallTile, 104, 105, Graphics.TOP | Graphics.LEFT);
        g.setClip(-6, 119, 15, 14);
        g.drawImage(wallTile, -6, 105, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Renders the cover screen and, optionally, a line of text
     * from {@code strings[0]} below it.
     */
    public final void drawCover(Graphics g) {
        g.drawImage(coverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (showTitle) {
            fontMenu.drawText(g, canvas.strings[0].toCharArray(),
                    64, 96,
                    Graphics.HCENTER | Graphics.TOP);
        }
    }

    // ========================================================================
    //  In-game screen
    // ========================================================================

    /**
     * Renders the full in-game screen into the buffer, then composites
     * the buffer and all game-world overlays to the given graphics context.
     */
    public final void drawGame(Graphics g) {
        // The bar and HUD are painted into the persistent buffer, which is then blitted; the
        // overlays that follow are drawn every frame on top.
        if (redrawBar) drawTopBar(bufferGraphics);
        if (redrawHud) {
            drawLives(bufferGraphics);
            drawPercent(bufferGraphics);
            drawScore(bufferGraphics);
        }
        drawBuffer(g);
        drawRoutePath(g);
        drawItem(g);
        // While the player is off the committed route, show the trail being drawn
        if (!canvas.onPath) drawPlannedPath(g);
        drawCharacter(g);
        drawEnemies(g);
        if (showMessage) drawMessage(g);
        drawHud(g);
    }

    /** Renders the current score in the top-right area of the HUD. */
    private void drawScore(Graphics g) {
        fontMenu.drawText(g, String.valueOf(canvas.score).toCharArray(), 122, 17,
                Graphics.RIGHT | Graphics.BOTTOM);
    }

    /** Renders the active item marker from the items sprite sheet. */
    private void drawItem(Graphics g) {
        int clipX = canvas.itemX - 5;
        int clipY = canvas.itemY - 5;
        if (canvas.itemActive) {
            g.setClip(clipX, clipY, 10, 10);
            // Items are 10 px wide and side by side in one row; itemType picks the column.
            g.drawImage(itemsImage, clipX - canvas.itemType * 10, clipY,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Renders the completion percentage text at the top of the screen. */
    private void drawPercent(Graphics g) {
        // Integer division truncates, so the value only reaches 100 when claimedArea equals
        // totalArea; totalArea must be non-zero or this throws ArithmeticException.
        int percent = canvas.claimedArea * 100 / canvas.totalArea;
        String percentStr = String.valueOf(percent) + "%";
        fontMenu.drawTextBox(g, percentStr.toCharArray(), 40, 5, 47, 20,
                Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Redraws the top and bottom walls, then the player lives as a row of
     * life icons (up to 3) or a single icon plus the lives count (4+).
     */
    private void drawLives(Graphics g) {
        // Lives are drawn over the top wall row, so the walls are redrawn first to erase stale
        // icons.
        drawTopBottomBorder(g);
        // Up to three 12 px icons fit with 13 px pitch; from four on, a counter replaces the row
        // to save width.
        if (canvas.lives < 4) {
            // Draw one icon per remaining life
            for (int i = 0; i < canvas.lives; i++) {
                g.setClip(9 + 13 * i, 4, 12, 11);
                g.drawImage(lifeImage, 9 + 13 * i, 4, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // Compact mode: single icon + numeric count
            g.setClip(9, 4, 12, 11);
            g.drawImage(lifeImage, 9, 4, Graphics.TOP | Graphics.LEFT);
            String livesText = "X " + String.valueOf(canvas.lives);
            fontMenu.drawText(g, livesText.toCharArray(), 26, 4,
                    Graphics.TOP | Graphics.LEFT);
        }
        // Clears the flag so drawGame redraws lives, percent and score only after the next change.
        redrawHud = false;
    }

    /** Renders the decorative top bar strip across the full screen width. */
    private void drawTopBar(Graphics g) {
        g.setClip(0, 0, 128, TOP_BAR_TILE_SIZE);
        // Nine 16 px tiles cover 144 px, past the 128 px clip, so the row always fills the width.
        for (int tileIndex = 0; tileIndex <= TOP_BAR_TILE_COLS; tileIndex++) {
            g.drawImage(barTile, tileIndex * TOP_BAR_TILE_SIZE, 0,
                    Graphics.TOP | Graphics.LEFT);
        }
        // Clears the flag so the bar is repainted only on request; the buffer keeps it between
        // frames.
        redrawBar = false;
    }

    /** Renders all enemies that are not marked dead, walking or dying. */
    private void drawEnemies(Graphics g) {
        for (int i = 0; i < canvas.enemyCount; i++) {
            Enemy monster = canvas.enemies[i];
            if (monster.dead) continue;

            int clipX = monster.x - 6;
            int clipY = monster.y - 6;
            int facing = monster.direction;
            int spriteType = monster.state;

            if (spriteType != 2) {
                // Normal walking animation
                int frameIdx = Math.abs((int)(canvas.elapsed % 250L)) / 250;
                // Directions 0 and 1 share sprite row 0; direction d >= 2 uses row d - 1.
                int rowIdx = facing <= 1 ? 0 : facing - 1;
                g.setClip(clipX, clipY, 12, 12);
                g.drawImage(monkImage, clipX - frameIdx * 12, clipY - rowIdx * 12,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                // Death animation: 125 ms frames laid out in rows of 3
                long deathProgress = 750L - (monster.until - canvas.elapsed);
                int deathFrame = (int)(deathProgress / 125L);
                g.setClip(clipX, clipY, 19, 13);
                g.drawImage(deadMonkImage,
                        clipX - deathFrame % 3 * 19, clipY - deathFrame / 3 * 13,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Renders the transient popup text at the current popup location. */
    private void drawMessage(Graphics g) {
        int msgX = canvas.popupX;
        int msgY = canvas.popupY;
        String msgText = canvas.popupText;
        fontMenu.drawText(g, msgText.toCharArray(), msgX, msgY,
                Graphics.TOP | Graphics.LEFT);
    }

    /** Composites the buffer image onto the given graphics context. */
    private void drawBuffer(Graphics g) {
        g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Copies one or more rectangular regions of the second background
     * into the buffer.
     */
    public final void drawRects(int[] x, int[] y, int[] w, int[] h, int count) {
        // Only the first count entries are read; each array needs at least count elements.
        for (int i = 0; i < count; i++) {
            bufferGraphics.setClip(x[i], y[i], w[i], h[i]);
            // backgrounds[1] is drawn at y = 20 so buffer coordinates match playfield coordinates;
            // the clip limits the copy to each rectangle.
            bufferGraphics.drawImage(backgrounds[1], 0, 20,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    // -- Misc drawing helpers -------------------------------------------------

    /** Draws the player character directly into the buffer. */
    public final void drawCharacterToBuffer() {
        drawCharacter(bufferGraphics);
    }

    /**
     * Draws a 5x5 grid of alpha tiles into the buffer.
     */
    public final void drawTileGrid() {
        clipFullScreen(bufferGraphics);
        for (int row = 0; row <= 4; row++) {
            for (int col = 0; col <= 4; col++) {
                bufferGraphics.drawImage(alphaImage, col * 32, row * 32,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Draws the play-field rectangle and the committed route (closed polygon). */
    private void drawRoutePath(Graphics g) {
        int endX = 0;
        int endY = 0;
        g.setColor(0xFFFF00); // Yellow
        g.drawRect(9, 20, 110, 99);
        g.setColor(0xFF0000); // Red
        // Vertices are drawn as consecutive segments; polyCount counts vertices, not segments.
        for (int i = 0; i < canvas.polyCount - 1; i++) {
            int startX = canvas.polyX[i];
            int startY = canvas.polyY[i];
            endX = canvas.polyX[i + 1];
            endY = canvas.polyY[i + 1];
            g.drawLine(startX, startY, endX, endY);
        }
        // Closes the polygon back to its first vertex; with fewer than two vertices the loop is
        // skipped and the line runs from (0, 0).
        g.drawLine(endX, endY, canvas.polyX[0], canvas.polyY[0]);
    }

    /** Draws the currently planned trail while the player is off the committed route. */
    private void drawPlannedPath(Graphics g) {
        int endX = 0;
        int endY = 0;
        clipFullScreen(g);
        // 0x00FF is pure blue (0x0000FF).
        g.setColor(0x00FF); // Blue
        for (int i = 0; i < canvas.trailLength - 1; i++) {
            int startX = canvas.trailX[i];
            int startY = canvas.trailY[i];
            endX = canvas.trailX[i + 1];
            endY = canvas.trailY[i + 1];
            g.drawLine(startX, startY, endX, endY);
        }
        // With a single trail point the loop does not run, so the end point must be set here
        // before the line to the player is drawn.
        if (canvas.trailLength == 1) {
            endX = canvas.trailX[0];
            endY = canvas.trailY[0];
        }
        // Joins the last trail point to the player's current position, so the trail follows the
        // player live.
        g.drawLine(endX, endY, canvas.playerX, canvas.playerY);
    }

    // ========================================================================
    //  Character drawing
    // ========================================================================

    /** Renders the player sprite and, when active, the shield animation. */
    private void drawPlayer(Graphics g) {
        int clipX = canvas.playerX - 6;
        // Sprite is 12x11 and sits one pixel below an 11 px offset, so the player's feet land just
        // under playerY; the row is picked by lastDir times 11.
        int clipY = canvas.playerY - 11 + 1;
        // Frame index is always 0: elapsed % 125 is below 125, so dividing by 125 yields 0 and the
        // sheet's first column is used while moving.
        int facing = canvas.lastDir;
        int frameIdx = canvas.moving
                ? Math.abs((int)(canvas.elapsed % 125L)) / 125
                : 0;
        g.setClip(clipX, clipY, 12, 11);
        g.drawImage(playerImage, clipX - frameIdx * 12, clipY - facing * 11,
                Graphics.TOP | Graphics.LEFT);

        if (canvas.shielded) {
            int shieldX = clipX - 5;
            int shieldY = clipY - 5;
            // Three shield frames of 166 ms each: elapsed % 498 lies in 0..497, and dividing by
            // 166 gives 0, 1 or 2, each selecting a 22 px column.
            int shieldFrame = Math.abs((int)(canvas.elapsed % 498L)) / 166;
            g.setClip(shieldX, shieldY, 22, 22);
            g.drawImage(shieldImage, shieldX - shieldFrame * 22, shieldY,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Renders the player's death animation. */
    private void drawDeadPlayer(Graphics g) {
        int clipX = canvas.playerX - 8;
        int clipY = canvas.playerY - 14;
        // Four 300 ms frames per 1200 ms cycle, counted from the death (timer) so the animation
        // begins at frame 0 on each death; e.g. 650 ms in gives frame 2.
        int spiritFrame = Math.abs(
                (int)((canvas.elapsed - canvas.timer) % 1200L))
                / 300;
        g.setClip(clipX, clipY, 16, 14);
        g.drawImage(deadImage, clipX - spiritFrame * 16, clipY,
                Graphics.TOP | Graphics.LEFT);
    }

    /** Renders the angel sprite with a horizontal sway animation. */
    private void drawAngel(Graphics g) {
        int clipX = canvas.playerX - 12;
        int clipY = canvas.playerY - 25;
        // wave() output is scaled by 10/10000, so a result of 1000 sways the angel by 1 px; the
        // clip moves with the image so the sprite is not cut off.
        int swayAmount = NumberUtil.wave(canvas.animCounter) * 10 / 10000;
        g.setClip(clipX + swayAmount, clipY, 25, 25);
        g.drawImage(angelImage, clipX + swayAmount, clipY,
                Graphics.TOP | Graphics.LEFT);
    }

    /** Renders the angel sprite in a static idle pose. */
    private void drawAngelIdle(Graphics g) {
        int clipX = canvas.playerX - 12;
        int clipY = canvas.playerY - 25;
        g.setClip(clipX, clipY, 25, 25);
        // Always shows the second 25 px column of the angel sheet.
        g.drawImage(angelImage, clipX - 25, clipY,
                Graphics.TOP | Graphics.LEFT);
    }

    /** Dispatches character rendering based on the current move state. */
    private void drawCharacter(Graphics g) {
        switch (canvas.moveState) {
            case 0: drawPlayer(g); break;
            case 1: drawDeadPlayer(g); break;
            case 2: drawAngel(g); break;
            case 3: drawAngelIdle(g); break;
            default: break;
        }
    }

    // ========================================================================
    //  HUD elements
    // ========================================================================

    /** Sets the clip to the full screen (128x128). */
    private static void clipFullScreen(Graphics g) {
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Renders a black screen with the message from {@code strings[86]}
     * centered in it.
     */
    public final void drawGameOverScreen(Graphics g) {
        clipFullScreen(g);
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);
        fontMenu.drawTextBox(g, canvas.strings[86].toCharArray(), 15, 15, 98, 98,
                Graphics.HCENTER | Graphics.VCENTER);
        drawHud(g);
    }

    /**
     * Renders the splash screen with a white background and
     * the game logo.
     */
    public final void drawSplashScreen(Graphics g) {
        clipFullScreen(g);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 128, 128);
        g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // ========================================================================
    //  Menu screens
    // ========================================================================

    /** Renders the main menu (background + menu items). */
    public final void drawMenu(Graphics g) {
        g.drawImage(backgrounds[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        drawMenuItems(g);
    }

    /**
     * Renders the list of menu items with the currently selected
     * item drawn in a scrolling/marquee text style.
     */
    private void drawMenuItems(Graphics g) {
        int yPos = 16; // Y offset for the first menu item

        for (int i = 0; i < canvas.menuSize; i++) {
            g.setClip(15, yPos, 16, 16);
            // Icon i is the i-th 16 px column of the icons sheet.
            g.drawImage(iconsImage, 15 - 16 * i, yPos,
                    Graphics.TOP | Graphics.LEFT);

            if (canvas.menuIndex == i) {
                // Selected item: display with marquee-style scrolling
                fontMenu.drawTextScrolled(g, canvas.menuItems[i].toCharArray(),
                        36, yPos + (16 - fontMenu.height) / 2,
                        canvas.animCounter, 10,
                        Graphics.HCENTER | Graphics.VCENTER, Graphics.TOP | Graphics.LEFT);
            } else {
                // Static rendering for non-selected items
                fontMenu.drawText(g, canvas.menuItems[i].toCharArray(),
                        36, yPos + (16 - fontMenu.height) / 2,
                        Graphics.TOP | Graphics.LEFT);
            }

            // Rows are 16 px icons plus a 3 px gap.
            yPos += 19;
        }
    }

    // ========================================================================
    //  Page list
    // ========================================================================

    /**
     * Renders the list of pages with a two-part display: the page counter
     * and the title of the page at the current menu index.
     */
    public final void drawPageList(Graphics g) {
        clipFullScreen(g);

        g.drawImage(backgrounds[1], 0, 0, Graphics.TOP | Graphics.LEFT);

        fontMenu.drawText(g, canvas.statusText.toCharArray(),
                64, 25,
                Graphics.HCENTER | Graphics.TOP);

        // The title of page i lives at strings[4 + i].
        fontMenu.drawTextBox(g, canvas.strings[4 + canvas.menuIndex].toCharArray(),
                5, 45,
                118, 128,
                Graphics.HCENTER | Graphics.TOP);
    }

    // ========================================================================
    //  HUD overlay
    // ========================================================================

    /**
     * Renders the HUD overlay near the bottom of the screen.
     * Draws the soft-key icons, plus status icons in the middle
     * when menuId is not -1.
     *
     * <p>Menu IDs:
     * <ul>
     *   <li>9: icon 9</li>
     *   <li>10: icons 0 and 1</li>
     *   <li>11: icons 6 and 5</li>
     * </ul>
     */
    public final void drawHud(Graphics g) {
        // Left soft key
        if (canvas.leftCommand != -1) {
            drawIcon(g, 3, 117, canvas.leftCommand);
        }
        // Right soft key
        if (canvas.rightCommand != -1) {
            drawIcon(g, 116, 117, canvas.rightCommand);
        }

        // Menu ID indicator
        if (canvas.menuId != -1) {
            // Each case returns, so only one indicator set is drawn per call.
            if (canvas.menuId == 11) {
                drawIcon(g, 55, 117, 6);
                drawIcon(g, 65, 117, 5);
                return;
            }
            if (canvas.menuId == 10) {
                drawIcon(g, 55, 117, 0);
                drawIcon(g, 65, 117, 1);
                return;
            }
            if (canvas.menuId == 9) {
                drawIcon(g, 60, 117, 9);
            }
        }
    }

    /**
     * Draws a small 9x10 icon from the icons2 sprite sheet at the given position.
     *
     * <p>The icon sprite sheet uses a horizontal strip of 9 px wide icons,
     * selected by shifting the image origin by {@code iconIndex * 9}.
     *
     * @param g target graphics context
     * @param x left edge of the icon on screen
     * @param y top edge of the icon on screen
     * @param iconIndex icon index within the sprite sheet (0-indexed)
     */
    private void drawIcon(Graphics g, int x, int y, int iconIndex) {
        g.setClip(x, y, 9, 10);
        g.drawImage(icons2Image, x - iconIndex * 9, y,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a decorative frame: four nested one-pixel outlines and a
     * filled center.
     *
     * <p>The colors go from dark brown to orange:
     * {@code 0x530E01 -> 0x772205 -> 0x922E06 -> 0xB04808 -> 0xD2640C}.
     *
     * @param g target graphics context
     * @param x left edge
     * @param y top edge
     * @param w frame width
     * @param h frame height
     */
    private static void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);

        g.setColor(0x530E01);
        // drawRect's width and height exclude the right and bottom edge, so w - 1 fits the rect
        // inside the clip; each inner ring shrinks by 2 more.
        g.drawRect(x, y, w - 1, h - 1);

        g.setColor(0x772205);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);

        g.setColor(0x922E06);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);

        g.setColor(0xB04808);
        g.drawRect(x + 3, y + 3, w - 7, h - 7);

        g.setColor(0xD2640C);
        // The fill starts 4 px in, inside the four outlines, and fillRect covers exactly w - 8 by
        // h - 8.
        g.fillRect(x + 4, y + 4, w - 8, h - 8);

    }

    // ========================================================================
    //  Loading screen
    // ========================================================================

    /**
     * Returns the animated loading text for the current loading stage.
     *
     * <p>The text cycles through four states based on {@code step % 4}:
     * {@code strings[69]} wrapped in one, two or three dots on each side,
     * then the plain string.
     *
     * @param step the animation step (typically {@code loadCount})
     * @return the text to display
     */
    private String getLoadingText(int step) {
        // Each load or unload step adds one to loadCount, so the dots advance once per asset.
        switch (step % 4) {
            case 0:  return ". " + canvas.strings[69] + " .";
            case 1:  return ".. " + canvas.strings[69] + " ..";
            case 2:  return "... " + canvas.strings[69] + " ...";
            default: return canvas.strings[69];
        }
    }

    /**
     * Renders the loading screen: a black background with a framed
     * box holding text that changes with {@link #loadCount}.
     *
     * <p>The box is drawn by {@link #drawFrame}, and the loading text is
     * rendered with {@link #getLoadingText(int)} inside the frame area.
     */
    public final void drawLoading(Graphics g) {
        // Subtraction binds tighter than shift, so this is (128 - boxHeight) / 2, centering the
        // box vertically; e.g. a 9 px font gives a 24 px box at y = 52.
        int frameY = 128 - (fontMenu.height + 15) >> 1;

        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);

        drawFrame(g, 0, frameY, 128, fontMenu.height + 15);
        fontMenu.drawTextBox(g, getLoadingText(loadCount).toCharArray(),
                0, frameY, 128, fontMenu.height + 15,
                Graphics.HCENTER | Graphics.VCENTER);
    }

    // ========================================================================
    //  Text / picture pages
    // ========================================================================

    /** Renders the selected page's text with a scrolling display. */
    public final void drawTextPage(Graphics g) {
        g.drawImage(backgrounds[2], 0, 0, Graphics.TOP | Graphics.LEFT);
        fontMenu.drawText(g, canvas.statusText.toCharArray(), 64, 25,
                Graphics.HCENTER | Graphics.BOTTOM);

        // Maximum scroll is total lines minus the lines that fit in 77 px; if the text is shorter
        // than a page this goes negative.
        canvas.maxScroll = canvas.textLines.length
                - 77 / (fontText.height + fontText.spacing);

        fontText.drawScrolledLines(g, canvas.strings[34 + canvas.menuIndex].toCharArray(),
                canvas.textLines, 5, 31,
                118, 17,
                canvas.scrollPos, 77 / (fontText.height + fontText.spacing));
    }

    /**
     * Renders the picture page which displays the selected page's
     * picture and its caption above it.
     */
    public final void drawPicturePage(Graphics g) {
        g.drawImage(backgrounds[2], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(pictureImage, 64, 74,
                Graphics.HCENTER | Graphics.VCENTER);
        fontText.drawTextBox(g, canvas.imageTitles[canvas.menuIndex].toCharArray(),
                10, 64 - pictureImage.getHeight() / 2 - 10, 108, 50,
                Graphics.HCENTER | Graphics.TOP);
    }

    // ========================================================================
    //  Stats page
    // ========================================================================

    /**
     * Renders the level statistics page over the buffer image.
     *
     * <p>The page shows: level heading, time, completion percentage,
     * three counters labelled from the strings table, and the total score.
     */
    public final void drawStatsPage(Graphics g) {
        g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Level heading
        fontMenu.drawText(g,
                (canvas.strings[70] + " " + String.valueOf(canvas.level)).toCharArray(),
                64, 5,
                Graphics.HCENTER | Graphics.TOP);
        fontNum.drawText(g, NumberUtil.formatTime(canvas.levelTime).toCharArray(),
                64, 17,
                Graphics.HCENTER | Graphics.TOP);

        // Completed percentage
        fontMenu.drawText(g, canvas.strings[71].toCharArray(), 10, 29,
                Graphics.TOP | Graphics.LEFT);
        // Same truncated percentage as the HUD; needs a non-zero totalArea.
        fontNum.drawText(g,
                (String.valueOf(canvas.claimedArea * 100 / canvas.totalArea) + "%").toCharArray(),
                118, 29,
                Graphics.RIGHT | Graphics.TOP);

        // Level minus living enemies
        fontMenu.drawText(g, canvas.strings[72].toCharArray(), 10, 45,
                Graphics.TOP | Graphics.LEFT);
        fontNum.drawText(g,
                String.valueOf(canvas.level - canvas.countAliveEnemies()).toCharArray(),
                118, 45,
                Graphics.RIGHT | Graphics.TOP);

        // Level score
        fontMenu.drawText(g, canvas.strings[73].toCharArray(), 10, 61,
                Graphics.TOP | Graphics.LEFT);
        fontNum.drawText(g,
                String.valueOf(canvas.score - canvas.bonus - canvas.startScore).toCharArray(),
                118, 61,
                Graphics.RIGHT | Graphics.TOP);

        // Level bonus
        fontMenu.drawText(g, canvas.strings[74].toCharArray(), 10, 77,
                Graphics.TOP | Graphics.LEFT);
        fontNum.drawText(g, String.valueOf(canvas.bonus).toCharArray(),
                118, 77,
                Graphics.RIGHT | Graphics.TOP);

        // Total score, label and value centered together
        int labelWidth = fontMenu.textWidth(canvas.strings[75].toCharArray());
        // Centers label, a 5 px gap and the score as one block; e.g. label 40 px and score 20 px
        // give (128 - 65) / 2 = 31.
        int scoreX = (128
                - (labelWidth
                + fontNum.textWidth(String.valueOf(canvas.score).toCharArray()) + 5)) / 2;
        fontMenu.drawText(g, canvas.strings[75].toCharArray(),
                scoreX, 93, Graphics.TOP | Graphics.LEFT);
        fontNum.drawText(g, String.valueOf(canvas.score).toCharArray(),
                scoreX + 5 + labelWidth, 93,
                Graphics.TOP | Graphics.LEFT);

        drawHud(g);
    }

    // ========================================================================
    //  Summary page
    // ========================================================================

    /**
     * Renders the summary page over the buffer image, with a header
     * from {@code strings[76]}, the level heading and the total score.
     */
    public final void drawSummaryPage(Graphics g) {
        g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        fontMenu.drawText(g, canvas.strings[76].toCharArray(), 64, 5,
                Graphics.HCENTER | Graphics.TOP);

        fontMenu.drawText(g,
                (canvas.strings[70] + " " + String.valueOf(canvas.level)).toCharArray(),
                64, 29,
                Graphics.HCENTER | Graphics.TOP);

        // Total score, label and value centered together
        int labelWidth = fontMenu.textWidth(canvas.strings[75].toCharArray());
        int scoreX = (128
                - (labelWidth
                + fontNum.textWidth(String.valueOf(canvas.score).toCharArray()) + 5)) / 2;
        fontMenu.drawText(g, canvas.strings[75].toCharArray(),
                scoreX, 93, Graphics.TOP | Graphics.LEFT);
        fontNum.drawText(g, String.valueOf(canvas.score).toCharArray(),
                scoreX + 5 + labelWidth, 93,
                Graphics.TOP | Graphics.LEFT);

        drawHud(g);
    }

    // ========================================================================
    //  Help / Info / Confirm pages
    // ========================================================================

    /** Renders the help page with scrolling text from {@code strings[79]}. */
    public final void drawHelpPage(Graphics g) {
        clipFullScreen(g);

        g.drawImage(backgrounds[2], 0, 0, Graphics.TOP | Graphics.LEFT);

        // Same scroll limit as the text page, but with a 95 px text area starting at y = 20.
        canvas.maxScroll = canvas.textLines.length
                - 95 / (fontText.height + fontText.spacing);

        fontText.drawScrolledLines(g, canvas.strings[79].toCharArray(), canvas.textLines,
                5, 20,
                118, 17,
                canvas.scrollPos, 95 / (fontText.height + fontText.spacing));
    }

    /** Renders the info page with scrolling text from {@code strings[80]}. */
    public final void drawInfoPage(Graphics g) {
        clipFullScreen(g);

        g.drawImage(backgrounds[2], 0, 0, Graphics.TOP | Graphics.LEFT);

        canvas.maxScroll = canvas.textLines.length
                - 95 / (fontText.height + fontText.spacing);

        fontText.drawScrolledLines(g, canvas.strings[80].toCharArray(), canvas.textLines,
                5, 20,
                118, 17,
                canvas.scrollPos, 95 / (fontText.height + fontText.spacing));
    }

    /**
     * Renders the confirmation dialog page.
     *
     * <p>The text is selected based on the current state:
     * <ul>
     *   <li>State 13: string[81]</li>
     *   <li>Other: string[82]</li>
     * </ul>
     */
    public final void drawConfirmPage(Graphics g) {
        clipFullScreen(g);

        g.drawImage(backgrounds[2], 0, 0, Graphics.TOP | Graphics.LEFT);

        String confirmText;
        // State 13 uses strings[81]; every other state uses strings[82].
        if (canvas.state == 13) {
            confirmText = canvas.strings[81];
        } else {
            confirmText = canvas.strings[82];
        }
        fontText.drawTextBox(g, confirmText.toCharArray(),
                5, 20,
                118, 95,
                Graphics.HCENTER | Graphics.VCENTER);
    }

    // ========================================================================
    //  Notice dialog
    // ========================================================================

    /**
     * Renders a notice/dialog box in the center of the screen.
     *
     * <p>The dialog uses nested-rect decorations and displays a text
     * message from {@code strings[87]} within the frame.
     * Icons 3 and 4 are drawn at (14, 84) and (105, 84).
     */
    public final void drawNotice(Graphics g) {
        clipFullScreen(g);

        drawFrame(g, 9, 29, 110, 70);

        fontMenu.drawTextBox(g, canvas.strings[87].toCharArray(), 19, 39, 90, 50,
                Graphics.HCENTER | Graphics.TOP);

        // Icons 3 and 4 go in the frame's lower-left and lower-right corners.
        drawIcon(g, 14, 84, 3);
        drawIcon(g, 105, 84, 4);
    }
}
