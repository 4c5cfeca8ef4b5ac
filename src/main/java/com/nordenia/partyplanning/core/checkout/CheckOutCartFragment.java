/*
 * Runs a multi-step checkout inside one host fragment. A progress bar shows the current step, and
 * a child step fragment is swapped into a frame each time the step changes. The action bar's right
 * button validates the current child and advances; the left button steps back or closes the
 * checkout. Cart JSON is stored in the navigation manager before each move, and setFragment hands
 * it to the next child and saves it by cart id. A child that asks for address validation on an
 * editable order waits for a "PPVerifyAddress" reply before advancing.
 */
package com.nordenia.partyplanning.core.checkout;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.responses.VerifyAddressesResponse;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.widget.ProgressView;

public class CheckOutCartFragment extends BaseFragment implements TaskListener {
    /**
     * One-based index of the current step. The child shown is the navigation manager's entry at
     * this value minus one, while the progress view takes the value as is.
     */
    private int mCurrentPosition = 1;
    private ProgressView mCheckOutProgress;
    private CheckOutPojo mDataCart;
    public static final String EXTRA_DATA = "extraData";
    public static final String EXTRA_BAR = "extraBar";
    public static final String EXTRA_FROM_CATALOG = "extraFromCatalog";
    /**
     * Action bar visibility read from EXTRA_BAR and restored in onPause; it stays false when the
     * argument is absent.
     */
    private boolean showActionBar = false;
    /**
     * Set once Next reaches the step the manager reports as last. While it is set, Next no longer
     * increments the position; OnBackStack clears it.
     */
    private boolean isLastFragment = false;
    private CheckOutNavigationManager mCheckOutNavigationManager;
    private CartUtils mCartUtils;
    private BaseFragmentCheckOut currentFragment = null;
    private boolean isFromCatalog = true;

    public static CheckOutCartFragment newInstance(Bundle args) {
        CheckOutCartFragment fragment = new CheckOutCartFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__fragment_check_out_cart, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCheckOutProgress = (ProgressView) view.findViewById(R.id.check_out_progress);
        mCheckOutProgress.setProgress(mCurrentPosition);

        if (getArguments().containsKey(EXTRA_BAR)) {
            showActionBar = getArguments().getBoolean(EXTRA_BAR);
        }
        mCartUtils = new CartUtils(getActivity());

        OnClickListener onClickRight = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The child runs its own validation and reports the outcome through the
                // isValidInfo, needAddressValidation and isEditableOrder flags read below.
                if (currentFragment != null) {
                    currentFragment.validateInfo();
                    if (currentFragment.isValidInfo) {
                        if (currentFragment.needAddressValidation && currentFragment.isEditableOrder) {
                            // Advancing waits here; processAddressVerification repeats the same
                            // advance steps when the reply arrives.
                            verifiyAddress();
                        } else {
                            // Example: at step 1, a valid Next moves to 2. If the manager reports
                            // 2 as last, the right button becomes Finish and child index 1 is
                            // loaded. On the last step, a further valid Next only stores the
                            // child's JSON.
                            if (!isLastFragment)
                                mCurrentPosition += 1;
                            // Stored before setProgress so that setFragment passes the latest data
                            // to the next child.
                            mCheckOutNavigationManager.setJsonData(currentFragment.getJsonData());
                            if (mCheckOutNavigationManager.isLastFragment(mCurrentPosition)
                                    && !isLastFragment) {
                                isLastFragment = true;
                                setNextMenu(isLastFragment);
                                setProgress();
                            } else if (!isLastFragment) {
                                setBackMenu();
                                setNextMenu(isLastFragment);
                                setProgress();
                            }
                        }
                    }
                }
            }
        };

        OnClickListener onClickLeft = new OnClickListener() {

            @Override
            public void onClick(View v) {
                OnBackStack();
            }
        };
        // The right button starts as Next and the left as Cancel; setNextMenu and setBackMenu
        // later relabel these same buttons by id.
        ActionBarCustomizationUtil.makeActionBar("", this.getString(R.string.stencil__next), 0, onClickRight,
                this.getString(R.string.stencil__cancel), 0, onClickLeft, getActivity());
    }

    /**
     * Goes back one step, or closes the checkout on step 1. The stored JSON is replaced only by
     * non-empty child data. The right button is reset to Next, because a step before the current
     * one cannot be the last.
     */
    public void OnBackStack() {
        this.isLastFragment = false;
        if (mCurrentPosition > 1) {
            if (currentFragment != null) {
                String d = currentFragment.getJsonData();
                if (!d.isEmpty())
                    mCheckOutNavigationManager.setJsonData(d);
            }
            mCurrentPosition = mCurrentPosition - 1;
            setBackMenu();
            setProgress();
            setNextMenu(false);
        } else {
            // On step 1, the action bar is hidden and the back stack popped, which removes this
            // fragment when the FragmentManager variant of viewCheckOutCart added it.
            showActionBar(false);
            if (getFragmentManager() != null)
                getFragmentManager().popBackStack();
        }
    }

    /**
     * Builds arguments for the child at the current step and replaces the frame's child. Present
     * JSON is parsed for its cart id and written back through CartUtils under that id. The child
     * must be a BaseFragmentCheckOut, because the Next and Back handlers use it as
     * currentFragment.
     */
    private void setFragment() {
        Bundle b = new Bundle();
        Fragment fragment = mCheckOutNavigationManager.getFragmentPosition(mCurrentPosition - 1);

        String jsonData = mCheckOutNavigationManager.getJsonData();
        b.putString(EXTRA_DATA, jsonData);

        if (jsonData != null) {
            mDataCart = gson.fromJson(jsonData, CheckOutPojo.class);
            mCartUtils.updateExtraData(mDataCart.cartId, jsonData);
        }

        b.putBoolean(EXTRA_FROM_CATALOG, isFromCatalog);

        currentFragment = (BaseFragmentCheckOut) fragment;
        fragment.setArguments(b);
        getFragmentManager().beginTransaction().replace(R.id.stencil_frame_check_out, fragment)
                .commit();
    }

    @SuppressWarnings("deprecation")
    private void setBackMenu() {
        ActionBar actionBar = getActivity().getActionBar();
        if (null != actionBar) {
            View actionBarView = actionBar.getCustomView();
            if (null != actionBarView) {
                Button btn = (Button) actionBarView.findViewById(R.id.actionbar_left);
                if (mCurrentPosition > 1) {
                    btn.setText(getString(R.string.stencil__back));
                } else {
                    btn.setText(this.getString(R.string.stencil__cancel));
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void setNextMenu(boolean isLast) {
        ActionBar actionBar = getActivity().getActionBar();
        if (null != actionBar) {
            View actionBarView = actionBar.getCustomView();
            if (null != actionBarView) {
                Button btn = (Button) actionBarView.findViewById(R.id.actionbar_right);
                if (isLast) {
                    btn.setText(getString(R.string.stencil__finish));
                } else {
                    btn.setText(this.getString(R.string.stencil__next));
                }
            }
        }
    }

    /**
     * Redraws the bar for the new position, then loads that step's child, so every position change
     * passes through here to keep bar and frame matched.
     */
    private void setProgress() {
        mCheckOutProgress.setProgress(mCurrentPosition);
        mCheckOutProgress.invalidate();
        setFragment();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The manager needs the activity, so it is created here. The first child loads only after
        // the initial JSON has been handed to it.
        mCheckOutNavigationManager = new CheckOutNavigationManager(getActivity());
        mCheckOutNavigationManager.setJsonData(getArguments().getString(EXTRA_DATA));
        isFromCatalog = getArguments().getBoolean(EXTRA_FROM_CATALOG, true);

        setFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        showActionBar(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        showActionBar(showActionBar);
    }

    /**
     * Uses the activity's own addFragment for Gallery or BaseFragmentActivity; for any other
     * activity nothing is shown.
     */
    public static void viewCheckOutCart(Activity activity, Bundle extraData) {
        CheckOutCartFragment checkOutCartFragment = newInstance(extraData);
        if (activity instanceof Gallery) {
            ((Gallery) activity).addFragment(checkOutCartFragment);
        } else if (activity instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) activity).addFragment(checkOutCartFragment);
        }
    }

    public static void viewCheckOutCart(FragmentManager fm, Bundle extraData) {
        CheckOutCartFragment checkOutCartFragment = newInstance(extraData);
        // Adds the fragment to content_frame under the tag "CheckOut" and onto the back stack, so
        // popping the stack closes the checkout.
        FragmentTransaction ft = fm.beginTransaction().setCustomAnimations(R.anim.slide_left_in,
                R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out);
        ft.add(R.id.content_frame, checkOutCartFragment, "CheckOut").addToBackStack(null).commit();
    }

    private void verifiyAddress() {
        // Parses into a local cart used only to build the address request, leaving the mDataCart
        // field unchanged.
        CheckOutPojo mDataCart = gson.fromJson(currentFragment.getJsonData(), CheckOutPojo.class);
        MessengerTask.execute(getActivity(), this, JsonExtraData.getJsonAddress(mDataCart),
                "PPVerifyAddress");
    }

    @Override
    public void onDialogShow(DialogFragment dialog) {
        showDialogOnTop(dialog);
    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {
        dismissDialogOnTop(dialog);
    }

    @Override
    public void onResponse(String messageType, String msg) {
        if ("PPVerifyAddress".equals(messageType)) {
            processAddressVerification(gson.fromJson(msg, VerifyAddressesResponse.class));
        }
    }

    @Override
    public void onError(String messageType, Exception e) {
    }

    /**
     * A null reply keeps the step invalid with no message. When neither the shipping nor the
     * billing result is set, both addresses passed and the step advances as the Next handler does.
     * Otherwise the shipping message is shown if present, else the billing one, and the step stays
     * put.
     */
    private void processAddressVerification(VerifyAddressesResponse response) {
        if (response == null) {
            currentFragment.isValidInfo = false;
        } else if (response.Addresses.ShipAddress.Result == null
                && response.Addresses.BillAddress.Result == null) {
            currentFragment.isValidInfo = true;
            if (!isLastFragment)
                mCurrentPosition += 1;
            mCheckOutNavigationManager.setJsonData(currentFragment.getJsonData());
            if (mCheckOutNavigationManager.isLastFragment(mCurrentPosition) && !isLastFragment) {
                isLastFragment = true;
                setNextMenu(isLastFragment);
                setProgress();
            } else if (!isLastFragment) {
                setBackMenu();
                setNextMenu(isLastFragment);
                setProgress();
            }
        } else {
            String description;
            if (response.Addresses.ShipAddress.Result != null) {
                description = response.Addresses.ShipAddress.Result.Message;
            } else {
                description = response.Addresses.BillAddress.Result.Message;
            }
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1,
                    "Error", description, this.getString(android.R.string.ok),
                    null);
            showDialogOnTop(dialog);
            currentFragment.isValidInfo = false;
        }
    }
}
