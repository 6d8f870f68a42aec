/*
 * Registration form that creates an account through a SOAP call. btnRegOnClick checks for a
 * network first, then validates the fields in order and stops at the first failure with an alert.
 * When all pass, SoapRegister sends username, email and password in the background. An all-digit
 * reply logs the new user in via Common.userLogged and closes the screen; any other reply text is
 * shown as an alert.
 */
package com.cynenix.campioniomaggio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class RegisterActivity extends MasterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_register);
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
    }

    public void btnRegOnClick(View v) {
	ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	// getActiveNetworkInfo returns null when there is no active network, so both conditions are
	// needed.
	if (networkInfo != null && networkInfo.isConnected()) {
	    EditText txtUsername = (EditText) findViewById(R.id.txtUsername);
	    String username = txtUsername.getText().toString();
	    EditText txtEmail = (EditText) findViewById(R.id.txtEmail);
	    String email = txtEmail.getText().toString();
	    EditText txtPassword = (EditText) findViewById(R.id.txtPassword);
	    String pwd = txtPassword.getText().toString();
	    EditText txtPassword2 = (EditText) findViewById(R.id.txtPassword2);
	    String pwd2 = txtPassword2.getText().toString();
	    // isEmpty checks length only, so a username of spaces passes; an empty email fails the
	    // pattern check below.
	    if (username.isEmpty()) {
		Common.ShowAlert(this, getString(R.string.registration),
			getString(R.string.insert_username));
	    } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
		Common.ShowAlert(this, getString(R.string.registration),
			getString(R.string.insert_valid_email));
	    } else if (pwd.isEmpty()) {
		Common.ShowAlert(this, getString(R.string.registration),
			getString(R.string.insert_password));
	    } else if (!pwd.equals(pwd2)) {
		Common.ShowAlert(this, getString(R.string.registration),
			getString(R.string.passwords_mismatch));
	    } else {
		// The task logs the new user in when the request has finished (onPostExecute).
		new SoapRegister(this).execute(username, email, pwd);
	    }
	} else {
	    Common.ShowAlert(this, getString(R.string.registration),
		    getString(R.string.no_network_connection));
	}
    }

    /**
     * Holds the username between doInBackground and onPostExecute, because the reply carries only
     * the new id.
     */
    private class SoapRegister extends AsyncTask<Object, String, String> {
	private Context context;
	private String username;

	public SoapRegister(Context context) {
	    this.context = context;
	}

	@Override
	protected String doInBackground(Object... params) {
	    // Parameter order follows the execute call: username, email, password.
	    username = params[0].toString();
	    return Register(username, params[1].toString(),
		    params[2].toString());
	}

	private String Register(String username, String email, String pwd) {
	    try {
		SoapObject soapObj = new SoapObject(
			context.getString(R.string.ws_namespace), "Register");

		soapObj.addProperty("username", username);
		soapObj.addProperty("email", email);
		soapObj.addProperty("password", pwd);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
			SoapEnvelope.VER12);
		envelope.setOutputSoapObject(soapObj);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(
			context.getString(R.string.ws_namespace));
		androidHttpTransport.call(context.getString(R.string.ws_namespace)
			+ "Register", envelope);
		SoapObject results = (SoapObject) envelope.bodyIn;

		// Property 1 of the reply is either the new id or a message text.
		return results.getProperty(1).toString();
	    } catch (Exception e) {
		new CustomExceptionHandler(context).SendMessage(e);
		return null;
	    }
	}

	@Override
	protected void onPostExecute(String result) {
	    // Errore già segnalato in Register
	    if (result == null) {
		return;
	    }
	    // An all-digit reply is the new user's id. Any other text is a server message.
	    if (!result.matches("\\d+")) {
		Common.ShowAlert(context, getString(R.string.registration),
			result);
	    } else {
		// The parsed id and the saved username make the logged-in user; finish then leaves the
		// form.
		Common.userLogged = new User(Integer.parseInt(result), username);
		finish();
	    }
	}
    }

    public void btnTornaOnClick(View v) {
	finish();
    }
}
