package com.zalvadex.serial;

/**
 * Implemented by the library's caller to show the search progress text.
 */
public interface ISerialControl {

	/**
	 * This receives progress text such as "SearchingDevice". A manager may also be given null in
	 * its place.
	 */
	void setText(String text);
}
