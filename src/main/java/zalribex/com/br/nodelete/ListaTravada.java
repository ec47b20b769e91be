/*
 * Reads the pinned rows of HISTORICO once, when the screen is created, and shows them as plain
 * text items in the grid. The list is not reloaded afterwards, so a pin made elsewhere appears
 * only when the screen is opened again.
 */
package zalribex.com.br.nodelete;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import java.util.ArrayList;

/**
 * Lists every pinned (FIXAR = 'SIM') message of every number, newest HORA first, one text item
 * each with NUMERO, HORA and MENSAGEM.
 */
public class ListaTravada extends TelaDoMenu {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mostra(R.layout.listamsg1, "Mensagens travadas");
		SQLiteDatabase db = new DAO(ListaTravada.this).getReadableDatabase();
		ArrayList<String> travadas = new ArrayList<String>();
		Cursor cursor = db.rawQuery("SELECT NUMERO, HORA, MENSAGEM FROM HISTORICO WHERE FIXAR = 'SIM' ORDER BY HORA DESC", null);
		while (cursor.moveToNext()) {
			// Each item is NUMERO, a dash, HORA, a line break and MENSAGEM. The values are copied
			// into travadas here, so the cursor and database can be closed before the grid is
			// filled.
			travadas.add(cursor.getString(0)+" - "+cursor.getString(1)+"\n"+cursor.getString(2));
		}
		cursor.close();
		db.close();
		GridView lv = (GridView) findViewById(R.id.gridView);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, travadas));
	}
}
