package monkey;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameCanvas2;
import unnamed.MainGame;
import unnamed.Overlay;

/**
 * MIDlet entry point; the first startApp only starts the canvas thread, and later calls build the
 * game.
 */
public class Monkey extends MIDlet {
	private MainGame game;
	public static Display display;
	public static int started = 0;

	public void destroyApp(boolean unconditional) {
		GameCanvas2.shutdown();
	}

	public void pauseApp() {
		if (game != null) game.onHide();

	}

	public void startApp() {
		// started is static, so the branch survives a pause and resume of the same MIDlet
		// instance.
		if (started == 0) {
			GameCanvas canvas = new GameCanvas(this);
			canvas.startThread();
			started++;
		} else {
			initGame();
		}
	}

	public final void stopGame() {
		try {
			game.onDestroy();
		} catch (Throwable t) {
		}
	}

	public final void quitApp() {
		Overlay.openPortal(this);

		try {
			notifyDestroyed();
		} catch (Throwable t) {
		}
	}

	public void onStart() {
	}

	public void initGame() {
		// Guarded so a repeated resume never builds a second MainGame or resets the display.
		if (game == null) {
			game = new MainGame(this);
			display = Display.getDisplay(this);
			display.setCurrent(game);
			game.attach(this);
			game.launch();
		}
	}

	public void onPause() {
		onStart();
	}

	public void onResume() {
		initGame();
	}
}
