/*
 * Holds the SQL that DatabaseHelper runs to create and drop the carts table.
 */
package com.solbenia.db;

public interface DatabaseQueries {
	
	String DROP_CART_TABLE = "DROP TABLE IF EXISTS carts";
	/**
	 * Money columns are REAL; quantity and dealCount are TEXT, so DatabaseHelper parses them in
	 * Java before doing any arithmetic on them.
	 */
	String CREATE_CART_TABLE = "CREATE TABLE carts( "
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "user_id TEXT, "
			+ "product_id TEXT, "
			+ "workorder_id TEXT, "
			+ "store_id TEXT, "
			+ "product_name TEXT, "
			+ "description TEXT, " 
			+ "quantity TEXT, "
			+ "price REAL, "
			+ "product_price REAL, "
			+ "total_price REAL, "
			+ "total REAL, "
			+ "image_url TEXT, "
			+ "brandLogo TEXT, "
			+ "type TEXT, "
			+ "offertitle TEXT, "
			+ "dealCount TEXT, "
			+ "discount REAL, "
			+ "brandName TEXT )";
	
	

}
