/*
 * Shows one post fetched by id from a SOAP web service, with a list of other recent posts below
 * it. onCreate wires the action bar buttons and starts SoapPost with the "id" extra. SoapPost
 * shows the progress dialog, fetches the post as JSON and hands it to LoadPage on the UI thread.
 * LoadPage fills the title, date, HTML body and Facebook like button, stores the post and its id
 * in fields, then starts SoapPostsList, whose result goes into posts and is drawn by LoadPosts.
 * Tapping a row opens a new PostActivity for that post and finishes this one.
 */
package com.cynenix.campioniomaggio;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.facebook.Settings;
import com.facebook.widget.LikeView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class PostActivity extends MasterActivity {

    /**
     * Id of the post on screen, null until LoadPage parses it. LoadPosts unboxes it in its
     * comparison, so it must be set first; LoadPage sets it before it starts SoapPostsList.
     */
    private Integer id = null;
    /**
     * The loaded post, null until LoadPage runs; btnShareOnClick checks it for null before reading
     * "url".
     */
    private JSONObject post = null;
    /**
     * Recent posts from SoapPostsList; null when that request failed.
     */
    private JSONArray posts = null;
    /**
     * Created in onCreate before SoapPost is executed, because SoapPost's onPreExecute shows it at
     * once.
     */
    ProgressDialog pd;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	/* Google Analytics */
	CampioniOmaggio application = (CampioniOmaggio) getApplication();
	application.getTracker(CampioniOmaggio.TrackerName.APP_TRACKER);

	setContentView(R.layout.activity_post);
	// The default handler is process-wide, so it applies to every thread and not just to this
	// activity.
	Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(
		this));
	getSupportActionBar().setCustomView(R.layout.actionbar_post);

	TextView tvFooter = (TextView) findViewById(R.id.tvFooter);
	tvFooter.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		FooterClick();
	    }
	});

	ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
	btnBack.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		btnTornaOnClick(v);
	    }
	});

	ImageView logo = (ImageView) findViewById(R.id.logo);
	logo.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		btnTornaOnClick(v);
	    }
	});

	ImageButton btnShare = (ImageButton) findViewById(R.id.btnShare);
	btnShare.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		btnShareOnClick(v);
	    }
	});

	pd = new ProgressDialog(this);
	// getInt returns 0 when the extra is absent, so a missing "id" requests post 0.
	Bundle b = getIntent().getExtras();
	new SoapPost(this).execute(b.getInt("id"));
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

    /**
     * Runs on the UI thread with SoapPost's result. If that is null, the first getString throws,
     * the catch reports it, and no recent-posts list is requested.
     */
    private void LoadPage(JSONObject result) {
	try {
	    post = result;
	    // Recupero l'id del post corrente per escluderlo dall'elenco delle
	    // ultime notizie
	    id = Integer.parseInt(post.getString("id"));
	    // Titolo applicazione
	    setTitle(post.getString("titolo"));
	    // Data
	    TextView lblData = (TextView) findViewById(R.id.lblData);
	    lblData.setText(post.getString("data"));
	    // Titolo
	    TextView lblTitolo = (TextView) findViewById(R.id.lblTitolo);
	    lblTitolo.setTypeface(Typeface.createFromAsset(getAssets(),
		    "fonts/Oswald.ttf"));
	    // Parsing the title as HTML decodes its entities, and the <b> wrapper makes it bold.
	    lblTitolo.setText(Html.fromHtml("<b>" + post.getString("titolo")
		    + "</b>"));
	    // Testo
	    TextView lblTesto = (TextView) findViewById(R.id.lblTesto);
	    // Html.fromHtml treats raw newlines as spaces, so each one becomes <br />; "a\nb" shows on
	    // two lines.
	    lblTesto.setText(Html.fromHtml(post.getString("testo")
		    .replaceAll("\n", "<br />")));
	    lblTesto.setClickable(true);
	    lblTesto.setTypeface(Typeface.createFromAsset(getAssets(),
		    "fonts/Armata.ttf"));
	    lblTesto.setLinkTextColor(Color.parseColor("#ed008a"));
	    // Makes the links produced by fromHtml respond to taps.
	    lblTesto.setMovementMethod(LinkMovementMethod.getInstance());

	    // The Facebook SDK is initialised before the LikeView is used.
	    Settings.sdkInitialize(this);
	    LikeView likeView = (LikeView) findViewById(R.id.fbLike);
	    // The like button targets the post's "url".
	    likeView.setObjectId(post.getString("url"));

	    // Altri post: at most 4; SoapPostsList builds them with LoadPosts when they arrive.
	    new SoapPostsList(this).execute();
	} catch (Exception e) {
	    new CustomExceptionHandler(this).SendMessage(e);
	}
    }

    /**
     * Header row first, then one row and one separator per recent post. Thumbnails are filled in
     * later by their own tasks.
     */
    private void LoadPosts() {
	TableLayout tlPosts = (TableLayout) findViewById(R.id.tlPosts);

	// The current post is skipped, so 3 or 4 rows appear.
	try {
	    // If the list is null, the header row is already added and the loop then throws into the
	    // catch.
	    TableRow trDnm = new TableRow(this);
	    trDnm.setPadding(10, 10, 10, 10);
	    trDnm.setBackgroundColor(Color.parseColor("#ED008A"));
	    TextView tvDnm = new TextView(this);
	    tvDnm.setTextColor(Color.parseColor("#FFFFFF"));
	    tvDnm.setText(getString(R.string.last_news).toUpperCase());
	    trDnm.addView(tvDnm);
	    tlPosts.addView(trDnm);

	    for (int i = 0; i < posts.length(); i++) {
		JSONObject e = posts.getJSONObject(i);
		// Ids arrive as strings, so both sides are compared as ints.
		if (Integer.parseInt(e.getString("id")) != id) {
		    ImageView img = new ImageView(this);
		    // ThumbImg sets the thumbnail when it arrives.
		    new ThumbImg(this, img).execute(e.getString("image"));
		    TableRow tr = new TableRow(this);
		    // setBackground needs API 16; older devices get rows with no background drawable.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			tr.setBackground(getResources().getDrawable(
				R.drawable.posts_list_row));
		    tr.setPadding(0, 10, 0, 10);
		    img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		    img.setMinimumWidth(200);
		    img.setMinimumHeight(140);
		    img.setPadding(10, 10, 10, 10);
		    // Width 0 with weights splits the row 0.7 : 1, so the image gets about 41% (0.7 / 1.7)
		    // and the title the rest.
		    img.setLayoutParams(new TableRow.LayoutParams(0,
			    TableRow.LayoutParams.WRAP_CONTENT, 0.7f));
		    tr.addView(img);

		    TextView tvTitolo = new TextView(this);
		    tvTitolo.setText(e.getString("titolo"));
		    tvTitolo.setTextSize(16);
		    tvTitolo.setTypeface(Typeface.createFromAsset(getAssets(),
			    "fonts/Tahoma.ttf"));
		    tvTitolo.setPadding(10, 10, 10, 10);
		    tvTitolo.setLayoutParams(new TableRow.LayoutParams(0,
			    TableRow.LayoutParams.WRAP_CONTENT, 1f));
		    // Each row captures its own post id for the click.
		    setTrListener(tr, Integer.parseInt(e.getString("id")));
		    tr.addView(tvTitolo);

		    tlPosts.addView(tr);
		    // Linea di separazione
		    View sep = new View(this);
		    // A 3-pixel-high, full-width bar drawn between rows.
		    sep.setLayoutParams(new TableRow.LayoutParams(
			    TableRow.LayoutParams.MATCH_PARENT, 3));
		    sep.setBackgroundColor(Color.rgb(237, 0, 138));
		    tlPosts.addView(sep);
		}
	    }
	} catch (Exception e) {
	    new CustomExceptionHandler(this).SendMessage(e);
	}
    }

    /**
     * Fetches the recent posts in the background and draws them through LoadPosts on the UI
     * thread.
     */
    private class SoapPostsList extends AsyncTask<Object, String, JSONArray> {
	private Context context;

	public SoapPostsList(Context context) {
	    this.context = context;
	}

	@Override
	protected JSONArray doInBackground(Object... arg0) {
	    return PostsList();
	}

	@Override
	protected void onPostExecute(JSONArray result) {
	    // Runs on the UI thread, so LoadPosts can touch the views.
	    posts = result;
	    LoadPosts();
	}

	/**
	 * Asks for posts from offset 0 with limit 4. The HTTP endpoint is the ws_namespace string
	 * itself. Returns null after reporting any failure.
	 */
	private JSONArray PostsList() {
	    try {
		SoapObject soapObj = new SoapObject(
			context.getString(R.string.ws_namespace), "PostsList");

		soapObj.addProperty("from", 0);
		soapObj.addProperty("limit", 4);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
			SoapEnvelope.VER12);
		envelope.setOutputSoapObject(soapObj);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(
			context.getString(R.string.ws_namespace));
		androidHttpTransport.call(context.getString(R.string.ws_namespace)
			+ "Posts", envelope);
		SoapObject results = (SoapObject) envelope.bodyIn;

		// The second property of the response body is expected to hold the JSON array as text.
		return new JSONArray(results.getProperty(1).toString());
	    } catch (Exception e) {
		new CustomExceptionHandler(context).SendMessage(e);
		return null;
	    }
	}
    }

    /**
     * postId is final so the anonymous listener can capture it. Finishing after startActivity
     * keeps Back from returning to this post.
     */
    private void setTrListener(TableRow tr, final Integer postId) {
	tr.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		try {
		    Intent intent = new Intent(PostActivity.this,
			    PostActivity.class);
		    Bundle b = new Bundle();
		    b.putInt("id", postId);
		    intent.putExtras(b);
		    startActivity(intent);
		    finish();
		} catch (Exception e) {
		    new CustomExceptionHandler(getApplicationContext())
			    .SendMessage(e);
		}
	    }
	});
    }

    private class SoapPost extends AsyncTask<Object, String, JSONObject> {
	private Context context;

	public SoapPost(Context context) {
	    this.context = context;
	}

	@Override
	protected void onPreExecute() {
	    super.onPreExecute();
	    // onPreExecute runs on the UI thread before doInBackground, so the dialog appears before
	    // the request starts.
	    pd.setMessage(getString(R.string.loading));
	    pd.show();
	}

	@Override
	protected void onPostExecute(JSONObject result) {
	    super.onPostExecute(result);
	    // LoadPage runs before the dismiss; the list and its thumbnails load after it.
	    LoadPage(result);
	    // Dismisses only a dialog still showing.
	    if (pd.isShowing()) {
		pd.dismiss();
	    }
	}

	@Override
	protected JSONObject doInBackground(Object... params) {
	    // params[0] is the int passed to execute, boxed; it goes through toString and back to an
	    // Integer.
	    return Post(Integer.parseInt(params[0].toString()));
	}

	private JSONObject Post(Integer id) {
	    try {
		SoapObject soapObj = new SoapObject(
			context.getString(R.string.ws_namespace), "Post");

		soapObj.addProperty("id", id);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
			SoapEnvelope.VER12);
		envelope.setOutputSoapObject(soapObj);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(
			context.getString(R.string.ws_namespace));
		androidHttpTransport.call(context.getString(R.string.ws_namespace)
			+ "Post", envelope);
		SoapObject results = (SoapObject) envelope.bodyIn;

		// Same reply layout as PostsList: property 1 carries the post as JSON text. On failure it
		// returns null, which LoadPage then hits.
		return new JSONObject(results.getProperty(1).toString());
	    } catch (Exception e) {
		new CustomExceptionHandler(context).SendMessage(e);
		return null;
	    }
	}
    }

    public void btnTornaOnClick(View v) {
	finish();
    }

    /**
     * Shares the title as it is shown on screen, plus the post URL when it is known.
     */
    public void btnShareOnClick(View v) {
	TextView lblTitolo = (TextView) findViewById(R.id.lblTitolo);

	Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	sharingIntent.setType("text/plain");
	sharingIntent.putExtra(Intent.EXTRA_SUBJECT, lblTitolo.getText());
	try {
	    // If the post did not load or has no "url", the share goes out with the subject only.
	    if (post != null)
		sharingIntent.putExtra(Intent.EXTRA_TEXT, post.getString("url"));
	} catch (JSONException e) {
	}
	startActivity(Intent.createChooser(sharingIntent,
		getString(R.string.shareWith)));
    }

    /**
     * Frammento che visualizza l'ad-view di AdMob nel layout del file
     * layout/fragment_ad_300x250.xml
     */
    public static class AdFragment extends Fragment {

	/**
	 * attachToRoot is false because the fragment system adds the returned view to the container
	 * itself.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
	    // Inflate the layout for this fragment
	    return inflater.inflate(R.layout.fragment_ad_300x250, container,
		    false);
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
	    super.onActivityCreated(bundle);
	    // getView is the layout returned by onCreateView, so the adView lookup happens after
	    // inflation.
	    AdView mAdView = (AdView) getView().findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    mAdView.loadAd(adRequest);
	}
    }
}
