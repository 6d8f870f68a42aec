/*
 * Receives push registration and message broadcasts. The first time a registration id arrives
 * while notifications are enabled, it keeps the id in Common.gcmRegId and sends it to the SOAP web
 * service on a background task, which also saves it to shared preferences. Every broadcast is then
 * handed to GcmIntentService while the device is kept awake. Once Common.gcmRegId is set, later
 * broadcasts skip the registration step.
 */
package com.cynenix.campioniomaggio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.WakefulBroadcastReceiver;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Registration runs only while no id is held and the notifications option is on; a
        // broadcast without a registration_id extra leaves the id null, so a later broadcast can
        // still register.
        if (Common.gcmRegId == null && Common.optionNotifications) {
            Common.gcmRegId = intent.getExtras().getString("registration_id");
            if (Common.gcmRegId != null) {
                // The task gets the main activity's application context, so MainActivity.ma must
                // already be set when a registration id arrives.
                new SoapGcmRegister(MainActivity.ma.getApplicationContext()).execute(Common.gcmRegId);
            }
        }

        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, intent.setComponent(comp));
        setResultCode(Activity.RESULT_OK);
    }

    // region WebService SOAP
    static class SoapGcmRegister extends AsyncTask<Object, String, String> {
        private Context context;

        public SoapGcmRegister(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(Object... params) {
            return Register(params[0].toString());
        }

        /**
         * Calls the GcmRegister operation; the namespace resource is both the request namespace
         * and the endpoint URL, and the SOAP action is that namespace followed by the operation
         * name. Returns property 1 of the response body as text.
         */
        private String Register(String regId) {
            try {
                SoapObject request = new SoapObject(context.getString(R.string.ws_namespace), "GcmRegister");
                // aggiunta dei parametri
                request.addProperty("regId", regId);
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
                envelope.setOutputSoapObject(request);
                HttpTransportSE androidHttpTransport = new HttpTransportSE(context.getString(R.string.ws_namespace));
                androidHttpTransport.call(context.getString(R.string.ws_namespace) + "GcmRegister", envelope);
                SoapObject response = (SoapObject) envelope.bodyIn;
                //salvo il regId in modo persistente, altrimenti lo perdo alla chiusura dell'app!
                SharedPreferences settings = MainActivity.ma.getSharedPreferences(MainActivity.ma.getString(R.string.app_name), Context.MODE_PRIVATE);
                // The value saved is Common.gcmRegId, set in onReceive before this task started,
                // under the key gcmRegId in preferences named after the app.
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("gcmRegId", Common.gcmRegId);
                editor.commit();
                return response.getProperty(1).toString();
            }
            catch (Exception e) {
                // Shows the shared error dialog and returns null, so the id is not saved to
                // preferences.
                new CustomExceptionHandler(context).SendMessage(e);
                return null;
            }
        }
    }
    // endregion WebService SOAP
}
