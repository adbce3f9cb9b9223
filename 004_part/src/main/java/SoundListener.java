/*
 * When the current player reaches end of media, sets soundState to -1, unless it is 0, the looping
 * sound.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundListener implements PlayerListener {
	public SoundListener(final Screen screen) { }

	public final void playerUpdate(final Player player, final String name, final Object data) {
		if (name == PlayerListener.END_OF_MEDIA && Screen.soundState != 0 && player == Screen.player) Screen.soundState = -1;
	}
}
