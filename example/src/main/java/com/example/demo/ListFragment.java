/*
 * Fragment whose view is a single TextView reading "items", built in code from the hosting
 * activity rather than inflated from a layout.
 */
package com.example.demo;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ListFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        text.setText("items");
        return text;
    }
}
