/*
 * Shows a catalog title bar with a back button, reading its catalog id, page, title and flags from
 * the fragment arguments. Pressing back removes the top back-stack entry at once and then also
 * sends a back press to the host activity. Clicks are handled by the fragment itself through a
 * single listener.
 */
package com.nordenia.stencil.lib.ui.catalogs;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;

public class CatalogTopBarFragment extends BaseFragment implements
        View.OnClickListener {
    public static final String EXTRA_CATALOG_ID = "catalogId";
    public static final String EXTRA_CATALOG_NAME = "catalogTitle";
    public static final String EXTRA_CONTAINS_PRODUCTS = "bookProducts";
    public static final String EXTRA_CONTAINS_RESOURCES = "hasResources";
    public static final String EXTRA_CATALOG_PAGE = "catalogPage";
	/**
	 * Holds the same key as EXTRA_CATALOG_NAME, so either constant reads and writes the same
	 * argument.
	 */
	public static final String EXTRA_CATALOG_TITLE = "catalogTitle";


	private TextView labCatalogTitle;
    private ImageButton mBtnBack;
    private String catalogId;
    private boolean hasResources;
    private boolean bookProducts;
    private int catalogPage;
    private String catalogTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__activity_catalog_tap_bar,
                container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();

        // Without arguments every field keeps its default, so the title shown is null.
        if (args != null) {
            catalogId = args.getString(EXTRA_CATALOG_ID);
            hasResources =  args.getBoolean(EXTRA_CONTAINS_RESOURCES);
            bookProducts = args.getBoolean(EXTRA_CONTAINS_PRODUCTS);
            catalogPage = args.getInt(EXTRA_CATALOG_PAGE);
            catalogTitle = args.getString(EXTRA_CATALOG_TITLE);
        }

        labCatalogTitle = (TextView) view
                .findViewById(R.id.stencil__dynamic_title);

        labCatalogTitle.setText(catalogTitle);

        mBtnBack = (ImageButton) view.findViewById(R.id.btn_back);
        mBtnBack.setOnClickListener(this);

    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

    }

    @Override
    public void onClick(View v) {

        // A click from this layout id only pops the back stack; the activity gets no back press.
        if (v.getId() == R.id.stencil__dynamiccatalog_layout) {

            closeFragment();

        } else if (v.getId() == R.id.btn_back) {

            closeFragment();
            // Runs after the immediate pop, so the activity handles back with that entry already
            // gone.
            getActivity().onBackPressed();

        }

    }

    private void closeFragment() {

        // Uses the activity's support manager, so the pop affects the activity-level back stack,
        // where the catalog lists were added.
        FragmentManager fm = getActivity().getSupportFragmentManager();

        // Now pop off the top of the back stack
        fm.popBackStackImmediate();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
