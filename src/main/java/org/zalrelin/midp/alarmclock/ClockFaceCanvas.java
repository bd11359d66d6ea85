/*
 * Draws the alarm clock screen: an analog face with hands, the date, a digital time row and an
 * alarm status row, kept current by a background thread. showNotify builds the face image and
 * starts a thread that, with AlarmClock.flowFlag false, reads the time shifted by the settings'
 * hour offset every 400 ms, stores it in calendar and requests a repaint; hideNotify clears the
 * thread field so the loop ends. needsRedraw chooses between a full repaint of every part and a
 * cheaper one that redraws only the face, hands and time row. getFaceSize and getRowY work out the
 * layout from the settings' display flags each time they are called.
 */
package org.zalrelin.midp.alarmclock;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.zalrelin.midp.common.SplashScreen;

final class ClockFaceCanvas
extends Canvas
implements Runnable
{
	  /**
	   * View modes given to setViewMode; they pick the alarm row text and whether the alarm or
	   * snooze time is shown.
	   */
	  public static final int MODE_OFF = 0;
	    public static final int MODE_RINGING = 1;
	    public static final int MODE_SNOOZED = 2;

	    private static final int WHITE = 0xffffff;
	    private static final int BLACK = 0x000000;

	    private static final int DEFAULT_FLAG = 0;

	    private AlarmClock alarmClock;

	    private Font smallFont;
	    private Font largeFont;

	    /**
	     * Latest shifted time, read by paint; run replaces the whole object instead of changing
	     * it.
	     */
	    private Calendar calendar = Calendar.getInstance();
	    /**
	     * Reused for the alarm row on each full repaint.
	     */
	    private StringBuffer textBuffer = new StringBuffer(64);

	    /**
	     * The running loop exits once this no longer refers to its own thread, so clearing or
	     * replacing it stops an older thread.
	     */
	    private Thread thread = null;

	    private int viewMode;

	    /**
	     * True makes the next paint clear and draw everything; paint sets it back to false when
	     * done.
	     */
	    private boolean needsRedraw = true;

	    private int width;
	    /**
	     * Ten pixels are kept off the canvas height before the layout is worked out.
	     */
	    private int height;

	    /**
	     * Indexed by Calendar.MONTH (0 to 11), so it needs exactly twelve entries.
	     */
	    private static final String[] MONTH_NAMES = new String[] {
	    decodeString(""),
	    decodeString(""),
	    decodeString(""),
	    decodeString(""),
	    decodeString(""),
	    decodeString(""),
	    decodeString(""),
	    decodeString(""),
	    decodeString(""),
	    decodeString(""),
	    decodeString(""),
	    decodeString("")
	    };

	    private int centerX;

	    /**
	     * Pre-drawn dial with tick marks, sized by getFaceSize; rebuilt on each showNotify so
	     * changed display flags resize it.
	     */
	    private Image faceImage;

	    private static final int LAYOUT_TOP = 0;
	    private static final int LAYOUT_MIDDLE = 1;
	    private static final int LAYOUT_BOTTOM = 2;

	    public ClockFaceCanvas(AlarmClock alarmClock)
	    {
	        this.alarmClock = alarmClock;

	        width = getWidth();
	        height = getHeight() - 10;

	        centerX = width / 2;

	        // The fonts must exist before buildFaceImage, because getFaceSize reads the small font
	        // height.
	        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	        buildFaceImage();
	        
	        if (SplashScreen.mode != 0)
	        {
	            AlarmClock.flowFlag = !AlarmClock.flowFlag;
	        }
	        
	    }

	    /**
	     * Forces a full repaint and waits for it, since serviceRepaints blocks until pending
	     * paints finish.
	     */
	    void setViewMode(int viewMode)
	    {
	        this.viewMode = viewMode;

	        needsRedraw = true;
	        repaint();
	        serviceRepaints();
	    }

	    protected void showNotify()
	    {
	        buildFaceImage();

	        // Each show starts a new thread; an older one still sleeping sees the field changed
	        // and returns.
	        thread = new Thread(this);
	        thread.start();

	        super.showNotify();

	        needsRedraw = true;
	        repaint();
	        serviceRepaints();
	    }

	    protected void hideNotify()
	    {
	        // The loop notices on its next pass, up to one sleep interval later.
	        thread = null;

	        super.hideNotify();
	    }

	    public void run()
	    {
	        boolean flag = AlarmClock.flowFlag;

	        Thread currentThread = Thread.currentThread();

	        boolean skipCheck = flag;

	        for (;;)
	        {
	            // Stops once this thread is no longer the one in the thread field.
	            if (!skipCheck && currentThread != thread)
	            {
	                return;
	            }

	            skipCheck = false;

	            try
	            {
	                Calendar now = Calendar.getInstance();

	                // Shifts the current time by the offset in milliseconds; for example, an
	                // offset of 2 adds 7200000.
	                now.setTime(new Date(now.getTime().getTime() + (alarmClock.getSettings().getHourOffset() * 1000L * 60L * 60L)));

	                if (!flag)
	                {
	                    // A new day forces a full repaint so the date row is redrawn; otherwise
	                    // only the face and time row change.
	                    if (now.get(Calendar.DATE) != calendar.get(Calendar.DATE))
	                    {
	                        DebugLog.log(decodeString(""));

	                        needsRedraw = true;
	                    }

	                    calendar = now;

	                    repaint();

	                    // The InterruptedException below is swallowed and the loop goes on.
	                    Thread.sleep(400L);
	                }
	            }
	            catch (java.lang.InterruptedException ex)
	            {
	            }
	        }
	    }

	    public void paint(Graphics g)
	    {
	        boolean flag = AlarmClock.flowFlag;

	        boolean showTime = needsRedraw;

	        if (!flag)
	        {
	            // Full repaint: clear the whole canvas, including the ten reserved pixels.
	            if (needsRedraw)
	            {
	                g.setColor(WHITE);
	                g.fillRect(0, 0, getWidth(), getHeight());

	                g.setFont(smallFont);
	                g.setColor(BLACK);

	                // Without the face, a title and a rule fill the top, and getRowY puts the text
	                // rows below them.
	                if (!alarmClock.getSettings().isFaceShown())
	                {
	                    g.setFont(smallFont);
	                    g.setColor(BLACK);

	                    g.drawString(decodeString(""), width / 2, 0,
	                            Graphics.TOP | Graphics.HCENTER);

	                    g.drawLine(0, smallFont.getHeight(), width, smallFont.getHeight());
	                }

	                if (alarmClock.getSettings().isDateShown())
	                {
	                    g.setFont(smallFont);
	                    g.setColor(BLACK);

	                    int y = getRowY(LAYOUT_TOP);

	                    g.drawString(formatDate(), centerX, y,
	                            Graphics.TOP | Graphics.HCENTER);
	                }

	                if (alarmClock.getSettings().isAlarmLineShown())
	                {
	                    int y = getRowY(LAYOUT_BOTTOM);

	                    g.setFont(smallFont);
	                    g.setColor(BLACK);

	                    textBuffer.setLength(0);
	                    textBuffer.append(decodeString(""));

	                    // Ringing shows fixed text, snoozed shows the snooze time plus a suffix
	                    // and off shows the alarm time; -1 as seconds leaves seconds out. A
	                    // disabled alarm shows other text.
	                    if (alarmClock.getSettings().isAlarmEnabled())
	                    {
	                        if (viewMode == MODE_RINGING)
	                        {
	                            textBuffer.append(decodeString(""));
	                        }
	                        else
	                        {
	                            textBuffer.append(formatTime(
	                                alarmClock.getSettings().getHour(viewMode == MODE_SNOOZED),
	                                alarmClock.getSettings().getMinute(viewMode == MODE_SNOOZED),
	                                -1));

	                            if (viewMode == MODE_SNOOZED)
	                            {
	                                textBuffer.append(decodeString(""));
	                            }
	                        }
	                    }
	                    else
	                    {
	                        textBuffer.append(decodeString(""));
	                    }

	                    g.drawString(textBuffer.toString(), centerX, y,
	                            Graphics.TOP | Graphics.HCENTER);
	                }
	            }

	            if (alarmClock.getSettings().isFaceShown())
	            {
	                int radius = getFaceSize() / 2;
	                int handLength = radius - 2;

	                // The opaque dial image covers the hands from the last paint before new ones
	                // are drawn; the hands pivot at its center, (centerX, radius).
	                g.drawImage(faceImage, centerX - radius, 0,
	                        Graphics.TOP | Graphics.LEFT);

	                // Six degrees per minute, with FixedTrig results treated as scaled by 1000:
	                // minute 15 gives 90, so the tip lands at centerX plus handLength, level with
	                // the pivot.
	                int alpha = calendar.get(Calendar.MINUTE) * 6;

	                drawHand(g, centerX, radius,
	                        centerX + (handLength * FixedTrig.sin(alpha) / 1000),
	                        radius - (handLength * FixedTrig.cos(alpha) / 1000));

	                // Thirty degrees per hour plus half a degree per minute: 3:30 gives 105.
	                // Dividing by 1500 makes this hand two thirds as long as the minute hand.
	                alpha = (calendar.get(Calendar.HOUR) * 30) + (calendar.get(Calendar.MINUTE) / 2);

	                drawHand(g, centerX, radius,
	                        centerX + (handLength * FixedTrig.sin(alpha) / 1500),
	                        radius - (handLength * FixedTrig.cos(alpha) / 1500));
	            }

	            showTime = alarmClock.getSettings().isTimeShown();
	        }

	        if (showTime)
	        {
	            g.setColor(BLACK);

	            int y = getRowY(LAYOUT_MIDDLE);

	            // A large font without the face and a small one with it, matching the row heights
	            // getRowY assumes.
	            if (flag || !alarmClock.getSettings().isFaceShown())
	            {
	                g.setFont(largeFont);
	            }
	            else
	            {
	                g.setFont(smallFont);
	            }

	            // On a partial repaint only this row is blanked, so a shorter string leaves no
	            // trace of the last one.
	            if (!needsRedraw)
	            {
	                g.setColor(WHITE);
	                g.fillRect(0, y, width, g.getFont().getHeight());
	            }

	            g.setColor(BLACK);

	            g.drawString(formatTime(
	                calendar.get(Calendar.HOUR_OF_DAY),
	                calendar.get(Calendar.MINUTE),
	                calendar.get(Calendar.SECOND)),
	                centerX, y, Graphics.TOP | Graphics.HCENTER);
	        }

	        needsRedraw = false;
	    }

	    /**
	     * Draws the line and four copies one pixel off in each direction, giving a hand about
	     * three pixels thick.
	     */
	    private void drawHand(Graphics g, int x1, int y1, int x2, int y2)
	    {
	        g.drawLine(x1, y1, x2, y2);
	        g.drawLine(x1 - 1, y1, x2 - 1, y2);
	        g.drawLine(x1 + 1, y1, x2 + 1, y2);
	        g.drawLine(x1, y1 - 1, x2, y2 - 1);
	        g.drawLine(x1, y1 + 1, x2, y2 + 1);
	    }

	    // Vertical position of a text row, below the clock face when the face is shown
	    private int getRowY(int row)
	    {
	        boolean faceShown = alarmClock.getSettings().isFaceShown();

	        if (AlarmClock.flowFlag)
	        {
	            return faceShown ? 1 : 0;
	        }

	        if (faceShown)
	        {
	            // With the face shown, rows stack below it: face 100 and font 12 put the date at
	            // 100, the time at 112 and the alarm at 124, with each hidden row taking no space.
	            int y = getFaceSize();

	            switch (row)
	            {
	                case LAYOUT_MIDDLE:

	                    if (alarmClock.getSettings().isDateShown())
	                    {
	                        y += smallFont.getHeight();
	                    }

	                    break;

	                case LAYOUT_BOTTOM:

	                    if (alarmClock.getSettings().isDateShown())
	                    {
	                        y += smallFont.getHeight();
	                    }

	                    if (alarmClock.getSettings().isTimeShown())
	                    {
	                        y += smallFont.getHeight();
	                    }

	                    break;
	            }

	            return y;
	        }
	        else
	        {
	            // Without the face, the title takes one small-font row plus 5 pixels; the time row
	            // is in the large font, so the alarm row sits a large-font height lower.
	            switch (row)
	            {
	                case LAYOUT_TOP:

	                    return smallFont.getHeight() + 5;

	                case LAYOUT_MIDDLE:

	                    return (2 * smallFont.getHeight()) + 5;

	                case LAYOUT_BOTTOM:

	                    return (2 * smallFont.getHeight()) + 5 + largeFont.getHeight();
	            }

	            // Only for row ids other than the three layout constants.
	            return 0;
	        }
	    }

	    /**
	     * Formats a 12-hour time: 0 becomes 12 without pm, 12 sets pm, and 13 to 23 drop 12 and
	     * set pm. For example, 13, 5, 7 gives "1:05:07" plus the pm suffix; minutes and seconds
	     * are zero-padded but hours are not, and -1 as seconds omits them.
	     */
	    private String formatTime(long hour, long minute, long second)
	    {
	        StringBuffer buf = new StringBuffer(16);
	        boolean pm = false;

	        if (AlarmClock.flowFlag)
	        {
	            if (hour == 12L)
	            {
	                pm = true;
	            }

	            if (hour < 0L)
	            {
	                buf.append('0');
	            }

	            buf.append(minute);

	            buf.append(pm ? decodeString("") : decodeString(""));

	            return buf.toString();
	        }

	        if (hour > 12L)
	        {
	            hour -= 12L;
	            pm = true;
	        }
	        else if (hour == 12L)
	        {
	            pm = true;
	        }
	        else if (hour == 0L)
	        {
	            hour = 12L;
	        }

	        buf.append(hour);
	        buf.append(':');

	        if (minute < 10L)
	        {
	            buf.append('0');
	        }

	        buf.append(minute);

	        if (second != -1L)
	        {
	            buf.append(':');

	            if (second < 10L)
	            {
	                buf.append('0');
	            }

	            buf.append(second);
	        }

	        buf.append(pm ? decodeString("") : decodeString(""));

	        return buf.toString();
	    }

	    private String formatDate()
	    {
	        // Month name, a space, the day, a separator string and the year.
	        return MONTH_NAMES[calendar.get(Calendar.MONTH)] + " "
	               + calendar.get(Calendar.DATE) + decodeString("")
	               + calendar.get(Calendar.YEAR);
	    }

	    /**
	     * Draws a white square of getFaceSize with twelve ticks 30 degrees apart, each from the
	     * rim (radius center) inward. With the flag false, quarter ticks reach 4/5 of the radius
	     * and the others 9/10; for center 50 that is 50 to 40 versus 50 to 45.
	     */
	    private void buildFaceImage()
	    {
	        boolean flag = AlarmClock.flowFlag;

	        int size = getFaceSize();

	        faceImage = Image.createImage(size, size);

	        Graphics g = faceImage.getGraphics();
	        g.setGrayScale(255);
	        g.fillRect(0, 0, size, size);
	        g.setGrayScale(BLACK);

	        int center = size / 2;

	        for (int angle = 0; angle < 360; angle += 30)
	        {
	            int d;

	            if (!flag)
	            {
	                if (angle % 90 == 0)
	                {
	                    d = 4 * center / 5;
	                }
	                else
	                {
	                    d = 9 * center / 10;
	                }
	            }
	            else
	            {
	                d = (angle % 90) / 10;
	            }

	            g.drawLine(
	                    center + (center * FixedTrig.sin(angle) / 1000),
	                    center + (center * FixedTrig.cos(angle) / 1000),
	                    center + (d * FixedTrig.sin(angle) / 1000),
	                    center + (d * FixedTrig.cos(angle) / 1000));
	        }
	    }

	    /**
	     * The usable height minus one small-font row for each shown text row, capped at the width.
	     * For example, height 170 with a 15-pixel font and all three rows gives 125, and width 128
	     * keeps 125.
	     */
	    private int getFaceSize()
	    {
	        int size = height;

	        if (alarmClock.getSettings().isDateShown())
	        {
	            size -= smallFont.getHeight();
	        }

	        if (alarmClock.getSettings().isTimeShown())
	        {
	            size -= smallFont.getHeight();
	        }

	        if (alarmClock.getSettings().isAlarmLineShown())
	        {
	            size -= smallFont.getHeight();
	        }

	        return Math.min(width, size);
	    }

	    // XOR-decodes an obfuscated string literal with a five-byte repeating key
	    private static String decodeString(String input)
	    {
	        char[] chars = input.toCharArray();
	        int len = chars.length;

	        for (int i = 0; i < len; i++)
	        {
	            // Each char is XORed with a key value picked by its index modulo five.
	            chars[i] = (char)(chars[i] ^ (i % 5 == 0 ? 82 : (i % 5 == 1 ? 30 : (i % 5 == 2 ? 24 : (i % 5 == 3 ? 63 : 10)))));
	        }

	        return new String(chars);
	    }
}
