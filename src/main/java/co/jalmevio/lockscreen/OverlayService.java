package co.jalmevio.lockscreen;

import android.app.Notification;
import android.app.Service;

/**
 * Base of the services that keep an overlay window on screen (LockscreenService).
 */
public abstract class OverlayService extends Service {

	/**
	 * The notification to show while the service runs in the foreground under the given id.
	 * The base service has none.
	 */
	protected Notification foregroundNotification(int notificationId) {
		return null;
	}
}
