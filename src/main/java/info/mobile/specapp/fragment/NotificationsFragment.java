package info.mobile.specapp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import info.mobile.specapp.R;
import info.mobile.specapp.activity.MainActivity;
import info.mobile.specapp.utils.ViewUtils;
import info.mobile.specapp.utils.adapters.SimpleAdapter;
import info.mobile.specapp.utils.views.SimpleViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment showing a list of notifications.
 */
public class NotificationsFragment extends Fragment {


    private View mProgressView;
    private View mLoginFormView;
    private View view;


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public NotificationsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_notifications_list, container, false);
        ViewUtils.showProgress(false, mLoginFormView, mProgressView);
        ((MainActivity) getActivity()).setToolbarTitle();

        SimpleAdapter adapter = new SimpleAdapter(generateSimpleList());

        RecyclerView simpleRecyclerView = (RecyclerView) view.findViewById(R.id.simple_recyclerview);
        // The RecyclerView's own size does not depend on its contents, so item changes need no
        // relayout of the list itself.
        simpleRecyclerView.setHasFixedSize(true);

        // use a linear layout manager since the cards are vertically scrollable
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        simpleRecyclerView.setLayoutManager(layoutManager);

        // just set the adapter
        simpleRecyclerView.setAdapter(adapter);
        simpleRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity().getApplicationContext(), DividerItemDecoration.VERTICAL));

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * One row per setting; each text is the name of its string and the tag SimpleViewHolder
     * handles.
     */
    private List<SimpleViewModel> generateSimpleList() {
        List<SimpleViewModel> list = new ArrayList<>();
        for (String setting : new String[]{"geolocalizacion", "biometria", "notificaciones", "politica_privacidad"}) {
            list.add(new SimpleViewModel(setting, false, false));
        }
        return list;
    }
}
