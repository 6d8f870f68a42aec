/*
 * Settings screen with a single notifications checkbox. onCreate sets the box from
 * Common.optionNotifications. btnSaveOnClick writes the choice to shared preferences, updates
 * Common in memory and sends the stored registration id with 1 or 0 to the web service through
 * SoapSettings. SoapSettings has no onPostExecute, so its reply is dropped; failures are only
 * reported through CustomExceptionHandler.
 */
package com.cynenix.campioniomaggio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SettingsActivity extends MasterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_settings);
	Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(
		this));
	getSupportActionBar().setCustomView(R.layout.actionbar);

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

	CheckBox cbNotifications = (CheckBox) findViewById(R.id.cbNotifications);
	// The box reflects the in-memory flag, not a fresh read of the preferences.
	cbNotifications.setChecked(Common.optionNotifications);
    }

    public void btnSaveOnClick(View v) {
	CheckBox cbNotifications = (CheckBox) findViewById(R.id.cbNotifications);

	// The preferences file is named after the app_name string, and the key is
	// "optionNotifications". commit writes synchronously, and its boolean result is not checked.
	SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
	SharedPreferences.Editor editor = prefs.edit();
	editor.putBoolean("optionNotifications", cbNotifications.isChecked());
	editor.commit();

	// Keeps the in-memory flag equal to what was just saved.
	Common.optionNotifications = cbNotifications.isChecked();

	// The service takes the flag as an integer: checked sends 1, unchecked 0.
	Integer notificationsActive = cbNotifications.isChecked() ? 1 : 0;

	new SoapSettings(this).execute(Common.gcmRegId, notificationsActive);
    }

    private class SoapSettings extends AsyncTask<Object, String, String> {
	private Context context;

	public SoapSettings(Context context) {
	    this.context = context;
	}

	@Override
	protected String doInBackground(Object... params) {
	    // params[1] is the boxed 1 or 0 from btnSaveOnClick, turned back into an Integer.
	    return Settings(params[0].toString(), Integer.parseInt(params[1]
		    .toString()));
	}

	private String Settings(String regId, Integer notificationsActive) {
	    try {
		SoapObject soapObj = new SoapObject(
			context.getString(R.string.ws_namespace), "Settings");

		soapObj.addProperty("regId", regId);
		soapObj.addProperty("notificationsActive", notificationsActive);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
			SoapEnvelope.VER12);
		envelope.setOutputSoapObject(soapObj);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(
			context.getString(R.string.ws_namespace));
		androidHttpTransport.call(context.getString(R.string.ws_namespace)
			+ "Settings", envelope);
		SoapObject results = (SoapObject) envelope.bodyIn;

		// The reply text is returned, but no onPostExecute reads it.
		return results.getProperty(1).toString();
	    } catch (Exception e) {
		new CustomExceptionHandler(context).SendMessage(e);
		return null;
	    }
	}
    }
    
    public void btnTornaOnClick(View v) {
	finish();
    }
}
