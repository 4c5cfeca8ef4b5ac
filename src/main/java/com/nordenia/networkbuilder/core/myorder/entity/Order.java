/*
 * Order mapped by Gson, with buyer, addresses, totals, status, warning and lists of items,
 * specials and extra data. updateProducts copies the server's per-SKU prices, points and stock
 * onto local products and flags a product whose stock cannot cover it.
 */
package com.nordenia.networkbuilder.core.myorder.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.AdditionalData;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.CustomResponse;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.common.entity.Special;
import com.nordenia.networkbuilder.core.common.entity.Warning;

import java.util.ArrayList;
import java.util.List;

public class Order {
	
	@Expose
	public String OrderID;
	@Expose
	public String CustomerID;
	@Expose
	public String MiddleName;
	@Expose
	public String SponsorID;
	@Expose
	public String Email;
	@Expose
	public String Phone;
	@Expose
	public String Mobile;
	@Expose
	public String CorporateID;
	@Expose
	public String OrgUnitID;
	@Expose
	public String OrderType;
	@Expose
	public String PriceType;
	@Expose
	public String ShipMethod;
	@Expose
	public Address ShippingAddress;
	@Expose
	public Address BillingAddress;
	@Expose
	public OrderTotal OrderTotal;
	/**
	 * Primitive doubles, so a key missing from the JSON leaves them at 0.0 rather than null.
	 */
	@Expose
	public double Subtotal;
	@Expose
	public double ModifiedSubtotal;
	@Expose
	public ResponseStatus ResponseStatus;
	@Expose
	public Warning Warning;
	@Expose
	public String FirstName;
	@Expose
	public String LastName;
	/**
	 * The lists start empty, so iterating them, as updateProducts does, is possible before any
	 * JSON is read.
	 */
	@Expose
	public List<OrderItem> OrderItems = new ArrayList<OrderItem>();
	@Expose
	public List<Special> Specials = new ArrayList<Special>();
	@Expose
	public List<AdditionalData> AdditionalData = new ArrayList<AdditionalData>();
	@Expose
	public List<CustomResponse> CustomResponse = new ArrayList<CustomResponse>();
	
	
	
	/**
	 * actualiza los productos locales con los nuevos precion y cantidades
	 * devueltos por el servidor
	 * @param products
	 */
	public void updateProducts(List<Product> products) {
		// Compares every product with every order item, so the work grows with the product count
		// times the item count. A product with no matching SKU keeps its earlier values.
		for (Product product : products) {
			for (OrderItem orderItem : OrderItems) {
				// product.Sku must be non-null because equals is called on it. If several items
				// share a SKU, the last match overwrites the values.
				if (product.Sku.equals(orderItem.Sku)) {
					product.Price = orderItem.Price;
					product.PV = orderItem.PV;
					product.UV = orderItem.UV;
					product.availQty = orderItem.AvailQty;
					product.bkOdrQty = orderItem.BkOdrQty;
									
					// Example: Qty 5 with availQty 3 gives a conflict; availQty 0 with bkOdrQty 0
					// gives a conflict even when Qty is 0. The flag is only ever set to true here,
					// so a conflict from an earlier call stays set.
					if (product.availQty < product.Qty || (product.availQty == 0 && product.bkOdrQty == 0))
						product.hasConflict = true;
				}
			}
		}
		
		
	}
	

}
