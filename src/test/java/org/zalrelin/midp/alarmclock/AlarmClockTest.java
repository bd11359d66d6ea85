/*
 * Drives the alarm clock MIDlet end to end inside MicroEmulator's headless host, with a record
 * store kept in memory. Each test starts a new MIDlet and walks from the splash screen to the
 * clock or menu through the helpers. It then fires commands straight into commandAction, as the
 * host would, and checks the shown screen, the stored settings and the clock canvas's commands and
 * mode. Screen changes pass through the host's event queue, so assertShown polls before it
 * compares. The after step leaves through the Exit command, so the next test begins in a freshly
 * started host.
 */
package org.zalrelin.midp.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;
import org.zalrelin.midp.common.SplashScreen;

/** Runs the MIDlet in MicroEmulator's headless host and drives it as the host does. */
public class AlarmClockTest {

  private AlarmClock midlet;

  @Before
  public void start() {
    // The arguments pick a memory record store and the system class loader, then name the MIDlet
    // class to launch; the launched MIDlet becomes the current one read on the next line.
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", AlarmClock.class.getName()});
    midlet = (AlarmClock) MIDletBridge.getCurrentMIDlet();
  }

  @After
  public void stop() {
    // Leaving through Exit rather than just dropping the instance lets the MIDlet save and close
    // before the next test starts a new host.
    if (midlet.display != null) {
      midlet.commandAction(midlet.exitCommand, midlet.clockCanvas);
    }
  }

  @Test
  public void startShowsSplashThenClockOnKeyPress() {
    toClock();
  }

  @Test
  public void splashInOtherModeDrawsItsImageEndsItsThreadAndTimesOutWhenShownAgain() throws Exception {
    toClock();
    // The mode is a static switch, so the finally block puts it back to 0; otherwise later tests
    // would build their splashes in this mode.
    SplashScreen.mode = 1;
    try {
      SplashScreen splash = new SplashScreen(midlet.display, midlet.clockCanvas);
      // the first frame draws the image
      splash.paint(Image.createImage(splash.getWidth(), splash.getHeight()).getGraphics());
      assertShown(splash);
      displayAccess().keyPressed(Canvas.KEY_NUM5);
      assertShown(midlet.clockCanvas);
      // Polls at most 20 times, 100 ms apart, about two seconds in all, until no thread is still
      // inside the splash's run method.
      for (int i = 0; i < 20 && splashRunning(); i++) {
        Thread.sleep(100);
      }
      assertFalse(splashRunning());

      // Showing the same splash again with no key press must fall back to the clock on its own;
      // three seconds is the wait allowed for that timeout, and assertShown then polls about three
      // seconds more.
      midlet.display.setCurrent(splash);
      assertShown(splash);
      Thread.sleep(3000);
      assertShown(midlet.clockCanvas);
    } finally {
      SplashScreen.mode = 0;
    }
  }

  @Test
  public void clockFaceDrawsMinuteHandAtCurrentMinute() {
    toClock();
    ClockFaceCanvas face = midlet.clockCanvas;
    int smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
    // date, time and alarm lines are on by default, each takes a line from the face
    int radius = Math.min(face.getWidth(), face.getHeight() - 10 - 3 * smallFont) / 2;
    int reach = 3 * (radius - 2) / 4;
    int minute;
    Image image;
    // Repaints until the minute read before painting still holds afterwards, so the expected angle
    // matches what was drawn even across a minute boundary.
    do {
      minute = Calendar.getInstance().get(Calendar.MINUTE);
      image = Image.createImage(face.getWidth(), face.getHeight());
      face.paint(image.getGraphics());
    } while (minute != Calendar.getInstance().get(Calendar.MINUTE));
    // Each minute turns the hand 6 degrees clockwise from twelve; y subtracts the cosine because
    // screen y grows downward. At minute 15 the angle is 90 degrees, so the point is reach pixels
    // right of centre at height radius.
    double angle = Math.toRadians(minute * 6);
    int x = face.getWidth() / 2 + (int) Math.round(reach * Math.sin(angle));
    int y = radius - (int) Math.round(reach * Math.cos(angle));
    assertEquals("hand at minute " + minute, 0, pixel(image, x, y));
    // The point mirrored through the centre (width / 2, radius) must stay white, which rules out a
    // hand drawn 180 degrees off.
    assertEquals("no hand opposite", 0xffffff, pixel(image, 2 * (face.getWidth() / 2) - x, 2 * radius - y));
  }

  @Test
  public void alarmFormSavesPmTimeAndRefusesEmptyFieldAndHour24() {
    toMenu();
    choose(AlarmClock.MENU_ALARM_TIME);
    assertShown(midlet.setTimeForm);
    // Hour 7 with the PM box ticked must be stored as 19.
    fillAlarmForm("7", "45", true);
    midlet.commandAction(midlet.saveCommand, midlet.setTimeForm);
    assertShown(midlet.menuList);
    assertEquals(19, midlet.getSettings().getHour(false));
    assertEquals(45, midlet.getSettings().getMinute(false));

    choose(AlarmClock.MENU_ALARM_TIME);
    assertShown(midlet.setTimeForm);
    // An empty hour and then hour 24 are both refused: the form stays shown and the saved 19:45 is
    // left unchanged.
    fillAlarmForm("", "10", false);
    midlet.commandAction(midlet.saveCommand, midlet.setTimeForm);
    assertShown(midlet.setTimeForm);
    fillAlarmForm("24", "10", false);
    midlet.commandAction(midlet.saveCommand, midlet.setTimeForm);
    assertShown(midlet.setTimeForm);
    assertEquals(19, midlet.getSettings().getHour(false));
    assertEquals(45, midlet.getSettings().getMinute(false));
    midlet.commandAction(midlet.cancelCommand, midlet.setTimeForm);
    assertShown(midlet.menuList);
  }

  @Test
  public void offsetAndIntervalBoxesSaveNumbersAndRefuseOthers() {
    toMenu();
    choose(AlarmClock.MENU_HOUR_OFFSET);
    assertShown(midlet.offsetBox);
    midlet.offsetBox.setString("-3");
    midlet.commandAction(midlet.saveCommand, midlet.offsetBox);
    assertShown(midlet.menuList);
    assertEquals(-3, midlet.getSettings().getHourOffset());
    choose(AlarmClock.MENU_HOUR_OFFSET);
    // Reopening the box shows the saved value, negative sign included.
    assertEquals("-3", midlet.offsetBox.getString());
    midlet.offsetBox.setString("");
    midlet.commandAction(midlet.saveCommand, midlet.offsetBox);
    assertShown(midlet.offsetBox);
    assertEquals(-3, midlet.getSettings().getHourOffset());
    midlet.commandAction(midlet.cancelCommand, midlet.offsetBox);
    assertShown(midlet.menuList);

    choose(AlarmClock.MENU_SNOOZE_MINUTES);
    assertShown(midlet.intervalBox);
    // A fresh run shows 5 as the snooze interval.
    assertEquals("5", midlet.intervalBox.getString());
    midlet.intervalBox.setString("12");
    midlet.commandAction(midlet.saveCommand, midlet.intervalBox);
    assertShown(midlet.menuList);
    assertEquals(12, midlet.getSettings().getSnoozeMinutes());
    choose(AlarmClock.MENU_SNOOZE_MINUTES);
    midlet.intervalBox.setString("");
    midlet.commandAction(midlet.saveCommand, midlet.intervalBox);
    assertShown(midlet.intervalBox);
    assertEquals(12, midlet.getSettings().getSnoozeMinutes());
  }

  @Test
  public void eachSwitchEntryFlipsItsOwnSetting() {
    toMenu();
    // The switch entries sit consecutively in the menu in the same order as switches() lists them,
    // so entry minus MENU_ALARM_ON is the index of the one switch that must change.
    for (int entry = AlarmClock.MENU_ALARM_ON; entry <= AlarmClock.MENU_SHOW_ALARM_LINE; entry++) {
      boolean[] before = switches();
      choose(entry);
      boolean[] after = switches();
      for (int i = 0; i < before.length; i++) {
        assertEquals("entry " + entry + ", switch " + i, i == entry - AlarmClock.MENU_ALARM_ON, before[i] != after[i]);
      }
    }
  }

  @Test
  public void aboutShowsAlertOverMenu() {
    toMenu();
    choose(AlarmClock.MENU_ABOUT);
    assertShown(midlet.alert);
  }

  @Test
  public void exitSavesAndNextStartRestoresSettings() {
    toMenu();
    choose(AlarmClock.MENU_HOUR_OFFSET);
    midlet.offsetBox.setString("2");
    midlet.commandAction(midlet.saveCommand, midlet.offsetBox);
    choose(AlarmClock.MENU_SNOOZE_MINUTES);
    midlet.intervalBox.setString("9");
    midlet.commandAction(midlet.saveCommand, midlet.intervalBox);
    choose(AlarmClock.MENU_ALARM_TIME);
    fillAlarmForm("6", "30", false);
    midlet.commandAction(midlet.saveCommand, midlet.setTimeForm);
    // Choosing each switch entry once flips every switch; the final checks expect the alarm on and
    // the other four off, which follows from a start with the alarm off and each display switch
    // on.
    for (int entry = AlarmClock.MENU_ALARM_ON; entry <= AlarmClock.MENU_SHOW_ALARM_LINE; entry++) {
      choose(entry);
    }
    choose(AlarmClock.MENU_CLOCK);
    assertShown(midlet.clockCanvas);
    // changed after the menu's own save: only Exit's save keeps it
    midlet.getSettings().setSnoozeMinutes(8);
    midlet.commandAction(midlet.exitCommand, midlet.clockCanvas);
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof AlarmClock);

    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    midlet = (AlarmClock) MIDletBridge.getCurrentMIDlet();
    AlarmSettings settings = midlet.getSettings();
    assertEquals(2, settings.getHourOffset());
    assertEquals(8, settings.getSnoozeMinutes());
    assertEquals(6, settings.getHour(false));
    assertEquals(30, settings.getMinute(false));
    boolean[] switches = switches();
    assertTrue(switches[0]);
    for (int i = 1; i < switches.length; i++) {
      assertFalse("switch " + i, switches[i]);
    }
  }

  @Test
  public void pauseAndResumeShowTheSameScreen() throws Exception {
    toMenu();
    MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
    // A pause followed by a resume must bring back the menu, not the splash or the clock.
    access.pauseApp();
    access.startApp();
    assertShown(midlet.menuList);
  }

  @Test
  public void ringSwapsCommandsForStopAndSnooze() {
    ring();
    assertEquals(commands(midlet.stopCommand, midlet.snoozeCommand), clockCommands());
    assertEquals(ClockFaceCanvas.MODE_RINGING, viewMode());
  }

  @Test
  public void stopRestoresCommandsAndKeepsAlarmTime() {
    ring();
    long alarmTime = midlet.getSettings().getTime(false);
    midlet.commandAction(midlet.stopCommand, midlet.clockCanvas);
    assertEquals(commands(midlet.menuCommand, midlet.exitCommand), clockCommands());
    assertEquals(alarmTime, midlet.getSettings().getTime(false));
    assertEquals(ClockFaceCanvas.MODE_OFF, viewMode());
    // A timer object is still held after Stop.
    assertNotNull(midlet.timer);
  }

  @Test
  public void snoozeRestoresCommandsAndSetsSnoozeTimeFromNow() {
    ring();
    long alarmTime = midlet.getSettings().getTime(false);
    long before = System.currentTimeMillis();
    midlet.commandAction(midlet.snoozeCommand, midlet.clockCanvas);
    assertEquals(commands(midlet.menuCommand, midlet.exitCommand), clockCommands());
    assertEquals(ClockFaceCanvas.MODE_SNOOZED, viewMode());
    // The true form of getHour and getMinute reads the snooze time and the false form the alarm
    // time, so this is the snooze minute of the day.
    long snooze = 60 * midlet.getSettings().getHour(true) + midlet.getSettings().getMinute(true);
    // now plus the 5 minute interval, to the minute, rounded up in its last 40 seconds
    long expected = minuteOfDay(before + 5 * 60000L);
    // The minute after the expected one is also accepted, wrapping at midnight: for 23:59 it is
    // (1439 + 1) % 1440 = 0.
    assertTrue(snooze + " for " + expected, snooze == expected || snooze == (expected + 1) % (24 * 60));
    assertEquals(alarmTime, midlet.getSettings().getTime(false));
    assertNotNull(midlet.timer);
  }

  /** Switches the alarm on, returns to the clock and runs one ring as the timer does. */
  private void ring() {
    toMenu();
    choose(AlarmClock.MENU_ALARM_ON);
    choose(AlarmClock.MENU_CLOCK);
    assertShown(midlet.clockCanvas);
    // Runs the task straight on the test thread instead of waiting for a scheduled time.
    new AlarmTask(midlet).run();
  }

  private void toClock() {
    // A fresh start shows the splash, and a key 5 press on it moves on to the clock.
    assertTrue(shown() instanceof SplashScreen);
    displayAccess().keyPressed(Canvas.KEY_NUM5);
    assertShown(midlet.clockCanvas);
  }

  private void toMenu() {
    toClock();
    midlet.commandAction(midlet.menuCommand, midlet.clockCanvas);
    assertShown(midlet.menuList);
  }

  private void choose(int entry) {
    // Selects the entry, then sends the list's select command as the host does when it is pressed.
    midlet.menuList.setSelectedIndex(entry, true);
    midlet.commandAction(List.SELECT_COMMAND, midlet.menuList);
  }

  /**
   * The alarm form holds the hour field, the minute field and a choice group whose first item is
   * the PM box, in that order.
   */
  private void fillAlarmForm(String hours, String minutes, boolean pm) {
    ((TextField) midlet.setTimeForm.get(0)).setString(hours);
    ((TextField) midlet.setTimeForm.get(1)).setString(minutes);
    ((ChoiceGroup) midlet.setTimeForm.get(2)).setSelectedIndex(0, pm);
  }

  private boolean[] switches() {
    AlarmSettings s = midlet.getSettings();
    // This order is the order of the switch menu entries, which eachSwitchEntryFlipsItsOwnSetting
    // relies on.
    return new boolean[] {s.isAlarmEnabled(), s.isTimeShown(), s.isDateShown(),
        s.isFaceShown(), s.isAlarmLineShown()};
  }

  private DisplayAccess displayAccess() {
    return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  /** The screen shown once the host's event queue has caught up. */
  private Displayable shown() {
    try {
      // The pause gives the host's event thread time to apply a pending screen change.
      Thread.sleep(100);
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
    return midlet.display.getCurrent();
  }

  private void assertShown(Displayable expected) {
    Displayable current = shown();
    // Reads the screen at most 31 times, 100 ms apart, so a change has about three seconds to
    // arrive.
    for (int i = 0; i < 30 && current != expected; i++) {
      current = shown();
    }
    assertSame(expected, current);
  }

  private static boolean splashRunning() {
    // Looks through every live thread's stack for a frame in the splash's run method.
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
      for (StackTraceElement frame : stack) {
        if (frame.getClassName().equals(SplashScreen.class.getName()) && frame.getMethodName().equals("run")) {
          return true;
        }
      }
    }
    return false;
  }

  private Set<Command> clockCommands() {
    Set<Command> result = new HashSet<>();
    // Reads the commands from the UI the host shows, so this is what a user is offered on the
    // clock screen.
    for (Object ui : displayAccess().getCurrentUI().getCommandsUI()) {
      result.add(((CommandUI) ui).getCommand());
    }
    return result;
  }

  private static Set<Command> commands(Command... commands) {
    return new HashSet<>(Arrays.asList(commands));
  }

  private int viewMode() {
    try {
      // The canvas keeps its mode in a private field, so it is read through reflection.
      Field field = ClockFaceCanvas.class.getDeclaredField("viewMode");
      field.setAccessible(true);
      return field.getInt(midlet.clockCanvas);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private static long minuteOfDay(long millis) {
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    calendar.setTimeInMillis(millis);
    return 60 * calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE);
  }

  private static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    // Masks off the alpha byte so only the colour is compared: 0 for black, 0xffffff for white.
    return rgb[0] & 0xffffff;
  }
}
