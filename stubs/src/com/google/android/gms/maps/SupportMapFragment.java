// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Play services maps, not
// served here): a support Fragment showing a plain placeholder instead of a map.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View placeholder = new View(getActivity());
        placeholder.setBackgroundColor(0xFFE5E3DF);
        return placeholder;
    }

    /** The map of this fragment, made on first call. */
    public GoogleMap getMap() {
        if (map == null) {
            map = new GoogleMap(getActivity());
        }
        return map;
    }
}
