/*
 * Shows a catalog as a page-curl view in landscape and as front and cover views in portrait,
 * switching visibility on each configuration change. Its arguments give the catalog id, title,
 * content file and preview path, plus flags that turn on product features. A page tap reported by
 * the curl view opens a product list for that page when the catalog has products there. A search
 * request opens a product search list, and picking a result in that list moves the curl view to
 * the chosen page. Both lists are added over content_frame on the back stack.
 */
package com.nordenia.stencil.lib.ui.catalogs;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.inject.Inject;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.catalogs.widget.BitmapProviderLandscape;
import com.nordenia.stencil.lib.ui.catalogs.widget.CurlView;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogListFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.ProductListSearchFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;

import java.io.File;

public class CatalogFragment extends BaseFragment {
    public static final String EXTRA_ACTION_BAR = "actionBar";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_FILE = "file";
    public static final String EXTRA_IMAGEPREVIEW = "preview";
    public static final String EXTRA_BOOKPRODUCT = "bookproduct";
    public static final String EXTRA_BOOKDYNAMIC = "bookdynamic";
    public static final String EXTRA_PRODUCTS_COUNT = "productscount";
    public static final String EXTRA_BOOKRESOURCES = "bookresources";
    public static final String EXTRA_DYNAMIC = "dynamic";
    public static final String EXTRA_SWITCH = "switch";

    private CurlView mCurlView;
    private FrameLayout front;
    private View cover;

    /**
     * Read from the EXTRA_NAME argument and used as the catalog key in product queries and in the
     * arguments for the child lists.
     */
    private String catalogId;
    private String title;
    /**
     * True when either the bookproduct or the bookdynamic argument is set; both listeners do
     * nothing unless it holds.
     */
    private boolean bookProducts;
    @Inject
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__activity_catalog_catalog,
                container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        title = getArguments().getString(EXTRA_TITLE);
        cover = view.findViewById(R.id.stencil__cover);
        catalogId = getArguments().getString(EXTRA_NAME);
        String pathPreview = getArguments().getString(EXTRA_IMAGEPREVIEW);
        bookProducts = getArguments().getBoolean(EXTRA_BOOKPRODUCT)
                || getArguments().getBoolean(EXTRA_BOOKDYNAMIC);

        // EXTRA_FILE must be present. Its ".ziplf" suffix is swapped for "_zip", so "a/cat.ziplf"
        // becomes "a/cat_zip", the path given to the bitmap provider.
        String contentPath = getArguments().getString(EXTRA_FILE).replace(
                ".ziplf", "_zip");

        front = (FrameLayout) view.findViewById(R.id.stencil__front);
        mCurlView = (CurlView) view.findViewById(R.id.stencil__curl);
        mCurlView.setBitmapProvider(new BitmapProviderLandscape(getResources(),
                contentPath));

        mCurlView.setSizeChangedObserver(new SizeChangedObserver());
        // The curl view starts at page 0. Later jumps come from loadCatalogPageListener.
        mCurlView.setCurrentIndex(0);
        mCurlView.setBackgroundColor(getResources().getColor(
                R.color.stencil__black90));
        mCurlView
                .setObtainProductCatalogListener(obtainDataCatalogListener);
        mCurlView
                .setObtainProductSearchCatalogListener(tabProductSearchCatalogListener);

        // Draws a rotated copy of the preview image
        File filePreview = new File(pathPreview);
        if (filePreview.exists()) {
            // A missing or undecodable preview is skipped with no error, because both the file
            // check and the null check guard the drawing.
            Bitmap bitmap = BitmapFactory.decodeFile(pathPreview);
            if (bitmap != null) {

            // The target swaps width and height because the image is turned a quarter turn.
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap.getHeight(),
                    bitmap.getWidth(), bitmap.getConfig());

            Canvas canvas = new Canvas(rotatedBitmap);

            canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                    Paint.FILTER_BITMAP_FLAG));

            Matrix matrix = new Matrix();
            // The image centre is moved to the origin, rotated 270 degrees, then moved to the
            // centre of the swapped bitmap. For a 400x300 image, (200,150) goes to the origin and
            // ends at (150,200) in the 300x400 target.
            matrix.postTranslate(-bitmap.getWidth() / 2,
                    -bitmap.getHeight() / 2);
            matrix.postRotate(270);
            matrix.postTranslate(bitmap.getHeight() / 2, bitmap.getWidth() / 2);

            canvas.setMatrix(matrix);
            canvas.drawBitmap(bitmap, 0, 0, null);
            // Only the decoded source is recycled here; the drawn copy stays allocated.
            bitmap.recycle();
            }
        }

        // Applies the starting orientation. It must run after front, cover and mCurlView are
        // looked up, because switchOrientation uses all three.
        onConfigurationChanged(getResources().getConfiguration());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwards the fragment's pause and resume to the curl view so it can stop and restart its
        // own drawing.
        mCurlView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mCurlView.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switchOrientation(newConfig.orientation);
    }

    private void switchOrientation(int orient) {
        // Any orientation other than landscape, including undefined, takes the portrait branch.
        if (orient == Configuration.ORIENTATION_LANDSCAPE) {
            front.setVisibility(View.GONE);
            cover.setVisibility(View.GONE);
            mCurlView.setVisibility(View.VISIBLE);
        } else {
            front.setVisibility(View.VISIBLE);
            cover.setVisibility(View.VISIBLE);
            mCurlView.setVisibility(View.GONE);
        }
    }

    ObtainProductCatalogListener obtainDataCatalogListener = new ObtainProductCatalogListener() {
        @Override
        public void loadProductCatalog(int pageIndex) {
            // Nothing opens for catalogs without products, even when the curl view reports a page.
            if (bookProducts) {

                DynamicCatalogListFragment catalogListFragment = new DynamicCatalogListFragment();
                boolean containsProducInCatalog = containsProductInCatalog(catalogId, pageIndex);

                // A list opens only when the tapped page or its paired page has at least one
                // product row.
                if(containsProducInCatalog) {

                    Bundle args = new Bundle();
                    args.putString(CatalogTopBarFragment.EXTRA_CATALOG_ID, catalogId);
                    args.putInt(CatalogTopBarFragment.EXTRA_CATALOG_PAGE, pageIndex);

                    catalogListFragment.setArguments(args);

                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager
                            .beginTransaction();
                    // Added, not replaced, so the curl view stays underneath, and the back-stack
                    // entry lets Back close only the list.
                    fragmentTransaction.add(R.id.content_frame, catalogListFragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    fragmentTransaction.commit();
                }

            }
        }
    };

    /**
     * Given to the search list so that a chosen result moves the curl view to that page index.
     */
    Gallery.LoadCatalogPageListener loadCatalogPageListener = new Gallery.LoadCatalogPageListener() {

        @Override
        public void loadPageCatalog(int position) {
            mCurlView.setCurrentIndex(position);
        }
    };

    ProductListSearchFragment.TabProductSearchCatalogListener tabProductSearchCatalogListener = new ProductListSearchFragment.TabProductSearchCatalogListener() {

        @Override
        public void loadProductSearchCatalog() {
            if (bookProducts) {

                Bundle args = new Bundle();
                args.putString(CatalogTopBarFragment.EXTRA_CATALOG_ID, catalogId);
                // The search list gets the catalog id and title but no page, because it covers the
                // whole catalog.
                args.putString(CatalogTopBarFragment.EXTRA_CATALOG_TITLE,
                        title);

                ProductListSearchFragment productListSearchFragment = new ProductListSearchFragment();
                productListSearchFragment.setArguments(args);
                productListSearchFragment
                        .setCatalogPageListener(loadCatalogPageListener);
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager
                        .beginTransaction();
                fragmentTransaction.add(R.id.content_frame, productListSearchFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();

            }
        }
    };

    /**
     * CurlView SizeChange callback.
     */
    private class SizeChangedObserver implements CurlView.SizeChangedObserver {
        /**
         * Runs whenever the curl view's size changes. Margins are zero in both cases.
         */
        @Override
        public void onSizeChanged(int w, int h) {

            // Width greater than height selects mode 2, for example 1280x800; a square or tall
            // size such as 800x1280 selects mode 1.
            if (w > h) {
                mCurlView.setViewMode(2);
                mCurlView.setMargins(.0f, .0f, .0f, .0f);
            } else {
                mCurlView.setViewMode(1);
                mCurlView.setMargins(.0f, .0f, .0f, .0f);
            }

        }
    }

    /**
     * Implemented by obtainDataCatalogListener and passed to the curl view, which calls it with a
     * page index.
     */
    public interface ObtainProductCatalogListener {
        void loadProductCatalog(int pageIndex);
    }

    /**
     * Checks whether products exist on a page or on its paired page. It queries the product-price
     * URI for rows with this catalog id and either page number, and stops at the first row.
     */
    private boolean containsProductInCatalog(String catalogId, int catalogPage) {
        boolean containsProducts = false;
        StencilContentUri stencilContentUri = new StencilContentUri(context);
        String catalogPageSelection = "products.catalogId=? AND (products.catalogPage=? OR products.catalogPage=?)";
        int dualCatalogPage;

        // The page shown beside this one in two-page mode
        if(catalogPage % 2 == 0) {
            // Even pages pair with the next page and odd pages with the previous one, for example
            // 4 with 5 and 7 with 6.
            dualCatalogPage = catalogPage + 1;
        } else {
            dualCatalogPage = catalogPage -1;
        }

        final Cursor catalogCursor = context.getContentResolver().query(stencilContentUri.getProductPriceUri(),
                ProductsQuery.PROJECTION, catalogPageSelection, new String[]{catalogId, String.valueOf(catalogPage), String.valueOf(dualCatalogPage)}, null);

        // A null cursor or an empty result leaves the answer false, and the cursor is closed
        // before returning.
        while(catalogCursor != null && catalogCursor.moveToNext()) {
            containsProducts = true;
            break;
        }

        if(catalogCursor != null) {
            catalogCursor.close();
        }

        return containsProducts;
    }
}
