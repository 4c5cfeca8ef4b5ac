/*
 * Shows a frameless confirmation that closes itself DELAY milliseconds after its view is created.
 * The pending close is removed in onDestroyView, so it does not run once the view is gone.
 */
package com.nordenia.stencil.lib.ui.poll;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordenia.stencil.lib.R;

import roboguice.fragment.RoboDialogFragment;

public class SentPollDialogFragment extends RoboDialogFragment {

    
    /**
     * Milliseconds, the unit postDelayed uses.
     */
    private final int DELAY = 1500;

    /**
     * Bound to the looper of the thread that creates the fragment, so the close runs on that
     * thread.
     */
    private Handler mHandlerDialog = new Handler();
    private Runnable mRunnableDialog = new Runnable() {
        @Override
        public void run() {
        	
        	// the app may be in the background by now, its state saved
        	dismissAllowingStateLoss();
           
        }
    };

    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__dialogfragment_poll_sent, container, false);
    }

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        mHandlerDialog.postDelayed(mRunnableDialog, DELAY);
    }
	
	
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    
	    // Pairs with the post in onViewCreated; without it the close could run after the view was
	    // torn down.
	    mHandlerDialog.removeCallbacks(mRunnableDialog);
	}
}
