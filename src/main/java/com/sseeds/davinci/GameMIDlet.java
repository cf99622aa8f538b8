package com.sseeds.davinci;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.PuzzleCanvas;

/**
 * The MIDlet that starts the game: shows the canvas and runs its game loop on a thread of its
 * own, and ends when the player exits.
 */
public class GameMIDlet extends MIDlet implements Runnable {

    // Cleared by PuzzleCanvas when the player exits.
    public boolean running;

    private PuzzleCanvas canvas;

    protected void startApp() {
        canvas = new PuzzleCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        running = true;
        new Thread(this).start();
    }

    public void run() {
        canvas.gameLoop();
        // gameLoop can return with running still true; only a cleared flag ends the MIDlet here,
        // so in that case it stays alive.
        if (!running) {
            notifyDestroyed();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
