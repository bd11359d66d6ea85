package org.zalrelin.midp.alarmclock;

// The debug log: each line goes to the console
final class DebugLog
{
	    static void log(String line)
	    {
	        System.out.println(line);
	    }
}
