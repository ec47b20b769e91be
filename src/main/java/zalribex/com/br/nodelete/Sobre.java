/*
 * Shows the about layout under a toolbar titled Sobre, inheriting the back and up handling.
 */
package zalribex.com.br.nodelete;

import android.os.Bundle;

/**
 * The about screen: one short text on what the app does.
 */
public class Sobre extends TelaDoMenu {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mostra(R.layout.sobre, "Sobre");
	}
}
