/*
 * Groups an initial order's products with an enroll submission and its totals into one Gson-mapped
 * object; the two nested objects start non-null, while InitialOrderProducts stays null until set.
 */
package com.nordenia.networkbuilder.core.cashcarry.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.enroll.entity.SubmitEnroll;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;

import java.util.List;

public class EnrollPojo {
	@Expose
	public List<Product> InitialOrderProducts;
	@Expose
	@SerializedName("SubmitEnroll")
	public SubmitEnroll submitEnroll = new SubmitEnroll();
	@Expose
	@SerializedName("TOTALS")
	public Totals totals = new Totals();
}
