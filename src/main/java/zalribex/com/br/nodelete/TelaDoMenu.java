/*
 * Gives subclasses one call, mostra, that sets their layout, toolbar, up arrow and title. Both the
 * up arrow and the back key go through the same return path, which starts ListaMain with a fade
 * and finishes the current screen.
 */
package zalribex.com.br.nodelete;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;

/**
 * Base of the drawer's screens (ListaTravada, Sobre): a Toolbar with the up arrow. Back and up
 * start a fresh ListaMain, as ListaMsg does, because ListaMain finished itself when it opened them.
 */
public abstract class TelaDoMenu extends AppCompatActivity {

	/**
	 * Must run before anything calls getSupportActionBar, since the toolbar becomes the action bar
	 * only here. The layout passed in must contain R.id.toolbar.
	 */
	protected void mostra(int layout, String titulo) {
		setContentView(layout);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(titulo);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			main();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			main();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void main() {
		startActivity(new Intent(this, ListaMain.class));
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		finish();
	}
}
