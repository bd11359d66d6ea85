/*
 * A MIDP alarm clock that builds its screens once, shows a clock canvas, and keeps at most one
 * Timer, which runs an AlarmTask from the next alarm time. Screen commands all arrive at
 * commandAction. It opens the menu list and toggles alarm and display options in AlarmSettings. It
 * also opens editors for alarm time, snooze length and hour offset, then parses their text back
 * into the settings. Ringing swaps the canvas commands to stop and snooze, and stopping cancels
 * the timer and schedules again. Settings are saved on return from the menu to the clock and on
 * destroy.
 */
package org.zalrelin.midp.alarmclock;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.zalrelin.midp.common.SplashScreen;

/**
 * Registered as the command listener of the canvas, the editors and the menu list, so every
 * command from them passes through commandAction.
 */
public class AlarmClock extends MIDlet implements CommandListener {
  
  private static final String EMPTY = "";
  protected static final String MESSAGE_1 = "";
  protected static final String MESSAGE_2 = "";
  protected static final String MESSAGE_3 = "";
  protected static final String MESSAGE_4 = "";
  protected static final String MESSAGE_5 = "";
  protected static final String MESSAGE_6 = "";
  protected static final String MESSAGE_7 = "";
  protected static final String MESSAGE_8 = "";
  protected static final String MESSAGE_9 = "";
  protected static final String MESSAGE_10 = "";
  protected static final String MESSAGE_11 = "";
  protected static final String MESSAGE_12 = "";
  protected static final String MESSAGE_13 = "";
  protected static final String MESSAGE_14 = "";
  protected static final String MESSAGE_15 = "";
  /**
   * The MENU_ values are positions in menuItems and menuList, so their order must match the ten
   * entries built below; commandAction switches on getSelectedIndex against them.
   */
  protected static final int MENU_CLOCK = 0;
  protected static final int MENU_HOUR_OFFSET = 1;
  protected static final int MENU_ALARM_TIME = 2;
  protected static final int MENU_SNOOZE_MINUTES = 3;
  protected static final int MENU_ALARM_ON = 4;
  protected static final int MENU_SHOW_TIME = 5;
  protected static final int MENU_SHOW_DATE = 6;
  protected static final int MENU_SHOW_FACE = 7;
  protected static final int MENU_SHOW_ALARM_LINE = 8;
  protected static final int MENU_ABOUT = 9;
  protected Display display;
  protected ClockFaceCanvas clockCanvas;
  protected Form setTimeForm;
  protected TextBox intervalBox;
  protected TextBox offsetBox;
  protected List menuList;
  protected Alert alert;
  /**
   * Screen that was current when pauseApp ran, restored by startApp on a later resume.
   */
  protected Displayable savedScreen = null;
  /**
   * True until the first full setup in startApp, so screens, commands and settings are created
   * only once per instance.
   */
  protected boolean firstStart = true;
  /**
   * Set while paused; playAlarmSound stays silent then.
   */
  protected boolean paused;
  protected String[] menuItems = {decodeString(""), decodeString(""),
      decodeString(""), decodeString(""),
      decodeString(""), decodeString(""),
      decodeString(""), decodeString(""),
      decodeString(""), decodeString("")};
  protected AlarmSettings settings = null;
  /**
   * Only one timer lives at a time: cancelScheduled stops and clears it before scheduleAlarm
   * creates the next.
   */
  Timer timer = null;
  protected Command exitCommand;
  protected Command menuCommand;
  protected Command snoozeCommand;
  protected Command stopCommand;
  protected Command cancelCommand;
  protected Command selectCommand;
  protected Command saveCommand;
  private TextField hoursField;
  private TextField minutesField;
  /**
   * A single entry in a MULTIPLE ChoiceGroup works as one checkbox; index 0 selected means the
   * entered hour is PM.
   */
  private String[] ampmChoices = {decodeString("")};
  private ChoiceGroup ampmGroup;
  public static boolean flowFlag;
  
  public AlarmClock() {
    System.gc();
    // When flowFlag is set, each construction bumps the static SplashScreen.mode counter.
    if (flowFlag) {
      SplashScreen.mode++;
    }
  }
  
  public AlarmSettings getSettings() {
    return settings;
  }
  
  public void startApp() {
    boolean flag = flowFlag;
    display = Display.getDisplay(this);
    System.gc();
    long freeMemory = Runtime.getRuntime().freeMemory();
    // j becomes -1 below 11000 free bytes, 0 at exactly 11000 and 1 above. For example, 9000 bytes
    // free gives -1, and the low-memory notice is shown.
    int j = freeMemory < 11000L ? -1 : freeMemory == 11000L ? 0 : 1;
    if (!flag) {
      // too little memory left: show a notice with an exit command only
      if (j < 0) {
        try {
          Form form = new Form(decodeString(""));
          form.append(decodeString(""));
          exitCommand = new Command(decodeString(""), Command.EXIT, 0);
          form.addCommand(new Command("", Command.SCREEN, 0));
          form.addCommand(exitCommand);
          form.setCommandListener(this);
          display.setCurrent(form);
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }
        // Nothing else is built, so only the exit command on this notice can act.
        return;
      }
      // On a normal start j now only tells first start (1) from resume (0).
      j = firstStart ? 1 : 0;
    }
    if (j == 1) {
      firstStart = false;
      settings = new AlarmSettings();
      hoursField = new TextField(decodeString(""), "", 2, TextField.NUMERIC);
      minutesField = new TextField(decodeString(""), "", 2, TextField.NUMERIC);
      ampmGroup = new ChoiceGroup("", Choice.MULTIPLE, ampmChoices, null);
      exitCommand = new Command(decodeString(""), Command.EXIT, 0);
      menuCommand = new Command(decodeString(""), Command.SCREEN, 0);
      snoozeCommand = new Command(decodeString(""), Command.SCREEN, 0);
      stopCommand = new Command(decodeString(""), Command.OK, 0);
      cancelCommand = new Command(decodeString(""), Command.BACK, 0);
      selectCommand = new Command(decodeString(""), Command.OK, 0);
      saveCommand = new Command(decodeString(""), Command.OK, 0);
      clockCanvas = new ClockFaceCanvas(this);
      clockCanvas.addCommand(menuCommand);
      clockCanvas.addCommand(exitCommand);
      clockCanvas.setCommandListener(this);
      clockCanvas.setViewMode(ClockFaceCanvas.MODE_OFF);
      setTimeForm = new Form(decodeString(""));
      setTimeForm.addCommand(saveCommand);
      setTimeForm.addCommand(cancelCommand);
      setTimeForm.setCommandListener(this);
      setTimeForm.append(hoursField);
      setTimeForm.append(minutesField);
      setTimeForm.append(ampmGroup);
      intervalBox = new TextBox(decodeString(""), "", 3, TextField.NUMERIC);
      intervalBox.addCommand(saveCommand);
      intervalBox.addCommand(cancelCommand);
      intervalBox.setCommandListener(this);
      offsetBox = new TextBox(decodeString(""), "", 3, TextField.NUMERIC);
      offsetBox.addCommand(saveCommand);
      offsetBox.addCommand(cancelCommand);
      offsetBox.setCommandListener(this);
      menuList = new List(decodeString(""), Choice.IMPLICIT, menuItems, null);
      menuList.addCommand(selectCommand);
      menuList.setCommandListener(this);
      alert = new Alert(decodeString(""), decodeString(""), null, AlertType.INFO);
      alert.setTimeout(Alert.FOREVER);
      // The splash is handed the display and the canvas; on a first start without flowFlag the
      // method returns below without choosing a screen itself.
      new SplashScreen(display, clockCanvas);
      // Uses the loaded settings to arm the timer for the next alarm, or leaves none when the
      // alarm is off.
      scheduleAlarm(false);
      if (!flag) {
        DebugLog.log(decodeString(""));
        DebugLog.log(decodeString(""));
        paused = false;
        return;
      }
    }
    if (flag) {
      display.setCurrent(clockCanvas);
    } else if (savedScreen != null) {
      display.setCurrent(savedScreen);
    } else {
      display.setCurrent(clockCanvas);
    }
    DebugLog.log(decodeString(""));
    DebugLog.log(decodeString(""));
    paused = false;
  }
  
  
  public void pauseApp() {
    DebugLog.log(decodeString(""));
    // The current screen is remembered so startApp can bring it back.
    savedScreen = display.getCurrent();
    paused = true;
    System.gc();
  }
  
  
  public void destroyApp(boolean unconditional) {
    DebugLog.log(decodeString(""));
    // The timer is stopped first so no alarm task runs while the settings are saved and the
    // display is released.
    cancelScheduled();
    // settings stays null if startApp never reached full setup, for example after the low-memory
    // notice.
    if (settings != null) {
      settings.save();
    }
    if (display != null) {
      display.setCurrent(null);
      display = null;
    }
    System.gc();
  }
  
  
  public void commandAction(Command command, Displayable displayable) {
    try {
      if (flowFlag) {
        // with the flag set each command check runs the action of the following one
        if (command == exitCommand) {
          cancelScheduled();
          refreshMenuItems();
          display.setCurrent(menuList);
        }
        if (command == stopCommand) {
          stopRinging(true);
        }
        if (command == selectCommand && displayable == intervalBox) {
          display.setCurrent(menuList);
        }
        return;
      }
      if (command == exitCommand) {
        destroyApp(true);
        notifyDestroyed();
        return;
      }
      // Opening the menu cancels the pending alarm; choosing MENU_CLOCK schedules it again from
      // the edited settings.
      if (command == menuCommand) {
        cancelScheduled();
        refreshMenuItems();
        display.setCurrent(menuList);
        return;
      }
      if (command == stopCommand) {
        // Stop reschedules the regular alarm time, while snooze below reschedules the snooze time.
        stopRinging(false);
        return;
      }
      if (command == snoozeCommand) {
        stopRinging(true);
        return;
      }
      // An IMPLICIT list fires List.SELECT_COMMAND on selection, so both it and the explicit
      // select command lead to the same switch.
      if (command == selectCommand || command == List.SELECT_COMMAND) {
        switch (menuList.getSelectedIndex()) {
          case MENU_CLOCK:
            clockCanvas.setViewMode(ClockFaceCanvas.MODE_OFF);
            scheduleAlarm(false);
            display.setCurrent(clockCanvas);
            settings.save();
            break;
          case MENU_HOUR_OFFSET:
            showOffset();
            break;
          case MENU_ALARM_TIME:
            showSetTime();
            break;
          case MENU_SNOOZE_MINUTES:
            showInterval();
            break;
          case MENU_ALARM_ON:
            settings.setAlarmEnabled(!settings.isAlarmEnabled());
            refreshMenuItems();
            // Each toggle relabels its menu entry via refreshMenuItems and sets the current screen
            // again to show the new text.
            display.setCurrent(display.getCurrent());
            break;
          case MENU_SHOW_TIME:
            settings.setTimeShown(!settings.isTimeShown());
            refreshMenuItems();
            display.setCurrent(display.getCurrent());
            break;
          case MENU_SHOW_DATE:
            settings.setDateShown(!settings.isDateShown());
            refreshMenuItems();
            display.setCurrent(display.getCurrent());
            break;
          case MENU_SHOW_FACE:
            settings.setFaceShown(!settings.isFaceShown());
            refreshMenuItems();
            display.setCurrent(display.getCurrent());
            break;
          case MENU_SHOW_ALARM_LINE:
            settings.setAlarmLineShown(!settings.isAlarmLineShown());
            refreshMenuItems();
            display.setCurrent(display.getCurrent());
            break;
          case MENU_ABOUT:
            // The about alert has an endless timeout, so it stays until dismissed and then returns
            // to the screen that was current.
            display.setCurrent(alert, display.getCurrent());
            break;
          default:
            break;
        }
        return;
      }
      if (command == saveCommand) {
        if (displayable == setTimeForm) {
          // On a parse or range failure the same editor stays up with the user's text, so they can
          // correct it.
          if (saveSetTime()) {
            display.setCurrent(menuList);
            return;
          }
          display.setCurrent(setTimeForm);
          return;
        }
        if (displayable == intervalBox) {
          if (saveInterval()) {
            display.setCurrent(menuList);
            return;
          }
          display.setCurrent(intervalBox);
          return;
        }
        // saveCommand is attached only to the time form and the two text boxes, so anything left
        // here is the offset box.
        if (saveOffset()) {
          display.setCurrent(menuList);
          return;
        }
        display.setCurrent(offsetBox);
        return;
      }
      if (command == cancelCommand) {
        if (displayable == setTimeForm || displayable == intervalBox
            || displayable == offsetBox) {
          display.setCurrent(menuList);
        }
      }
    }
    catch (OutOfMemoryError e) {
      // Running out of memory while handling a command shows an error alert; if even that fails,
      // the error is dropped and the current screen stays.
      try {
        Alert errorAlert = new Alert(decodeString(""), decodeString(""), null, AlertType.ERROR);
        errorAlert.setTimeout(Alert.FOREVER);
        display.setCurrent(errorAlert, display.getCurrent());
      }
      catch (OutOfMemoryError e2) {
      }
    }
  }
  
  private void showOffset() {
    offsetBox.setString(Long.toString(settings.getHourOffset()));
    display.setCurrent(offsetBox);
  }
  
  private void showSetTime() {
    // Converts the stored 24-hour value to the 12-hour form: 15 shows as 3 with PM checked, 12 as
    // 0 with PM, and 9 as 9 without.
    long hour = settings.getHour(false);
    boolean pm = false;
    if (hour >= 12L) {
      hour -= 12L;
      pm = true;
    }
    hoursField.setString(Long.toString(hour));
    minutesField.setString(Long.toString(settings.getMinute(false)));
    ampmGroup.setSelectedIndex(0, pm);
    display.setCurrent(setTimeForm);
  }
  
  private void showInterval() {
    intervalBox.setString(Long.toString(settings.getSnoozeMinutes()));
    display.setCurrent(intervalBox);
  }
  
  private boolean saveOffset() {
    try {
      // Empty or non-numeric text throws NumberFormatException, and the caller keeps the box open.
      long hours = Long.parseLong(offsetBox.getString());
      settings.setHourOffset(hours);
      return true;
    }
    catch (NumberFormatException e) {
      return false;
    }
  }
  
  private boolean saveSetTime() {
    try {
      long hour = Long.parseLong(hoursField.getString());
      long minute = Long.parseLong(minutesField.getString());
      // The reverse of showSetTime: 3 with PM gives 15, and 0 with PM gives 12. A typed 12 is left
      // as is, since only hours below 12 are shifted.
      if (hour < 12L && ampmGroup.isSelected(0)) {
        hour += 12L;
      }
      // A value the settings reject is turned into the same exception as bad text, so both
      // failures end in the single false return.
      if (!settings.setAlarm(hour, minute)) {
        throw new NumberFormatException("");
      }
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }
  
  private boolean saveInterval() {
    try {
      long minutes = Long.parseLong(intervalBox.getString());
      settings.setSnoozeMinutes(minutes);
      return true;
    }
    catch (NumberFormatException e) {
      return false;
    }
  }
  
  private void scheduleAlarm(boolean snooze) {
    cancelScheduled();
    if (!settings.isAlarmEnabled()) {
      return;
    }
    timer = new Timer();
    Calendar now = Calendar.getInstance();
    Calendar next = Calendar.getInstance();
    now.setTime(new Date());
    // The stored time is shifted back by the hour offset. For an offset of 2, 2*1000*60*60 =
    // 7,200,000 ms is subtracted.
    next.setTime(new Date(settings.getTime(snooze)));
    next.setTime(new Date(next
                                    .getTime().getTime() - settings
                                    .getHourOffset() * 1000L * 60L * 60L));
    DebugLog.log(decodeString("") + now.toString());
    DebugLog.log(decodeString("") + next.toString());
    // move the alarm time onto today's date
    next.set(Calendar.YEAR, now
                       .get(Calendar.YEAR));
    next.set(Calendar.MONTH, now
                       .get(Calendar.MONTH));
    next.set(Calendar.DATE, now
                       .get(Calendar.DATE));
    // If today's alarm moment has passed, one day of 86,400,000 ms is added. For example, at 08:30
    // an alarm at 07:00 moves to 07:00 tomorrow.
    if (next.before(now)) {
      next.setTime(new Date(next.getTime().getTime() + 86400000L));
    }
    DebugLog.log(decodeString("") + now.toString());
    DebugLog.log(decodeString("") + next.toString());
    // The task first runs at next and then every 1000 ms until the timer is cancelled.
    timer.schedule(new AlarmTask(this), next
                    .getTime(), 1000L);
  }
  
  
  private void cancelScheduled() {
    DebugLog.log(decodeString(""));
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }
  
  public void playAlarmSound() {
    // Sound is skipped while paused, since the display is not in the foreground.
    if (!paused) {
      AlertType.ALARM.playSound(display);
      DebugLog.log(decodeString(""));
    }
  }
  
  public void startRinging() {
    // While ringing, the canvas offers only stop and snooze, so the menu, which would cancel the
    // timer, cannot be opened.
    clockCanvas.removeCommand(exitCommand);
    clockCanvas.removeCommand(menuCommand);
    clockCanvas.addCommand(stopCommand);
    clockCanvas.addCommand(snoozeCommand);
    clockCanvas.setViewMode(ClockFaceCanvas.MODE_RINGING);
  }
  
  public void stopRinging(boolean snooze) {
    cancelScheduled();
    clockCanvas.removeCommand(snoozeCommand);
    clockCanvas.removeCommand(stopCommand);
    clockCanvas.addCommand(menuCommand);
    clockCanvas.addCommand(exitCommand);
    // The current time is shifted forward by the hour offset, the same amount scheduleAlarm later
    // subtracts, so the snooze time is computed in the settings' own frame.
    settings.computeSnoozeTime(System.currentTimeMillis() + settings.getHourOffset() * 1000L * 60L * 60L);
    scheduleAlarm(snooze);
    // The canvas mode follows the choice: snoozed after snooze, off after stop.
    clockCanvas.setViewMode(snooze ? ClockFaceCanvas.MODE_SNOOZED : ClockFaceCanvas.MODE_OFF);
  }
  
  private void refreshMenuItems() {
    // Only the five toggle entries change text; the others keep their labels from menuItems.
    menuList.set(MENU_ALARM_ON, settings.isAlarmEnabled() ? decodeString("") : decodeString(""), null);
    menuList.set(MENU_SHOW_TIME, settings.isTimeShown() ? decodeString("") : decodeString(""), null);
    menuList.set(MENU_SHOW_DATE, settings.isDateShown() ? decodeString("") : decodeString(""), null);
    menuList.set(MENU_SHOW_FACE, settings.isFaceShown() ? decodeString("") : decodeString(""), null);
    menuList.set(MENU_SHOW_ALARM_LINE, settings.isAlarmLineShown() ? decodeString("") : decodeString(""), null);
  }
  
  
  // XORs each character with a key chosen by its position modulo 5
  private static String decodeString(String s) {
    // XOR is its own inverse, so passing a result through this method again gives back the input.
    // An empty string comes back as an empty string.
    char[] chars = s.toCharArray();
    int i = chars.length;
    int j = 0;
    while (j < i) {
      int key;
      // The key repeats every five characters, starting over at index 0 of each string.
      switch (j % 5) {
        case 0:
          key = 69;
          break;
        case 1:
          key = 30;
          break;
        case 2:
          key = 98;
          break;
        case 3:
          key = 85;
          break;
        default:
          key = 80;
          break;
      }
      chars[j] = (char) (chars[j] ^ key);
      j++;
    }
    return new String(chars);
  }
}
