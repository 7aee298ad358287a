/*
 * Turns a CamperEvent into a system notification that opens MainActivity. On API 33 and above it
 * returns early unless the runtime permission is granted. Otherwise it picks a fixed id and German
 * texts for the event, makes sure the channel exists and posts. Each event kind has its own id, so
 * a repeat of the same kind replaces the earlier notification instead of adding another.
 */
package it.veltera.camper.notify

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import it.veltera.camper.MainActivity

/** Shows [event] as a notification that opens the app; nothing without the permission. */
fun postNotification(context: Context, event: CamperEvent) {
    // Below API 33 posting needs no runtime grant, so only newer devices are checked.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        return
    }
    // The id is 1 to 4 by kind; two UpdateAvailable events share id 2, so the newer version
    // replaces the older one.
    val (id, title, text) = when (event) {
        CamperEvent.Approved -> Triple(1, "Du bist freigeschaltet", "Ab jetzt siehst du, wo der Camper ist.")
        is CamperEvent.UpdateAvailable -> Triple(2, "Version ${event.version} ist da", "Tippe, um die App zu öffnen.")
        CamperEvent.Departed -> Triple(3, "Der Camper fährt los", "Tippe, um ihm live zu folgen.")
        CamperEvent.Arrived -> Triple(4, "Der Camper ist angekommen", "Tippe, um zu sehen, wo er steht.")
    }
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Called on every post; when a channel with this id already exists, the settings the user
    // changed are kept.
    manager.createNotificationChannel(NotificationChannel(CHANNEL, "Camper", NotificationManager.IMPORTANCE_DEFAULT))
    // Request code 0 and the same intent for every event, so all notifications open the app in the
    // same way.
    val open = PendingIntent.getActivity(
        context,
        0,
        Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE,
    )
    val notification = NotificationCompat.Builder(context, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_dialog_map)
        .setContentTitle(title)
        .setContentText(text)
        .setContentIntent(open)
        .setAutoCancel(true)
        .build()
    NotificationManagerCompat.from(context).notify(id, notification)
}

/**
 * Channel id used both to create the channel and to build each notification.
 */
private const val CHANNEL = "camper"
