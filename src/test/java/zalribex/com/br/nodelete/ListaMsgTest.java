/*
 * Tests of the per-number message screen, opened the way a user opens it. The setup seeds three
 * rows, taps a ListaMain grid row and builds ListaMsg from the intent ListaMain started, so its
 * extras come from ListaMain itself. a and lv hold that screen and its grid. The tests cover order
 * and title, pin toggling with the lock icon, deleting one message and the return to ListaMain.
 */
package zalribex.com.br.nodelete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zalribex.com.br.nodelete.ListaMainTest.clica;
import static zalribex.com.br.nodelete.ListaMainTest.conta;
import static zalribex.com.br.nodelete.ListaMainTest.grava;

import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ListaMsgTest {

	private ListaMsg a;
	private GridView lv;

	@Before
	public void abreDoToqueNaGrade() {
		grava("2026-01-01 10:00:00", "111", "primeira", "WhatsApp", "NAO");
		grava("2026-01-01 10:05:00", "111", "segunda", "WhatsApp Business", "NAO");
		grava("2026-01-01 10:09:00", "222", "outra", "WhatsApp", "NAO");
		ListaMain main = ListaMainTest.abre();
		GridView grade = main.findViewById(R.id.gridView);
		// Position 1 is a 111 row because 222 has the newest HORA. ListaMain finishes on the tap,
		// and the screen it opens shows both 111 messages from both origins.
		grade.performItemClick(null, 1, 1);
		assertTrue(main.isFinishing());
		a = Robolectric.buildActivity(ListaMsg.class, shadowOf(main).getNextStartedActivity()).setup().get();
		lv = a.findViewById(R.id.gridView);
	}

	private View linha(int posicao) {
		return lv.getAdapter().getView(posicao, null, lv);
	}

	private String texto(int posicao, int id) {
		return ((TextView) linha(posicao).findViewById(id)).getText().toString();
	}

	private int cadeado(int posicao) {
		ImageView cadeado = linha(posicao).findViewById(R.id.cadeado);
		// Compares the resource the drawable was created from, which tells the open lock from the
		// closed one.
		return shadowOf(cadeado.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void mostraAsMensagensDoNumeroMaisRecentePrimeiro() {
		// The title is the number and its message count; newest HORA first puts segunda at
		// position 0.
		assertEquals("111 (2 mensagens)", a.getSupportActionBar().getTitle().toString());
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("segunda", texto(0, R.id.mensagem));
		assertEquals("2026-01-01 10:05:00", texto(0, R.id.data));
		assertEquals("primeira", texto(1, R.id.mensagem));
	}

	@Test
	public void toqueFixaEDesfixaComCadeadoFechadoSoQuandoFixada() {
		assertEquals(R.drawable.cadeadoaberto, cadeado(0));
		// A tap toggles FIXAR of just that message between NAO and SIM and redraws its lock;
		// primeira keeps NAO.
		lv.performItemClick(null, 0, 0);
		assertEquals(1, conta("MENSAGEM = 'segunda' AND FIXAR = 'SIM'"));
		assertEquals(1, conta("MENSAGEM = 'primeira' AND FIXAR = 'NAO'"));
		assertEquals(R.drawable.cadeadofechado, cadeado(0));
		lv.performItemClick(null, 0, 0);
		assertEquals(1, conta("MENSAGEM = 'segunda' AND FIXAR = 'NAO'"));
		assertEquals(R.drawable.cadeadoaberto, cadeado(0));
	}

	@Test
	public void pressaoLongaApagaSoEssaMensagemComSim() {
		// Position 1 is primeira. b2 keeps it, while b1 deletes only that row, leaving segunda and
		// the 222 row and dropping the title count to 1.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		clica(ShadowDialog.getLatestDialog(), R.id.b2);
		assertEquals(2, lv.getAdapter().getCount());
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		clica(ShadowDialog.getLatestDialog(), R.id.b1);
		assertEquals(0, conta("MENSAGEM = 'primeira'"));
		assertEquals(2, conta("MENSAGEM <> 'primeira'"));
		assertEquals("111 (1 mensagens)", a.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void voltarOuSetaAbremNovaListaMain() {
		// getNextStartedActivity consumes each intent, so the second check sees only the one the
		// up item started.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(ListaMain.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
		a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(ListaMain.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
