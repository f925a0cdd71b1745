package com.zalvadex.serial;

import com.zalvadex.common.tools.Log;

import gnu.io.CommPortIdentifier;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;

/**
 * this class handles scanning for the port that is connected to the Serial Device
 */
public class OnePort extends Thread {

	/**
	 * privatni promenna nesouci CommPortIdentifier (jmeno portu a jakou je mod)
	 */
	private CommPortIdentifier portId;

	/**
	 * Access to portId is synchronized because the manager reads it from its own thread while this
	 * thread runs.
	 */
	private synchronized void setPortId(CommPortIdentifier portId) {
		this.portId = portId;
	}

	synchronized CommPortIdentifier getPortId() {
		return portId;
	}


	private ISerialConnection oneSerialConnection;

	private boolean isKilled = false;

	public synchronized boolean isKilled() {
		return isKilled;
	}

	public synchronized void setKilled(boolean killed) {
		isKilled = killed;
	}

	private SerialParameters parameters = new SerialParameters();

	private int nDots = 20;

	private final IConnectionManager icom;

	/**
	 * konstruktor tridy
	 * @param cpi commPortIdentifier objekt ifnormujici o portu
	 * @param icom connection manager, kteremu se hlasi vysledek testu
	 */
	public OnePort(CommPortIdentifier cpi, IConnectionManager icom){
		// The test connection shares this object's parameters, so the port name set in run()
		// reaches the connection before openConnection.
		this.icom = icom;
		setPortId(cpi);
		if (icom.getOs()==ConnectionManager.LINUX)
		oneSerialConnection = new SerialConnection(parameters);
		else
			oneSerialConnection = new SerialConnection(parameters);
	}

	/**
	 * hlavni metoda testu
	 *
	 *
	 */
	@Override
	public void run(){

		// Test sequence: open the port, send the hello with the key, wait for the unlock reply,
		// then report to the manager or close.
		Log.logger.log(Level.INFO,getPortId().getName()+",");

		// try to open port
		try {
			parameters.setPortName(getPortId().getName());
			oneSerialConnection.openConnection();

			nDots = 0;
			icom.setSearchInfo(getPortId().getName());

			long key = 32589123L;

			try {
				OutputStream os = oneSerialConnection.getOs();
				oneSerialConnection.startReceive(ISerialConnection.ReceiveMode.UNLOCK);
				os.write(0x69);//hi message
				// The key is sent as four bytes, most significant first. write keeps only the low
				// 8 bits of each int, so the shifts need no mask.
				os.write((int) (key>>24));
				os.write((int) (key>>16));
				os.write((int) (key>>8));
				os.write((int) (key & 0xFF));
				int nTimeOut = ISerialConnection.RCV_TIMEOUT;
				// Polls for at most RCV_TIMEOUT sleeps of 1 ms, so a silent port is given up after roughly
				// 300 ms or more. An interrupt from the manager ends the wait early.
				while(oneSerialConnection.isWaitForData()&&(nTimeOut-->0)){
					try {

						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
				//PCMM nalezen?
				if((nTimeOut>0)&&(oneSerialConnection.isUnlocked())) {
					Log.logger.log(Level.INFO,getPortId().getName()+" PCMM found");
					// Once the manager has ended the scan, a late reply is not reported, its port is
					// closed and the manager's chosen connection is kept. The manager holds its lock
					// while it decides and sets the kill flags.
					synchronized (icom) {
					if(!isKilled()){
					icom.setPCMMConnected(true);
					icom.setSerialConnection(this.oneSerialConnection);
					os.write(0x36);
					icom.setPortFound(getPortId());
					Log.logger.log(Level.INFO,"Modul PCMM pripojen na "+ getPortId().getName());
					}else{
						Log.logger.log(Level.INFO,"interupted! "+getPortId().getName());
						oneSerialConnection.closeConnection();
					}
					}
				}
				else
				{Log.logger.log(Level.INFO,getPortId().getName()+" PCMM not found");
				oneSerialConnection.closeConnection();}

			} catch (IOException e) {
				Log.logger.log(Level.INFO,"er1");
				e.printStackTrace();
				oneSerialConnection.closeConnection();
			}

		} catch (SerialConnectionException e) {
			Log.logger.log(Level.INFO,"er2");
			e.printStackTrace();
		}

		// Runs after a caught open or write failure as well, so the manager's counter still drops
		// and its wait loop can end.
		icom.getPorts().remove(getPortId().getName());
		icom.nPortDec();

		Log.logger.log(Level.INFO,"nPort = "+icom.getNPort());

	}


}
