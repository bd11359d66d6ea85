package org.zalrelin.midp.alarmclock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

class AlarmSettings
{
	 private long lastTriggered;
	    private long alarmTime;
	    private long offsetMinutes;

	    private long displayTime;

	    private boolean soundEnabled;
	    private boolean vibrateEnabled;
	    private boolean repeatEnabled;
	    private boolean snoozeEnabled;

	    private boolean showSeconds;

	    private static final String EMPTY_STRING = "";

	    private static final long FORMAT_VERSION = 4L;

	    private static final int STREAM_SIZE = 48;

	    private static final int RECORD_ID = 1;

	    void computeDisplayTime(long baseTime)
	    {
	        displayTime = baseTime + (offsetMinutes * 60L * 1000L) + (20L * 1000L);

	        displayTime %= (24L * 60L * 60L * 1000L);

	        displayTime = (displayTime / 60000L) * 60L * 1000L;
	    }

	    long getTime(boolean applyOffset)
	    {
	        return applyOffset ? displayTime : alarmTime;
	    }

	    long getHour(boolean applyOffset)
	    {
	        return (getTime(applyOffset) % (24L * 60L * 60L * 1000L)) / (60L * 60L * 1000L);
	    }

	    long getMinute(boolean applyOffset)
	    {
	        long time = getTime(applyOffset) % (24L * 60L * 60L * 1000L);

	        return (time / 60000L) - (60L * getHour(applyOffset));
	    }

	    void setAlarmTime(long alarmTime)
	    {
	        this.alarmTime = alarmTime;
	    }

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

	    long getOffset()
	    {
	        return offsetMinutes;
	    }

	    void setOffset(long offset)
	    {
	        offsetMinutes = offset;
	    }

	    long getLastTriggered()
	    {
	        return lastTriggered;
	    }

	    void setLastTriggered(long lastTriggered)
	    {
	        this.lastTriggered = lastTriggered;
	    }

	    void setSoundEnabled(boolean enable)
	    {
	        soundEnabled = enable;
	    }

	    boolean isSoundEnabled()
	    {
	        return soundEnabled;
	    }

	    void setVibrateEnabled(boolean enable)
	    {
	        vibrateEnabled = enable;
	    }

	    boolean isVibrateEnabled()
	    {
	        return vibrateEnabled;
	    }

	    void setRepeatEnabled(boolean enable)
	    {
	        repeatEnabled = enable;
	    }

	    boolean isRepeatEnabled()
	    {
	        return repeatEnabled;
	    }

	    void setSnoozeEnabled(boolean enable)
	    {
	        snoozeEnabled = enable;
	    }

	    boolean isSnoozeEnabled()
	    {
	        return snoozeEnabled;
	    }

	    void setShowSeconds(boolean enable)
	    {
	        showSeconds = enable;
	    }

	    boolean isShowSeconds()
	    {
	        return showSeconds;
	    }

	    public AlarmSettings()
	    {
	        lastTriggered = 0L;
	        alarmTime = 0L;
	        offsetMinutes = 5L;

	        soundEnabled = true;
	        vibrateEnabled = true;
	        repeatEnabled = true;
	        snoozeEnabled = true;

	        showSeconds = false;

	        RecordStore rs = null;
	        DataInputStream in = null;

	        try
	        {
	            rs = javax.microedition.rms.RecordStore.openRecordStore(decodeString(EMPTY_STRING), false);

	            if (rs.getNumRecords() != 0)
	            {
	                byte[] data;

	                data = rs.getRecord(RECORD_ID);

	                in = new DataInputStream(new ByteArrayInputStream(data));

	                long formatVersion = in.readLong();

	                if (formatVersion != FORMAT_VERSION)
	                {
	                    throw new Exception(decodeString(EMPTY_STRING));
	                }

	                DebugLog.log(decodeString(EMPTY_STRING));

	                lastTriggered = in.readLong();
	                alarmTime = in.readLong();
	                offsetMinutes = in.readLong();

	                soundEnabled = in.readBoolean();
	                vibrateEnabled = in.readBoolean();
	                repeatEnabled = in.readBoolean();
	                snoozeEnabled = in.readBoolean();

	                showSeconds = in.readBoolean();

	                in.close();
	                in = null;
	            }

	            rs.closeRecordStore();
	            rs = null;
	        }
	        catch (Exception ex)
	        {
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

	                javax.microedition.rms.RecordStore.deleteRecordStore(decodeString(EMPTY_STRING));

	                DebugLog.log(decodeString(EMPTY_STRING));
	            }
	            catch (Exception ex2)
	            {
	            }
	        }

	        DebugLog.log(decodeString(EMPTY_STRING) + alarmTime);
	        DebugLog.log(decodeString(EMPTY_STRING) + lastTriggered);
	        DebugLog.log(decodeString(EMPTY_STRING) + offsetMinutes);
	    }

	    public void save()
	    {
	        boolean flag = AlarmClock.flowFlag;

	        RecordStore rs = null;
	        DataOutputStream out = null;

	        try
	        {
	            rs = javax.microedition.rms.RecordStore.openRecordStore(decodeString(EMPTY_STRING), true);

	            ByteArrayOutputStream byteOut = new ByteArrayOutputStream(STREAM_SIZE);
	            out = new DataOutputStream(byteOut);

	            out.writeLong(FORMAT_VERSION);

	            out.writeLong(lastTriggered);
	            out.writeLong(alarmTime);
	            out.writeLong(offsetMinutes);

	            out.writeBoolean(soundEnabled);
	            out.writeBoolean(vibrateEnabled);
	            out.writeBoolean(repeatEnabled);
	            out.writeBoolean(snoozeEnabled);

	            out.writeBoolean(showSeconds);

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
	            DebugLog.log(decodeString(EMPTY_STRING) + lastTriggered);
	            DebugLog.log(decodeString(EMPTY_STRING) + offsetMinutes);
	        }
	    }

	    // XOR-decodes an obfuscated string literal with a five-byte repeating key
	    private static String decodeString(String input)
	    {
	        char[] chars = input.toCharArray();
	        int len = chars.length;

	        for (int i = 0; i < len; i++)
	        {
	            chars[i] = (char)(chars[i] ^ (i % 5 == 0 ? 26 : (i % 5 == 1 ? 87 : (i % 5 == 2 ? 66 : (i % 5 == 3 ? 93 : 91)))));
	        }

	        return new String(chars);
	    }
}
