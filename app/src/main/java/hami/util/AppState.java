package hami.util;

/**
 * State of the running app kept for its lifetime.
 */
public class AppState {

	/** True once an item of the main screen's popup menu was used since the screen was created. */
	private static boolean menuActionTriggered = false;

	public static void setMenuActionTriggered(boolean triggered) {
		menuActionTriggered = triggered;
	}
}
