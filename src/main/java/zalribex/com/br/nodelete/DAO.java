/*
 * Opens the app's SQLite database at version 1 and, only on first creation, builds the HISTORICO
 * table that both list screens query, update and delete from.
 */
package zalribex.com.br.nodelete;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DAO extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "bd_nodelete.db";
	private static final int DATABASE_VERSION = 1;

	public DAO(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		criaTabelaHistorico(db);
	}

	private void criaTabelaHistorico(SQLiteDatabase db){
		// IF NOT EXISTS keeps a repeated call from failing; every column except the auto-numbered
		// SEQ key holds text.
		db.execSQL(
			"CREATE TABLE IF NOT EXISTS HISTORICO (" +
					"  SEQ INTEGER PRIMARY KEY AUTOINCREMENT,"+
					" HORA VARCHAR(200), " +
					" NUMERO VARCHAR(30), " +
					" MENSAGEM VARCHAR(1500), "+ 
					" ORIGEM VARCHAR(1500), "+
					" SEQUENCIA VARCHAR(1500), "+
					" FIXAR VARCHAR(5));"
			); 
	}
}
