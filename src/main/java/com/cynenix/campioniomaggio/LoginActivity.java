/*
 * Lets a user log in to the web service with a username and password. The screen's content is a
 * MainFragment placed in the activity's root view. The login button first checks for a network; a
 * background task then calls the SOAP Login operation and, when the answer is a numeric id, stores
 * the user in Common.userLogged and closes the screen. This screen also closes itself whenever it
 * resumes with a user already set.
 */
package com.cynenix.campioniomaggio;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Activity per eseguire il login attraverso l'app nativa
 */
public class LoginActivity extends MasterActivity {

    /**
     * Either newly added or, after a recreation, found again through the fragment manager.
     */
    private MainFragment mainFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //cattura le eccezioni nn previste
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));

        getSupportActionBar().setCustomView(R.layout.actionbar);
        final ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnTornaOnClick(v);
            }
        });

        final ImageView logo = (ImageView) findViewById(R.id.logo);
        logo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnTornaOnClick(v);
            }
        });

        // The fragment is added only on first creation; after a recreation the fragment manager
        // has already restored it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            mainFragment = new MainFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, mainFragment).commit();
        }
        else {
            mainFragment = (MainFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //se login ok, chiudo l'activity
        if (Common.userLogged != null) {
            finish();
        }
    }

    public void btnLoginOnClick(View view) {
        //controllo la connettività
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Without an active, connected network no call is attempted and an alert explains why.
        if (networkInfo != null && networkInfo.isConnected()) {
            // The fields are looked up on the activity, so they must be in the view hierarchy
            // placed by MainFragment when the button is tapped.
            EditText txtUsername = (EditText) findViewById(R.id.txtUsername);
            String username = txtUsername.getText().toString();
            EditText txtPassword = (EditText) findViewById(R.id.txtPassword);
            String password = txtPassword.getText().toString();

            // The task logs the user in when the SOAP call has finished (onPostExecute).
            new SoapLogin(LoginActivity.this).execute(username, password);
        }
        else {
            Common.ShowAlert(LoginActivity.this, getString(R.string.login), getString(R.string.no_network_connection));
        }
    }

    public void btnRegOnClick(View view) {
        // Opens registration on top of this screen; when it returns, onResume closes this screen
        // too if a user was set meanwhile.
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
    }

    public void btnTornaOnClick(View view) {
        finish();
    }

    // region WebService SOAP
    private class SoapLogin extends AsyncTask<Object, String, String> {
        private Context context;
        /**
         * Set in doInBackground so onPostExecute can build the User with the same name that was
         * sent.
         */
        private String username;

        public SoapLogin(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(Object... params) {
            username = params[0].toString();
            // Runs on the background thread; the name is stored before the call so it is available
            // once the answer arrives.
            return Login(username, params[1].toString());
        }

        /**
         * Sends both fields to the Login operation, using the namespace resource as namespace, URL
         * and SOAP action prefix. The answer is property 1 of the response body as text, either a
         * user id or an error message. On any failure the error dialog is shown and null is
         * returned.
         */
        private String Login(String username, String password) {
            try {
                SoapObject request = new SoapObject(context.getString(R.string.ws_namespace), "Login");
                // aggiunta dei parametri
                request.addProperty("username", username);
                request.addProperty("password", password);
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
                envelope.setOutputSoapObject(request);
                HttpTransportSE androidHttpTransport = new HttpTransportSE(context.getString(R.string.ws_namespace));
                androidHttpTransport.call(context.getString(R.string.ws_namespace) + "Login", envelope);
                SoapObject response = (SoapObject) envelope.bodyIn;
                return response.getProperty(1).toString();
            }
            catch (Exception e) {
                new CustomExceptionHandler(context).SendMessage(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String idOrError) {
            // null se la chiamata è fallita: l'errore è già stato segnalato
            if (idOrError != null && !idOrError.matches("\\d+")) {
                // Any answer not made only of digits, such as an error text or an empty string, is
                // shown as the service's message and the screen stays open.
                Common.ShowAlert(context, getString(R.string.login), idOrError);
            } else if (idOrError != null) {
                // On success the service answers with the user id as digits, for example "42" logs
                // in user 42.
                Common.userLogged = new User(Integer.parseInt(idOrError), username);
                // finish here closes LoginActivity, since this task is an inner class of it.
                finish();
            }
        }
    }
    // endregion WebService SOAP
}
