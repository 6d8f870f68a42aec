/*
 * Shows an information screen with the app name, its installed version and a tappable e-mail link,
 * and closes it from either the back button or the logo. It installs the shared error dialog as
 * the default handler for uncaught exceptions before building the rest of the screen.
 */
package com.cynenix.campioniomaggio;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class InfoActivity extends MasterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        //cattura le eccezioni nn previste
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(InfoActivity.this));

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

        try {
            // Looks up the running app's own package; if the lookup fails the error dialog reports
            // it and the label keeps its layout text.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView lblInfo = (TextView) findViewById(R.id.lblInfo);
            lblInfo.setText(getString(R.string.app_name) + " App v." + pInfo.versionName);
        }
        catch (PackageManager.NameNotFoundException e) {
            new CustomExceptionHandler(InfoActivity.this).SendMessage(e);
        }

        TextView lblEmail = (TextView) findViewById(R.id.lblEmail);
        lblEmail.setLinkTextColor(Color.parseColor("#ed008a"));
        // The text is parsed as HTML so the address becomes a mailto link in bold; the movement
        // method set next is what makes that link respond to taps.
        lblEmail.setText(Html.fromHtml(getString(R.string.for_info_write_to) + " <a href=\"mailto:" + getString(R.string.email) +"\"><b>" + getString(R.string.email) + "</b></a>"));
        lblEmail.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void btnTornaOnClick(View view) {
        finish();
    }

}
