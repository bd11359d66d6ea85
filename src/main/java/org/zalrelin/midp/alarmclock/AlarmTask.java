/*
 * A timer task that, when it fires, starts the owning clock ringing and then plays its alarm
 * sound.
 */
package org.zalrelin.midp.alarmclock;

import java.util.TimerTask;

class AlarmTask extends TimerTask {
      private final AlarmClock owner;

      public void run() {
          owner.startRinging();
          owner.playAlarmSound();
      }

      AlarmTask(AlarmClock a) {
          this.owner = a;
      }
}
