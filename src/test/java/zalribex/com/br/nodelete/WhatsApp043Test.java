/*
 * Drives the listener service directly. cria creates it through Robolectric so that onCreate opens
 * its database, and posta builds a notification and hands it to onNotificationPosted as the system
 * would. The checks cover the manifest declaration, what a stored row holds, the broadcast that
 * reloads an open grid, and each case the service skips.
 */
package zalribex.com.br.nodelete;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static zalribex.com.br.nodelete.ListaMainTest.conta;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.widget.GridView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WhatsApp043Test {

	private WhatsApp043 servico;

	@Before
	public void cria() {
		servico = Robolectric.buildService(WhatsApp043.class).create().get();
	}

	private void posta(String pacote, String titulo, String texto, long when, int flags) {
		Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "c")
				.setContentTitle(titulo).setContentText(texto).setWhen(when).build();
		n.flags |= flags;
		// The post time is fixed and when is set separately, so HORA comes from the post time and
		// SEQUENCIA from when. The hour in HORA depends on the default time zone, which is why it
		// is matched with LIKE.
		servico.onNotificationPosted(new StatusBarNotification(pacote, pacote, 1, null, 0, 0, 0, n, Process.myUserHandle(), 1767261600000L));
	}

	@Test
	public void guardaMensagemEAvisaAGradeAberta() {
		// The listener must be declared for the listener interface and guarded by the bind
		// permission for the system to bind it.
		List<ResolveInfo> ouvintes = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(
				new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage("zalribex.com.br.nodelete"), 0);
		assertEquals(WhatsApp043.class.getName(), ouvintes.get(0).serviceInfo.name);
		assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, ouvintes.get(0).serviceInfo.permission);
		ListaMain main = ListaMainTest.abre();
		posta("com.whatsapp", "111", "oi", 10L, 0);
		posta("com.whatsapp.w4b", "222", "ola", 20L, 0);
		// SEQUENCIA 10111 is when 10 followed by title 111.
		assertEquals(1, conta("NUMERO = '111' AND MENSAGEM = 'oi' AND ORIGEM = 'WhatsApp' AND SEQUENCIA = '10111' AND FIXAR = 'NAO' AND HORA LIKE '2026-01-01 __:00:00'"));
		assertEquals(1, conta("NUMERO = '222' AND ORIGEM = 'WhatsApp Business'"));
		// There is one broadcast per stored message; after idling, the grid opened before the
		// posts shows both new numbers.
		assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ((GridView) main.findViewById(R.id.gridView)).getAdapter().getCount());
	}

	@Test
	public void ignoraOutroPacoteResumoDeGrupoSemTextoERepeticao() {
		// Only one of the five posts is stored. The other package, the group summary, the missing
		// text and the repeat of when 13 with title 111 are each dropped, so one row and one
		// broadcast result.
		posta("com.outro", "111", "oi", 10L, 0);
		posta("com.whatsapp", "111", "2 mensagens", 11L, Notification.FLAG_GROUP_SUMMARY);
		posta("com.whatsapp", "111", null, 12L, 0);
		posta("com.whatsapp", "111", "oi", 13L, 0);
		posta("com.whatsapp", "111", "oi", 13L, 0);
		assertEquals(1, conta("1 = 1"));
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
	}
}
