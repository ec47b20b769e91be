/*
 * Shows one grid cell per origin and number found in HISTORICO, with its message count and latest
 * time, and lets the user open, search or clear those conversations. Four parallel lists hold the
 * grouped query result. carrega refills them and notifies the adapter built in updateListView,
 * which reads them by position, so the adapter has to exist before any carrega call. The grid is
 * reloaded on start, after a deletion, on each search change and on each broadcast received while
 * the screen is resumed. Tapping a cell hands its number to ListaMsg and finishes this screen. One
 * second after start, it checks whether notification access is granted and, if not, shows a dialog
 * leading to the system setting.
 */
package zalribex.com.br.nodelete;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

public class ListaMain extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Created and registered in onResume and unregistered in onPause, so it refreshes the grid
	 * only while this screen is in the foreground.
	 */
	private BroadcastReceiver nReceiver;
	private IntentFilter filtroNotificacao;
	private GridView lv;
	private ArrayAdapter<String> valores;
	/**
	 * Parallel lists filled by carrega: index i of each describes grid cell i, so all four must
	 * keep the same length, and _TELEFONE's size is the cell count.
	 */
	private ArrayList<String> _TELEFONE = new ArrayList<String>();
	private ArrayList<String> _QUANTIDADE = new ArrayList<String>();
	private ArrayList<String> _ULTIMA = new ArrayList<String>();
	private ArrayList<String> _ORIGEM = new ArrayList<String>();
	/**
	 * Helper and writable connection opened in onCreate, shared by every query in this screen, and
	 * closed with the helper in onDestroy.
	 */
	private DAO CD;
	private SQLiteDatabase db;
	private String campoPesquisa;
	private Dialog dialogo1;
	private static final String ACTION_NOTIFICATION_LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
	private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listamain2);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		CD = new DAO(ListaMain.this);
		db = CD.getWritableDatabase();
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();

	    NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
	    navigationView.setNavigationItemSelectedListener(this);	    	    
		lv = (GridView) findViewById(R.id.gridView);
		// Passes the tapped cell's number to ListaMsg and finishes this activity, so coming back
		// from ListaMsg has to start a fresh ListaMain.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				Intent i = new Intent(ListaMain.this, ListaMsg.class);
				i.putExtra("telefone", _TELEFONE.get(position));
				startActivity(i);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				finish();
			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// index is final so that the confirm handler can still read it after the dialog opens;
			// the number is taken from the list at click time.
			public boolean onItemLongClick(AdapterView<?> a, View v, final int index, long id) {			
	    		dialogo1 = new Dialog(ListaMain.this); 				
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
			         	// Removes only this number's rows whose FIXAR is exactly 'NAO', across
			         	// every origin, and rows marked 'SIM' survive. For example, cells (origin
			         	// A, 123) and (origin B, 123) both lose their unpinned rows.
			         	db.execSQL("DELETE FROM HISTORICO WHERE FIXAR = 'NAO' AND NUMERO = ?", new Object[]{_TELEFONE.get(index)});		    
				        // Reloads with an empty filter, so the grid lists all numbers again even
				        // if a search was active.
				        carrega("");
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
		// Builds the adapter before any carrega call, because carrega ends by notifying it.
		updateListView();		
		Handler handler = new Handler();
        // Runs the access check one second after creation. If this package is missing from the
        // enabled listener setting, a dialog that can't be cancelled points the user to the system
        // screen.
        handler.postDelayed(new Runnable() {
			public void run() {
				if (!isNotificationServiceEnabled()) {
					ativarServico();    // create alert
				}
				
				isNotificationListenerServiceRunning(ListaMain.this, WhatsApp043.class); 
			}
		}, 1000);
		carrega("");	
	}

	@Override
	protected void onResume() {
		super.onResume();	
		try { 
			// A new receiver is made on each resume to pair with the unregister in onPause; any
			// broadcast with this action triggers a full reload with no filter.
			filtroNotificacao = new IntentFilter();
			filtroNotificacao.addAction("com.kpbird.nlsexample.NOTIFICATION_LISTENER_EXAMPLE");
			nReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					carrega("");	
				}
			};
			registerReceiver(nReceiver, filtroNotificacao);		
		} catch (IllegalArgumentException e) {}
	}
	
	private void ativarServico() { 
		dialogo1 = new Dialog(ListaMain.this);
		dialogo1.requestWindowFeature(Window.FEATURE_NO_TITLE);		    		
		dialogo1.setContentView(R.layout.perguntanotificacao);
		// With cancelling turned off, the dialog closes only through its button, which also opens
		// the notification listener settings screen.
		dialogo1.setCancelable(false);	
		TextView txtTitulo = (TextView) dialogo1.findViewById(R.id.titulo);
		txtTitulo.setText("ATENÇÃO");
		TextView txtMsg = (TextView) dialogo1.findViewById(R.id.msg);
		txtMsg.setText("Para perfeito funcionamento é obrigatório ativar serviço conforme exemplo abaixo.");							
		Button bSim = (Button) dialogo1.findViewById(R.id.b1);
		bSim.setOnClickListener(new OnClickListener(){ 
			@Override
			public void onClick(View v) {					
	            startActivity(new Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS));
	            dialogo1.dismiss();	
			}		    			
		});
		dialogo1.show();			
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		CD.close();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Swallows the error thrown when nReceiver was never registered, for example when
		// registration failed in onResume.
		try {
			unregisterReceiver(nReceiver);
		} catch (Exception e) {}
	}

	private void updateListView() {
		// Rows come from the parallel lists rather than from the adapter's own items, so getCount
		// is overridden to use _TELEFONE.size(). getView inflates a new listamain5 row on each
		// call and fills in the number, the count followed by ' mensagens.', the latest time and
		// the origin.
		valores = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				try {
					v = getLayoutInflater().inflate(R.layout.listamain5, null);
					TextView name = (TextView) v.findViewById(R.id.numero);
					name.setText(_TELEFONE.get(position));
					TextView QUANTIDADE = (TextView) v.findViewById(R.id.quantidade);
					QUANTIDADE.setText(_QUANTIDADE.get(position)+" mensagens.");
					TextView ULTIMA = (TextView) v.findViewById(R.id.ultima);
					ULTIMA.setText(_ULTIMA.get(position));	
					TextView ORIGEM = (TextView) v.findViewById(R.id.origem);
					ORIGEM.setText(_ORIGEM.get(position));	
				} catch (Exception e) {}
				return v;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
			@Override
			public int getCount() {
				return _TELEFONE.size();
			}
		};
		try {
			lv.setAdapter(valores);
		} catch (Exception e) {}
		carrega("");		
	}		
 
	/**
	 * Groups HISTORICO by origin and number, counts messages and takes the greatest HORA. HORA is
	 * text, so MAX and the descending order compare strings. An empty filter keeps every non-empty
	 * number. Otherwise the number must contain the filter: for example, '12' is bound as '%12%'
	 * and matches '5512345'. Rows with an empty FIXAR are left out in both cases.
	 */
	private void carrega(String filtrar) {
		String sql = "SELECT ORIGEM, NUMERO, COUNT(MENSAGEM) AS QUANTIDADE, MAX(HORA) AS ULTIMA FROM HISTORICO WHERE FIXAR <> '' AND NUMERO <> '' GROUP BY ORIGEM, NUMERO ORDER BY MAX(HORA) DESC";
		String[] args = null;
		if (!"".equals(filtrar)) { 
			sql = "SELECT ORIGEM, NUMERO, COUNT(MENSAGEM) AS QUANTIDADE, MAX(HORA) AS ULTIMA FROM HISTORICO WHERE FIXAR <> '' AND NUMERO LIKE ? GROUP BY ORIGEM, NUMERO ORDER BY MAX(HORA) DESC";
			args = new String[]{"%"+filtrar+"%"};
		}
		// Clearing before the query keeps the four lists aligned; if no row comes back, they stay
		// empty and the grid shows nothing.
		_TELEFONE.clear();
		_QUANTIDADE.clear();
		_ULTIMA.clear();
		_ORIGEM.clear();
 		Cursor cursor = db.rawQuery(sql,args);
		// The cursor is moved to the first row before the count check, so the do-while reads that
		// row instead of skipping it.
		cursor.moveToFirst(); 	
		if (cursor.getCount()>0) {    		
			do {
				_TELEFONE.add(""+cursor.getString(cursor.getColumnIndex("NUMERO")));	
				_QUANTIDADE.add(cursor.getString(cursor.getColumnIndex("QUANTIDADE")));	
				_ULTIMA.add(cursor.getString(cursor.getColumnIndex("ULTIMA")));	
				_ORIGEM.add(cursor.getString(cursor.getColumnIndex("ORIGEM")));	
			} while (cursor.moveToNext());	
		} 	
		cursor.close();
		valores.notifyDataSetChanged();			      
	}
	
	@Override
	public void onBackPressed() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menupesquisar1, menu);
		final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_pesquisar));
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		// Each keystroke and each submit reruns carrega with the typed text, and an empty query
		// restores the unfiltered grid. Submit returns false so the SearchView still performs its
		// default action, while text changes return true.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				campoPesquisa = "";
				if (!"".equals(query)) { 
					campoPesquisa = query;
				}
				carrega(campoPesquisa);
				return false;
			}
			@Override
			public boolean onQueryTextChange(String query) {
				campoPesquisa = "";
				if (!"".equals(query)) { 
					campoPesquisa = query;
				}
				carrega(campoPesquisa);
				return true;
			}
		});
		return true;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("InlinedApi") 
	public boolean onNavigationItemSelected(MenuItem item) {
		// For the pinned item, it counts rows with FIXAR 'SIM'. If any exist, it opens
		// ListaTravada and finishes this screen; otherwise it shows a one-button notice. The
		// drawer is closed for every item.
		int id = item.getItemId();
		if (id == R.id.nav_fixa) {
			String sql = "SELECT * FROM HISTORICO WHERE FIXAR = 'SIM' ORDER BY NUMERO+HORA DESC";
	 		Cursor cursor = db.rawQuery(sql,null);
			cursor.moveToFirst(); 	
			if (cursor.getCount()>0) {    		
				Intent i = new Intent(ListaMain.this, ListaTravada.class);
				startActivity(i);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				finish();			
			} else {
				dialogo1 = new Dialog(ListaMain.this);
				dialogo1.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialogo1.setContentView(R.layout.aviso1);
				TextView txtTitulo = (TextView) dialogo1.findViewById(R.id.titulo);
				txtTitulo.setText("ATENÇÃO");
				TextView txtMsg = (TextView) dialogo1.findViewById(R.id.msg);
				txtMsg.setText("Nenhuma mensagem travada localizada.");							
				Button bSim = (Button) dialogo1.findViewById(R.id.b1);
				bSim.setOnClickListener(new OnClickListener(){ 
					@Override
					public void onClick(View v) {		
						dialogo1.dismiss();		    			
					}		    			
				});
				dialogo1.show();	
			}			
			cursor.close();
		}	
		if (id == R.id.nav_sobre) {
			Intent i = new Intent(ListaMain.this, Sobre.class);
			startActivity(i);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			finish();			
		}
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}
	
	/**
	 * Reads the secure setting that lists enabled listeners as flattened component names joined by
	 * ':'. For 'com.example/.A:org.other/.B' the split yields two names, and the method returns
	 * true if either package equals this app's. A null or empty setting, or entries that can't be
	 * parsed, count as not enabled.
	 */
	private boolean isNotificationServiceEnabled(){
	    String pkgName = getPackageName();
	    final String flat = Settings.Secure.getString(getContentResolver(),
	            ENABLED_NOTIFICATION_LISTENERS);
	    if (!TextUtils.isEmpty(flat)) {
	        final String[] names = flat.split(":");
	        for (int i = 0; i < names.length; i++) {
	            final ComponentName cn = ComponentName.unflattenFromString(names[i]);
	            if (cn != null) {
	                if (TextUtils.equals(pkgName, cn.getPackageName())) {
	                    return true;
	                }
	            }
	        }
	    }
	    return false;
	}
	
	/**
	 * Scans the running services for one whose class name matches serviceClass and returns that
	 * service's foreground flag, or false if none matches.
	 */
	public static boolean isNotificationListenerServiceRunning(Context context, Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return service.foreground;
	        }
	    }
	    return false;
	}
}
