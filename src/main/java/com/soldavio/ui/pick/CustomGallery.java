/*
 * Mutable holder for one picked item's path and selection flag.
 */
package com.soldavio.ui.pick;

public class CustomGallery {
	public String sdcardPath;
	public boolean isSeleted = false;
}
