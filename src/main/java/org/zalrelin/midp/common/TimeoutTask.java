/*
 * A timer task that dismisses its splash screen when it fires.
 */
package org.zalrelin.midp.common;

import java.util.TimerTask;

class TimeoutTask extends TimerTask {
      private final SplashScreen owner;

      public void run() {
          owner.dismiss();
      }

      TimeoutTask(SplashScreen s) {
          this.owner = s;
      }
}
