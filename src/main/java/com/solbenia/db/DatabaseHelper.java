/*
 * Keeps a local SQLite cart in the carts table built from DatabaseQueries, with one row per
 * product and work order. addToCart either inserts a row or, when getID finds a row with the same
 * product and work order, reads it back through getExistingCarts and writes the summed amounts
 * through updateCart. The read methods turn rows into string maps or, in getOrders, into one
 * Orders entry per store. The delete methods remove rows by product, store or work order, or
 * remove all rows. Database errors in the read methods are caught and printed, so callers get
 * whatever was gathered before the error, possibly an empty result.
 */
package com.solbenia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.solbenia.models.Orders;

import java.util.ArrayList;
import java.util.HashMap;

public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context) {
		// Opens the database file "db_cart" at schema version 1; raising this number makes the
		// framework call onUpgrade on existing installs.
		super(context, "db_cart", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The framework calls this only when the database file does not yet exist.
		db.execSQL(DatabaseQueries.CREATE_CART_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops the cart table and rebuilds it empty, so every stored cart row is lost on a
		// version change.
		db.execSQL(DatabaseQueries.DROP_CART_TABLE);
		onCreate(db);
	}

	/**
	 * Stores one cart line. Prices, totals and discount are Doubles stored as REAL. Quantity and
	 * deal count are strings that the merge path parses with Integer.parseInt, so they must hold
	 * whole numbers such as "2"; "2.0" or null makes the merge throw.
	 */
	public void addToCart(String userID, String workorder_id, int product_id,
			String product_name, String description, String quantity,
			Double price, Double total_price, String image_url, String store_id,
			String store_name,String brand_logo,String type, Double discount,
			Double product_price, Double total, String deal_count,String offerTitle) {

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put("user_id", userID);
		cv.put("workorder_id", workorder_id);
		cv.put("product_id", product_id);
		cv.put("product_name", product_name);

		cv.put("description", description);
		cv.put("quantity", quantity);
		cv.put("price", price);
		cv.put("type", type);
		cv.put("discount", discount);
		cv.put("product_price", product_price);
		cv.put("total_price", total_price);
		cv.put("total", total);
		cv.put("image_url", image_url);
		cv.put("store_id", store_id);
		cv.put("brandName", store_name);
		cv.put("brandLogo", brand_logo);
		cv.put("dealCount", deal_count);
		cv.put("offertitle", offerTitle);

		// Rows are matched on product and work order. A second add of the same product for the
		// same work order merges into that row, and the other values of this call, such as the
		// image, are not stored; a combo product gets a row of its own.
		int id = getID("" + product_id, "" + workorder_id);
		// No row for this product and work order yet. insertOrThrow raises an SQLException when
		// the insert fails, instead of returning -1.
		if (id == -1) {
			db.insertOrThrow("carts", null, cv);
		} else {
			// The row id comes from getID, so this read finds the row and the map keys used below
			// are present.
			HashMap<String, String> oldData = getExistingCarts(String.valueOf(id));
			System.out.println("DB" + oldData);
			String tp = oldData.get("total_price");
			int qty = Integer.parseInt(oldData.get("quantity"));
			// Example: a stored quantity "2" plus a new quantity "1" gives "3".
			int temp = qty + Integer.parseInt(quantity);
			String quantity_new = "" + temp;

			double temp_tot = Double.parseDouble(tp);
			// The price of this call is added once to the stored total_price; for example, a
			// stored 20.0 with a price of 10.0 becomes 30.0.
			double total_price_new = temp_tot + price;

			//Deal Count
			int newDealCount = Integer.parseInt(deal_count);
            int oldDealCount = Integer.parseInt(oldData.get("dealCount"));
            // Deal counts are summed as integers; for example, a stored 1 plus a new 2 gives 3.
            int DealCount = oldDealCount + newDealCount;
            

            //Discount
            double oldDiscount = Double.parseDouble(oldData.get("discount"));
            double Discount = oldDiscount + discount;

            //Total
            double oldTotal = Double.parseDouble(oldData.get("total"));
            double Total = oldTotal + total;

			// The sums are passed as strings. SQLite's REAL affinity stores numeric-looking text
			// in the total_price, discount and total columns as numbers.
			updateCart(id, workorder_id, quantity_new,
					total_price_new + "", DealCount + "", Discount + "", Total+"");
		}
		db.close();
	}

	/**
	 * Returns the id of the first row that matches both the product and the work order, or -1 when
	 * none does. Both values are compared as text.
	 */
	private int getID(String product_id, String workOrderID) {

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.query("carts", new String[] { "id" },
				"product_id =? AND workorder_id =?", new String[] { product_id,
						workOrderID }, null, null, null, null);

		if (c.moveToFirst()) {
			int id = c.getInt(c.getColumnIndex("id"));
			c.close();
			return id;
		} else {
			c.close();
			return -1;
		}

	}

	/**
	 * Does the same lookup by work order alone: it returns the first matching id, or -1 when no
	 * row matches.
	 */
	private int getIdForWorkOrderID(String workorder_id) {

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.query("carts", new String[] { "id" },
				"workorder_id =?",
				new String[] { workorder_id }, null, null, null, null);

		if (c.moveToFirst()) {
			return c.getInt(c.getColumnIndex("id"));
		} else {
			return -1;
		}

	}

	/**
	 * Rewrites the merged amounts of one row, matched by its id and work order. All other columns
	 * keep their stored values.
	 */
	public void updateCart(int id, String workOrderId, String quantity,
			String totalPrice, String dealCount, String discount, String total) {

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = new ContentValues();

		cv.put("quantity", quantity);
		cv.put("total_price", totalPrice);
		cv.put("dealCount", dealCount);
		cv.put("discount", discount);
        cv.put("total", total);

		db.update("carts", cv, "id=? AND workorder_id=?", new String[] {
				Integer.toString(id), workOrderId });

	}

	/**
	 * Works like updateCart, but matches every row with this product and work order, and leaves
	 * discount and total unchanged.
	 */
	public void updateComboCart(int product_id, String workOrderId,
			String quantity, String totalPrice, String dealCount) {

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = new ContentValues();

		cv.put("quantity", quantity);
		cv.put("total_price", totalPrice);
		cv.put("dealCount", dealCount);

		db.update("carts", cv, "product_id=? AND workorder_id=?", new String[] {
				Integer.toString(product_id), workOrderId });

	}

	public void deleteAllData() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("carts", null, null);
		db.close();
	}

	public void deleteProductRow(String product_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes the product from every work order, not just from one row.
		db.delete("carts", "product_id = ?", new String[] { product_id });
		db.close();
	}

	public void deleteStores(String store_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("carts", "store_id = ?", new String[] { store_id });
		db.close();
	}

	public void deleteWorkOrder(String workorder_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("carts", "workorder_id = ?", new String[] { workorder_id });
		db.close();
	}

	/**
	 * Returns every cart row as a map from column name to text. Unlike the per-store overload, it
	 * leaves out product_price, total, discount, type, dealCount and brandLogo.
	 */
	public ArrayList<HashMap<String, String>> getAllCarts() {

		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor mCursor = null;
		String query = "SELECT * FROM carts";
		try {
			mCursor = db.rawQuery(query, null);

			if (mCursor.moveToFirst()) {
				do {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("id", mCursor.getString(mCursor.getColumnIndex("id")));
					map.put("user_id",mCursor.getString(mCursor.getColumnIndex("user_id")));
					map.put("product_id", mCursor.getString(mCursor.getColumnIndex("product_id")));
					map.put("product_name",mCursor.getString(mCursor.getColumnIndex("product_name")));
					map.put("image_url",mCursor.getString(mCursor.getColumnIndex("image_url")));
					map.put("quantity",mCursor.getString(mCursor.getColumnIndex("quantity")));
					map.put("price",mCursor.getString(mCursor.getColumnIndex("price")));
					map.put("total_price", mCursor.getString(mCursor.getColumnIndex("total_price")));
					map.put("store_id", mCursor.getString(mCursor.getColumnIndex("store_id")));
					map.put("workorder_id", mCursor.getString(mCursor.getColumnIndex("workorder_id")));
					map.put("description", mCursor.getString(mCursor.getColumnIndex("description")));
					map.put("brandName", mCursor.getString(mCursor.getColumnIndex("brandName")));
					map.put("offertitle",mCursor.getString(mCursor.getColumnIndex("offertitle")));
					data.add(map);

				} while (mCursor.moveToNext());
			}

		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null) {
				mCursor.close();
				db.close();
			}
		}
		// After a SQLiteException or an IllegalStateException, the list holds only the rows read
		// before the error, possibly none.
		return data;
	}

	// Carts of one store
	public ArrayList<HashMap<String, String>> getAllCarts(int store_id) {

		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor mCursor = null;
		// The int is placed into the SQL text and compared with the TEXT store_id column. SQLite
		// converts the number to text for this comparison, so 5 matches "5".
		String query = "SELECT * FROM carts WHERE store_id=" + store_id;
		try {
			mCursor = db.rawQuery(query, null);

			if (mCursor.moveToFirst()) {
				do {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("id", mCursor.getString(mCursor.getColumnIndex("id")));
					map.put("user_id", mCursor.getString(mCursor.getColumnIndex("user_id")));
					map.put("product_id",mCursor.getString(mCursor.getColumnIndex("product_id")));
					map.put("product_name",mCursor.getString(mCursor.getColumnIndex("product_name")));
					map.put("image_url",mCursor.getString(mCursor.getColumnIndex("image_url")));
					map.put("brandLogo",mCursor.getString(mCursor.getColumnIndex("brandLogo")));
					map.put("quantity", mCursor.getString(mCursor.getColumnIndex("quantity")));
					// Price and total_price are read as doubles and appended to an empty string,
					// so a stored 10 becomes "10.0".
					map.put("price",mCursor.getDouble(mCursor.getColumnIndex("price")) + "");
					map.put("total_price", mCursor.getDouble(mCursor.getColumnIndex("total_price")) + "");
					map.put("store_id",mCursor.getString(mCursor.getColumnIndex("store_id")));
					map.put("workorder_id", mCursor.getString(mCursor.getColumnIndex("workorder_id")));
					map.put("description",mCursor.getString(mCursor.getColumnIndex("description")));
					map.put("brandName", mCursor.getString(mCursor.getColumnIndex("brandName")));
					map.put("total", mCursor.getString(mCursor.getColumnIndex("total")));
					map.put("product_price", mCursor.getString(mCursor.getColumnIndex("product_price")));
					map.put("discount", mCursor.getString(mCursor.getColumnIndex("discount")));
					map.put("type", mCursor.getString(mCursor.getColumnIndex("type")));
					map.put("dealCount", mCursor.getString(mCursor.getColumnIndex("dealCount")));
					map.put("offertitle", mCursor.getString(mCursor.getColumnIndex("offertitle")));
					
					
					data.add(map);

				} while (mCursor.moveToNext());

			}
			 
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null) {
				mCursor.close();
				db.close();
			}
		}
		return data;
	}

	public ArrayList<Orders> getOrders() {

		ArrayList<Orders> data = new ArrayList<Orders>();

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor mCursor = null;
		// Sums total_price over the rows whose type is exactly the empty string, giving one result
		// row per store; rows with a NULL type fail the test and are left out. The other selected
		// columns come from one row of each group, as SQLite chooses.
		String query = "SELECT sum(total_price) as sum_total_price, * FROM carts WHERE type = ''  GROUP BY store_id";
		try {
			mCursor = db.rawQuery(query, null);

			if (mCursor.moveToFirst()) {
				do {

					Orders order = new Orders();
					// Fields that have no cart column get fixed values here, and the product id
					// fills the order id.
					order.setFirstChar('A');
					order.setFoodOrderID("-1");
					order.setOrderId(mCursor.getString(mCursor.getColumnIndex("product_id")));
					order.setStoreID(mCursor.getString(mCursor.getColumnIndex("store_id")));
					order.setImg(mCursor.getString(mCursor.getColumnIndex("brandLogo")));
					order.setName(mCursor.getString(mCursor.getColumnIndex("brandName")));
					String qty = mCursor.getString(mCursor.getColumnIndex("quantity"));
					// Drops any decimal part before parsing, so "2.0" becomes 2. A quantity that
					// is not a number throws a NumberFormatException, which the catch blocks below
					// do not handle.
					if(qty.contains(".")) {
						qty = qty.substring(0, qty.indexOf("."));
					}
					order.setQty(Integer.parseInt(qty));
					order.setTaxAmount("0.0");
					order.setGrandTotal(mCursor.getString(mCursor.getColumnIndex("sum_total_price")));
					order.setDiscount("0.0");
					order.setMenuitem(mCursor.getString(mCursor.getColumnIndex("product_name")));
					order.setCreatedAt("");
					order.setStatus("");
					order.setOrderType("2");

					data.add(order);

				} while (mCursor.moveToNext());
			}

		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null) {
				mCursor.close();
				db.close();
			}
		}
		return data;
	}

	/**
	 * Returns the row's columns as strings, or an empty map when no row has this id.
	 */
	public HashMap<String, String> getExistingCarts(String id) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor mCursor = null;
		String query = "SELECT * FROM carts WHERE id=?";
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			mCursor = db.rawQuery(query, new String[] { String.valueOf(id) });

			if (mCursor.getCount() > 0) {

				mCursor.moveToFirst();
				map.put("id", mCursor.getString(mCursor.getColumnIndex("id")));
				map.put("user_id", mCursor.getString(mCursor.getColumnIndex("user_id")));
				map.put("workorder_id", mCursor.getString(mCursor.getColumnIndex("workorder_id")));
				map.put("product_id", mCursor.getString(mCursor.getColumnIndex("product_id")));
				map.put("product_name", mCursor.getString(mCursor.getColumnIndex("product_name")));
				map.put("image_url", mCursor.getString(mCursor.getColumnIndex("image_url")));
				map.put("quantity", mCursor.getString(mCursor.getColumnIndex("quantity")));
				map.put("price", mCursor.getString(mCursor.getColumnIndex("price")));
				map.put("total_price", mCursor.getString(mCursor.getColumnIndex("total_price")));
				map.put("store_id", mCursor.getString(mCursor.getColumnIndex("store_id")));
				map.put("dealCount", mCursor.getString(mCursor.getColumnIndex("dealCount")));
				map.put("brandName", mCursor.getString(mCursor.getColumnIndex("brandName")));
				map.put("offertitle", mCursor.getString(mCursor.getColumnIndex("offertitle")));
				map.put("discount", mCursor.getString(mCursor.getColumnIndex("discount")));
				map.put("total", mCursor.getString(mCursor.getColumnIndex("total")));

			}

		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null) {
				mCursor.close();
				db.close();
			}
		}
		return map;
	}
	
	/**
	 * Returns the quantity text of the first row for the work order, or "0" when the work order
	 * has no rows.
	 */
	public String getQtyCount(String workorderid) {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c=db.rawQuery("SELECT quantity FROM carts WHERE workorder_id=?", new String[] { String.valueOf(workorderid) });
		if(c.moveToFirst()) {
			String qty = c.getString(c.getColumnIndex("quantity"));
			c.close();
			return qty;
		}
		c.close();
		return "0";
	}

}
