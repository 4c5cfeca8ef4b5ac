/*
 * Gathers the SQLite table names the DAOs use, with each nested interface adding a TABLENAME to
 * the contract interface it extends. ReportsQuery pairs a projection with the cursor indexes that
 * read it.
 */
package com.nordenia.stencil.lib.core.database;

import com.nordenia.stencil.lib.core.provider.StencilContract;

public interface TableInfo extends StencilContract {

	interface AssetTableInfo extends StencilContract.AssetTableInfo {

		String TABLENAME = "assets";

	}

	interface PollTableInfo extends StencilContract.PollTableInfo {

		String TABLENAME = "polls";
	}

	interface PollOptionTableInfo extends StencilContract.PollOptionTableInfo {

		String TABLENAME = "polls_options";
	}


	interface SettingsTableInfo extends StencilContract.SettingsTableInfo {

		String TABLENAME = "settings";
	}

	interface ProductTableInfo extends StencilContract.ProductTableInfo {

		String TABLENAME = "products";
	}

	interface PriceTableInfo extends StencilContract.PriceTableInfo {

		String TABLENAME = "prices_lists";
	}

	interface CartTableInfo extends StencilContract.CartTableInfo {
		String TABLENAME = "carts";
	}

	interface CartPartyTableInfo extends StencilContract.CartPartyTableInfo {
		String TABLENAME = "parties";
	}

	interface CartItemTableInfo extends StencilContract.CartItemTableInfo {
		String TABLENAME = "cart_items";
	}

	interface PaymentsTableInfo extends StencilContract.PaymentsTableInfo {
		String TABLENAME = "payments";
	}
	interface ReportsTableInfo extends StencilContract.ReportsTableInfo {
		String TABLENAME = "reports";
		/**
		 * These indexes must follow the order of PROJECTION: _id, reportDate, reportType,
		 * reportJson.
		 */
		interface ReportsQuery {
			int ROWID = 0;
			int DATE = 1;
			int TYPE = 2;
			int JSON = 3;

			/**
			 * Columns are prefixed with the table name, so they stay unambiguous if a query joins
			 * other tables.
			 */
			String PROJECTION[] = new  String[] {
					ReportsTableInfo.TABLENAME + "._id",
					ReportsTableInfo.TABLENAME + ".reportDate",
					ReportsTableInfo.TABLENAME + ".reportType",
					ReportsTableInfo.TABLENAME + ".reportJson"
			};
		}
	}
}
