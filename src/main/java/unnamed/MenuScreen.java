package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the menu: the table rows, the current row and slot, and the input and drawing order.
 * BattleMenu fills in the hooks.
 */
public abstract class MenuScreen {
    /**
     * Static, so the tables and current row outlive the screen object; StageScreen.finish reads
     * them.
     */
    public static int[][] menuTables;
    public static int menuIndex;
    public static int selection;

    public GameCanvas[] fonts;
    public Graphics graphics;
    public int width;
    public int height;
    public int centerX;
    private int homeState;

    public abstract void load();

    /**
     * Handles keys for the row; true when it leaves the key to handleInput.
     */
    public abstract boolean handleKey(int keyCode, int[] tab);

    public abstract void handleAction(int action);

    public abstract void drawBackground();

    public abstract void drawMenu();

    public abstract void drawContent();

    public final void setup(MainGame game, int n, int[][] tables) {
        menuTables = tables;
        width = game.getWidth();
        height = game.getHeight();
        centerX = width >> 1;
        load();
    }

    /**
     * Makes the row whose [0] is action the current one.
     */
    public void setState(int action) {
        // An action that no row holds leaves menuIndex as it was.
        for (int i = 0; i < menuTables.length; i++) {
            if (menuTables[i][0] == action) {
                menuIndex = i;
                return;
            }
        }
    }

    /**
     * The state that reset returns the menu to.
     */
    public final void scrollTo(int state) {
        homeState = state;
    }

    public final void reset() {
        setState(homeState);
    }

    /**
     * A fresh fire or left soft fires row[4] and right soft row[6], unless handleKey used the key;
     * the keys are cleared first so the press does not reach the next state. A fresh press is
     * taken once.
     */
    public final void handleInput(int keys) {
        int[] tab = menuTables[menuIndex];
        // Read before handleKey, so only a press that was fresh when this call began is spent at
        // the end.
        boolean fresh = GameCanvas2.inputState == 1;
        // The keys are cleared before handleAction, so the new state starts with no key held.
        if (handleKey(keys, tab) && GameCanvas2.inputState == 1) {
            if (MainGame.hasFlag(16) || MainGame.hasFlag(256)) {
                GameCanvas2.clearInput();
                handleAction(tab[4]);
            } else if (MainGame.hasFlag(512)) {
                GameCanvas2.clearInput();
                handleAction(tab[6]);
            }
        }
        // A press still marked fresh after the hooks is spent here, so it acts at most once.
        if (fresh && GameCanvas2.inputState == 1) {
            GameCanvas2.inputState = 0;
        }
    }

    public final void draw(Graphics g) {
        graphics = g;
        if (Fixed.selection != null) {
            Fixed.selection.step((int) GameCanvas2.tickMillis);
            // scroll is in sixteenths of a pixel; the backdrop advances by the last tick's length
            // before it draws.
            Fixed.selection.draw(g, Fixed.selection.scroll >> 4, 0);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
        }
        // Drawn in this order, so later layers cover earlier ones.
        drawBackground();
        drawMenu();
        drawContent();
    }

    public final int leftX() {
        return 2;
    }

    public final int rightX() {
        return width - 2;
    }

    /**
     * The y of the soft-key labels, one 18-pixel row above the bottom.
     */
    public final int rowY() {
        return height - 18;
    }
}
