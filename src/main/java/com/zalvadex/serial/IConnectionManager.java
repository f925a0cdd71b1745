package com.zalvadex.serial;

import gnu.io.CommPortIdentifier;

import java.util.Map;

/**
 * What a OnePort test knows of the manager it reports to.
 */
public interface IConnectionManager {

	int getOs();

	void setSearchInfo(String searchInfo);

	void setPCMMConnected(boolean isPCMMConnected);

	/**
	 * This takes the interface type, so a test may hand over any ISerialConnection, not only
	 * SerialConnection.
	 */
	void setSerialConnection(ISerialConnection serialConnection);

	void setPortFound(CommPortIdentifier portId);

	Map<String, OnePort> getPorts();

	void nPortDec();

	int getNPort();
}
