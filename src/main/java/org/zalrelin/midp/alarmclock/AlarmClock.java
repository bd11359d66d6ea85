package org.zalrelin.midp.alarmclock;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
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
  protected static final int MENU_ITEM_0 = 0;
  protected static final int MENU_ITEM_1 = 1;
  protected static final int MENU_ITEM_2 = 2;
  protected static final int MENU_ITEM_3 = 3;
  protected static final int MENU_ITEM_4 = 4;
  protected static final int MENU_ITEM_5 = 5;
  protected static final int MENU_ITEM_6 = 6;
  protected static final int MENU_ITEM_7 = 7;
  protected static final int MENU_ITEM_8 = 8;
  protected static final int MENU_ITEM_9 = 9;
  protected Display display;
  protected ClockFaceCanvas mainMenu;
  protected Form setTimeForm;
  protected TextBox intervalBox;
  protected TextBox offsetBox;
  protected List menuList;
  protected Alert alert;
  protected Displayable savedScreen = null;
  protected boolean firstStart = true;
  protected boolean paused;
  protected String[] menuItems = {decodeString(""), decodeString(""),
      decodeString(""), decodeString(""),
      decodeString(""), decodeString(""),
      decodeString(""), decodeString(""),
      decodeString(""), decodeString("")};
  protected AlarmSettings alarm = null;
  Timer timer = null;
  protected Command exitCommand;
  protected Command backCommand;
  protected Command enableCommand;
  protected Command disableCommand;
  protected Command cancelCommand;
  protected Command selectCommand;
  protected Command saveCommand;
  private TextField hoursField;
  private TextField minutesField;
  private String[] ampmChoices = {decodeString("")};
  private ChoiceGroup ampmGroup;
  public static boolean flowFlag;
  
  public AlarmClock() {
    boolean b = flowFlag;
    System.gc();
    if (b) {
      SplashScreen.mode++;
    }
  }
  
  public AlarmSettings getSettings() {
    return alarm;
  }
  
  public void startApp() {
    boolean b = flowFlag;
    display = Display.getDisplay(this);
    System.gc();
    long freeMemory = Runtime.getRuntime().freeMemory();
    int j = freeMemory < 11000L ? -1 : freeMemory == 11000L ? 0 : 1;
    if (!b) {
      // too little memory left: show a notice with an exit command only
      if (j < 0) {
        try {
          Form localForm = new Form(decodeString(""));
          localForm.append(decodeString(""));
          exitCommand = new Command(decodeString(""), Command.EXIT, 0);
          localForm.addCommand(new Command("", Command.SCREEN, 0));
          localForm.addCommand(exitCommand);
          localForm.setCommandListener(this);
          display.setCurrent(localForm);
        } catch (Exception localException) {
        } catch (OutOfMemoryError localOutOfMemoryError) {
        }
        return;
      }
      j = firstStart ? 1 : 0;
    }
    if (j == 1) {
      firstStart = false;
      alarm = new AlarmSettings();
      hoursField = new TextField(decodeString(""), "", 2, 2);
      minutesField = new TextField(decodeString(""), "", 2, 2);
      ampmGroup = new ChoiceGroup("", 2, ampmChoices, null);
      exitCommand = new Command(decodeString(""), Command.EXIT, 0);
      backCommand = new Command(decodeString(""), Command.SCREEN, 0);
      enableCommand = new Command(decodeString(""), Command.SCREEN, 0);
      disableCommand = new Command(decodeString(""), Command.OK, 0);
      cancelCommand = new Command(decodeString(""), Command.BACK, 0);
      selectCommand = new Command(decodeString(""), Command.OK, 0);
      saveCommand = new Command(decodeString(""), Command.OK, 0);
      mainMenu = new ClockFaceCanvas(this);
      mainMenu.addCommand(backCommand);
      mainMenu.addCommand(exitCommand);
      mainMenu.setCommandListener(this);
      mainMenu.setViewMode(0);
      setTimeForm = new Form(decodeString(""));
      setTimeForm.addCommand(saveCommand);
      setTimeForm.addCommand(cancelCommand);
      setTimeForm.setCommandListener(this);
      setTimeForm.append(hoursField);
      setTimeForm.append(minutesField);
      setTimeForm.append(ampmGroup);
      intervalBox = new TextBox(decodeString(""), "", 3, 2);
      intervalBox.addCommand(saveCommand);
      intervalBox.addCommand(cancelCommand);
      intervalBox.setCommandListener(this);
      offsetBox = new TextBox(decodeString(""), "", 3, 2);
      offsetBox.addCommand(saveCommand);
      offsetBox.addCommand(cancelCommand);
      offsetBox.setCommandListener(this);
      menuList = new List(decodeString(""), 3, menuItems, null);
      menuList.addCommand(selectCommand);
      menuList.setCommandListener(this);
      alert = new Alert(decodeString(""), decodeString(""), null, AlertType.INFO);
      alert.setTimeout(-2);
      new SplashScreen(display, mainMenu);
      scheduleAlarm(false);
      if (!b) {
        DebugLog.log(decodeString(""));
        DebugLog.log(decodeString(""));
        paused = false;
        return;
      }
    }
    if (b) {
      display.setCurrent(mainMenu);
    } else if (savedScreen != null) {
      display.setCurrent(savedScreen);
    } else {
      display.setCurrent(mainMenu);
    }
    DebugLog.log(decodeString(""));
    DebugLog.log(decodeString(""));
    paused = false;
  }
  
  
  public void pauseApp() {
    DebugLog.log(decodeString(""));
    savedScreen = display.getCurrent();
    paused = true;
    System.gc();
  }
  
  
  public void destroyApp(boolean b) {
    DebugLog.log(decodeString(""));
    cancelScheduled();
    if (alarm != null) {
      alarm.save();
    }
    if (display != null) {
      display.setCurrent(null);
      display = null;
    }
    System.gc();
  }
  
  
  public void commandAction(Command paramCommand, Displayable paramDisplayable) {
    boolean b = flowFlag;
    try {
      if (b) {
        // with the flag set each command check runs the action of the following one
        if (paramCommand == exitCommand) {
          cancelScheduled();
          refreshMenuItems();
          display.setCurrent(menuList);
        }
        if (paramCommand == disableCommand) {
          enableAlarm(true);
        }
        if (paramCommand == selectCommand && paramDisplayable == intervalBox) {
          display.setCurrent(menuList);
        }
        return;
      }
      if (paramCommand == exitCommand) {
        destroyApp(true);
        notifyDestroyed();
        return;
      }
      if (paramCommand == backCommand) {
        cancelScheduled();
        refreshMenuItems();
        display.setCurrent(menuList);
        return;
      }
      if (paramCommand == disableCommand) {
        enableAlarm(false);
        return;
      }
      if (paramCommand == enableCommand) {
        enableAlarm(true);
        return;
      }
      if (paramCommand == selectCommand || paramCommand == List.SELECT_COMMAND) {
        switch (menuList.getSelectedIndex()) {
          case 0:
            mainMenu.setViewMode(0);
            scheduleAlarm(false);
            display.setCurrent(mainMenu);
            alarm.save();
            break;
          case 1:
            showOffset();
            break;
          case 2:
            showSetTime();
            break;
          case 3:
            showInterval();
            break;
          case 4:
            alarm.setAlarmEnabled(!alarm.isAlarmEnabled());
            refreshMenuItems();
            display.setCurrent(display.getCurrent());
            break;
          case 5:
            alarm.setTimeShown(!alarm.isTimeShown());
            refreshMenuItems();
            display.setCurrent(display.getCurrent());
            break;
          case 6:
            alarm.setDateShown(!alarm.isDateShown());
            refreshMenuItems();
            display.setCurrent(display.getCurrent());
            break;
          case 7:
            alarm.setFaceShown(!alarm.isFaceShown());
            refreshMenuItems();
            display.setCurrent(display.getCurrent());
            break;
          case 8:
            alarm.setAlarmLineShown(!alarm.isAlarmLineShown());
            refreshMenuItems();
            display.setCurrent(display.getCurrent());
            break;
          case 9:
            display.setCurrent(alert, display.getCurrent());
            break;
          default:
            break;
        }
        return;
      }
      if (paramCommand == saveCommand) {
        if (paramDisplayable == setTimeForm) {
          if (saveSetTime()) {
            display.setCurrent(menuList);
            return;
          }
          display.setCurrent(setTimeForm);
          return;
        }
        if (paramDisplayable == intervalBox) {
          if (saveInterval()) {
            display.setCurrent(menuList);
            return;
          }
          display.setCurrent(intervalBox);
          return;
        }
        if (saveOffset()) {
          display.setCurrent(menuList);
          return;
        }
        display.setCurrent(offsetBox);
        return;
      }
      if (paramCommand == cancelCommand) {
        if (paramDisplayable == setTimeForm || paramDisplayable == intervalBox
            || paramDisplayable == offsetBox) {
          display.setCurrent(menuList);
        }
      }
    }
    catch (OutOfMemoryError localOutOfMemoryError) {
      try {
        Alert localAlert = new Alert(decodeString(""), decodeString(""), null, AlertType.ERROR);
        localAlert.setTimeout(-2);
        display.setCurrent(localAlert, display.getCurrent());
      }
      catch (OutOfMemoryError localOutOfMemoryError1) {
      }
    }
  }
  
  private void showOffset() {
    offsetBox.setString(Long.toString(alarm.getHourOffset()));
    display.setCurrent(offsetBox);
  }
  
  private void showSetTime() {
    long l = alarm.getHour(false);
    boolean b = false;
    if (l >= 12L) {
      l -= 12L;
      b = true;
    }
    hoursField.setString(Long.toString(l));
    minutesField.setString(Long.toString(alarm.getMinute(false)));
    ampmGroup.setSelectedIndex(0, b);
    display.setCurrent(setTimeForm);
  }
  
  private void showInterval() {
    intervalBox.setString(Long.toString(alarm.getSnoozeMinutes()));
    display.setCurrent(intervalBox);
  }
  
  private boolean saveOffset() {
    try {
      long l = Long.parseLong(offsetBox.getString());
      alarm.setHourOffset(l);
      return true;
    }
    catch (NumberFormatException localNumberFormatException) {
      return false;
    }
  }
  
  private boolean saveSetTime() {
    try {
      long l1 = Long.parseLong(hoursField.getString());
      long l2 = Long.parseLong(minutesField.getString());
      if (l1 < 12L && ampmGroup.isSelected(0)) {
        l1 += 12L;
      }
      if (!alarm.setAlarm(l1, l2)) {
        throw new NumberFormatException("");
      }
      return true;
    } catch (NumberFormatException localNumberFormatException) {
      return false;
    }
  }
  
  private boolean saveInterval() {
    try {
      long l = Long.parseLong(intervalBox.getString());
      alarm.setSnoozeMinutes(l);
      return true;
    }
    catch (NumberFormatException localNumberFormatException) {
      return false;
    }
  }
  
  private void scheduleAlarm(boolean paramBoolean) {
    cancelScheduled();
    if (!alarm.isAlarmEnabled()) {
      return;
    }
    timer = new Timer();
    Calendar localCalendar1 = Calendar.getInstance();
    Calendar localCalendar2 = Calendar.getInstance();
    localCalendar1.setTime(new Date());
    localCalendar2.setTime(new Date(alarm.getTime(paramBoolean)));
    localCalendar2.setTime(new Date(localCalendar2
                                    .getTime().getTime() - alarm
                                    .getHourOffset() * 1000L * 60L * 60L));
    DebugLog.log(decodeString("") + localCalendar1.toString());
    DebugLog.log(decodeString("") + localCalendar2.toString());
    // move the alarm time onto today's date
    localCalendar2.set(1, localCalendar1
                       .get(1));
    localCalendar2.set(2, localCalendar1
                       .get(2));
    localCalendar2.set(5, localCalendar1
                       .get(5));
    if (localCalendar2.before(localCalendar1)) {
      localCalendar2.setTime(new Date(localCalendar2.getTime().getTime() + 86400000L));
    }
    DebugLog.log(decodeString("") + localCalendar1.toString());
    DebugLog.log(decodeString("") + localCalendar2.toString());
    timer.schedule(new AlarmTask(this), localCalendar2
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
    if (!paused) {
      AlertType.ALARM.playSound(display);
      DebugLog.log(decodeString(""));
    }
  }
  
  public void showEnableMenu() {
    mainMenu.removeCommand(exitCommand);
    mainMenu.removeCommand(backCommand);
    mainMenu.addCommand(disableCommand);
    mainMenu.addCommand(enableCommand);
    mainMenu.setViewMode(1);
  }
  
  public void enableAlarm(boolean paramBoolean) {
    cancelScheduled();
    mainMenu.removeCommand(enableCommand);
    mainMenu.removeCommand(disableCommand);
    mainMenu.addCommand(backCommand);
    mainMenu.addCommand(exitCommand);
    alarm.computeSnoozeTime(System.currentTimeMillis() + alarm.getHourOffset() * 1000L * 60L * 60L);
    scheduleAlarm(paramBoolean);
    mainMenu.setViewMode(paramBoolean ? 2 : 0);
  }
  
  private void refreshMenuItems() {
    menuList.set(4, alarm.isAlarmEnabled() ? decodeString("") : decodeString(""), null);
    menuList.set(5, alarm.isTimeShown() ? decodeString("") : decodeString(""), null);
    menuList.set(6, alarm.isDateShown() ? decodeString("") : decodeString(""), null);
    menuList.set(7, alarm.isFaceShown() ? decodeString("") : decodeString(""), null);
    menuList.set(8, alarm.isAlarmLineShown() ? decodeString("") : decodeString(""), null);
  }
  
  
  // XORs each character with a key chosen by its position modulo 5
  private static String decodeString(String paramString) {
    char[] arrayOfChar = paramString.toCharArray();
    int i = arrayOfChar.length;
    int j = 0;
    while (j < i) {
      int key;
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
      arrayOfChar[j] = (char) (arrayOfChar[j] ^ key);
      j++;
    }
    return new String(arrayOfChar);
  }
}
