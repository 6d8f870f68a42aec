package com.cynenix.campioniomaggio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Mostra un avviso per l'errore non previsto dell'applicazione e permette di inviarlo al web service
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultUEH;

    private Context context;

    public CustomExceptionHandler(Context ctx) {
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        this.context = ctx;
    }

    public void uncaughtException(Thread t, Throwable e) {
        SendMessage(e);
    }

    /**
     * Public so that caught exceptions can be reported through the same dialog. It returns at
     * once, and the dialog appears later on its own thread.
     */
    public void SendMessage(final Throwable e) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog gets a fresh thread with its own looper, so it can be shown whichever thread
        // failed, including background workers that have none.
        new Thread() {
            @Override
            public void run() {
                // Building and showing a dialog needs a Looper on the current thread. Without
                // prepare() the dialog calls throw.
                Looper.prepare(); //For Preparing Message Pool for the child Thread
                builder.setTitle("Ops...!");
                builder.setMessage(context.getString(R.string.app_unexpected_error));

                // The negative button carries "yes" and sends the report. The positive one carries
                // "no" and exits.
                builder.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // getMessage() may be null. Passing an empty string instead keeps
                        // params[0].toString() in SoapLog from throwing.
                        String message = e.getMessage() != null ? e.getMessage() : "";
                        new SoapLog(context).execute(message, Log.getStackTraceString(e));
                    }
                });
                builder.setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Ends the process at once without sending anything.
                        System.exit(0);
                    }
                });
                // Dismissed with neither button: the app goes on and this thread ends.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Looper.myLooper().quit();
                    }
                });

                builder.show();

                // Blocks this thread to dispatch the dialog's events, until the dialog is cancelled
                // or the process exits.
                Looper.loop(); //Loop in the message queue
            }
        }.start();
    }

    // region WebService SOAP
    //per evitare che il logging generi eccezioni da segnalare, qui gli errori vengono ignorati
    /**
     * Sends one error report. Every path through Log ends the process.
     */
    private class SoapLog extends AsyncTask<Object, String, Integer> {
        private Context context;

        public SoapLog(Context context) {
            this.context = context;
        }

        @Override
        protected Integer doInBackground(Object... params) {
            // params[0] is the message and params[1] the stack trace. Both must be non-null.
            return Log(params[0].toString(), params[1].toString());
        }

        private Integer Log(String message, String stack) {
            try {
                SoapObject request = new SoapObject(context.getString(R.string.ws_namespace), "Log");
                // aggiunta dei parametri
                request.addProperty("userId", Common.userLogged != null ? Common.userLogged.id : 0);
                request.addProperty("message", message);
                request.addProperty("stack", stack);
                // For example "Android v.10".
                request.addProperty("so", "Android v." + Build.VERSION.RELEASE);
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
                envelope.setOutputSoapObject(request);
                HttpTransportSE androidHttpTransport = new HttpTransportSE(context.getString(R.string.ws_namespace));
                androidHttpTransport.call(context.getString(R.string.ws_namespace) + "Log", envelope);
                SoapObject response = (SoapObject) envelope.bodyIn;
                return Integer.parseInt(response.getProperty(1).toString());
            }
            catch (Exception ex) {
                return null;
            }
            finally {
                // Runs whether the call succeeded or threw, so sending a report always terminates
                // the app.
                System.exit(0);
            }
        }
    }
    // endregion WebService SOAP
}
