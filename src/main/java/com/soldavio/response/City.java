/*
 * Plain holder of a title and a two-dimensional string table, with no status fields.
 */
package com.soldavio.response;

public class City{
	public String title;
	
	public String[][] data;
	
}
