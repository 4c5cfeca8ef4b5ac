/*
 * Lists the current user's orders (carts) for one party and lets the user open, delete or close
 * out the party from them. onViewCreated reads the party id, name and status from the arguments,
 * draws a status-dependent action bar and loads the carts through getCart. getCart pulls each
 * cart's payment sum and items from the provider and keeps only carts that have items; the list is
 * then sorted and bound to OrderAdapter. A tap opens the cart's items, a long press asks to delete
 * the cart, and checkout starts PartyClosingActivity, whose result redraws the action bar through
 * the CLOSE_PARTY request code.
 */
package com.nordenia.partyplanning.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.partyplanning.ui.activities.PartyClosingActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.provider.StencilProvider;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.OrderItemFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.PartyQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Also acts as both item listeners of its own list, so taps and long presses share the isDelete
 * flag below.
 */
public class PartyCardsOrderFragment
    extends BaseFragment
    implements ListView.OnItemClickListener, ListView.OnItemLongClickListener {

    /**
     * Argument keys handed to OrderItemFragment when a cart is opened in onItemClick.
     */
    public static final String EXTRA_CART_ID = "cartId";
    public static final String EXTRA_CART_NAME = "cartName";
    public static final String EXTRA_CART_TOTAL = "total";
    public static final String EXTRA_CART_TOTAL_ITEMS = "totalItems";
    public static final String EXTRA_FROM_CATALOGS = "fromCatalogs";
    public static final String EXTRA_SYNCRONIZED = "sincronized";

    /**
     * Request code for PartyClosingActivity; onActivityResult reacts only to this value.
     */
    private static final int CLOSE_PARTY = 1;

    @Inject
    private MobileLibraryManager mobileLibraryManager;
    @Inject
    private Application application;
    @Inject
    private CommonsService commonModuleManager;
    @Inject
    private CatalogsService catalogsService;
    /**
     * Holds the list most recently loaded by getCart; notifyChange replaces it with a new list.
     */
    private List<Cart> carts;
    private OrderAdapter adapter;
    private String partyName;
    private long partyId;
    /**
     * Drives drawActionBar: 3 shows the closed-party buttons, 2 lets checkout close the party, 0
     * shows the unsynchronized message, and any other value shows the not-ready message.
     */
    private int partyStatus;
    @Inject
    private TTAHelper ttaService;
    /**
     * Set true by a long press and reset when the delete dialog is confirmed, refused or
     * cancelled. onItemLongClick returns false, so the list can still deliver a click after a long
     * press, and this flag stops that click from opening the cart.
     */
    private boolean isDelete = false;

    /**
     * Only onActivityResult sets this true. The field lives on the fragment rather than the view,
     * so a view rebuilt later (for example when coming back from the back stack) sees it and reads
     * the status again.
     */
    private boolean partyClosed = false;
    /**
     * Read from resources in onViewCreated and used by OrderAdapter to hide or show the total
     * block.
     */
    private boolean hidePriceCatalog;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.partyplannin__activity_view_listcardsorder, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read again each time the view is built, before the adapter is created, so every row uses
        // the same setting.
        hidePriceCatalog = getResources().getBoolean(R.bool.HIDE_PRICE);

        //Obtengo el id, el nombre y el estado de la fiesta
      	partyId = getArguments().getLong("Party_ID");
      	partyName = getArguments().getString("Party_Name");

      	// partyClosed starts false, so the first time the view is built the status comes from the
      	// arguments. After a reported closure, the stored status is re-read from the parties
      	// provider.
      	if(partyClosed) {
            partyStatus = getPartyStatus();
        } else {
            partyStatus = getArguments().getInt("Party_Status");
        }
      	
      	//Cargar el ActionBar personalizado
      	drawActionBar();
      	
		//Obtener todas las ordenes
		carts = getCart();
		
		// ordenar alfabeticamente la lista de ordenes
		Collections.sort(carts, new Comparator<Cart>(){
            // The query already orders by "name ASC", which is case-sensitive. This re-sort
            // ignores case, so "apple" comes before "Banana" instead of after it.
            public int compare(Cart lhs, Cart rhs) {
            	return lhs.name.compareToIgnoreCase(rhs.name);
			}
          });
		
        //Cargar el Adaptador
		adapter= new OrderAdapter(getActivity(),R.layout.stencil__activity_view_listorder_item, carts);
	    // The adapter holds the carts list object itself, and the same fragment answers both click
	    // and long-click events.
	    ListView cartList = (ListView)view.findViewById(R.id.partyplanning__listcart);
	    cartList.setAdapter(adapter);
	    cartList.setOnItemClickListener(this);
	    cartList.setOnItemLongClickListener(this);
    }

     @Override
     public void onResume() {
     	super.onResume();
     	
     	//Notifico el cambio al adaptador
     	adapter.notifyDataSetChanged();
     	
     	// Runs a full cart query just to count carts that still have items. If none are left, the
     	// status is forced to 2 and the bar redrawn, so checkout will go to closeParty. The
     	// adapter's list is not replaced here; notifyDataSetChanged above only re-binds rows,
     	// which re-queries item counts in getView.
     	if(getCart().size() == 0) {
     		partyStatus = 2;
     		drawActionBar();
     	}
     	
     }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only CLOSE_PARTY is handled. The status is recomputed only when the closing activity
        // returns RESULT_OK with its "partyClosed" extra.
        switch(requestCode) {
            case CLOSE_PARTY:
                //Si el host regresa correctamente de cerrar su fiesta
                if(resultCode == Activity.RESULT_OK) {
                    //Actualizo el estado de la fiesta usado para definir el actionbar.
                    partyClosed = data.getBooleanExtra("partyClosed", false);
                    // A closed party takes its status from the provider, which lets status 3
                    // switch the bar to the closed layout. Otherwise the status from the arguments
                    // is restored.
                    if(partyClosed) {
                        partyStatus = getPartyStatus();
                    } else {
                        partyStatus = getArguments().getInt("Party_Status");
                    }
                    //Y cargo el ActionBar correspondiente al nuevo estado
                    drawActionBar();

                }
               break;
        }
    }

    /**
     * Rebuilds the action bar from partyStatus and partyName. Every branch passes three labelled
     * buttons with listeners plus the activity, so call it again after either field changes.
     */
    private void drawActionBar() {
	
    	//Si es una fiesta cerrada
		if(partyStatus == 3) {	
			// Closed-party layout: the details button needs no connection check, and the second
			// button opens the closing screen in view mode instead of checkout.
			ActionBarCustomizationUtil.makeActionBar(
	    			partyName,
	    			partyStatus,
	    			getString(R.string.party_planning__details),
	    			0,
	    			new View.OnClickListener() {
	    				@Override
	    				public void onClick(View v) {
	        				//Cambio a la vista de detalle de fiesta ("Create party")
							CreatePartyFragment newPartyFragment = new CreatePartyFragment();
							Bundle extra = new Bundle();
		  					extra.putBoolean("fromParty", true);
		  					// The party id goes to CreatePartyFragment as a String, while
		  					// PartyClosingActivity receives it as a long.
		  					extra.putString("partyId", String.valueOf(partyId));
		  					newPartyFragment.setArguments(extra);
							FragmentManager fm = getActivity().getSupportFragmentManager();
							// Adding the replace to the back stack lets the back button in the
							// details screen return here through popBackStack.
							fm.beginTransaction()
								.setCustomAnimations(R.animator.slide_left_in, R.animator.slide_left_out,
										 R.animator.slide_right_in, R.animator.slide_right_out)
							  	.replace(R.id.content_frame, newPartyFragment)
							  	.addToBackStack(null)
							  	.commit();
	    				}
	    			},
	    			getString(R.string.party_planning__view),
	    			0,
	    			new View.OnClickListener() {
	    				@Override
	    				public void onClick(View v) {
	    					//Cambio a la vista de cierre de la fiesta ya cerrada
	                        Intent intent = new Intent(getActivity(),
	                                PartyClosingActivity.class);
	                        intent.putExtra("partyId", partyId);
	                        // The "partyClosed" flag opens the closing screen for a party that is
	                        // already closed; the result still comes back through CLOSE_PARTY.
	                        intent.putExtra("partyClosed", true);
	                        startActivityForResult(intent, CLOSE_PARTY);
	    				}
	    			},
	    			getString(R.string.party_planning__back),
	    			0,
	    			new View.OnClickListener() {
	    				@Override
	    				public void onClick(View v) {
	    					// Returns to the previous fragment rather than finishing the activity.
	    					getFragmentManager().popBackStack();
	    				}
	    			},
	    			getActivity());
		} else {
			//Cargar el ActionBar personalizado
	    	ActionBarCustomizationUtil.makeActionBar(
	    			partyName, 
	    			partyStatus,
	    			getString(R.string.party_planning__details),
	    			0,
	    			new View.OnClickListener() {
	    				@Override
	    				public void onClick(View v) {
	    					//Si tengo conexion, cargo la vista de detalle de la fiesta
	    					if(DeviceConnection.networkReachable()) {
	        				//Cambio a la vista de detalle de fiesta ("Create party")
							CreatePartyFragment newPartyFragment = new CreatePartyFragment();
							Bundle extra = new Bundle();
		  					extra.putBoolean("fromParty", true);
		  					extra.putString("partyId", String.valueOf(partyId));
		  					newPartyFragment.setArguments(extra);
							FragmentManager fm = getActivity().getSupportFragmentManager();
							fm.beginTransaction()
								.setCustomAnimations(R.animator.slide_left_in, R.animator.slide_left_out,
										 R.animator.slide_right_in, R.animator.slide_right_out)
							  	.replace(R.id.content_frame, newPartyFragment)
							  	.addToBackStack(null)
							  	.commit();
	    					} else {
	    			    		DialogFragment dialog = MyAlertDialogFragment.newInstance(PartyCardsOrderFragment.this, 0,
	            					null, getString(R.string.party_planning_closing_not_connection_dialog_message),
	            					getString(android.R.string.ok), null);
	    						showDialogOnTop(dialog);
	    					}
	    				}
	    			},
	    			getString(R.string.party_planning__checkout),
	    			0,
	    			new View.OnClickListener() {
	    				@Override
	    				public void onClick(View v) {
	    					//Si tengo conexion, intento cerrar la fiesta
	    					if(DeviceConnection.networkReachable()) {
	    						//Cierro la fiesta si esta en estado de fiesta 2(Sincronizada) 
	    						if(partyStatus==2) { 
	    							closeParty();
	    						}
	    						//Si el estado de la fiesta es 0, se debe mostrar el mensaje de fiesta sin sincronizar
	    						else if(partyStatus==0) {
	    							DialogFragment dialog=MyAlertDialogFragment.newInstance(
	    									PartyCardsOrderFragment.this, 0,
	    									null, getString(R.string.party_planning_closing_party_unsynchronized_dialog_message),
	    									getString(android.R.string.ok), null);
	    							showDialogOnTop(dialog);
	    						}
	    						//En otro estado, se debe mostrar mensaje de fiesta no lista para cerrar
	    						else {
	    							DialogFragment dialog=MyAlertDialogFragment.newInstance(PartyCardsOrderFragment.this, 0,
	    	    				    	        null, getString(R.string.party_planning_closing_not_ready_dialog_message), 
	    	    				    	        getString(android.R.string.ok), null);
	    	    				        showDialogOnTop(dialog);
	    						}
	    					} else {
	    						DialogFragment dialog = MyAlertDialogFragment.newInstance(PartyCardsOrderFragment.this, 0,
	            					null, getString(R.string.party_planning_closing_not_connection_dialog_message),
	            					getString(android.R.string.ok), null);
	    						showDialogOnTop(dialog);
	    					}
	    				}
	    			},
	    			getString(R.string.party_planning__back),
	    			0,
	    			new View.OnClickListener() {
	    				@Override
	    				public void onClick(View v) {
	    					getFragmentManager().popBackStack();
	    				}
	    			},
	    			getActivity());
		}
    }
   
    /**
     * Checks prerequisites before starting PartyClosingActivity: rewards must exist, and when the
     * donations resource flag is set, the donations catalog must hold at least one product. For
     * example, with rewards present, donations required and an empty catalog, the data-download
     * dialog is shown instead.
     */
    private void closeParty() {
    	//Valido la existencia de rewards
    	boolean hasRewards = commonModuleManager.hasRewards();
    	
    	//Valido que la aplicacion tenga donaciones para esta fiesta
	    boolean donationsRequired = getResources()
        	.getBoolean(R.bool.PP_DONATIONS_REQUIRED);
	    String donationsCatalogId = catalogsService.getDonationsCatalogId();
	    // The catalog is queried even when donations are not required; its result only matters
	    // when they are.
	    boolean hasDonations = containsProductInCatalog(donationsCatalogId);

    	// Equivalent to hasRewards && (!donationsRequired || hasDonations).
    	if(hasRewards && ((donationsRequired && hasDonations) || !donationsRequired)) {
	        //Cambio a la vista de cierre de fiesta, pasandole el id de la fiesta actual 
            //para saber cual debe cerrar
	        Intent intent = new Intent(getActivity(), PartyClosingActivity.class);
	        intent.putExtra("partyId", partyId);
	        // No "partyClosed" extra is sent here, so the closing screen opens for a party that is
	        // still open. onActivityResult later reads that screen's reply.
	        startActivityForResult(intent, CLOSE_PARTY);
    	} else { 
    		DialogFragment dialog = MyAlertDialogFragment.newInstance(PartyCardsOrderFragment.this, 0,
				null, getString(R.string.stencil__data_download), getString(android.R.string.ok), null);
				showDialogOnTop(dialog);
    	}
    }

    //Valido que exista al menos un producto en el catalogo indicado
    private boolean containsProductInCatalog(String catalogId) {
    	boolean containsProduct = false;

    	if(catalogId!=null) { 
    		StencilContentUri contentUri = new StencilContentUri(getActivity());  
	    	String where = "products.catalogId=?"; 
    		
    		Cursor verifyComponent =  getActivity().getContentResolver().query(contentUri.getProductPriceUri(),
    				ProductsQuery.PROJECTION, where, new String[]{catalogId}, null);
    	
    		// Reading just the first row decides the result; the remaining rows are never read.
    		if(verifyComponent != null && verifyComponent.moveToNext()) {
    			containsProduct = true;
    		}
    		
    		if(verifyComponent!=null) {
    			verifyComponent.close();
    		}
    	} 
    	
    	return containsProduct;
    }
    
    // Obtener el estado de la fiesta
    private int getPartyStatus() {
    	
    	int partyStatus = 0;
    	
    	StencilContentUri contentUri = new StencilContentUri(getActivity());  
    	String where = "party_id=?";
    	Cursor cursorParty =  getActivity().getContentResolver().query(contentUri.getPartiesUri(), 
    			PartyQuery.PROJECTION, where, new String[]{String.valueOf(partyId)} , null);
    	
    	while (cursorParty.moveToNext()) {
    		partyStatus = cursorParty.getInt(3);
		}

    	if(cursorParty!=null)
    		cursorParty.close();
    	
    	return partyStatus;
    }
    
    /**
     * Builds the carts bought by the current profile for this party whose is_host column is "0".
     * Each cart costs two more queries, one for its payment sum and one for its items, and carts
     * with no items are left out.
     */
    private List<Cart> getCart() {

    	// If the profile lookup throws LeapException, the buyer filter stays as this initial
    	// value, so only carts stored with that buyer value match.
    	String myUserId="";
    	
    	try {
			Profile myProfile = mobileLibraryManager.getProfileService().getCurrentProfile();
				myUserId = myProfile.subscriberId;
						
		} catch (LeapException e) {
			e.printStackTrace();
		}
    	

    	String where = "buyer=? AND party_id=? AND is_host=?";
    	ContentUriCarts contentUri = new ContentUriCarts(getActivity());
    	List<Cart> carts = new ArrayList<Cart>();
    	Cursor cursor =  
    			contentUri.query(
    					CartsQuery.PROJECTION, 
    					where, 
    					new String[]{myUserId,String.valueOf(partyId), "0"},
    					"name ASC");

    	while (cursor.moveToNext()) { 
				Cart cart = new Cart(); 

    			// Column indexes follow the order of CartsQuery.PROJECTION; changing that
    			// projection means updating every index here.
    			cart.id = cursor.getLong(1); 
    			cart.name = cursor.getString(3); 
    			cart.type = cursor.getString(6);
    			cart.total = cursor.getString(4);
    			cart.syncronized = cursor.getInt(7);
    			cart.credit = cursor.getString(8);
    			cart.extraData = cursor.getString(9);
    			cart.pendingPayment = getPayments(cart.id);
    			cart.items = getItems(cart.id); 
    			//Solo agrego las ordenes que tienen items
    			if(cart.items.size() > 0){
    				carts.add(cart); 
    			}
    		} 
    	if(cursor != null) cursor.close();
    	     	
        return carts;
    }
    
    /**
     * Sums every payment row of one cart by running raw SQL on the database behind the
     * StencilProvider found under the PROVIDER_AUTORITY authority. For example, payments of 10.5
     * and 4.5 give 15.0.
     */
    private double getPayments(long cartId) {
		ContentProviderClient client = getActivity().getContentResolver()
				.acquireContentProviderClient(getString(R.string.PROVIDER_AUTORITY));
		StencilProvider amount=(StencilProvider) client.getLocalContentProvider();
		SQLiteDatabase dbHandle = amount.getOpenHelper().getReadableDatabase();
		Cursor cursor=dbHandle.rawQuery("SELECT SUM(payments.amount ) FROM payments WHERE payments.cart_id =?", new String[] {String.valueOf(cartId)});
		// SUM over no rows returns one row holding NULL, so moveToNext always succeeds here and
		// getDouble reads it as 0.0.
		cursor.moveToNext();
		double payments= cursor.getDouble(0);
		cursor.close();
		// The client is released only after the cursor is closed, because the database handle came
		// from that provider.
		client.release();
		return payments;	
	}
    
    /**
     * Maps each item row of one cart to a CartItem using indexes from CartItemsQuery.PROJECTION,
     * in provider order.
     */
    private List<CartItem> getItems(long cartId){ 
    	List<CartItem> items = new ArrayList<CartItem>();
    	StencilContentUri contentUri = new StencilContentUri(getActivity());  
    	String where = "cart_id=?";
    	Cursor cursorItems =  getActivity().getContentResolver().query(contentUri.getCartItemsUri(), 
    			CartItemsQuery.PROJECTION, where, new String[]{String.valueOf(cartId)} , null);

    	while (cursorItems.moveToNext()) {
    		CartItem cItem = new CartItem();
    		cItem.cartId = cursorItems.getLong(0);
    		cItem.sku = cursorItems.getString(5);
    		cItem.name = cursorItems.getString(1);
    		// The price is read as a double and stored as its text, so 12.5 becomes "12.5".
    		cItem.basePrice = String.valueOf(cursorItems.getDouble(4));
    		cItem.quantity = cursorItems.getInt(2);
    		cItem.BkOdrQty = cursorItems.getInt(8);
    		items.add(cItem);
    	}
    	
    	if(cursorItems!=null)
    		cursorItems.close();
   
    	return items;
    }

    
    /**
     * Returns the total quantity rather than the number of rows: items with quantities 2 and 3
     * give 5. Runs one provider query per call, and it is called for every bound row and every
     * tap.
     */
    private int getCountItem(long cartId){
    	StencilContentUri contentUri = new StencilContentUri(getActivity());
    	String where = "cart_id=?";
    	Cursor cursorItems =  
    			getActivity().getContentResolver().query(contentUri.getCartItemsUri(), 
    													 CartItemsQuery.PROJECTION, 
    													 where, 
    													 new String[]{String.valueOf(cartId)} , 
    													 null);
    	int count = 0;
    	if(cursorItems != null){
	    	while (cursorItems.moveToNext()) {
	    		count += cursorItems.getInt(2);				
	    	}
    	}
    	if(cursorItems!=null){
    		cursorItems.close();
    	}
    	return count; 
    }

    /**
     * Asks for confirmation before deleting. Only the positive button touches data; every path
     * through the dialog clears isDelete.
     */
    private void deleteCart(final String cartId){
    	
		//Creo una ventana de dialogo
		AlertDialog alertDialog=new AlertDialog.Builder(getActivity())
		//Asigno un icono a la ventana de dialogo
		.setIcon(android.R.drawable.ic_dialog_alert)
		//Establezco el mensaje
		.setMessage(R.string.stencil__catalog_delete_order)
		//Agrego un boton de aceptar al dialogo
		.setPositiveButton(android.R.string.yes, new
				  DialogInterface.OnClickListener() {
				  @Override
				  public void onClick(DialogInterface dialog, int which) {

		    	    String where = "cart_id=?";
		        	ContentUriCarts contentUri = new ContentUriCarts(getActivity());
		    	    // Item rows are deleted before the cart row, both by the same cart_id clause,
		    	    // so no items are left pointing to a deleted cart.
		    	    getActivity().getContentResolver().delete(contentUri.getCartItemsUri(), where, new String[]{cartId});
		    	        
		    	   	contentUri.delete(where, new String[]{cartId});
		        	
		        	String actionDetail = ";action=delete;";
		        	ttaService.sendLog("UseFeature", "List", "0", actionDetail, "", "");
		        	
		        	isDelete = false;
		        	// Reloads the list only after both deletes, so the removed cart disappears
		        	// from the screen.
		        	notifyChange();
		 	 }

	   }) 
	   //Agrego un boton de cancelar al dialogo
	   .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		   @Override
		   public void onClick(DialogInterface dialog, int which) {
				isDelete = false;
		  	 }
		   }) 
	   .create(); 
	   // Back or an outside touch cancels the dialog without pressing a button, so isDelete must
	   // also be cleared here or later taps would never open a cart.
	   alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		   @Override
		   public void onCancel(DialogInterface dialog) {
				isDelete = false;
		   }
	   });
	   //Muestro la ventana de dialogo
	   alertDialog.show();

    }

    /**
     * Replaces the adapter contents with a fresh query. carts is reassigned before clear() because
     * the adapter still holds the old list object. The new list keeps the query's "name ASC" order
     * and does not get the case-insensitive sort from onViewCreated.
     */
    private void notifyChange() {
    	
    	carts = getCart();
    	adapter.clear();
    	adapter.addAll(carts);
    	adapter.notifyDataSetChanged();
    	
	}



    /**
     * Binds each Cart to a row showing its name, total item quantity and, unless prices are
     * hidden, its total split into a whole part and cents.
     */
    private class OrderAdapter extends ArrayAdapter<Cart> {
        private final LayoutInflater inflater;
        
        public OrderAdapter(Context context, int textViewResourceId, List<Cart> objects) {
            super(context, textViewResourceId, objects);
            inflater = LayoutInflater.from(context);
        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            
            //Si es la primera vez, cargo la estructura del layout completo
            if (v == null) {
               
                //Infla los componentes en base al layout
                v = inflater.inflate(R.layout.stencil__activity_view_listorder_item, parent, false);
                //Seteo los tags
                v.setTag(R.id.stencil__view_listorder_name, v.findViewById(R.id.stencil__view_listorder_name));
                v.setTag(R.id.linear_total, v.findViewById(R.id.linear_total));
                v.setTag(R.id.stencil__view_listorder_amount, v.findViewById(R.id.stencil__view_listorder_amount));
                v.setTag(R.id.stencil__view_listorder_price, v.findViewById(R.id.stencil__view_listorder_price));
                v.setTag(R.id.stencil__view_listorder_price_cents, v.findViewById(R.id.stencil__view_listorder_price_cents));
            }

            RelativeLayout totalLayout = (RelativeLayout) v.getTag(R.id.linear_total);
            TextView name = (TextView) v.getTag(R.id.stencil__view_listorder_name);
            TextView amount = (TextView) v.getTag(R.id.stencil__view_listorder_amount);
            TextView price = (TextView) v.getTag(R.id.stencil__view_listorder_price);
            TextView cents = (TextView) v.getTag(R.id.stencil__view_listorder_price_cents);
                
            Cart cart = getItem(position);

            // Index 0 feeds the price text and index 1 the cents text.
            String[] numberParts = NumberUtils.getDecimalNumberParts(cart.total);
            String priceValue = numberParts[0];
            String centsValue = numberParts[1];
            // The count comes from a new provider query each time the row is bound, so it reflects
            // item changes made elsewhere even though the Cart object is not reloaded.
            int count = getCountItem(cart.id);
            String countLab = getString(R.string.stencil__catalog_list_item, count);
            
            //Decide si mostrar el bloque de precio de la orden.
            amount.setText(countLab);
            name.setText(cart.name);
            // With prices hidden, the total block is removed and the count is right-aligned;
            // otherwise the count is centered and the price gets the currency symbol and a space.
            if(hidePriceCatalog) {
                totalLayout.setVisibility(View.GONE);
                amount.setGravity(Gravity.RIGHT);
            } else {
                totalLayout.setVisibility(View.VISIBLE);
                amount.setGravity(Gravity.CENTER);
                String priceLab = getString(R.string.stencil__currency_symbol) + " " + priceValue;
                price.setText(priceLab);
                cents.setText(centsValue);
            }
        
            return v;
        }              
    }

    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowid) {
		// The item count is computed fresh here, not taken from cart.items, and passed along with
		// the cart's id, name, total and sync flag.
		Cart cart = (Cart) parent.getItemAtPosition(position);
		
		int count = getCountItem(cart.id);
			
		OrderItemFragment orderItemFragment = new OrderItemFragment();
		
		Bundle args = new Bundle();				
		args.putLong(EXTRA_CART_ID, cart.id);
		args.putString(EXTRA_CART_NAME, cart.name);
		args.putString(EXTRA_CART_TOTAL, cart.total);
		args.putInt(EXTRA_CART_TOTAL_ITEMS, count);
		args.putBoolean(EXTRA_FROM_CATALOGS, false);
		args.putInt(EXTRA_SYNCRONIZED, cart.syncronized);
		orderItemFragment.setArguments(args);
				
		//Cambio a los productos de orden
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		// Skipped while a long-press delete is pending, so the click delivered after a long press
		// doesn't open the cart.
		if(!isDelete){
		    	  fragmentManager.beginTransaction()
			      	.setCustomAnimations(R.animator.slide_left_in, R.animator.slide_left_out,
										 R.animator.slide_right_in, R.animator.slide_right_out)
			      	.replace(R.id.content_frame, orderItemFragment).addToBackStack(null)
			      	.commit();
				}		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Set before the dialog is built so any click that follows this long press is ignored.
		isDelete = true;
		Cart cart = (Cart) parent.getItemAtPosition(position);
		deleteCart(String.valueOf(cart.id));
		return false;
	}
}
