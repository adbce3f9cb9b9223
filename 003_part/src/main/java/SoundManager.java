/*
 * Plays tone sounds packed in /sound.dat and switches the device lights, with both settings saved
 * as records 1 and 2 of the GameEffect record store. The state is static and shared, but the
 * constructor creates the sound array and loads the settings, so it must run before any static
 * method is used. Sounds load on first play and are dropped on stop or release, which makes the
 * next play load them again.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;

public final class SoundManager
{

    protected SoundManager(short count)
    {
        sounds = new Sound[count];
        loadSettings();
    }

    private static void loadSound(int index)
    {
        try
        {
            // sound.dat starts with an entry count followed by the byte offsets of each sound
            DataInputStream stream = DeviceInfo.openStream("/sound.dat");
            // Same layout as the image pack: a count, then count+1 offsets, where entry n spans
            // offsets[n] to offsets[n+1] counted from the end of the table.
            int[] offsets = new int[stream.readInt() + 1];
            for (int i = 0; i < offsets.length; i++)
            {
                offsets[i] = stream.readInt();
            }
            byte[] data = new byte[offsets[index + 1] - offsets[index]];
            stream.skip(offsets[index]);
            stream.read(data);
            // Builds the sound, initialises it with the same tone data, and sets gain 200. Any
            // error leaves the slot null.
            sounds[index] = new Sound(data, Sound.FORMAT_TONE);
            sounds[index].init(data, Sound.FORMAT_TONE);
            sounds[index].setGain(200);
            stream.close();
        }
        catch (Exception e)
        {
            return;
        }
    }

    public static final void playSound(int index, boolean loop)
    {
        if (!SoundManager.soundEnabled)
        {
            return;
        }
        try
        {
            // If loading failed the slot is still null, and the exception from play is caught here
            // and ignored.
            if (sounds[index] == null)
            {
                loadSound(index);
            }

            // play(0) is used for looping and play(1) for a single play.
            if (loop)
            {
                sounds[index].play(0);
            }
            else
            {
                sounds[index].play(1);
            }
            // Remembers the last sound started, which stopSound and setSoundEnabled use.
            playingIndex = index;
        }
        catch (Exception e)
        {
        }
    }

    public static final void stopSound(int index)
    {
        // Only the last sound started is stopped. Its slot is cleared, so it must be loaded again
        // before it plays.
        if (playingIndex == index && sounds[index] != null)
        {
            sounds[index].stop();
            sounds[index] = null;
        }
    }

    /**
     * Stops every loaded sound but keeps them loaded.
     */
    public static final void stopAll()
    {
        for (int i = 0; i < sounds.length; i++)
        {
            if (sounds[i] != null)
            {
                sounds[i].stop();
            }
        }

    }

    public static final void releaseSound(int index)
    {
        stopSound(index);
        // Clears the slot even when stopSound did nothing because another sound was the last one
        // played.
        sounds[index] = null;
    }

    public static final void releaseAll()
    {
        for (int i = 0; i < sounds.length; i++)
        {
            releaseSound(i);
        }
    }

    public static final void flashLights()
    {
        if (!SoundManager.lightsEnabled)
        {
            return;
        }
        // Turns on light 0 at level 100, and only when lights are enabled.
        DeviceControl.setLights(0, 100);
    }

    private static void loadSettings()
    {
        // Uses the saved bytes when the store exists; a non-zero byte means on.
        if (DeviceInfo.recordStoreExists("GameEffect"))
        {
            byte[] soundSetting = DeviceInfo.readRecord("GameEffect", 1);
            byte[] lightsSetting = DeviceInfo.readRecord("GameEffect", 2);
            setSoundEnabled(soundSetting[0] != 0);
            setLightsEnabled(lightsSetting[0] != 0);
        }
        else
        {
            // On first run the store is created with sound on (1) and lights off (a zeroed byte),
            // which matches the fields' initial values.
            DeviceInfo.createRecordStore("GameEffect");
            DeviceInfo.addRecord("GameEffect", new byte[]
                    {
                        1
                    });
            DeviceInfo.addRecord("GameEffect", new byte[1]);
        }
    }

    public static final boolean isSoundEnabled()
    {
        return SoundManager.soundEnabled;
    }

    /**
     * Saves the choice first, then updates the flag; turning sound off also stops the last sound
     * started.
     */
    public static final void setSoundEnabled(boolean enabled)
    {
        DeviceInfo.setRecord("GameEffect", 1, new byte[]
                {
                    (byte) (enabled ? 1 : 0)
                });
        SoundManager.soundEnabled = enabled;
        if (!enabled)
        {
            stopSound(playingIndex);
        }
    }

    public static final void setLightsEnabled(boolean enabled)
    {
        DeviceInfo.setRecord("GameEffect", 2, new byte[]
                {
                    (byte) (enabled ? 1 : 0)
                });
        SoundManager.lightsEnabled = enabled;
    }
    private static Sound[] sounds;
    private static int playingIndex;
    /**
     * Sound starts on and lights off until loadSettings reads the saved values.
     */
    private static boolean soundEnabled = true;
    private static boolean lightsEnabled = false;
}
