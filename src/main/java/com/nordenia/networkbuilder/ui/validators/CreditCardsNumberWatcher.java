/*
 * Tints four card brand images as the user types a card number. The constructor finds the Visa,
 * Amex, Mastercard and Discover images in the given view and dims each one with a grey multiply
 * filter. afterTextChanged then lightens the image of the brand whose number is valid, and dims
 * all four when no brand matches. Of the three TextWatcher callbacks, only afterTextChanged does
 * any work.
 */
package com.nordenia.networkbuilder.ui.validators;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;

/**
 * A listener for editing the credit card number, it changes the images of the
 * credit card.
 */
public class CreditCardsNumberWatcher implements TextWatcher {

	/** The view. */
	private View view;

	/** The image visa. */
	private ImageView imageVisa;

	/** The image amex. */
	private ImageView imageAmex;

	/** The image master. */
	private ImageView imageMaster;

	/** The image discover. */
	private ImageView imageDiscover;

	/**
	 * Creates the credit cards number watcher.
	 * 
	 * @param cardsView
	 *            The view holding the credit card images
	 */
	public CreditCardsNumberWatcher(View cardsView) {
		this.view = cardsView;
		// The view must contain all four image ids, because each lookup result is used at once
		// without a null check. Multiplying by rgb(123, 123, 123) keeps about 48% of each colour
		// channel (123/255), which gives the dimmed look.
		this.imageVisa = (ImageView) view
		    .findViewById(R.id.stencil__payment_image_visa);
		imageVisa.setColorFilter(Color.rgb(123, 123, 123),
		    android.graphics.PorterDuff.Mode.MULTIPLY);
		this.imageAmex = (ImageView) view
		    .findViewById(R.id.stencil__payment_image_amex);
		imageAmex.setColorFilter(Color.rgb(123, 123, 123),
		    android.graphics.PorterDuff.Mode.MULTIPLY);
		this.imageMaster = (ImageView) view
		    .findViewById(R.id.stencil__payment_image_mastercard);
		imageMaster.setColorFilter(Color.rgb(123, 123, 123),
		    android.graphics.PorterDuff.Mode.MULTIPLY);
		this.imageDiscover = (ImageView) view
		    .findViewById(R.id.stencil__payment_image_discover);
		imageDiscover.setColorFilter(Color.rgb(123, 123, 123),
		    android.graphics.PorterDuff.Mode.MULTIPLY);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	/**
	 * Depending on the number in the credit card number it change the color of
	 * the card graphic.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		String text = s.toString();
		// The whole edited text, untrimmed, must pass isValidCardNumber before any brand test
		// runs, so a partly typed number leaves every image grey.
		if(CreditCardUtils.isValidCardNumber(text)) {
			// The brand branches lighten one image and never dim the others, so an image lightened
			// for an earlier valid number stays light until the text turns invalid or matches no
			// brand.
			if (CreditCardUtils.isVisa(text)) {
				// Multiplying by rgb(230, 230, 230) keeps about 90% of each channel (230/255),
				// close to the image's own colours.
				imageVisa.setColorFilter(Color.rgb(230, 230, 230),
				    android.graphics.PorterDuff.Mode.MULTIPLY);
			} else if (CreditCardUtils.isMaster(text)) {
				imageMaster.setColorFilter(Color.rgb(230, 230, 230),
				    android.graphics.PorterDuff.Mode.MULTIPLY);
			} else if (CreditCardUtils.isAmex(text)) {
				imageAmex.setColorFilter(Color.rgb(230, 230, 230),
				    android.graphics.PorterDuff.Mode.MULTIPLY);
			} else if (CreditCardUtils.isDiscover(text)) {
				imageDiscover.setColorFilter(Color.rgb(230, 230, 230),
				    android.graphics.PorterDuff.Mode.MULTIPLY);
			} else {
				// A number that passes the validity check but matches none of the four brands dims
				// all four images.
				imageVisa.setColorFilter(Color.rgb(123, 123, 123),
				    android.graphics.PorterDuff.Mode.MULTIPLY);
				imageMaster.setColorFilter(Color.rgb(123, 123, 123),
				    android.graphics.PorterDuff.Mode.MULTIPLY);
				imageAmex.setColorFilter(Color.rgb(123, 123, 123),
				    android.graphics.PorterDuff.Mode.MULTIPLY);
				imageDiscover.setColorFilter(Color.rgb(123, 123, 123),
				    android.graphics.PorterDuff.Mode.MULTIPLY);
			}
		} else {
			// Any text that fails isValidCardNumber resets all four images to the dimmed grey.
			imageVisa.setColorFilter(Color.rgb(123, 123, 123),
			    android.graphics.PorterDuff.Mode.MULTIPLY);
			imageMaster.setColorFilter(Color.rgb(123, 123, 123),
			    android.graphics.PorterDuff.Mode.MULTIPLY);
			imageAmex.setColorFilter(Color.rgb(123, 123, 123),
			    android.graphics.PorterDuff.Mode.MULTIPLY);
			imageDiscover.setColorFilter(Color.rgb(123, 123, 123),
			    android.graphics.PorterDuff.Mode.MULTIPLY);
		}
	}
}
