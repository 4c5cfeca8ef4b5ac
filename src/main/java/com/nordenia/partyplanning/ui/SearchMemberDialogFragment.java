package com.nordenia.partyplanning.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.partyplanning.core.entity.Host;
import com.nordenia.partyplanning.core.entity.responses.SearchMemberResponse;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that shows a list of found members to pick from.
 */
public class SearchMemberDialogFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener {

    private List<Host> members = new ArrayList<>();
    public static String TAG = "SearchMemberDialogFragment";
    private ListView searchMemberList;

    /**
     * @param jsonResult list of members results according to their search.
     * @return new instance of SearchMemberDialogFragment.
     */
    public static SearchMemberDialogFragment newInstance(SearchMemberResponse jsonResult) {

        SearchMemberDialogFragment fragment = new SearchMemberDialogFragment();
        // Members is kept only in a field, not in the arguments Bundle, so a fragment the system
        // recreates starts with the empty default list. A null Members replaces that default with
        // null.
        fragment.members = jsonResult.Members;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // requestFeature must run before the dialog's content is set, which happens after
        // onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Touching outside does not close the dialog; only a pick or Back does.
        getDialog().setCanceledOnTouchOutside(false);

        View view = inflater.inflate(R.layout.cashcarry__dialogfragment_search_member, container, false);

        return view;
    }

    /**
     *
     * @param view main view.
     * @param savedInstanceState the saved state.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        searchMemberList = (ListView) view.findViewById(R.id.list_search_member);
        ListAdapter customAdapter = new ListAdapter(getActivity(), R.layout.cashcarry__item_search_member, members);
        searchMemberList.setAdapter(customAdapter);
        searchMemberList.setOnItemClickListener(this);
    }

    /**
     *
     * @param adapterView The AdapterView where the click happened.
     * @param view The view within the AdapterView that was clicked.
     * @param index The position of the view in the adapter.
     * @param l The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
        // Dismisses before calling back. The index is valid for members because the adapter was
        // built on that same list.
        dismiss();
        if (listener != null)
        listener.onItemSelected(members.get(index));
    }

    /**
     * Not saved with the fragment, so after recreation it is null until setListener is called
     * again. The null check in onItemClick then ignores the pick.
     */
    private OnItemSelectedListener listener;

    /**
     *
     * @return listener.
     */
    public OnItemSelectedListener getListener() {
        return listener;
    }

    /**
     *
     * @param listener The listener for the fragment.
     */
    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Communication between the parent fragment and the fragment used as popup.
     */
    public interface OnItemSelectedListener {

        /**
         * Event when a Host is selected.
         * @param myHost the selected Host.
         */
        void onItemSelected(Host myHost);
    }

    /**
     * This adapter shows each Host by its full name.
     */
    public class ListAdapter extends ArrayAdapter<Host> {

       public ListAdapter(final Context context, final int textViewResourceId,
                           final List<Host> objects) {

           super(context, textViewResourceId, objects);

        }


        /**
         * @param position Position of the item whose data we want within the adapter's data set.
         * @param convertView The old view to reuse, if possible. Note: You should check that this view is non-null and of an appropriate type before using.
         * @param parent The parent that this view will eventually be attached to
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(getContext());
                // Inflating with a null parent drops the layout_* attributes of the item layout's
                // root.
                v = vi.inflate(R.layout.cashcarry__item_search_member, null);
            }

            Host member = getItem(position);

            // A null entry leaves a recycled row showing its previous name.
            if (member != null) {

                TextView searchMemberName = (TextView) v.findViewById(R.id.saarch_member_name);

                // String concatenation turns a null first or last name into the text "null".
                final String nombre = member.FirstName + " " + member.LastName;
                searchMemberName.setText(nombre);
            }
            return v;
        }

    }
}
