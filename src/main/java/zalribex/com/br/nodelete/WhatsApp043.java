/*
 * Turns posted notifications from two messenger packages into HISTORICO rows. onCreate opens one
 * writable database that every later callback reuses. onNotificationPosted filters by package and
 * skips group summaries and notifications without a title or text. It drops repeats by SEQUENCIA,
 * inserts the row unpinned, and then sends the broadcast that the grid screens reload on.
 */
package zalribex.com.br.nodelete;

import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The notification listener that the system binds once the user grants notification access. Each
 * new WhatsApp or WhatsApp Business message becomes one HISTORICO row, and the screens are told to
 * reload by the broadcast they listen for.
 */
public class WhatsApp043 extends NotificationListenerService {

	/**
	 * Opened once in onCreate and held for the service's life; each callback uses it without
	 * reopening.
	 */
	private SQLiteDatabase db;

	@Override
	public void onCreate() {
		super.onCreate();
		db = new DAO(WhatsApp043.this).getWritableDatabase();
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		String origem;
		if ("com.whatsapp".equals(sbn.getPackageName())) {
			origem = "WhatsApp";
		} else if ("com.whatsapp.w4b".equals(sbn.getPackageName())) {
			origem = "WhatsApp Business";
		} else {
			// Any other package is ignored before the notification is read.
			return;
		}
		Notification n = sbn.getNotification();
		// A group summary only repeats the messages that have their own notifications.
		if ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
			return;
		}
		CharSequence numero = n.extras.getCharSequence(Notification.EXTRA_TITLE);
		CharSequence mensagem = n.extras.getCharSequence(Notification.EXTRA_TEXT);
		if (numero == null || mensagem == null) {
			return;
		}
		// WhatsApp posts the same message again when the notification is updated: its `when` and
		// title stay the same, so a stored SEQUENCIA is not stored twice.
		String sequencia = n.when+""+numero;
		Cursor cursor = db.rawQuery("SELECT SEQ FROM HISTORICO WHERE SEQUENCIA = ?", new String[]{sequencia});
		boolean existe = cursor.getCount()>0;
		cursor.close();
		if (existe) {
			return;
		}
		// This HORA format sorts as text, as the screens' ORDER BY HORA and MAX(HORA) need.
		String hora = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(sbn.getPostTime()));
		db.execSQL("INSERT INTO HISTORICO (HORA, NUMERO, MENSAGEM, ORIGEM, SEQUENCIA, FIXAR) VALUES (?, ?, ?, ?, ?, 'NAO')",
				new Object[]{hora, numero.toString(), mensagem.toString(), origem, sequencia});
		sendBroadcast(new Intent("com.kpbird.nlsexample.NOTIFICATION_LISTENER_EXAMPLE"));
	}
}
