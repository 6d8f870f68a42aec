/*
 * Supplies the login screen's form by inflating fragment_main; attachToRoot is false because the
 * fragment manager adds the returned view to the container itself.
 */
package com.cynenix.campioniomaggio;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Form di login di LoginActivity: i pulsanti chiamano btnLoginOnClick e btnRegOnClick dell'activity
 */
public class MainFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }
}
