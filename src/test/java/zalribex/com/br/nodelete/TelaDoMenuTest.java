/*
 * Opens each drawer screen from a real ListaMain through its navigation menu, then checks its
 * content and that back or the up arrow hands over to a new ListaMain. escolhe returns the intent
 * ListaMain started after finishing itself.
 */
package zalribex.com.br.nodelete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zalribex.com.br.nodelete.ListaMainTest.grava;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class TelaDoMenuTest {

	private static Intent escolhe(int item) {
		ListaMain main = ListaMainTest.abre();
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
		assertTrue(main.isFinishing());
		return shadowOf(main).getNextStartedActivity();
	}

	private static void voltaParaListaMain(AppCompatActivity a) {
		// Reading getNextStartedActivity consumes the intent, so each screen is checked once.
		assertEquals(ListaMain.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void travadasListaSoAsFixadasMaisRecentePrimeiroEVoltarAbreListaMain() {
		// Two pinned rows from different numbers and one unpinned row. Only the pinned ones
		// appear, 222 first because its HORA is later, each as number, dash, HORA, line break and
		// text.
		grava("2026-01-01 10:00:00", "111", "fixa1", "WhatsApp", "SIM");
		grava("2026-01-01 10:05:00", "222", "fixa2", "WhatsApp", "SIM");
		grava("2026-01-01 10:09:00", "111", "solta", "WhatsApp", "NAO");
		ListaTravada a = Robolectric.buildActivity(ListaTravada.class, escolhe(R.id.nav_fixa)).setup().get();
		GridView lv = a.findViewById(R.id.gridView);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("222 - 2026-01-01 10:05:00\nfixa2", lv.getAdapter().getItem(0));
		assertEquals("111 - 2026-01-01 10:00:00\nfixa1", lv.getAdapter().getItem(1));
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		voltaParaListaMain(a);
	}

	@Test
	public void sobreAbrePeloMenuESetaVoltaParaListaMain() {
		Sobre a = Robolectric.buildActivity(Sobre.class, escolhe(R.id.nav_sobre)).setup().get();
		assertEquals("Sobre", a.getSupportActionBar().getTitle().toString());
		// The up item takes the same return path as the back key in TelaDoMenu.
		a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		voltaParaListaMain(a);
	}
}
