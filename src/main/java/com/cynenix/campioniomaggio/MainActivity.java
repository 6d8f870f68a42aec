/*
 * Shows a screen of posts fetched from a SOAP web service. It offers a category popup menu, a
 * category spinner, a search box, swipe-to-refresh and a button that loads five more posts at a
 * time. onCreate restores saved login data and, when online, blocks on two background SOAP calls
 * for the top-level and full category lists before it starts the first posts request.
 * SoapPostsList shows the shared progress dialog and hands its result to LoadTable, which appends
 * rows to the table. The fields from, curDate, topCategory and posts carry paging and grouping
 * state between calls, and ResetTable clears them before each fresh load. onResume saves login
 * data, updates the login widgets and starts GCM registration when no id is stored and
 * notifications are on.
 */
package com.cynenix.campioniomaggio;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.facebook.Session;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cynenix.campioniomaggio.CampioniOmaggio.TrackerName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

@SuppressWarnings("deprecation")
public class MainActivity extends MasterActivity implements SwipeRefreshLayout.OnRefreshListener, OnMenuItemClickListener  {

	/**
	 * posts holds only the page most recently returned by the service, not every row on screen.
	 * categories backs GetSelectedCategoryId and topCategories fills the popup menu. Each stays
	 * null until its request succeeds.
	 */
	private JSONArray posts = null, categories = null, topCategories = null;
	/**
	 * Name of the top-level category picked from the popup menu, or null for all categories. It
	 * only changes the heading text of a first page.
	 */
	private String topCategory = null;
	/**
	 * Offset of the next page sent to the service. 0 means the first page, whose rows are drawn
	 * large under a heading. btnCaricaAltreOnClick raises it by 5, matching the limit sent in
	 * PostsList.
	 */
	private Integer from = 0;
	/**
	 * Date of the last date header written on later pages, so consecutive posts with the same
	 * "data" share one header. The empty value forces a header before the first later post.
	 */
	private String curDate = "";
	/**
	 * Static references to the running instance; each onCreate overwrites both ma and me.
	 */
	static MainActivity ma;
	public static FragmentActivity me;
	/**
	 * Shown by SoapPostsList.onPreExecute and dismissed in its onPostExecute.
	 */
	ProgressDialog pd;

    static final String TAG = "GCM";
    
    Context context;

    /**
     * Cloud messaging client, set in onResume and created in the background task if it is still
     * null there.
     */
    GoogleCloudMessaging gcm;
    
    /**
     * Request code passed to the Play Services error dialog in CheckPlayServices.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CampioniOmaggio app = (CampioniOmaggio)getApplication();
        app.getTracker(TrackerName.APP_TRACKER);
		setContentView(R.layout.activity_main);
		// handler per gestire gli errori
		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(MainActivity.this));
		// set personalized actionbar
		this.getSupportActionBar().setCustomView(R.layout.actionbar_main);
		// handler per aprire il menu con le categorie principali
		ImageButton btnMenu = (ImageButton) findViewById(R.id.btnMenu);
        btnMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowMenu(v);
            }
        });
        // handler per aprire il profilo
		ImageButton btnProfile = (ImageButton) findViewById(R.id.btnProfile);
		btnProfile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ibProfileOnClick(v);
			}
		});
		// handler per le impostazioni
		ImageButton btnSettings = (ImageButton) findViewById(R.id.btnSettings);
		btnSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btnSettingsOnClick(v);
			}
		});
		// handler per la ricerca
		ImageButton btnSearch = (ImageButton) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ibSearchOnClick(v);
			}
		});
		// handler per il footer
		TextView tvFooter = (TextView) findViewById(R.id.tvFooter);
		tvFooter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FooterClick();
			}
		});
		// handler per swipe-to-refresh
		SwipeRefreshLayout swLayout = (SwipeRefreshLayout) findViewById(R.id.swLayout);
		// The activity itself implements OnRefreshListener, so a pull-down calls onRefresh and
		// thus Reload.
		swLayout.setOnRefreshListener(this);
		ma = this;
		context = getApplicationContext();
		me = MainActivity.this;
		// The progress dialog is built before any LoadPosts because SoapPostsList.onPreExecute
		// shows it.
		pd = new ProgressDialog(MainActivity.this);
		// load preferences
        LoadPrefs();
        // check connection
        if(CheckConnection()) {
        	// chiamo il ws per le categorie di primo livello
    		AsyncTask<Object,String,JSONArray> soap = new SoapTopCategoriesList(MainActivity.this).execute();
    		// get() blocks the UI thread until the background call ends. On a failed call the task
    		// returns null, so topCategories stays null and ShowMenu lists only its fixed entries.
    		try {
    			// attendo la risposta per popolare il menu
    			topCategories = soap.get();
    		} catch (Exception e) {
    			new CustomExceptionHandler(MainActivity.this).SendMessage(e);
    		}
    		// carico la lista di tutte le categorie
			Spinner spinner = (Spinner) findViewById(R.id.spCategoria);
	        // The first spinner entry is the "all" string. Unless a category has that same name,
	        // GetSelectedCategoryId returns "" for it, so position 0 means no category filter.
	        List<String> list = new ArrayList<String>();
	        list.add(getString(R.string.all));
    		AsyncTask<Object,String,JSONArray> task = new SoapCategoriesList(MainActivity.this).execute();
    		// If the call failed, categories is null and categories.length() throws inside this
    		// try. The exception goes to CustomExceptionHandler and the spinner keeps only the
    		// "all" entry.
    		try {
    			// attendo la risposta per popolare lo spinner
    			categories = task.get();
		        for(int i = 0; i < categories.length(); i++) {
		        	JSONObject category = categories.getJSONObject(i);
		        	list.add(category.getString("nome"));
		        }
    		} catch (Exception e) {
    			new CustomExceptionHandler(MainActivity.this).SendMessage(e);
    		}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			// carico i post
			LoadPosts();
        }
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

	@Override
	protected void onResume() {
	    super.onResume();
	    // save preferences
        SavePrefs();
        // check connection
        if(CheckConnection()) {
			// Registration runs only when no id was loaded from preferences or set earlier and
			// notifications are enabled. optionNotifications defaults to true in LoadPrefs.
			if(Common.gcmRegId == null && Common.optionNotifications) {
				// check device for Play Services APK
				if (CheckPlayServices()) {
		            gcm = GoogleCloudMessaging.getInstance(this);
		            registerInBackground();
		        } else {
		            Log.i(TAG, "No valid Google Play Services APK found.");
		        }
			}
			// disabilito il pulsante di login, il messaggio di login e mostro il pulsante profilo se autenticato, altrimenti no
            Button btnLogin = (Button) findViewById(R.id.btnLogin);
            Button btnLogout = (Button) findViewById(R.id.btnLogout);
            ImageButton btnProfile = (ImageButton) findViewById(R.id.btnProfile);
            TextView lblLogged = (TextView) findViewById(R.id.lblLogged);
            if(Common.userLogged != null) {
            	// mostro informazioni di accesso
            	String logged = "";
            	// The label shows "nome cognome" when both are non-empty; otherwise it shows the
            	// username, for example when cognome is "".
            	if(!Common.userLogged.nome.isEmpty() && !Common.userLogged.cognome.isEmpty())
            		logged = Common.userLogged.nome + " " + Common.userLogged.cognome;
            	else
            		logged = Common.userLogged.username;
        		btnProfile.setVisibility(View.VISIBLE);
        		lblLogged.setText(Html.fromHtml(getString(R.string.are_you_logged_as) + " <b>" + logged + "</b>"));
            	btnLogin.setVisibility(View.GONE);
            	btnLogout.setVisibility(View.VISIBLE);
            } else {
            	// nascondo le informazioni di accesso
            	lblLogged.setText("");
        		btnProfile.setVisibility(View.GONE);
            	btnLogin.setVisibility(View.VISIBLE);
            	btnLogout.setVisibility(View.GONE);
            }
        } else
        	Common.ShowAlert(MainActivity.this, getString(R.string.login), getString(R.string.no_network_connection));
	}
	
	@Override
	public void onRefresh() {
		Reload();
	}
	
	/**
	 * Writes the logged-in user to the private preferences file named after app_name, storing the
	 * id as a string. Nothing is written while logged out, so a saved user stays until
	 * btnLogoutOnClick removes it.
	 */
	private void SavePrefs() {
        if(Common.userLogged != null) {
            SharedPreferences prefs = getSharedPreferences(
            		getString(R.string.app_name), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("userId", String.valueOf(Common.userLogged.id));
            editor.putString("username", Common.userLogged.username);
            editor.putString("nome", Common.userLogged.nome);
            editor.putString("cognome", Common.userLogged.cognome);
            editor.commit(); // Apply the edits!
        }
	}
	
	/**
	 * Reads back what SavePrefs wrote, plus gcmRegId and optionNotifications, which are not
	 * written in this class. A missing userId means logged out; a stored id must be numeric for
	 * Integer.parseInt.
	 */
	private void LoadPrefs() {
        SharedPreferences prefs = getSharedPreferences(
        		getString(R.string.app_name), Context.MODE_PRIVATE);
        String userId = prefs.getString("userId", "");
        String username = prefs.getString("username", "");
        String nome = prefs.getString("nome", "");
        String cognome = prefs.getString("cognome", "");
        Common.gcmRegId = prefs.getString("gcmRegId", null);
        Common.optionNotifications = prefs.getBoolean("optionNotifications", true);
        if(!userId.isEmpty()) {
        	Common.userLogged = new User(Integer.parseInt(userId), username, nome, cognome);
        }
	}
	
	/**
	 * Returns true only when an active network exists and reports itself connected. A null
	 * NetworkInfo gives false.
	 */
	private boolean CheckConnection() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * Builds the menu from the top_categories resource, then appends an "all categories" item and
	 * one item per loaded top category name. A JSON error skips just that entry, and a null
	 * topCategories adds no category items.
	 */
	public void ShowMenu(View v) {
		PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        popup.setOnMenuItemClickListener(this);
	    inflater.inflate(R.menu.top_categories, popup.getMenu());
	    // voce per tutte le categorie
        popup.getMenu().add(getString(R.string.all_categories));
	    // voci delle categorie principali
	    for(int i = 0; topCategories != null && i < topCategories.length(); i++) {
			try {
				JSONObject category = topCategories.getJSONObject(i);
				popup.getMenu().add(category.getString("nome"));
			} catch (JSONException e) {}
	    }
	    popup.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Items are told apart by title, not by id. For a top category, the spinner is moved to
		// the entry with the same name through the adapter's getPosition, which returns -1 for an
		// absent name. The search text is cleared so the reload filters by category only.
		String t = (String) item.getTitle();
		Spinner spinner = (Spinner) findViewById(R.id.spCategoria);
		if(t.compareTo(getString(R.string.all_categories)) == 0) {
			topCategory = null;
			spinner.setSelection(0);
		} else {
			topCategory = t;
			ArrayAdapter myAdap = (ArrayAdapter) spinner.getAdapter();
			int spinnerPosition = myAdap.getPosition(t);
			spinner.setSelection(spinnerPosition);
		}
		EditText txtCerca = (EditText) findViewById(R.id.txtCerca);
		txtCerca.setText("");
		Reload();
        return true;
	}

	/**
	 * Shows the login label, scrolls to the top and hides the label again 5000 ms later through a
	 * Handler on the UI thread. Each tap posts its own hide.
	 */
	public void ibProfileOnClick(View v) {
        final TextView lblLogged = (TextView) findViewById(R.id.lblLogged);
        lblLogged.setVisibility(View.VISIBLE);
        ScrollView scrollView = (ScrollView)findViewById(R.id.scrollView);
        scrollView.scrollTo(0, 0);
        Handler h = new Handler();
        h.postDelayed(new Runnable(){
            @Override
            public void run() {
            	lblLogged.setVisibility(View.GONE);
            }
        }, 5000);
	}
	
	/**
	 * Maps the spinner's selected name back to a category id by linear search. It returns "" when
	 * nothing matches, as for the "all" entry, when no categories were loaded, and on a JSON error.
	 */
	private String GetSelectedCategoryId() {
		Spinner spCategoria = (Spinner) findViewById(R.id.spCategoria);
		try {
			for(int i = 0; categories != null && i < categories.length(); i++) {
				JSONObject cat = categories.getJSONObject(i);
				if(cat.getString("nome").equals(spCategoria.getSelectedItem().toString())) {
					return cat.getString("id");
				}
			}
		} catch (JSONException e) {
			new CustomExceptionHandler(MainActivity.this).SendMessage(e);
		}
		return "";
	}
	
	/**
	 * Starts one page request with the current offset, the selected category id and the search
	 * text. The Editable is passed as is and turned into a string in doInBackground.
	 */
	private void LoadPosts() {
		EditText txtCerca = (EditText) findViewById(R.id.txtCerca);
		new SoapPostsList(MainActivity.this).execute(from, GetSelectedCategoryId(), txtCerca.getText());
	}
	
	/**
	 * Appends the page to the table instead of replacing it, so a fresh list needs ResetTable
	 * first. With from at 0 it adds a heading row, then an image row and a title row for each
	 * post. On later pages each post gets one compact image-and-title row, under a date header
	 * whenever "data" differs from curDate. A null result makes the first length() call throw, and
	 * the exception goes to CustomExceptionHandler.
	 */
	private void LoadTable(JSONArray result) {
		posts = result;
		TableLayout tlPosts = (TableLayout) findViewById(R.id.tlPosts);
		TextView lblMsg = (TextView) findViewById(R.id.lblMsg);
		try {
			// se non ci sono post, visualizzo un avviso
			if(posts.length() == 0 && from == 0) {
				lblMsg.setVisibility(View.VISIBLE);
				lblMsg.setText(getString(R.string.no_posts));
			} else {
				lblMsg.setVisibility(View.GONE);
				// carico i post in tabella
				if(from == 0) {
	                TableRow trDnm = new TableRow(MainActivity.this);
	                trDnm.setPadding(10, 10, 10, 10);
	                trDnm.setBackgroundColor(Color.parseColor("#ED008A"));
	                TextView tvDnm = new TextView(MainActivity.this);
	                tvDnm.setTextColor(Color.parseColor("#FFFFFF"));
	                if(topCategory == null)
	                	tvDnm.setText(getString(R.string.do_not_miss).toUpperCase());
	                else
	                	tvDnm.setText(topCategory.toUpperCase());
	                trDnm.addView(tvDnm);
	                tlPosts.addView(trDnm);
				}
				for(int i = 0; i < posts.length(); i++) {
					JSONObject post = posts.getJSONObject(i);
					// carico l'immagine in ogni caso
					ImageView img = new ImageView(MainActivity.this);
					// ThumbImg sets the thumbnail when it has fetched it; the table does not wait.
					new ThumbImg(this, img).execute(post.getString("image"));
					if(from == 0) {
						TableRow trImg = new TableRow(MainActivity.this);
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
							trImg.setBackground(getResources().getDrawable(R.drawable.posts_list_row));
						trImg.setPadding(0, 30, 0, 10);
						img.setScaleType(ImageView.ScaleType.FIT_CENTER);
						img.setMinimumWidth(480);
						img.setMinimumHeight(360);
						img.setPadding(10, 10, 10, 10);
		                img.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1));
		                trImg.addView(img);
		                // Both rows of a post open the same post id, so tapping the image or the
		                // title behaves alike.
		                setTrListener(trImg, Integer.parseInt(post.getString("id")));
		                tlPosts.addView(trImg);
		                // post title
		                TableRow trText = new TableRow(MainActivity.this);
		                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		                	trText.setBackground(getResources().getDrawable(R.drawable.posts_list_row));
		                trText.setPadding(0, 20, 0, 10);
		                TextView tvTitolo = new TextView(MainActivity.this);
		                tvTitolo.setText(post.getString("titolo"));
		                tvTitolo.setPadding(20, 0, 10, 20);
		                tvTitolo.setTextSize(20);
		                tvTitolo.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Tahoma.ttf"));
		                tvTitolo.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1));
		                trText.addView(tvTitolo);
		                setTrListener(trText, Integer.parseInt(post.getString("id")));
		                tlPosts.addView(trText);
					} else {
						// Example: later posts dated A, A, B give header A, two rows, header B,
						// one row. curDate persists across pages, so a page that starts with the
						// previous page's last date gets no new header.
						if(!post.getString("data").equals(curDate)) {
			                TableRow trData = new TableRow(MainActivity.this);
			                trData.setPadding(10, 10, 10, 10);
			                trData.setBackgroundColor(Color.parseColor("#ED008A"));
			                TextView tvData = new TextView(MainActivity.this);
			                tvData.setTextColor(Color.parseColor("#FFFFFF"));
			                tvData.setText(post.getString("data"));
			                trData.addView(tvData);
			                tlPosts.addView(trData);
			                curDate = post.getString("data");
						}
		                TableRow tr = new TableRow(MainActivity.this);
		                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		                	tr.setBackground(getResources().getDrawable(R.drawable.posts_list_row));
		                tr.setPadding(0, 10, 0, 10);
		                        
		                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		                img.setMinimumWidth(200);
		                img.setMinimumHeight(140);
		                img.setPadding(10, 10, 10, 10);
		                // Weights 0.7 and 1 split the row, so the image gets 0.7/1.7, about 41%,
		                // of the width and the title the rest.
		                img.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.7f));
		                        
		                tr.addView(img);
		                
		                TextView tvTitolo = new TextView(MainActivity.this);
		                tvTitolo.setText(post.getString("titolo"));
		                tvTitolo.setTextSize(16);
		                tvTitolo.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Tahoma.ttf"));
		                tvTitolo.setPadding(10, 10, 10, 10);
		                tvTitolo.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f));
		                setTrListener(tr, Integer.parseInt(post.getString("id")));
		                
		                tr.addView(tvTitolo);
		                tlPosts.addView(tr);
					}
	                // A 3-pixel separator line follows every post on both kinds of page.
	                View v = new View(MainActivity.this);
	                v.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 3));
	                v.setBackgroundColor(Color.rgb(237,  0, 138));
	                tlPosts.addView(v);
				}
			}
			Button btnCaricaAltre = (Button) findViewById(R.id.btnCaricaAltre);
	        // The button stays enabled after any non-empty page, including one with fewer than 5
	        // posts. Only an empty page disables it.
	        btnCaricaAltre.setEnabled(posts.length() > 0);
		} catch(Exception e) {
			new CustomExceptionHandler(MainActivity.this).SendMessage(e);
		}
	}
	
	/**
	 * A tap opens PostActivity with the post id in the "id" extra. The id is parsed from a string
	 * field in LoadTable, so a non-numeric id throws there.
	 */
	private void setTrListener(TableRow tr, final Integer postId) {
		tr.setOnClickListener(new OnClickListener() {
		  @Override
		  public void onClick(View v) {
		    try {
				Intent intent = new Intent(MainActivity.this, PostActivity.class);
				Bundle b = new Bundle();
				b.putInt("id", postId);
				intent.putExtras(b);
				startActivity(intent);
		    } catch(Exception e) {
		    	new CustomExceptionHandler(context).SendMessage(e);
			}
		  }
		});
	}
	
	public void btnLoginOnClick(View v) {
		Intent intent = new Intent(this, LoginActivity.class);
	    startActivity(intent);
	}
	
	/**
	 * Clears the in-memory user and closes the Facebook session, ignoring errors such as a null
	 * session. It then removes the saved id and username and recreates the activity. With
	 * userLogged null, the SavePrefs call in onResume writes nothing back.
	 */
	public void btnLogoutOnClick(View v) {
		Common.userLogged = null;
        try {
        	Session.getActiveSession().closeAndClearTokenInformation();
        } catch(Exception e) {}
    	SharedPreferences prefs = getSharedPreferences(
        		getString(R.string.app_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("userId");
        editor.remove("username");
        editor.commit();
        recreate();
	}
	
	public void btnCaricaAltreOnClick(View v) {
		// Example: from 0 becomes 5, then 10 on the next tap. The table is not reset, so LoadTable
		// appends the new page.
		from += 5;
		LoadPosts();
	}
	
	/**
	 * Clears the table and paging state, then requests the first page again with the current
	 * spinner selection and search text.
	 */
	private void Reload() {
		ResetTable();
		LoadPosts();
	}

	/**
	 * Called when the user clicks the Search button
	 */
	public void ibSearchOnClick(View v) {
		FrameLayout flSearch = (FrameLayout) findViewById(R.id.flSearch);
		// Toggles the search panel and scrolls to the top when it opens.
		if(flSearch.getVisibility() == View.GONE) {
			flSearch.setVisibility(View.VISIBLE);
			ScrollView scrollView = (ScrollView)findViewById(R.id.scrollView);
	        scrollView.scrollTo(0, 0);
		} else
			flSearch.setVisibility(View.GONE);
	}
	
	/**
	 * After this, the next LoadTable treats its page as a first page (from 0), and the first later
	 * post gets a date header (curDate "").
	 */
	public void ResetTable() {
		TableLayout tlPosts = (TableLayout) findViewById(R.id.tlPosts);
		posts = null;
		tlPosts.removeAllViews();
		from = 0;
		curDate = "";
		TextView lblMsg = (TextView) findViewById(R.id.lblMsg);
		lblMsg.setText("");
	}
	
	/**
	 * topCategory is cleared after the request starts, but LoadTable reads it only when the result
	 * arrives on the UI thread. The heading therefore shows the default text.
	 */
	public void btnSearchOnClick(View v) {
		ResetTable();
		LoadPosts();
		// nascondo il menu di ricerca
		FrameLayout flSearch = (FrameLayout) findViewById(R.id.flSearch);
		flSearch.setVisibility(View.GONE);
		// reset top category
		topCategory = null;
	}
	
	/**
	 * Only clears the filter inputs; nothing reloads until search is pressed.
	 */
	public void btnResetOnClick(View v) {
		Spinner spCategoria = (Spinner) findViewById(R.id.spCategoria);
		spCategoria.setSelection(0);
		EditText txtCerca = (EditText) findViewById(R.id.txtCerca);
		txtCerca.setText("");
	}
	
	public void btnSettingsOnClick(View v) {
		Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
	    startActivity(intent);
	}
	
	/**
	 * Inflates the 300x50 ad layout and, once the host activity exists, loads an ad from a default
	 * request into its AdView.
	 */
	@SuppressLint("ValidFragment")
	public static class AdFragment extends Fragment {

		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        return inflater.inflate(R.layout.fragment_ad_300x50, container, false);
	    }
		
	    @Override
	    public void onActivityCreated(Bundle bundle) {
	        super.onActivityCreated(bundle);

	        AdView mAdView = (AdView) getView().findViewById(R.id.adView);
	        AdRequest adRequest = new AdRequest.Builder().build();
	        mAdView.loadAd(adRequest);
	    }
	}
	
	/*
	 * GCM registration
	 */
	
	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean CheckPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    // A user-recoverable result shows the Play Services dialog, and any other failure closes
	    // this activity. Both paths return false, so onResume skips registration.
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this,
	            		PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	            Log.i(TAG, "This device is not supported.");
	            finish();
	        }
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Registers the application with GCM servers asynchronously.
	 */
	private void registerInBackground() {
		// Runs gcm.register off the UI thread. The returned message is not read, since there is no
		// onPostExecute. An IOException leaves gcmRegId null, so a later onResume tries again.
		new AsyncTask() {
	        @Override
	        protected String doInBackground(Object... params) {
	            String msg = "";
	            try {
	                if (gcm == null) {
	                    gcm = GoogleCloudMessaging.getInstance(context);
	                }
	                String regId = gcm.register(context.getString(R.string.google_project_number));
	                // The id is kept, then sent and saved as the receiver does with one that comes
	                // by broadcast.
	                if (Common.gcmRegId == null) {
	                    Common.gcmRegId = regId;
	                    new GcmBroadcastReceiver.SoapGcmRegister(context).execute(regId);
	                }
	            } catch (IOException ex) {
	                msg = "Error :" + ex.getMessage();
	            }
	            return msg;
	        }
	    }.execute(null, null, null);
	}
	
	/**
	 * SOAP objects
	 */
    
    private class SoapPostsList extends AsyncTask<Object,String,JSONArray> {
    	
        /**
         * Used for string resources and for CustomExceptionHandler on failure.
         */
        private Context context;
        
        public SoapPostsList(Context context) {
            this.context = context;
        }
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Every page request shows the shared dialog. onPostExecute hides it and stops the
            // swipe spinner, whether the load came from a swipe or not.
            pd.setMessage(getString(R.string.loading));
            pd.show();
        }
        
		@Override
		protected void onPostExecute(JSONArray result) {
			super.onPostExecute(result);
            // carico i post
            LoadTable(result);
			if(pd.isShowing()){ pd.dismiss();  }						
			SwipeRefreshLayout swLayout = (SwipeRefreshLayout) findViewById(R.id.swLayout);
			swLayout.setRefreshing(false);
		}

		@Override
		protected JSONArray doInBackground(Object... args) {
			// carico i posts per questa categoria
    		return PostsList(Integer.parseInt(args[0].toString()), args[1].toString(), args[2].toString());
		}

        /**
         * Sends a PostsList request with from, a fixed limit of 5 and the filters. It then parses
         * the body's property at index 1 as a JSON array. The transport URL is the ws_namespace
         * string, and the SOAP action is that string followed by "Posts". Any failure, including
         * malformed JSON, goes to CustomExceptionHandler and returns null.
         */
        private JSONArray PostsList(Integer from, String category, String search)
	    {
        	JSONArray result = null;
        	try {
    	        SoapObject soap = new SoapObject(context.getString(R.string.ws_namespace), "PostsList");
            	soap.addProperty("from", from);
            	soap.addProperty("limit", 5);
            	soap.addProperty("category", category);
            	soap.addProperty("search", search);
	            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
	            envelope.setOutputSoapObject(soap);
	            HttpTransportSE androidHttpTransport = new HttpTransportSE(
	            		context.getString(R.string.ws_namespace));
	            androidHttpTransport.call(context.getString(R.string.ws_namespace) +
	            		"Posts", envelope);
	            SoapObject response = (SoapObject)envelope.bodyIn;
            	result = new JSONArray(response.getProperty(1).toString());
        	}catch (Exception e) {
        		new CustomExceptionHandler(context).SendMessage(e);
			}
	        return result;
	    }
    }
    
    private class SoapTopCategoriesList extends AsyncTask<Object,String,JSONArray> {
    	
        private Context context;
        
        public SoapTopCategoriesList(Context context) {
            this.context = context;
        }
		
		@Override
		protected JSONArray doInBackground(Object... args) {
			// recupero l'elenco delle categorie per il menu
    		return TopCategoriesList();
		}

        /**
         * Same request pattern as PostsList but with no parameters. A null result leaves the popup
         * menu with only its fixed items.
         */
        private JSONArray TopCategoriesList()
	    {
        	JSONArray result = null;
        	try {
    	        SoapObject soap = new SoapObject(context.getString(R.string.ws_namespace), "TopCategoriesList");
	            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
	            envelope.setOutputSoapObject(soap);
	            HttpTransportSE androidHttpTransport = new HttpTransportSE(
	            		context.getString(R.string.ws_namespace));
	            androidHttpTransport.call(context.getString(R.string.ws_namespace) +
	            		"TopCategoriesList", envelope);
	            SoapObject response = (SoapObject)envelope.bodyIn;
            	result = new JSONArray(response.getProperty(1).toString());
        	}catch (Exception e) {
        		new CustomExceptionHandler(context).SendMessage(e);
			}
	        return result;
	    }
    }
    
    private class SoapCategoriesList extends AsyncTask<Object,String,JSONArray> {
    	
        private Context context;
        
        public SoapCategoriesList(Context context) {
            this.context = context;
        }
		
		@Override
		protected JSONArray doInBackground(Object... args) {
			// recupero l'elenco delle categorie per lo spinner
    		return CategoriesList();
		}

        /**
         * Same request pattern. Each element needs "id" and "nome", which onCreate and
         * GetSelectedCategoryId read.
         */
        private JSONArray CategoriesList()
	    {
        	JSONArray result = null;
        	try {
    	        SoapObject soap = new SoapObject(context.getString(R.string.ws_namespace), "CategoriesList");
	            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
	            envelope.setOutputSoapObject(soap);
	            HttpTransportSE androidHttpTransport = new HttpTransportSE(
	            		context.getString(R.string.ws_namespace));
	            androidHttpTransport.call(context.getString(R.string.ws_namespace) +
	            		"CategoriesList", envelope);
	            SoapObject response = (SoapObject)envelope.bodyIn;
            	result = new JSONArray(response.getProperty(1).toString());
        	}catch (Exception e) {
        		new CustomExceptionHandler(context).SendMessage(e);
			}
	        return result;
	    }
    }
}
