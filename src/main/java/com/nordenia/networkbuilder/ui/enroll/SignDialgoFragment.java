/*
 * Shows a dialog where the user draws a signature, or sees a previously captured one passed in as
 * Base64, for one of two documents chosen by typeSing (1 selects the police one, any other value
 * the condition one). A single button switches between DONE, which becomes enabled once
 * DrawingView reports a stroke and then saves, and CLEAN, which returns to the drawing surface.
 * Saving hands a Base64 PNG to whichever listeners were set, stores a 470 by 230 copy in shared
 * preferences and dismisses the dialog. Pressing back instead reports the signature held on entry,
 * or null. Listeners must be set before the user saves or presses back.
 */
package com.nordenia.networkbuilder.ui.enroll;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.widget.DrawingView;

import java.io.ByteArrayOutputStream;

public class SignDialgoFragment extends DialogFragment implements View.OnClickListener{

    private DrawingView drawingView;
    private Button operationButton;
    private static final String DONE = "done";
    private static final String CLEAN = "clean";  
    private ImageView signatureImage;   
    private SignaturePoliceDialogListener listenerPolice;
    private SignatureConditionDialogListener listenerCondition;
    private String signaturePoliceBase64, signatureConditionBase64;
    private boolean isBack;
    private int typeSing;
    
    /**
     * DrawingView calls this once the user draws, enabling DONE so that an untouched surface
     * cannot be saved through the button.
     */
    private DrawingView.SignatureOnTouchListener signatureOnTouchListener = new DrawingView.SignatureOnTouchListener() {

		@Override
		public void enabledBuuton() {
			operationButton.setEnabled(true);
		}
    	
    };   
    
	public SignDialgoFragment() {
    }
	
	/**
	 * Pass null as the signature to open on the empty drawing surface. typeSing 1 stores the
	 * signature as the police one, and any other value stores it as the condition one.
	 */
	public static SignDialgoFragment newInstance(String signature, int typeSing){
		SignDialgoFragment signDialgoFragment = new SignDialgoFragment();
		Bundle args = new Bundle();
		args.putString("sign", signature);
		args.putInt("typeSing", typeSing);
		
		signDialgoFragment.setArguments(args);		
		
		return signDialgoFragment;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {       
        View view = inflater.inflate(R.layout.stencil_enroll_signature, container);
        
        
        return view;
    }
 
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {       
        super.onViewCreated(view, savedInstanceState);
        typeSing = getArguments().getInt("typeSing");
        if(typeSing == 1){
            signaturePoliceBase64 = getArguments().getString("sign");	
        }else{
        	signatureConditionBase64 = getArguments().getString("sign");
        }
       
        // On phones the activity is locked to landscape and the dialog fills the screen, giving a
        // wide drawing area, while tablets keep the default dialog size.
        final boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        
        if (isTablet == false){   
        	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	Window W = getDialog().getWindow();
        	W.setGravity(Gravity.FILL);
        	W.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        	W.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);        	
        }
		
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        
        // Touches outside the dialog do not cancel it, so a stray touch does not discard a
        // signature in progress.
        getDialog().setCanceledOnTouchOutside(false);
		
		signatureImage = (ImageView) view.findViewById(R.id.image_signature);

		drawingView = (DrawingView) view.findViewById(R.id.drawing_signature);
		drawingView.setListener(signatureOnTouchListener);
		operationButton = (Button) view.findViewById(R.id.button_enroll_signature_done);
		operationButton.setOnClickListener(this);
		
		isBack = false;
		
		//Si la firma ya esta hecha, la cargamos
		if(signaturePoliceBase64 == null && signatureConditionBase64 == null){
			
				// With no signature supplied, the button starts as a disabled DONE over the
				// drawing surface; otherwise the stored image is shown with an enabled CLEAN.
				operationButton.setText(getResources().getString(R.string.stencil__enroll_sign_done));
				operationButton.setTag(DONE);
				operationButton.setEnabled(false);			
				signatureImage.setVisibility(View.GONE);
				drawingView.setVisibility(View.VISIBLE);
			
		}else{
			drawingView.setVisibility(View.GONE);
			signatureImage.setVisibility(View.VISIBLE);
			operationButton.setText(getResources().getString(R.string.stencil__enroll_sign_clean));
			operationButton.setTag(CLEAN);	
	    	operationButton.setEnabled(true);
			
			reloadSignature();			
		}
			
    }
    

	@Override
	public void onResume() {
		super.onResume();
	    getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
	            
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// The key listener is called for both the key-down and key-up of one back press.
				// isBack makes the listeners hear about it once, while each back event dismisses
				// the dialog and is consumed.
				if (keyCode == KeyEvent.KEYCODE_BACK && !isBack) {	

					isBack = true;
					// Whichever listener is set receives the signature from the arguments, or null
					// when none was supplied. A stroke that was drawn but not saved is not
					// reported.
					if(listenerPolice != null){
						if(signaturePoliceBase64 == null){
							listenerPolice.onAcceptClick(null);	
						}else{
							listenerPolice.onAcceptClick(signaturePoliceBase64);
						}
					}
					
					if(listenerCondition != null){
						if(signatureConditionBase64 == null){
							listenerCondition.onAcceptClick(null);	
						}else{
							listenerCondition.onAcceptClick(signatureConditionBase64);
						}						
					}
				}
				
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dismiss();
						return true;
					}
		        return false;
		    }
		});
	}


	@Override
	public void onClick(View v) {
		if(v == operationButton){
			
			// CLEAN switches back to the drawing surface with DONE disabled. The stored Base64
			// fields are left as they were, so a back press afterwards still reports the earlier
			// signature.
			if(operationButton.getTag().equals(CLEAN)){
				signatureImage.setVisibility(View.GONE);
				drawingView.setVisibility(View.VISIBLE);
				operationButton.setText(getResources().getString(R.string.stencil__enroll_sign_done));
				operationButton.setEnabled(false);
				operationButton.setTag(DONE);
			}else{
				saveSignature();			
			}
		}	
	}
	
	/**
	 * For a given typeSing only one of the two fields is set, so the non-null one is decoded. This
	 * is called only from the branch where at least one of them is non-null.
	 */
	private void reloadSignature(){
			
		byte[] decodedString = null;			
		
		if(signaturePoliceBase64 != null){
			decodedString = Base64.decode(signaturePoliceBase64, Base64.DEFAULT);
		}else{
			decodedString = Base64.decode(signatureConditionBase64, Base64.DEFAULT);
		}
		
	    Bitmap bitmapDecode = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
	    
        signatureImage.setImageBitmap(bitmapDecode);
        
	}
	
    /*guarda la firma*/
    private void saveSignature() {
            
    	// The drawing cache gives a Bitmap of what is currently on the view. It must be encoded
    	// before the cache is disabled below, which releases it.
    	drawingView.setDrawingCacheEnabled(true);        
        Bitmap bitmap = drawingView.getDrawingCache();
        // A fixed 470 by 230 copy is made for storage, while the full-size bitmap goes to the
        // listeners.
        Bitmap bitmapScale = scaleBitmap(bitmap, 470, 230);
        
	    ByteArrayOutputStream stream = new ByteArrayOutputStream();
	    // PNG is lossless, so the quality value 70 has no effect, and NO_WRAP keeps the Base64
	    // output on one line.
	    bitmap.compress(Bitmap.CompressFormat.PNG, 70, stream);
	    byte[] signatureByte = stream.toByteArray();
	    String signatureBase64 = Base64.encodeToString(signatureByte, Base64.NO_WRAP);    
		         
        // If both listeners were set, both receive the same string.
        if(listenerPolice != null){       	
        	listenerPolice.onAcceptClick(signatureBase64);	       	
        }
         
        if(listenerCondition != null){
        	listenerCondition.onAcceptClick(signatureBase64);	
        }
        
        ByteArrayOutputStream streamScale = new ByteArrayOutputStream();
	    bitmapScale.compress(Bitmap.CompressFormat.PNG, 70, streamScale);
	    byte[] signatureByteScale = streamScale.toByteArray();
	    String signatureScaleBase64 = Base64.encodeToString(signatureByteScale, Base64.NO_WRAP);
			
        
		// The scaled copy is written synchronously with commit: to the police preferences for
		// typeSing 1 and to the condition preferences otherwise.
		if(typeSing == 1){
			getActivity().getSharedPreferences("singPolicies", 0).edit().putString("TO_SIGN_POLICE", signatureScaleBase64).commit();
		}  else {
			getActivity().getSharedPreferences("singCondition", 0).edit().putString("TO_SIGN_CONDITION", signatureScaleBase64).commit();
		}	
        
        drawingView.invalidate();
        drawingView.setDrawingCacheEnabled(false);
        
        dismiss();
    
    }    
	public interface SignaturePoliceDialogListener {
		void onAcceptClick(String signatureBase64);
	}
    
	public interface SignatureConditionDialogListener {
		void onAcceptClick(String signatureBase64);
	}
    
	public void setListenerPolice(SignaturePoliceDialogListener listener){
		this.listenerPolice = listener;
	}
	
	public void setListenerCondition(SignatureConditionDialogListener listener){
		this.listenerCondition = listener;
	}
	
	/**
	 * Stretches the source to exactly newWidth by newHeight from the top-left corner, without
	 * keeping the aspect ratio. For example, a 940 by 460 drawing gives a scale of 0.5 on both
	 * axes, while a 700 by 460 drawing gives about 0.67 across and 0.5 down. Bitmap filtering
	 * smooths the result when shrinking.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth,
			int newHeight) {
		Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight,
				Bitmap.Config.ARGB_8888);

		float scaleX = newWidth / (float) bitmapToScale.getWidth();
		float scaleY = newHeight / (float) bitmapToScale.getHeight();
		float pivotX = 0;
		float pivotY = 0;

		Matrix scaleMatrix = new Matrix();
		scaleMatrix.setScale(scaleX, scaleY, pivotX, pivotY);

		Canvas canvas = new Canvas(scaledBitmap);
		canvas.setMatrix(scaleMatrix);
		canvas.drawBitmap(bitmapToScale, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

		return scaledBitmap;
	}
}
