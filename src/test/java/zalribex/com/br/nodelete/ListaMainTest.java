/*
 * Robolectric tests of the main grid, plus static helpers that the other test classes import.
 * grava writes rows straight into HISTORICO, abre builds and resumes ListaMain, and linha, linhas
 * and conta read back the grid and the table. Each test seeds rows before opening the screen so
 * that its first load sees them. The tests cover grouping and order, reload on the broadcast,
 * search, long-press deletion, the pinned-messages menu and the notification-access prompt.
 */
package zalribex.com.br.nodelete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ListaMainTest {

	/**
	 * SEQUENCIA is hora plus numero, so two rows with the same pair would share it; the tests keep
	 * each pair distinct.
	 */
	static void grava(String hora, String numero, String mensagem, String origem, String fixar) {
		new DAO(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(
				"INSERT INTO HISTORICO (HORA, NUMERO, MENSAGEM, ORIGEM, SEQUENCIA, FIXAR) VALUES (?, ?, ?, ?, ?, ?)",
				new Object[]{hora, numero, mensagem, origem, hora+numero, fixar});
	}

	static int conta(String where) {
		// where is pasted into the SQL as it stands, so callers pass literal conditions; 1 = 1
		// counts every row.
		Cursor c = new DAO(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery("SELECT * FROM HISTORICO WHERE "+where, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	static ListaMain abre() {
		return Robolectric.buildActivity(ListaMain.class).setup().get();
	}

	// Records each cursor that the screen's own database hands out, to see that each is closed.
	static List<Cursor> cursores(Object tela) throws Exception {
		// Reads the screen's private db field, so that screen must keep its open database there.
		Field campo = tela.getClass().getDeclaredField("db");
		campo.setAccessible(true);
		// Swapping the database's cursor factory records only the cursors made after this call,
		// not those of the screen's first load.
		Field fabrica = SQLiteDatabase.class.getDeclaredField("mCursorFactory");
		fabrica.setAccessible(true);
		final List<Cursor> abertos = new ArrayList<Cursor>();
		fabrica.set(campo.get(tela), (SQLiteDatabase.CursorFactory) (db, driver, tabela, query) -> {
			Cursor c = new SQLiteCursor(driver, tabela, query);
			abertos.add(c);
			return c;
		});
		return abertos;
	}

	static String linha(ListaMain a, int posicao, int id) {
		GridView lv = a.findViewById(R.id.gridView);
		View v = lv.getAdapter().getView(posicao, null, lv);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static int linhas(ListaMain a) {
		return ((GridView) a.findViewById(R.id.gridView)).getAdapter().getCount();
	}

	static void clica(Dialog d, int botao) {
		d.findViewById(botao).performClick();
	}

	@Test
	public void gradeUmaLinhaPorOrigemENumeroMaisRecentePrimeiroERecarregaNoBroadcast() {
		// Grouping by origin and number gives three rows: 111 from the first origin with a and b,
		// 111 from the second origin with c, and 222.
		grava("2026-01-01 10:00:00", "111", "a", "WhatsApp", "NAO");
		grava("2026-01-01 10:05:00", "111", "b", "WhatsApp", "SIM");
		grava("2026-01-01 10:03:00", "111", "c", "WhatsApp Business", "NAO");
		grava("2026-01-01 09:00:00", "222", "d", "WhatsApp", "NAO");
		Intent inicio = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("zalribex.com.br.nodelete");
		assertEquals(ListaMain.class.getName(), inicio.getComponent().getClassName());
		ListaMain a = abre();
		assertEquals(3, linhas(a));
		assertEquals("111", linha(a, 0, R.id.numero));
		// Both first-origin rows count, pinned b included, and ultima is their later HORA.
		assertEquals("2 mensagens.", linha(a, 0, R.id.quantidade));
		assertEquals("2026-01-01 10:05:00", linha(a, 0, R.id.ultima));
		assertEquals("WhatsApp", linha(a, 0, R.id.origem));
		assertEquals("WhatsApp Business", linha(a, 1, R.id.origem));
		assertEquals("222", linha(a, 2, R.id.numero));

		grava("2026-01-02 08:00:00", "333", "e", "WhatsApp", "NAO");
		// Idling the main looper lets the screen's receiver run and reload before the count is
		// checked.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.kpbird.nlsexample.NOTIFICATION_LISTENER_EXAMPLE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, linhas(a));
		assertEquals("333", linha(a, 0, R.id.numero));
	}

	@Test
	public void pesquisaMantemNumerosQueContemOTextoETextoVazioMostraTodosEFechaOsCursores() throws Exception {
		grava("2026-01-01 10:00:00", "5511999", "a", "WhatsApp", "NAO");
		grava("2026-01-01 10:01:00", "5521888", "b", "WhatsApp", "NAO");
		ListaMain a = abre();
		shadowOf(Looper.getMainLooper()).idle();
		Toolbar toolbar = a.findViewById(R.id.toolbar);
		SearchView pesquisa = (SearchView) toolbar.getMenu().findItem(R.id.menu_pesquisar).getActionView();
		List<Cursor> abertos = cursores(a);
		// Only 5511999 contains 199. Clearing the query shows both rows again, and each of the two
		// searches opens one cursor and closes it.
		pesquisa.setQuery("199", false);
		assertEquals(1, linhas(a));
		assertEquals("5511999", linha(a, 0, R.id.numero));
		pesquisa.setQuery("", false);
		assertEquals(2, linhas(a));
		assertEquals(2, abertos.size());
		for (Cursor c : abertos) {
			assertTrue(c.isClosed());
		}
	}

	@Test
	public void pressaoLongaApagaSoAsNaoFixadasDoNumeroComSimENadaComNao() {
		grava("2026-01-01 10:00:00", "111", "a", "WhatsApp", "NAO");
		grava("2026-01-01 10:01:00", "111", "b", "WhatsApp Business", "NAO");
		grava("2026-01-01 10:02:00", "111", "c", "WhatsApp", "SIM");
		grava("2026-01-01 09:00:00", "222", "d", "WhatsApp", "NAO");
		ListaMain a = abre();
		GridView lv = a.findViewById(R.id.gridView);
		// Row 0 is number 111; b2 declines, so all four rows remain.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		clica(ShadowDialog.getLatestDialog(), R.id.b2);
		assertEquals(4, conta("1 = 1"));

		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		// b1 deletes the unpinned 111 rows of both origins and keeps pinned c and the 222 row. Two
		// grid rows are left, with 111 first since c is newer than d.
		clica(ShadowDialog.getLatestDialog(), R.id.b1);
		assertEquals(0, conta("NUMERO = '111' AND FIXAR = 'NAO'"));
		assertEquals(1, conta("NUMERO = '111' AND FIXAR = 'SIM'"));
		assertEquals(1, conta("NUMERO = '222'"));
		assertEquals(2, linhas(a));
		assertEquals("1 mensagens.", linha(a, 0, R.id.quantidade));
	}

	@Test
	public void menuTravadasSemFixadasSoAvisa() {
		grava("2026-01-01 10:00:00", "111", "a", "WhatsApp", "NAO");
		ListaMain a = abre();
		NavigationView nav = a.findViewById(R.id.nav_view);
		// With nothing pinned, the menu item only shows a notice; no activity starts and the
		// screen stays open.
		nav.getMenu().performIdentifierAction(R.id.nav_fixa, 0);
		Dialog aviso = ShadowDialog.getLatestDialog();
		assertEquals("Nenhuma mensagem travada localizada.", ((TextView) aviso.findViewById(R.id.msg)).getText().toString());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());
	}

	@Test
	public void semOuvinteAtivoPedeAcessoUmSegundoDepoisEBotaoAbreAjustes() {
		ListaMain a = abre();
		// The access prompt appears only after a one-second delay. It cannot be cancelled, and b1
		// opens the notification-listener settings and dismisses it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Dialog pedido = ShadowDialog.getLatestDialog();
		assertTrue(pedido.isShowing());
		assertFalse(shadowOf(pedido).isCancelable());
		clica(pedido, R.id.b1);
		assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		assertFalse(pedido.isShowing());
	}

	@Test
	public void comOuvinteDoPacoteAtivoNaoPedeAcesso() {
		// An entry for this package's listener among colon-separated others is enough to suppress
		// the prompt.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "enabled_notification_listeners",
				"com.outro/com.outro.Ouvinte:zalribex.com.br.nodelete/zalribex.com.br.nodelete.WhatsApp043");
		abre();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(ShadowDialog.getLatestDialog());
	}
}
