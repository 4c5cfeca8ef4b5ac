/*
 * Assigns small integer ids to customer-type names and turns those ids into drawables, and fills
 * containers with one view per buyer type taken from a pipe-separated string. Ids are given out on
 * first sight in a static table, and that table's text form is saved through Utils. The string
 * lookups register the name first, then parse the saved text back to find its id before choosing a
 * drawable. Both fill methods clear the container and then add one child per segment longer than
 * one character.
 */
package com.nordenia.stencil.lib.core.catalogs.entity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.catalogs.widget.BuyerTypeView;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.Utils;

import java.io.IOException;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParserException;

public class CustomerTypes {
	
	/**
	 * Maps each type name to its id; ids start at 1 and grow by one per new name, so the next id
	 * is always size()+1.
	 */
	private static final Hashtable<String, Integer> CUSTOMER_TYPES = new Hashtable<String, Integer>();
	/**
	 * Holds the first character of each registered name, keyed by the same id as the name.
	 */
	private static final Hashtable<Integer, String> CUSTOMER_CHARS = new Hashtable<Integer, String>();
	
	private CustomerTypes(){}

	private static void addCustomerType(Context context, String pType){
		// Empty and one-character names are never registered, and pType must be non-null because
		// length() is called on it. Example: with two names already stored, "Private" gets id 3
		// and the character "P".
		if(!CUSTOMER_TYPES.containsKey(pType) && pType.length()>1){
			Integer currentId = CUSTOMER_TYPES.size()+1;
			CUSTOMER_TYPES.put(pType, currentId);
			CUSTOMER_CHARS.put(currentId, pType.substring(0,1));
			// Saves the Hashtable.toString form, such as "{Retail=1, Wholesale=2}", which the
			// string lookups below parse back.
			Utils.setCustomerTypes(context, CUSTOMER_TYPES.toString());
		}
	}
	
	/**
	 * Ids 1 to 10 each have their own resource; any other value, including the -1 of a failed
	 * lookup, falls through to type_0.
	 */
	public static int getResourceIdForCustomerType(int customerType){
		int resource = 0;
		switch (customerType) {
		case 1:
			resource = R.drawable.check_product_client_type_1;
			break;
		case 2:
			resource = R.drawable.check_product_client_type_2;
			break;
		case 3:
			resource = R.drawable.check_product_client_type_3;
			break;
		case 4:
			resource = R.drawable.check_product_client_type_4;
			break;
		case 5:
			resource = R.drawable.check_product_client_type_5;
			break;
		case 6:
			resource = R.drawable.check_product_client_type_6;
			break;
		case 7:
			resource = R.drawable.check_product_client_type_7;
			break;
		case 8:
			resource = R.drawable.check_product_client_type_8;
			break;
		case 9:
			resource = R.drawable.check_product_client_type_9;
			break;
		case 10:
			resource = R.drawable.check_product_client_type_10;
			break;
		default:
			resource = R.drawable.check_product_client_type_0;
			break;
		}
		return resource;
	}
	
	/**
	 * Covers ids 0 to 9 with no default, so any other id, including 10 or -1, returns null.
	 */
	public static Drawable getDrawableIdForCustomerType(Context context, int customerType){
		Drawable resource = null;
		switch (customerType) {
		case 1:
			resource = context.getResources().getDrawable(R.drawable.check_product_client_1);
			break;
		case 2:
			resource = context.getResources().getDrawable(R.drawable.check_product_client_2);
			break;
		case 3:
			resource = context.getResources().getDrawable(R.drawable.check_product_client_3);
			break;
		case 4:
			resource = context.getResources().getDrawable(R.drawable.check_product_client_4);
			break;
		case 5:
			resource = context.getResources().getDrawable(R.drawable.check_product_client_5);
			break;
		case 6:
			resource = context.getResources().getDrawable(R.drawable.check_product_client_6);
			break;
		case 7:
			resource = context.getResources().getDrawable(R.drawable.check_product_client_7);
			break;
		case 8:
			resource = context.getResources().getDrawable(R.drawable.check_product_client_8);
			break;
		case 9:
			resource = context.getResources().getDrawable(R.drawable.check_product_client_9);
			break;
		case 0:
			resource = context.getResources().getDrawable(R.drawable.check_product_client_0);
			break;
		}
		return resource;
	}
	
	/**
	 * Ids 1 to 9 each have their own selector; anything else, including 10 and -1, gets the type_0
	 * selector.
	 */
	public static Drawable getDrawableForCustomerType(Context context, int customerType){
		Drawable drawable = null;
		switch (customerType) {
				case 1:
					drawable = context.getResources().getDrawable(R.drawable.selector_product_client_type_1);
					break;
				case 2:
					drawable = context.getResources().getDrawable(R.drawable.selector_product_client_type_2);
					break;
				case 3:
					drawable = context.getResources().getDrawable(R.drawable.selector_product_client_type_3);
					break;
				case 4:
					drawable = context.getResources().getDrawable(R.drawable.selector_product_client_type_4);
					break;
				case 5:
					drawable = context.getResources().getDrawable(R.drawable.selector_product_client_type_5);
					break;
				case 6:
					drawable = context.getResources().getDrawable(R.drawable.selector_product_client_type_6);
					break;
				case 7:
					drawable = context.getResources().getDrawable(R.drawable.selector_product_client_type_7);
					break;
				case 8:
					drawable = context.getResources().getDrawable(R.drawable.selector_product_client_type_8);
					break;
				case 9:
					drawable = context.getResources().getDrawable(R.drawable.selector_product_client_type_9);
					break;
				default:
					drawable = context.getResources().getDrawable(R.drawable.selector_product_client_type_0);
					break;
				}
		return drawable;
	}

	public static int getResourceIdForCustomerType(Context context, String pType){
		
		addCustomerType(context, pType);
		
		// Removes the braces and splits on commas; every entry after the first keeps a leading
		// space, which is why the key is trimmed. Example: " Wholesale=2" gives key "Wholesale"
		// and id 2, so the type_2 resource is returned.
		String[] customerTypes = Utils.getCustomerTypes(context).replace("{", "").replace("}", "").split(",");
		// Stays -1 when the name is absent, for example a one-character name that was never
		// registered, so the default resource is chosen.
		int id = -1;
		for (int i = 0; i<customerTypes.length; i++){
			String values[] = customerTypes[i].split("=");
			if(values[0].trim().equals(pType)){
				id = Integer.parseInt(values[1]);
				break;
			}
		}
		return getResourceIdForCustomerType(id);
	}
	
	public static Drawable getDrawableForCustomerType(Context context, String pType){
		
		addCustomerType(context, pType);
		
		// Uses the same parse as the resource-id lookup; if the name is not found, id stays -1 and
		// the type_0 selector is returned.
		String[] customerTypes = Utils.getCustomerTypes(context).replace("{", "").replace("}", "").split(",");
		int id = -1;
		for (int i = 0; i<customerTypes.length; i++){
			String values[] = customerTypes[i].split("=");
			if(values[0].trim().equals(pType)){
				id = Integer.parseInt(values[1]);
				break;
			}
		}
		return getDrawableForCustomerType(context, id);
	}
	

	public static void fillBuyerTypeLinearlayout(LinearLayout container, String discriminator){
		container.removeAllViews();
		if (discriminator != null){
			// The character class matches a literal '|'. For example, "A|Retail||Shop" adds two
			// views, and a null discriminator leaves the container empty.
			String[] discList = discriminator.split("[|]");
			for (String d : discList){
				if (d.length()>1){
					BuyerTypeView btView = new BuyerTypeView(container.getContext());
					btView.setBuyerType(d);
					container.addView(btView);
				}
			}	
		}
	}
	



	public static void fillBuyerTypeLinearlayout(Context context,RadioGroup container, String discriminator){
		container.removeAllViews();
		if (discriminator != null){
			String[] discList = discriminator.split("[|]");
			// Counts only the buttons actually added, starting at 1, and serves as both the view
			// id and the icon id. The icon therefore follows the button's position rather than the
			// type's registered id, and a tenth button gets a null icon.
			int index = 1;
			RadioGroup.LayoutParams params_rb = new RadioGroup.LayoutParams(
					RadioGroup.LayoutParams.MATCH_PARENT,  RadioGroup.LayoutParams.WRAP_CONTENT);
			// One params object with pixel margins is shared by every button.
			params_rb.setMargins(10, 10, 0, 10);
			for (String d : discList){
				if (d.length()>1){
					RadioButton rb = new RadioButton(container.getContext());
					// A button is checked only when the split yields a single element. "Retail|"
					// qualifies because trailing empty strings are dropped, while "A|Retail" gives
					// two elements, so nothing is checked.
					if(discList.length==1){
						rb.setChecked(true);
					}
					rb.setId(index);
					
					rb.setButtonDrawable(getDrawableIdForCustomerType(context, index));
					
					rb.setText(context.getResources().getString(R.string.stencil__catalog_buyer_type,d));
					rb.setTag(d);
					XmlResourceParser colors;
					try {
						// The colour selector is parsed again for each button; if parsing fails,
						// the button keeps its default text colour and is still added.
						colors = context.getResources().getXml(R.color.rbtn_textcolor_selector);
						ColorStateList csl = ColorStateList.createFromXml(context.getResources(), colors);
						rb.setTextColor(csl);
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// getDimension returns pixels, and the cast truncates them; the value is used
					// only as left padding.
					float paddingPixel= context.getResources().getDimension(R.dimen.stencil__paddin_radio_button);
					int paddingDp = (int)paddingPixel;
					rb.setPadding(paddingDp, 0, 0, 0);
					container.addView(rb,params_rb);
					index++;
				}
			}	
		}
	}

}
