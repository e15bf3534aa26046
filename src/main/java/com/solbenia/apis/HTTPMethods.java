/*
 * Declares five HTTP method names as shared upper-case string constants.
 */
package com.solbenia.apis;

/**
 * Interface for HTTP methods.
 *
 */
public interface HTTPMethods {
	
	String GET = "GET";
	String POST = "POST";
	String PUT = "PUT";
	String DELETE = "DELETE";
	String PATCH = "PATCH";

}
