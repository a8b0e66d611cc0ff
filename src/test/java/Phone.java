/*
 * Runs the Touching001 MIDlet inside a headless MicroEmulator and lets tests drive its StoryCanvas
 * as a user would. Key presses and paints are both queued with Display.callSerially, so they run
 * on the emulator's event thread in the order the test issues them. Each paint goes into a fresh
 * Screen, which records the strings drawn and lets the test read single pixels. The constructor
 * and restart both end in attach(), which sets midlet, display and canvas before any other call
 * can use them.
 */
import java.awt.Graphics2D;
import java.util.Vector;
import java.util.function.Predicate;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts Touching001 in MicroEmulator with no display, as the phone does, and drives its canvas
 * on the host's event thread, where the host paints it too.
 */
class Phone {
    /**
     * Key codes handed straight to StoryCanvas.keyPressed; tests pass number keys as their
     * characters, such as '5'.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT1 = -6, SOFT2 = -7;

    MIDlet midlet;
    Display display;
    StoryCanvas canvas;

    Phone() throws Exception {
        // The property is set before the emulator starts, so AWT never opens a window. The system
        // class loader loads the MIDlet, so the StoryCanvas cast in attach() matches the test's
        // own class.
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--rms", "memory",
                "--appclassloader", "system", "Touching001"});
        attach();
    }

    /** Pauses and resumes the MIDlet, as the phone does for an incoming call. */
    void resume() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        // Pause comes first and then start, the same order the phone uses.
        access.pauseApp();
        access.startApp();
    }

    /** Ends the MIDlet and starts Touching001 again on the same phone and record store. */
    void restart() throws Exception {
        // The old instance is destroyed before initMIDlet starts a new one; the in-memory record
        // store stays as it was.
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
    }

    /** Takes the MIDlet that the phone runs now and waits for its new StoryCanvas. */
    private void attach() throws InterruptedException {
        midlet = MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        // On the first attach, old is null, so any StoryCanvas ends the wait; after a restart,
        // only a new one does. The loop polls every 10 ms for at most 500 rounds, about 5 s.
        StoryCanvas old = canvas;
        for (int i = 0; i < 500 && (display.getCurrent() == old || !(display.getCurrent() instanceof StoryCanvas)); i++) {
            Thread.sleep(10);
        }
        canvas = (StoryCanvas) display.getCurrent();
    }

    /** One frame as the screen shows it: its pixels and the strings drawn on it. */
    static final class Screen extends J2SEDisplayGraphics {
        final J2SEMutableImage image;
        /**
         * Every string passed to drawString during this one paint, in drawing order.
         */
        final Vector texts = new Vector();

        Screen(J2SEMutableImage image) {
            super((Graphics2D) image.getImage().getGraphics(), image);
            this.image = image;
        }

        public void drawString(String str, int x, int y, int anchor) {
            texts.addElement(str);
            super.drawString(str, x, y, anchor);
        }

        int rgb(int x, int y) {
            int[] pixel = new int[1];
            image.getRGB(pixel, 0, 1, x, y, 1, 1);
            // The alpha byte is masked off, so an opaque 0xff3cb43c compares equal to 0x3cb43c.
            return pixel[0] & 0xffffff;
        }

        boolean shows(String part) {
            // Matches a substring of any one drawn string, never text that is split across two
            // calls.
            for (int i = 0; i < texts.size(); i++) {
                if (((String) texts.elementAt(i)).indexOf(part) >= 0) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Paints frames on the event thread until one passes the check; null after max frames. */
    Screen until(int max, Predicate<Screen> check) throws InterruptedException {
        // One-element arrays let the lambda hand its results back to the waiting thread.
        Screen[] found = new Screen[1];
        boolean[] done = new boolean[1];
        display.callSerially(() -> {
            // The whole search runs in one event-thread task and stops at the first frame that
            // passes the check. Each paint gets a new 240x320 image, so nothing from an earlier
            // frame is carried over.
            for (int i = 0; i < max && found[0] == null; i++) {
                Screen screen = new Screen(new J2SEMutableImage(240, 320));
                canvas.paint(screen);
                if (check.test(screen)) {
                    found[0] = screen;
                }
            }
            synchronized (done) {
                done[0] = true;
                done.notifyAll();
            }
        });
        synchronized (done) {
            // done is checked under the lock, so a notify that comes before the wait is not lost.
            // The wait lasts at most 20 s, and the method returns null after a timeout or when no
            // frame matched.
            if (!done[0]) {
                done.wait(20000);
            }
        }
        return found[0];
    }

    Screen frame() throws InterruptedException {
        return until(1, screen -> true);
    }

    /** Presses a key on the event thread; returns the frame after the one that acts on it. */
    Screen press(int keyCode) throws InterruptedException {
        // The key is queued ahead of both frames, so keyPressed has run before either frame is
        // painted.
        display.callSerially(() -> canvas.keyPressed(keyCode));
        frame();
        return frame();
    }
}
