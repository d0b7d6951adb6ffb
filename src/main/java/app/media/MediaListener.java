package app.media;

import android.service.notification.NotificationListenerService;

/**
 * The notification access the user grants; with it MediaLibrary may read other apps' media
 * sessions. Notifications themselves are not used.
 */
public final class MediaListener extends NotificationListenerService {
}
