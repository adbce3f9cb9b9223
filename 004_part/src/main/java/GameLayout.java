/**
 * Static layout measures plus music and effects switches; lineHeight adds three to
 * Screen.fontHeight.
 */
public final class GameLayout {
	public static boolean musicOn = false;
	public static boolean sfxOn = false;
	public static int rowHeight = 30;
	public static int columnWidth = 45;
	public static int margin = 5;
	public static int spacing = 9;
	public static int indent = 3;
	public static int padding = 4;
	public static int cursorSize = 3;
	public static final int lineHeight = Screen.fontHeight + 3;
}
