/*
 * Shows the consumers from a member search response as a list of names in a dialog. Tapping a row
 * closes the dialog and passes that Consumer to the listener set with setListener. The list comes
 * only from newInstance, so a fragment made with the public constructor shows an empty list.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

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

import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.myorder.entity.SearchMemberResponse;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class SearchMemberDialogFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener {
    private ListView searchMemberList;
    private List<Consumer> consumers = new ArrayList<>();
    public static String TAG = SearchMemberDialogFragment.class.getSimpleName();
    private OnItemSelectedListener listener;

    public static SearchMemberDialogFragment newInstance(SearchMemberResponse jsonResult) {
        SearchMemberDialogFragment fragment = new SearchMemberDialogFragment();
        fragment.consumers = jsonResult.Consumers;
        return fragment;
    }

    public SearchMemberDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog's content is set, which is
        // why it is done here before the view is returned. Touching outside the dialog does not
        // close it.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        return inflater.inflate(R.layout.cashcarry__dialogfragment_search_member, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchMemberList = (ListView) view.findViewById(R.id.list_search_member);

        // The adapter wraps the same consumers list, so a clicked index maps straight to an entry
        // of consumers.
        ListAdapter customAdapter = new ListAdapter(getActivity(), R.layout.cashcarry__item_search_member, consumers);
        searchMemberList.setAdapter(customAdapter);

        searchMemberList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        // The dialog closes even when no listener is set, in which case the selection goes
        // nowhere.
        dismiss();
        if (listener != null) {
            listener.onItemSelected(consumers.get(index));
        }
    }

    public OnItemSelectedListener getListener() {
        return listener;
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnItemSelectedListener {
        void onItemSelected(Consumer consumer);
    }

    public class ListAdapter extends ArrayAdapter<Consumer> {


        public ListAdapter(Context context, int resource, List<Consumer> items) {
            super(context, resource, items);
        }

        /**
         * Reuses convertView when given and otherwise inflates the row layout without a parent.
         * Each row shows the consumer's first and last name separated by a space, and a null item
         * leaves the row's text as it was.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;

            if (v == null) {
                LayoutInflater vi;
                vi = LayoutInflater.from(getContext());
                v = vi.inflate(R.layout.cashcarry__item_search_member, null);

            }

            Consumer consumer = getItem(position);

            if (consumer != null) {
                TextView name = (TextView) v.findViewById(R.id.saarch_member_name);
                name.setText(consumer.FirstName + " " + consumer.LastName);
            }

            return v;

        }

    }
}
