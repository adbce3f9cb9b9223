/*
 * Background loop that polls Screen.pendingSound about every 10 ms. Each request stops the current
 * player and starts an AMR player over Screen.soundData. Sound 0 loops until its timestamp goes
 * stale.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;

public class SoundPlayer implements Runnable {

	public SoundPlayer(Screen screen) {
	}

	public final void run() {
		long startTime = 0L;
		for (;;) {
			// Read once, so a request made while this one starts is kept for the next pass.
			final int sound = Screen.pendingSound;
			if (sound >= 0) {
				Screen.stopSound();
				Screen.soundState = sound;
				try {
					Screen.player = Manager.createPlayer(new ByteArrayInputStream(Screen.soundData[sound]), "audio/amr");
					if (sound == 0) Screen.player.setLoopCount(-1);
					Screen.player.addPlayerListener(Screen.listener);
					Screen.player.start();
				} catch (Exception exception) { }
				// Cleared only if no newer request arrived while this one was starting.
				if (Screen.pendingSound == sound) Screen.pendingSound = -1;
				startTime = System.currentTimeMillis();
			} else if (Screen.soundState != 0 && Screen.soundState >= 0 && startTime + 10000L < System.currentTimeMillis()) Screen.soundState = -1;

			// The looping sound 0 is stopped when soundTimestamp is more than 300 ms old or ahead
			// of the clock, so it plays only while refreshed.
			if (Screen.soundState == 0 && (Screen.soundTimestamp + 300L < System.currentTimeMillis() || Screen.soundTimestamp > System.currentTimeMillis())) Screen.stopSound();

			Thread.yield();
			try { Thread.sleep(10L); } catch (Exception exception) { }
		}
	}
}
