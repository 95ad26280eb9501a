/*
 * Shows a high-importance chat notification, creating the "chat" channel on first use. Tapping it
 * reopens MainActivity with the contact's jid as an extra.
 */
package mx.com.nornelia.comandera

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** Notificación de un mensaje de chat recibido; al tocarla abre MainActivity. */
object Push {
    private const val CANAL = "chat"

    fun show(context: Context, title: String, jid: String, text: String, id: String) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        if (manager.getNotificationChannel(CANAL) == null) {
            manager.createNotificationChannel(NotificationChannel(CANAL, "Chat", NotificationManager.IMPORTANCE_HIGH))
        }
        val intent = Intent(context, MainActivity::class.java).putExtra("jid", jid)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Using jid.hashCode() as the request code keeps one pending intent per contact, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        val abrir = PendingIntent.getActivity(context, jid.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = Notification.Builder(context, CANAL).setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title).setContentText(text).setContentIntent(abrir).setAutoCancel(true).build()
        // The notification id comes from the message id, so a repeated id replaces the earlier
        // notification instead of adding another.
        manager.notify(id.hashCode(), notification)
    }
}
