package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class LogoScreen {
	private Image logo;
	private Image star;
	private Image soundIcon;
	private Image[] images;
	private String[] imageNames = new String[]{
			"/standard/cmcc.png",		/*0*/
			"/standard/sp.png",			/*1*/
			"/standard/cp.png",			/*2*/
			"/standard/bg.png",			/*3*/
			"/standard/des0.png",		/*4*/
			"/standard/des1.png",		/*5*/
			"/standard/roll0.png",		/*6*/
			"/standard/roll1.png",		/*7*/
			"/standard/roll2.png",		/*8*/
	};

	private int frame;
	private int state;
	private Player bgm;
	private boolean play;
	private int sub;
	private int timer;

	private boolean flash = false;
	private int[] tickers = new int[3];
	private int[] chars = new int[]{2, 0, 1};

	/**
	 * Images and the midi player are loaded together; any failure is only printed, leaving later
	 * fields null.
	 */
	public final void load() {
		images = new Image[imageNames.length];
		Overlay.setLevels(0, 0);
		try {
			logo = Image.createImage("/standard/gamelogo.png");
			soundIcon = Image.createImage("/standard/sound.png");
			star = Image.createImage("/standard/star.png");
			for (int i = 0; i < images.length; i++) {
				images[i] = Image.createImage(imageNames[i]);
			}
			InputStream in = GameCanvas.getResource(Runtime.getRuntime().getClass(), "/standard/sound.mid");
			bgm = Manager.createPlayer(in, "audio/midi");
			bgm.realize();
		} catch (Exception e) {
			e.printStackTrace();
		}

		timer = 0;
		sub = 0;
		tickers[0] = 1500;
		tickers[1] = 1000;
		tickers[2] = 2000;
		frame = 0;
		state = 0;
	}

	public final void unload() {
		logo = null;
		soundIcon = null;
		star = null;
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
		}
		images = null;
		// imageNames is cleared, so load cannot be called again after unload.
		imageNames = null;
		if (bgm != null) bgm.close();
		bgm = null;
	}

	public final void paint(Graphics g, int w, int h) {
		int cx = w / 2;
		int cy = h / 2;

		g.setColor(0x000000);
		g.fillRect(0, 0, w, h);

		switch (state) {
			case 0:
				break;
			case 1:
				// Anchor 33 is HCENTER | BOTTOM, keeping the sound icon 17 pixels above the bottom
				// edge.
				g.drawImage(soundIcon, cx, h - 17, 33);
				break;
			case 2:
				g.drawImage(images[3], cx, cy, Graphics.VCENTER | Graphics.HCENTER);
				switch (sub) {
					case 0:
						// The three images drop 5 pixels for every 50 ms of timer; timer reaches
						// 150 before sub becomes 1.
						int d = timer / 50;
						g.drawImage(images[0], cx - 52, cy + d * 5, Graphics.VCENTER | Graphics.HCENTER);
						g.drawImage(images[4], cx, cy + d * 5, Graphics.VCENTER | Graphics.HCENTER);
						g.drawImage(images[5], w / 2 + 52, cy + d * 5, Graphics.VCENTER | Graphics.HCENTER);
						return;
					case 1:
					case 2:
						for (int i = 0; i < 3; i++) {
							// Each ticker counts down from its start, so the three slots settle in
							// turn: 1000, then 1500, then 2000.
							if (tickers[i] > 800) {
								if (flash) {
									g.drawImage(images[6], cx + 52 * (i - 1), cy - 9, Graphics.VCENTER | Graphics.HCENTER);
								} else {
									g.drawImage(images[7], cx + 52 * (i - 1), cy - 9, Graphics.VCENTER | Graphics.HCENTER);
								}
							} else if (tickers[i] > 200) {
								if (flash) {
									g.drawImage(images[8], cx + 52 * (i - 1), cy - 9, Graphics.VCENTER | Graphics.HCENTER);
								}
							} else {
								int jmp;
								// Near the end of the countdown the glyph bounces: offset -2 at
								// 100..149, else 0 or 2 for ticker/50 of 0 or 1.
								if (tickers[i] / 50 == 2) {
									jmp = -2;
								} else {
									jmp = tickers[i] / 50 * 2;
								}
								g.drawImage(images[chars[i]], w / 2 + 52 * (i - 1), cy - 7 + jmp, Graphics.VCENTER | Graphics.HCENTER);
							}
						}
						return;
					default:
						return;
				}
			default:
				return;
		}

		// logo with a row of stars, each drawn through its own clip cell
		g.drawImage(logo, cx, cy - 10, 33);
		g.drawImage(images[0], cx - 100, cy, 20);
		for (int i = 0; i < 5; i++) {
			g.setClip(cx + (i - 1) * 25 - 12, cy + 10, 25, 20);
			if (i < 4) {
				g.drawImage(star, cx + (i - 1) * 25 - 12, cy + 10, 20);
			} else {
				g.drawImage(star, cx + (i - 2) * 25 - 12, cy + 10, 20);
			}
		}
	}

	public final int update(int state) {
		switch (this.state) {
			case 0:
				try {
					if (bgm != null) bgm.prefetch();
				} catch (MediaException e) {
					e.printStackTrace();
				}
				this.state = 1;
				Overlay.setLevels(1, 2);
				break;
			case 1:
				// Key bits 0x100 or 0x10 choose sound on (return 1); 0x200 chooses sound off
				// (return 2).
				if ((state & 0x100) != 0 || (state & 0x10) != 0) {
					play = true;
					this.state = 2;
					Overlay.setLevels(0, 0);
					return 1;
				} else if ((state & 0x200) != 0) {
					play = false;
					this.state = 2;
					Overlay.setLevels(0, 0);
					return 2;
				}
				break;
			case 2:
				switch (sub) {
					case 0:
						{
							// Each update is taken as a 50 ms tick; tickers and frame use the same
							// step.
							timer += 50;
							if (timer > 100) {
								if (play) {
									try {
										if (bgm != null) bgm.start();
									} catch (MediaException e) {
										e.printStackTrace();
									}
									play = false;
								}
								sub = 1;
							}
							break;
						}
					case 1:
						{
							int sum = 0;
							for (int i = 0; i < 3; i++) {
								if (tickers[i] > 0) {
									tickers[i] -= 50;
								} else {
									tickers[i] = 0;
								}
								sum += tickers[i];
							}
							flash = !flash;
							// sub advances only once all three tickers reach 0, i.e. after 2000
							// ms.
							if (sum == 0) {
								sub = 2;
							}
							break;
						}
					case 2:
						{
							frame += 50;
							// Returns 3 about two seconds after the tickers finish, ending the
							// logo screen.
							if (frame > 2000) {
								return 3;
							}
							break;
						}
				}
				break;
		}
		return 0;
	}
}
