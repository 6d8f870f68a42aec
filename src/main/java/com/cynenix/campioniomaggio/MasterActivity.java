/*
 * Base activity that turns the support action bar into a host for one custom view, with the title
 * hidden, and provides a shared footer action that opens InfoActivity.
 */
package com.cynenix.campioniomaggio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * Base di tutte le activity: action bar con la vista personalizzata che ogni activity imposta
 */
public class MasterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // le activity chiamano setCustomView: la action bar mostra solo quella vista
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    /**
     * Il footer apre la pagina delle informazioni
     */
    public void FooterClick() {
        // Starts a new InfoActivity on every call, and the current activity stays on the back
        // stack.
        Intent intent = new Intent(this, InfoActivity.class);
        startActivity(intent);
    }
}
