/*
 * Lists every stored message for the number passed in the 'telefone' extra, newest HORA first, and
 * lets the user pin or unpin a message with a tap or delete it with a long press. Five parallel
 * lists hold the current query result. carrega refills them, puts the count in the title and
 * notifies the adapter from updateListView, which therefore has to exist first. A receiver active
 * between onResume and onPause reloads the list on each matching broadcast. Back, from either the
 * key or the toolbar arrow, starts a fresh ListaMain and finishes this screen, because ListaMain
 * finished itself when it opened this one.
 */
package zalribex.com.br.nodelete;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ListaMsg extends AppCompatActivity {

	private BroadcastReceiver nReceiver;
	private IntentFilter filtroNotificacao;
	private GridView lv;
	private ActionBar actionBar;
	private ArrayAdapter<String> valores;
	/**
	 * Parallel lists indexed by grid position. SEQ is the row key used for deletion, SEQUENCIA is
	 * the key used for pinning, and FIXAR is the pin state that decides the padlock image.
	 */
	private ArrayList<String> _SEQ = new ArrayList<String>();
	private ArrayList<String> _DATA = new ArrayList<String>();
	private ArrayList<String> _MENSAGEM = new ArrayList<String>();
	private ArrayList<String> _FIXAR = new ArrayList<String>();
	private ArrayList<String> _SEQUENCIA = new ArrayList<String>();
	private DAO CD;
	private SQLiteDatabase db;
	/**
	 * The phone number taken from the launching intent; every query here is restricted to it.
	 */
	private String filtrar;
	private Dialog dialogo1;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listamsg1);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		if (actionBar!=null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(filtrar);
		}
		filtrar = getIntent().getStringExtra("telefone");
		CD = new DAO(ListaMsg.this);
		db = CD.getWritableDatabase();
		lv = (GridView) findViewById(R.id.gridView);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// Toggles the pin state: 'SIM' becomes 'NAO', and any other value becomes 'SIM'.
				// The update matches on SEQUENCIA, so every stored row sharing that value changes,
				// while in memory only this position's entry is updated before the redraw.
				if ("SIM".equals(_FIXAR.get(position))) {
					db.execSQL("UPDATE HISTORICO SET FIXAR = 'NAO' WHERE SEQUENCIA = ?", new Object[]{_SEQUENCIA.get(position)});								
					_FIXAR.set(position, "NAO");
				} else {
					db.execSQL("UPDATE HISTORICO SET FIXAR = 'SIM' WHERE SEQUENCIA = ?", new Object[]{_SEQUENCIA.get(position)});								
					_FIXAR.set(position, "SIM");
				}
				valores.notifyDataSetChanged();
			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> a, View v, final int index, long id) {			
	    		dialogo1 = new Dialog(ListaMsg.this); 				
	    		dialogo1.requestWindowFeature(Window.FEATURE_NO_TITLE);		    		
	    		dialogo1.setContentView(R.layout.pergunta1);
	    		TextView txtTitulo = (TextView) dialogo1.findViewById(R.id.titulo);
	    		txtTitulo.setText("ATENÇÃO");
	    		TextView txtMsg = (TextView) dialogo1.findViewById(R.id.msg);
	    		txtMsg.setText("Deseja realmente excluir todo histórico não fixado do número selecionado?");							
	    		Button bSim = (Button) dialogo1.findViewById(R.id.b1);
	    		bSim.setOnClickListener(new OnClickListener(){ 
					@Override
					public void onClick(View v) {		
						dialogo1.dismiss();	
			         	// Deletes just the pressed row by its SEQ key, whether it is pinned or
			         	// not, and then reloads from the database.
			         	db.execSQL("DELETE FROM HISTORICO WHERE SEQ = ?", new Object[]{_SEQ.get(index)});		    
				        carrega();
					}		    			
	    		});	    		
	    		Button bNao = (Button) dialogo1.findViewById(R.id.b2);
	    		bNao.setOnClickListener(new OnClickListener(){ 
					@Override
					public void onClick(View v) {		
						dialogo1.dismiss();		    			
					}		    			
	    		});		    		
	    		dialogo1.show();					
	    		return true;
		    }
	    });		
		updateListView();		
		carrega();	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// The toolbar up arrow returns to ListaMain in the same way as the back key.
    	if (item.getItemId() == android.R.id.home) {
    		main();		
    	}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// A new receiver is made on each resume to pair with the unregister in onPause, and
			// each matching broadcast reruns the query for this number.
			filtroNotificacao = new IntentFilter();
			filtroNotificacao.addAction("com.kpbird.nlsexample.NOTIFICATION_LISTENER_EXAMPLE");
			nReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					carrega();	
				}
			};
			registerReceiver(nReceiver, filtroNotificacao);		
		} catch (IllegalArgumentException e) {}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		CD.close();
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			unregisterReceiver(nReceiver);
		} catch (Exception e) {}
	}

	private void updateListView() {
		valores = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				try {
					// A fresh row is inflated on each call, so the padlock keeps the layout's
					// default image unless FIXAR is 'SIM', in which case the closed padlock is
					// set.
					v = getLayoutInflater().inflate(R.layout.listamsg3, null);
					TextView DATA = (TextView) v.findViewById(R.id.data);
					DATA.setText(_DATA.get(position));
					TextView MENSAGEM = (TextView) v.findViewById(R.id.mensagem);
					MENSAGEM.setText(_MENSAGEM.get(position));
					ImageView FIXAR = (ImageView) v.findViewById(R.id.cadeado);
					if ("SIM".equals(_FIXAR.get(position))) {
						FIXAR.setImageResource(R.drawable.cadeadofechado);
					}
				} catch (Exception e) {}
				return v;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
			@Override
			public int getCount() {
				// The row count comes from _MENSAGEM, which carrega fills in step with the other
				// four lists.
				return _MENSAGEM.size();
			}
		};
		try {
			lv.setAdapter(valores);
		} catch (Exception e) {}
		carrega();		
	}		
 
	/**
	 * Fetches every row for the number that has a non-empty FIXAR, newest HORA first, comparing
	 * HORA as text. String.valueOf turns a missing extra into the literal 'null', which then
	 * matches only a NUMERO stored as that text.
	 */
	private void carrega() {
		String sql = "SELECT * FROM HISTORICO WHERE FIXAR <> '' AND NUMERO = ? ORDER BY HORA DESC";
		_SEQ.clear();
		_DATA.clear();
		_MENSAGEM.clear();
		_FIXAR.clear();
		_SEQUENCIA.clear();
 		Cursor cursor = db.rawQuery(sql,new String[]{String.valueOf(filtrar)});
		cursor.moveToFirst(); 	
		if (cursor.getCount()>0) {    		
			do {
				// Concatenating with '' stores a null SEQ or HORA as the text 'null' instead of
				// null.
				_SEQ.add(""+cursor.getString(cursor.getColumnIndex("SEQ")));	
				_DATA.add(""+cursor.getString(cursor.getColumnIndex("HORA")));	
				_MENSAGEM.add(cursor.getString(cursor.getColumnIndex("MENSAGEM")));	
				_FIXAR.add(cursor.getString(cursor.getColumnIndex("FIXAR")));	
				_SEQUENCIA.add(cursor.getString(cursor.getColumnIndex("SEQUENCIA")));	
			} while (cursor.moveToNext());	
		} 	
		// The title shows the number and the row count, for example '5511 (3 mensagens)', or '(0
		// mensagens)' when nothing matched.
		actionBar.setTitle(filtrar+" ("+cursor.getCount()+" mensagens)");
		cursor.close();
		valores.notifyDataSetChanged();			      
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key so it returns to a new ListaMain instead of using the default back
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	main();
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }	
	
	private void main() {
    	Intent i = new Intent(ListaMsg.this, ListaMain.class);
		startActivity(i);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		finish();	
	}
}
