package com.zalvadex.common.tools;

import java.util.logging.Logger;

/**
 * Holds the logger that the serial classes write to.
 */
public class Log {

	/**
	 * All classes that write here share this one logger, so replacing the field changes where
	 * every one of them logs.
	 */
	public static Logger logger = Logger.getLogger("com.zalvadex");
}
