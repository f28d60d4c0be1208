package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the real MIDlet in headless MicroEmulator, behind the protection: the private statics
 * that the checks compare are set so each compares equal, and Monkey.started is 1, so startApp
 * goes straight to initGame. Keys go in through the host's display, as a player's do.
 */
final class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final Common common;
    final ClassLoader loader;
    final MIDlet midlet;

    private Host(Common common) throws Exception {
        this(common, true);
    }

    private Host(Common common, boolean behind) throws Exception {
        this.common = common;
        Method create = Common.class.getDeclaredMethod("createMIDletClassLoader", boolean.class);
        create.setAccessible(true);
        MIDletClassLoader classLoader = (MIDletClassLoader) create.invoke(common, false);
        classLoader.addClassURL("monkey.Monkey");
        loader = classLoader;
        Class<?> midletClass = loader.loadClass("monkey.Monkey");
        if (behind) {
            behindProtection();
        }
        Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        start.setAccessible(true);
        start.invoke(common, midletClass, null);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /**
     * A new emulator with an empty record store in memory.
     */
    static Host start() throws Exception {
        return new Host(common());
    }

    /**
     * A new emulator with the game on its main menu.
     */
    static Host startAtMenu() throws Exception {
        Host host = start();
        host.toMenu();
        return host;
    }

    /**
     * The MIDlet started as the host starts it, in front of the protection.
     */
    static Host startUnprotected() throws Exception {
        return new Host(common(), false);
    }

    private static Common common() throws Exception {
        Headless headless = new Headless();
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common common = (Common) field.get(headless);
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320", "-d", "device/keypad.xml")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        return common;
    }

    /**
     * The MIDlet started again in the same emulator, so with the same record store.
     */
    Host restart() throws Exception {
        return new Host(common);
    }

    private void behindProtection() throws Exception {
        Class<?> canvas = loader.loadClass("unnamed.GameCanvas");
        String[] strings = (String[]) field(canvas, "strings").get(null);
        Method hash = canvas.getDeclaredMethod("hashString", String.class);
        hash.setAccessible(true);
        for (int i = 0; i < strings.length; i++) {
            strings[i] = "s" + i;
            Field expected = field(canvas, "expectedHash" + i);
            int value = (Integer) hash.invoke(null, strings[i]);
            if (expected.getType() == int.class) {
                expected.setInt(null, value);
            } else {
                expected.setLong(null, value);
            }
        }
        field(canvas, "elapsedMillis").setLong(null, 0L);
        field(canvas, "startedCount").setInt(null, 1);
        field(loader.loadClass("monkey.Monkey"), "started").setInt(null, 1);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String className, String name) throws Exception {
        return field(loader.loadClass(className.contains(".") ? className : "unnamed." + className), name).get(null);
    }

    void set(String className, String name, Object value) throws Exception {
        field(loader.loadClass("unnamed." + className), name).set(null, value);
    }

    /**
     * A field of an object of the game's.
     */
    static Object read(Object target, String name) throws Exception {
        Class<?> type = target.getClass();
        while (true) {
            try {
                return field(type, name).get(target);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method m : type.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    Object game() throws Exception {
        return read(midlet, "game");
    }

    int state() throws Exception {
        return (Integer) get("GameCanvas2", "state");
    }

    /**
     * The action code of the menu's current row.
     */
    int menu() throws Exception {
        int[][] tables = (int[][]) get("MenuScreen", "menuTables");
        return tables[(Integer) get("MenuScreen", "menuIndex")][0];
    }

    int selection() throws Exception {
        return (Integer) get("MenuScreen", "selection");
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /**
     * Presses a key and holds it until the game has taken the press, or for three seconds (a
     * change of music stalls the game while the sound player closes its players). The host hands
     * keys on through its own event thread, so the press is first waited for.
     */
    void hold(int keyCode) throws Exception {
        int before = (Integer) get("GameCanvas2", "inputState");
        display().keyPressed(keyCode);
        long end = System.currentTimeMillis() + 3000;
        while ((Integer) get("GameCanvas2", "inputState") == before && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        while ((Integer) get("GameCanvas2", "inputState") == 1 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    void release(int keyCode) throws Exception {
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            display().keyReleased(keyCode);
            long end = System.currentTimeMillis() + 500;
            while ((Integer) get("GameCanvas2", "inputState") != 2 && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
        }
    }

    /**
     * A press and release, then the pause the menu needs before it takes the next key.
     */
    void press(int... keyCodes) throws Exception {
        for (int code : keyCodes) {
            hold(code);
            release(code);
            Thread.sleep(160);
        }
    }

    /**
     * A short press, for screens that read the held keys without taking the press.
     */
    void tap(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        Thread.sleep(250);
        release(keyCode);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Ends the game loop and waits out its last tick, so nothing paints until launch is called.
     */
    void stopLoop() throws Exception {
        set("GameCanvas2", "running", false);
        Thread.sleep(300);
    }

    void waitFor(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
            }
            Thread.sleep(20);
        }
    }

    void waitForState(int state) throws Exception {
        waitFor("state " + state, 20000, () -> state() == state);
    }

    void waitForSoundPrompt() throws Exception {
        waitForState(3);
        waitFor("the sound prompt", 20000, () -> {
            Object logo = get("Overlay", "menu");
            return logo != null && (Integer) read(logo, "state") == 1;
        });
    }

    /**
     * From the start through the logo (sound on), the loading and the title to the main menu.
     */
    void toMenu() throws Exception {
        waitForSoundPrompt();
        tap(LEFT_SOFT);
        waitForState(7);
        press(FIRE);
        waitForState(8);
        Thread.sleep(400);
    }
}
