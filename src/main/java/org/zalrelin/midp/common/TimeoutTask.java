package org.zalrelin.midp.common;

import java.util.TimerTask;

class TimeoutTask extends TimerTask {
      private final SplashScreen owner;

      public void run() {
          SplashScreen.onTimeout(owner);
      }

      TimeoutTask(SplashScreen s) {
          this.owner = s;
      }
}
