/*
 * Intent action names for single and multiple picking.
 */
package com.soldavio.ui.pick;

public class Action {

	public static final String ACTION_MULTIPLE_PICK = "luminous.ACTION_MULTIPLE_PICK";
	public static final String ACTION_PICK = "luminous.ACTION_PICK";

}
