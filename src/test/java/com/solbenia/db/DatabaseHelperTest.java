/*
 * Tests the cart table of DatabaseHelper through addToCart, getAllCarts, getQtyCount, updateCart,
 * deleteWorkOrder, deleteAllData and getOrders. Adding the same item again merges it into one row
 * by adding the amounts together. An update needs both the row id and its work order to match, and
 * orders are grouped by store.
 */
package com.solbenia.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cart table as the pass, deal and order screens use it. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	private DatabaseHelper db;

	@Before
	public void setUp() {
		db = new DatabaseHelper(RuntimeEnvironment.getApplication());
	}

	/**
	 * Every item added here is product 3 of store "12" with an empty type, so only the work order
	 * and the amounts change from one call to the next.
	 */
	private void add(String workOrder, String quantity, double discount, double total, String dealCount) {
		db.addToCart("7", workOrder, 3, "Pizza", "cheese", quantity, 5.0, 10.0, "img", "12",
				"Store", "logo", "", discount, 5.0, total, dealCount, "Two for one");
	}

	@Test
	public void repeatedItemMergesIntoOneRow() {
		add("100", "2", 1.0, 9.0, "1");
		// The second add has the same product and work order, so it merges into the first row:
		// quantity 2+3=5, deal count 1+2=3, discount 1.0+0.5=1.5 and total 9.0+4.5=13.5.
		add("100", "3", 0.5, 4.5, "2");

		ArrayList<HashMap<String, String>> rows = db.getAllCarts(12);
		assertEquals(1, rows.size());
		HashMap<String, String> row = rows.get(0);
		assertEquals("5", row.get("quantity"));
		assertEquals("3", row.get("dealCount"));
		assertEquals(1.5, Double.parseDouble(row.get("discount")), 0.001);
		assertEquals(13.5, Double.parseDouble(row.get("total")), 0.001);
		assertEquals("5", db.getQtyCount("100"));
		// A work order with no rows gives a count of "0".
		assertEquals("0", db.getQtyCount("101"));
	}

	@Test
	public void updateNeedsBothIdAndWorkOrderAndDeleteTakesTheWorkOrder() {
		add("100", "2", 1.0, 9.0, "1");
		add("200", "1", 0.0, 5.0, "1");
		int id = Integer.parseInt(db.getAllCarts(12).get(0).get("id"));

		// The id belongs to work order 100's row, so with work order 200 nothing changes and the
		// quantity stays 2.
		db.updateCart(id, "200", "9", "1.0", "1", "0.0", "1.0");
		assertEquals("2", db.getQtyCount("100"));
		db.updateCart(id, "100", "4", "20.0", "2", "0.0", "18.0");
		assertEquals("4", db.getQtyCount("100"));

		// deleteWorkOrder removes rows by work order, leaving only the 200 row.
		db.deleteWorkOrder("100");
		ArrayList<HashMap<String, String>> rows = db.getAllCarts();
		assertEquals(1, rows.size());
		assertEquals("200", rows.get(0).get("workorder_id"));
		db.deleteAllData();
		assertTrue(db.getAllCarts().isEmpty());
	}

	@Test
	public void comboRowStaysApartAndEachStoreSumsItsRows() {
		add("100", "1", 0.0, 5.0, "1");
		// A row typed "combo" with the same product's work order 100 is stored as its own row
		// instead of merging into the first one.
		db.addToCart("7", "100", 4, "Soda", "", "1", 0.0, 0.0, "img", "12", "Store", "logo", "combo", 0.0, 0.0, 1.5, "0",
				"Combo Product");
		db.addToCart("7", "200", 5, "Salad", "", "1", 4.0, 4.0, "img", "12", "Store", "logo", "", 0.0, 4.0, 4.0, "1", "Salad");

		ArrayList<HashMap<String, String>> rows = db.getAllCarts(12);
		assertEquals(3, rows.size());
		assertEquals("combo", rows.get(1).get("type"));
		assertEquals("1", rows.get(0).get("quantity"));
		// All three rows share store 12, so getOrders returns one order for them.
		assertEquals(1, db.getOrders().size());
		assertEquals(14.0, Double.parseDouble(db.getOrders().get(0).getGrandTotal()), 0.001);
	}
}
