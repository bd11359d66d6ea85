/*
 * A splash canvas that makes itself current when constructed. It hands the display to the next
 * screen on a key press, a pointer press, or after three seconds. Each showing starts a fresh
 * Timer carrying a TimeoutTask, plus a repaint thread that flips frame between 0 and 1 every half
 * second. Hiding clears the visible flag, which stops that thread, and cancels the timer.
 */
package org.zalrelin.midp.common;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends Canvas implements Runnable {
    private Display display;
    private Displayable nextScreen;
    private Timer timer;
    private Image image = null;
    private boolean visible = false;
    private boolean active = true;
    // blank placeholder image: a 1x1 white PNG
    private byte[] imageData = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82,
            0, 0, 0, 1, 0, 0, 0, 1, 8, 0, 0, 0, 0, 58, 126, -101, 85, 0, 0, 0, 10, 73, 68, 65, 84,
            120, -38, 99, -8, 15, 0, 1, 1, 1, 0, 28, -80, -116, -103, 0, 0, 0, 0, 73, 69, 78, 68,
            -82, 66, 96, -126};
    /**
     * Shared by every instance and read afresh on each paint; 0 makes frame 0 show the image
     * without the text.
     */
    public static int mode;
    /**
     * Current frame, 0 or 1, advanced only by run.
     */
    private int frame = 0;

    public SplashScreen(Display display, Displayable nextScreen) {
        this.display = display;
        this.nextScreen = nextScreen;
        // Once the canvas is shown, the platform calls showNotify, which starts the timeout.
        display.setCurrent(this);
    }

    public void keyPressed(int keyCode) {
        dismiss();
    }

    public void paint(Graphics g) {
        int current = mode;
        Font font = null;
        int x;
        int y;
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (this.image == null) {
            try {
                // Decoded on first paint and kept; if decoding throws, this paint leaves only the
                // white background and the next paint tries again.
                this.image = Image.createImage(this.imageData, 0, this.imageData.length);
            } catch (Exception e) {
                System.out.println(e.getMessage());
                System.out.println(e);
                return;
            }
        }
        // Alternates between the image and the text, one per frame
        if (this.frame == 0) {
            x = getWidth() / 2;
            y = getHeight() / 2;
            g.drawImage(this.image, x, y, Graphics.HCENTER | Graphics.VCENTER);
            if (current == 0) {
                return;
            }
        }
        g.setColor(0);
        font = Font.getDefaultFont();
        // The first line is placed one default-font height above the centre, so the second line
        // can start at the centre.
        g.drawString(xorDecode(""), getWidth() / 2, (getHeight() / 2) - font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        g.drawString(xorDecode(""), getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    public void pointerPressed(int x, int y) {
        dismiss();
    }

    public void showNotify() {
        this.timer = new Timer();
        // A cancelled Timer cannot be scheduled again, so each showing creates a new one.
        this.timer.schedule(new TimeoutTask(this), 3000);
        this.visible = true;
        new Thread(this).start();
    }

    public void hideNotify() {
        this.visible = false;
        this.timer.cancel();
    }

    void dismiss() {
        // Cancelling first stops a pending timeout from switching screens a second time;
        // setCurrent then hides this canvas, and its hideNotify ends the repaint thread.
        this.timer.cancel();
        this.display.setCurrent(this.nextScreen);
    }

    public void run() {
        // In mode 0 the loop checks visibility before its first sleep; otherwise it sleeps and
        // repaints first. After that, each pass sleeps 500 ms, repaints, toggles frame, and
        // returns once visible is false.
        boolean flag = mode == 0;
        while (true) {
            try {
                if (!flag) {
                    Thread.sleep(500);
                    repaint();
                } else if (this.visible) {
                    flag = false;
                    continue;
                } else {
                    return;
                }
                this.frame = (this.frame + 1) % 2;
                flag = true;
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // XORs each character with a repeating five-value key
    private static String xorDecode(String s) {
        char[] c = s.toCharArray();
        int l = c.length;
        // p alternates between a bounds check and one XOR step, so each index i is XORed once with
        // the key picked by i % 5 (index 7 takes the case 2 key); an empty input returns at once.
        int p = l != 1 ? 1 : 0;
        int i = 0;
        while (true) {
            if (p != 0) {
                if (i >= l) {
                    return new String(c);
                }
                p = 0;
            } else {
                char k;
                switch (i % 5) {
                    case 0:
                        k = 19;
                        break;
                    case 1:
                        k = 18;
                        break;
                    case 2:
                        k = 'i';
                        break;
                    case 3:
                        k = 'o';
                        break;
                    default:
                        k = 57;
                        break;
                }
                c[i] = (char) (c[i] ^ k);
                i++;
                if (l != 0) {
                    p = 1;
                }
            }
        }
    }
}
