/*
 * Frameless dialog that lists rows from a caller-supplied adapter. Tapping a row reports its
 * position to the listener and closes the dialog. Every dismissal then calls notifyDismiss, so
 * after a selection the listener receives notifyStateSelection first and notifyDismiss second. The
 * adapter and listener are held as plain fields set through newInstance or the setter rather than
 * as arguments.
 */
package com.nordenia.networkbuilder.ui.cashcarry;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseDialogFragment;

public class StateSelectionDialogFragment extends BaseDialogFragment implements
        AdapterView.OnItemClickListener {
    private ListView mListViewStates;
    private DialogInterface.OnClickListener mListener;

    private ListAdapter mAdapterStates;
    private OnStateSelectedListener onStateSelectedListener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME removes the standard dialog frame so only the inflated layout shows.
        setStyle(STYLE_NO_FRAME, 0);
    }

    /**
     * The adapter and listener are assigned straight to the new instance, and the listener must be
     * non-null before a tap or a dismissal.
     */
    public static StateSelectionDialogFragment newInstance(ListAdapter adapter, OnStateSelectedListener onStateSelectedListener) {
        StateSelectionDialogFragment dialog = new StateSelectionDialogFragment();
        dialog.mAdapterStates = adapter;
        dialog.onStateSelectedListener = onStateSelectedListener;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.stencil__dialogfragment_states, container,
                false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListViewStates = (ListView) view.findViewById(R.id.lv_states);
        mListViewStates.setAdapter(mAdapterStates);
        mListViewStates.setOnItemClickListener(this);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is reported before dismiss() runs, which in turn triggers notifyDismiss.
        onStateSelectedListener.notifyStateSelection(position);
        dismiss();
    }

    public void setOnStateSelectedListener(OnStateSelectedListener onStateSelectedListener) {
        this.onStateSelectedListener = onStateSelectedListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, whether it follows a selection or not.
        onStateSelectedListener.notifyDismiss();
    }

    public interface OnStateSelectedListener {
        public void notifyStateSelection(int position);

        public void notifyDismiss();
    }

}
