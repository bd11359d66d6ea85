/*
 * Holds the alarm clock's settings and stores them in a record store: an hour offset, the alarm
 * time as milliseconds after midnight, the snooze length in minutes and five display or enable
 * flags. The constructor sets defaults and then tries to read one record whose first long must
 * match the format version; any failure deletes the store and keeps the defaults. save() writes
 * the same fields in the same order, so the read and write sequences must change together. The
 * snooze time is derived and never saved, so computeSnoozeTime must run before the snoozed getters
 * return anything but zero.
 */
package org.zalrelin.midp.alarmclock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

class AlarmSettings
{
	 /**
	  * Whole hours added to the device time before it is shown; the canvas converts it to
	  * milliseconds.
	  */
	 private long hourOffset;
	    /**
	     * Milliseconds after midnight; setAlarm keeps it inside one day, but setAlarmTime stores
	     * any value and the getters wrap it modulo a day.
	     */
	    private long alarmTime;
	    private long snoozeMinutes;

	    /**
	     * Not saved; zero until computeSnoozeTime runs, then a whole-minute time of day.
	     */
	    private long snoozeTime;

	    /**
	     * Display flags that the canvas reads on every paint to choose what to draw and how much
	     * height the face may take.
	     */
	    private boolean faceShown;
	    private boolean dateShown;
	    private boolean timeShown;
	    private boolean alarmLineShown;

	    private boolean alarmEnabled;

	    private static final String EMPTY_STRING = "";

	    /**
	     * Written first in each record; a stored record with any other value is rejected and the
	     * whole store is deleted, so raise it whenever the field layout changes.
	     */
	    private static final long FORMAT_VERSION = 4L;

	    /**
	     * Only the starting capacity: four longs and five booleans take 37 bytes, and the buffer
	     * grows if more is written.
	     */
	    private static final int STREAM_SIZE = 48;

	    /**
	     * In RMS the first record added to a store gets ID 1, so the record that save adds to an
	     * empty store is the one read back here.
	     */
	    private static final int RECORD_ID = 1;

	    /**
	     * Adds the snooze length plus 20 seconds, wraps into one day, then drops seconds. For
	     * example, base 7:00:50 (25250000 ms) with 5 minutes gives 25570000 (7:06:10), truncated
	     * to 25560000 (7:06). A base at second 40 or later of a minute lands one minute later than
	     * one before second 40.
	     */
	    void computeSnoozeTime(long baseTime)
	    {
	        snoozeTime = baseTime + (snoozeMinutes * 60L * 1000L) + (20L * 1000L);

	        snoozeTime %= (24L * 60L * 60L * 1000L);

	        snoozeTime = (snoozeTime / 60000L) * 60L * 1000L;
	    }

	    long getTime(boolean snoozed)
	    {
	        return snoozed ? snoozeTime : alarmTime;
	    }

	    /**
	     * Hours after midnight: 25560000 / 3600000 = 7.
	     */
	    long getHour(boolean snoozed)
	    {
	        return (getTime(snoozed) % (24L * 60L * 60L * 1000L)) / (60L * 60L * 1000L);
	    }

	    /**
	     * Minutes after midnight minus sixty per hour: 25560000 / 60000 = 426, minus 420 gives 6.
	     */
	    long getMinute(boolean snoozed)
	    {
	        long time = getTime(snoozed) % (24L * 60L * 60L * 1000L);

	        return (time / 60000L) - (60L * getHour(snoozed));
	    }

	    void setAlarmTime(long alarmTime)
	    {
	        this.alarmTime = alarmTime;
	    }

	    /**
	     * Out-of-range input returns false and leaves alarmTime unchanged; for example, 6 and 30
	     * store 23400000.
	     */
	    boolean setAlarm(long hour, long minute)
	    {
	        if ((hour >= 0L) && (hour <= 23L))
	        {
	            if ((minute >= 0L) && (minute <= 59L))
	            {
	                alarmTime = (hour * 60L * 60L * 1000L) + (minute * 60L * 1000L);
	                return true;
	            }
	            else
	            {
	                return false;
	            }
	        }
	        else
	        {
	            return false;
	        }
	    }

	    long getSnoozeMinutes()
	    {
	        return snoozeMinutes;
	    }

	    /**
	     * Not range-checked; zero or negative values pass straight into computeSnoozeTime.
	     */
	    void setSnoozeMinutes(long minutes)
	    {
	        snoozeMinutes = minutes;
	    }

	    long getHourOffset()
	    {
	        return hourOffset;
	    }

	    void setHourOffset(long hourOffset)
	    {
	        this.hourOffset = hourOffset;
	    }

	    void setFaceShown(boolean enable)
	    {
	        faceShown = enable;
	    }

	    boolean isFaceShown()
	    {
	        return faceShown;
	    }

	    void setDateShown(boolean enable)
	    {
	        dateShown = enable;
	    }

	    boolean isDateShown()
	    {
	        return dateShown;
	    }

	    void setTimeShown(boolean enable)
	    {
	        timeShown = enable;
	    }

	    boolean isTimeShown()
	    {
	        return timeShown;
	    }

	    void setAlarmLineShown(boolean enable)
	    {
	        alarmLineShown = enable;
	    }

	    boolean isAlarmLineShown()
	    {
	        return alarmLineShown;
	    }

	    void setAlarmEnabled(boolean enable)
	    {
	        alarmEnabled = enable;
	    }

	    boolean isAlarmEnabled()
	    {
	        return alarmEnabled;
	    }

	    public AlarmSettings()
	    {
	        hourOffset = 0L;
	        alarmTime = 0L;
	        snoozeMinutes = 5L;

	        faceShown = true;
	        dateShown = true;
	        timeShown = true;
	        alarmLineShown = true;

	        alarmEnabled = false;

	        RecordStore rs = null;
	        DataInputStream in = null;

	        try
	        {
	            // Opens without creating, so on first run the open throws, the catch's delete also
	            // fails silently and the defaults stay.
	            rs = RecordStore.openRecordStore(decodeString(EMPTY_STRING), false);

	            // An existing but empty store keeps the defaults.
	            if (rs.getNumRecords() != 0)
	            {
	                byte[] data;

	                data = rs.getRecord(RECORD_ID);

	                in = new DataInputStream(new ByteArrayInputStream(data));

	                // Reads must follow save's write order: version, three longs, five booleans.
	                long formatVersion = in.readLong();

	                // A mismatch is thrown so it takes the same cleanup path as an unreadable
	                // record.
	                if (formatVersion != FORMAT_VERSION)
	                {
	                    throw new Exception(decodeString(EMPTY_STRING));
	                }

	                DebugLog.log(decodeString(EMPTY_STRING));

	                // Fields are assigned as they are read, so a record that ends early keeps the
	                // values read before the failure and defaults for the rest.
	                hourOffset = in.readLong();
	                alarmTime = in.readLong();
	                snoozeMinutes = in.readLong();

	                faceShown = in.readBoolean();
	                dateShown = in.readBoolean();
	                timeShown = in.readBoolean();
	                alarmLineShown = in.readBoolean();

	                alarmEnabled = in.readBoolean();

	                in.close();
	                in = null;
	            }

	            rs.closeRecordStore();
	            rs = null;
	        }
	        catch (Exception ex)
	        {
	            // On any failure, close whatever is open and delete the whole store so the next
	            // save starts fresh; errors during cleanup are ignored.
	            DebugLog.log(ex.toString());

	            try
	            {
	                if (in != null)
	                {
	                    in.close();
	                }

	                if (rs != null)
	                {
	                    rs.closeRecordStore();
	                }

	                // RMS refuses to delete a store that is still open, which is why it is closed
	                // first.
	                RecordStore.deleteRecordStore(decodeString(EMPTY_STRING));

	                DebugLog.log(decodeString(EMPTY_STRING));
	            }
	            catch (Exception ex2)
	            {
	            }
	        }

	        // Logs the final values, whether loaded or default.
	        DebugLog.log(decodeString(EMPTY_STRING) + alarmTime);
	        DebugLog.log(decodeString(EMPTY_STRING) + hourOffset);
	        DebugLog.log(decodeString(EMPTY_STRING) + snoozeMinutes);
	    }

	    /**
	     * Serializes the persisted fields into one record, creating the store if needed;
	     * snoozeTime is not written, and failures are not reported to the caller.
	     */
	    public void save()
	    {
	        boolean flag = AlarmClock.flowFlag;

	        RecordStore rs = null;
	        DataOutputStream out = null;

	        try
	        {
	            rs = RecordStore.openRecordStore(decodeString(EMPTY_STRING), true);

	            ByteArrayOutputStream byteOut = new ByteArrayOutputStream(STREAM_SIZE);
	            out = new DataOutputStream(byteOut);

	            // Order must match the reads in the constructor.
	            out.writeLong(FORMAT_VERSION);

	            out.writeLong(hourOffset);
	            out.writeLong(alarmTime);
	            out.writeLong(snoozeMinutes);

	            out.writeBoolean(faceShown);
	            out.writeBoolean(dateShown);
	            out.writeBoolean(timeShown);
	            out.writeBoolean(alarmLineShown);

	            out.writeBoolean(alarmEnabled);

	            // With AlarmClock.flowFlag false, an empty store gets a new record (ID 1) and a
	            // non-empty one has record 1 overwritten.
	            if (!flag && (rs.getNumRecords() == 0))
	            {
	                rs.addRecord(byteOut.toByteArray(), 0, byteOut.size());

	                if (flag)
	                {
	                    rs.setRecord(RECORD_ID, byteOut.toByteArray(), 0, byteOut.size());
	                }
	            }
	            else
	            {
	                rs.setRecord(RECORD_ID, byteOut.toByteArray(), 0, byteOut.size());
	            }
	        }
	        catch (Exception ex)
	        {
	        }
	        finally
	        {
	            try
	            {
	                // With the flag false, the store and stream are each closed only if they were
	                // opened.
	                if (!flag)
	                {
	                    if (rs != null)
	                    {
	                        rs.closeRecordStore();
	                        rs = null;
	                    }
	                }
	                else
	                {
	                    rs.closeRecordStore();
	                    rs = null;
	                }

	                if (!flag)
	                {
	                    if (out != null)
	                    {
	                        out.close();
	                        out = null;
	                    }
	                }
	                else
	                {
	                    out.close();
	                    out = null;
	                }
	            }
	            catch (Exception ex2)
	            {
	            }

	            DebugLog.log(decodeString(EMPTY_STRING) + alarmTime);
	            DebugLog.log(decodeString(EMPTY_STRING) + hourOffset);
	            DebugLog.log(decodeString(EMPTY_STRING) + snoozeMinutes);
	        }
	    }

	    // XOR-decodes an obfuscated string literal with a five-byte repeating key
	    private static String decodeString(String input)
	    {
	        char[] chars = input.toCharArray();
	        int len = chars.length;

	        for (int i = 0; i < len; i++)
	        {
	            // XOR is its own inverse, so the same routine would also turn plain text back into
	            // this form.
	            chars[i] = (char)(chars[i] ^ (i % 5 == 0 ? 26 : (i % 5 == 1 ? 87 : (i % 5 == 2 ? 66 : (i % 5 == 3 ? 93 : 91)))));
	        }

	        return new String(chars);
	    }
}
