package org.zalrelin.midp.alarmclock;

// Sine and cosine of an angle in whole degrees, times 1000
final class FixedTrig
{
	    static int sin(int degrees)
	    {
	        return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 1000.0 + 0.5);
	    }

	    static int cos(int degrees)
	    {
	        return sin(degrees + 90);
	    }
}
