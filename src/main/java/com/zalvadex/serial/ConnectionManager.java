/*
 * Scans the serial ports for a device that answers a hello with an unlock reply, and hands out the
 * connection of the first port that does. A scan starts one OnePort thread per serial port and
 * counts them in nPort; each thread probes its port, reports success through setPCMMConnected,
 * setSerialConnection and setPortFound, then removes its own entry from ports and decrements
 * nPort. The scanning thread waits on that count and the connected flag. Under the instance lock
 * it then nulls the connection if nothing answered and marks every remaining thread as killed. The
 * isLock flag is shared by both scan methods, so a second scan started while one runs returns null
 * at once.
 */
package com.zalvadex.serial;

import com.zalvadex.common.tools.Log;

import gnu.io.CommPortIdentifier;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

public class ConnectionManager implements IConnectionManager {


	/**
	 * Created by whichever getInstance overload runs first; later calls get the same object and
	 * their arguments are ignored.
	 */
	private  static ConnectionManager instance = null;

	public CommPortIdentifier portFound = null;

	private  List<ISerialConnection> serialConnections = new ArrayList<ISerialConnection>();

//==================== SEARCHINFO ====================

	private String searchInfo;
	public synchronized String getSearchInfo() {
		return searchInfo;
	}

	public synchronized void setSearchInfo(String searchInfo) {
		this.searchInfo = searchInfo;
	}

//=========== SERIAL ==================

	private ISerialConnection serialConnection = null;
	private boolean isPCMMConnected = false;
	private int nPort = 0;
	/**
	 * Keyed by port name; the scan adds entries while each OnePort removes its own when it ends,
	 * so both threads write it.
	 */
	Map<String,OnePort> ports = new ConcurrentHashMap<String,OnePort>();
	private SerialParameters parameters = new SerialParameters();

	public synchronized int getNPort() {
		return nPort;
	}

	public synchronized void setNPort(int nPort) {
		this.nPort = nPort;
	}
	/**
	 * Each started OnePort calls this once as its last step, after nPortInc was called for it, so
	 * the count reaches 0 when every probe thread has finished.
	 */
	public synchronized void nPortDec() {
		nPort--;
	}
	public synchronized void nPortInc() {
		nPort++;
	}

	// ======== SERIAL ==========

	public synchronized ISerialConnection getSerialConnection() {
		return serialConnection;
	}

	public synchronized void setSerialConnection(ISerialConnection serialConnection) {
		this.serialConnection = serialConnection;
	}

	public synchronized void setPCMMConnected(boolean isPCMMConnected) {
		this.isPCMMConnected = isPCMMConnected;
	}

	public synchronized boolean isPCMMConnected() {
		return isPCMMConnected;
	}

	public static final int LINUX = 0;
	public static final int WINDOWS = 1;

	public ConnectionManager pcm = null;

	private boolean isTested;

	private ISerialControl ipc; // interface pro komunikaci s okolim

	private int os;

	/**
	 * Stores ipc on this object and creates a second manager in pcm on first use, but the scan
	 * itself runs on this instance.
	 */
	@Deprecated
	public ISerialConnection getSerialConnection(int os, ISerialControl ipc) {
		this.ipc = ipc;
		if (pcm == null) {
			pcm = new ConnectionManager(os, this.ipc);
		}
		return testPCMMConected();
	}

	/**
	 * Vrati inicializovanou tridu (v pripade, ze je poprve volana metoda je inicializovana)
	 */
	public  static ConnectionManager getInstance(int os,ISerialControl ipc){
		if(instance==null){
			instance = new ConnectionManager(os,ipc);
		}

		return instance;
	}

	/**
	 * vrati referenci na jedinou instanci ConnectionManageru
	 *
	 * v pripade, ze neexistuje, vytvori ji v windows mode
	 */
	public  static ConnectionManager getInstance(){
		if(instance==null){
			instance = new ConnectionManager(WINDOWS,null);
		}

		return instance;
	}

	private ConnectionManager(int os, ISerialControl ipc) {
		this.ipc = ipc;
		this.os = os;

		// Both branches build the same connection type over the shared parameters object.
		if (os==LINUX)
			setSerialConnection(new SerialConnection(parameters));
		else
			setSerialConnection(new SerialConnection(parameters));
	}

	private int nDots = 0;

	/**
	 * metoda instancuje port na serial side a testuje na nem pritomnost modulu PCMM
	 * kazdy test je v samostatnem threadu (OnePort)
	 * @return
	 */
	public ISerialConnection testPCMMConected(){
		// Only one scan at a time: if another scan holds the flag, this returns null without
		// touching any state.
		if(!isLock.compareAndSet(false, true)) return null;
		setPCMMConnected(false);
		nDots = 0;

		Enumeration<?> portList = CommPortIdentifier.getPortIdentifiers();
		Log.logger.log(Level.INFO,"start test");
		String info = "SearchingDevice";



		if(ipc!=null) {
			ipc.setText(info);
		}



		List<CommPortIdentifier> portNames = new ArrayList<CommPortIdentifier>();
		Log.logger.log(Level.INFO,"t3");
		//  vyplnim pole portnames
		while(portList.hasMoreElements()){
			portNames.add((CommPortIdentifier) portList.nextElement());
		}
		Log.logger.log(Level.INFO,"t4");
		// Walks the list from its end and starts a thread only for serial-type ports; with 4
		// serial ports the 200 ms pauses add about 800 ms before the wait loop begins.
		for (int i = portNames.size();i>0;i--){

			CommPortIdentifier cpi = portNames.get(i-1);
			if (cpi.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				nPortInc();
				OnePort op = new OnePort(cpi,this);
				ports.put(cpi.getName(),op);
				op.start();
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					Log.logger.log(Level.WARNING,e.getLocalizedMessage());
				}

			}
		}

		Log.logger.log(Level.INFO,"t5");

		// Waits until every port thread has finished or one has found the module. nDots starts each
		// scan at 0, so the loop stops after 22 passes of 500 ms, about 11 s.
		while(getNPort()>0 && !isPCMMConnected()){
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Log.logger.log(Level.WARNING,e.getLocalizedMessage());
			}
			info+=".";

			Log.logger.log(Level.INFO,"t5a1");
			if(ipc!=null) {
				ipc.setText(info);
			}
			Log.logger.log(Level.INFO,"t5a2");

			if(nDots++>20) break;
		}
		Log.logger.log(Level.INFO,"t5b");
		// pokud jsem neco nesel tak to dam na null
		synchronized (this) {
		if(!isPCMMConnected()) {
			setSerialConnection(null);
		}


		// Entries still present belong to threads that have not finished; the interrupt breaks
		// their 1 ms reply-wait loop early.
		Iterator<Map.Entry<String,OnePort>> it = ports.entrySet().iterator();
		Log.logger.log(Level.INFO,"t6");
		Log.logger.log(Level.INFO,"t7");
		while(it.hasNext()){
			OnePort op = it.next().getValue();
			Log.logger.log(Level.INFO,"kill:"+op.getPortId().getName());
			op.setKilled(true);
			op.interrupt();
		}
		}

		isLock.set(false);
		Log.logger.log(Level.INFO,"end of test");
		// Null when no port answered, otherwise the connection a probe thread stored.
		return serialConnection;

	}

	public void close(ISerialConnection iConnection) {
		iConnection.closeConnection();

	}

	/**
	 * Builds one line per serial port, holding the name and the port's current owner as the port
	 * library reports it.
	 */
	public String portList(){
		Enumeration<?> portList = CommPortIdentifier.getPortIdentifiers();
		String ret = "";
		while(portList.hasMoreElements()){
			CommPortIdentifier cpi = (CommPortIdentifier) portList.nextElement();
			if (cpi.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				Log.logger.log(Level.INFO,cpi.getName()+",");
				ret+=cpi.getName()+", owner:"+cpi.getCurrentOwner()+"\n";
			}
		}
		return ret;
	}
	private final AtomicBoolean isLock = new AtomicBoolean(false);
	/**
	 * Runs the same scan steps as testPCMMConected and returns the same kind of result.
	 */
	public ISerialConnection findSerialDevice(String serret,String openez,String zavriz) {

		if(!isLock.compareAndSet(false, true)) return null;
		setPCMMConnected(false);
		nDots = 0;

		Enumeration<?> portList = CommPortIdentifier.getPortIdentifiers();
		Log.logger.log(Level.INFO,"start test");
		String info = "SearchingDevice";



		if(ipc!=null) {
			ipc.setText(info);
		}



		List<CommPortIdentifier> portNames = new ArrayList<CommPortIdentifier>();
		Log.logger.log(Level.INFO,"t3");
		//  vyplnim pole portnames
		while(portList.hasMoreElements()){
			portNames.add((CommPortIdentifier) portList.nextElement());
		}
		Log.logger.log(Level.INFO,"t4");
		// Clears entries left from an earlier scan so that only this scan's threads are later
		// marked killed.
		ports.clear();
		for (int i = portNames.size();i>0;i--){

			CommPortIdentifier cpi = portNames.get(i-1);
			if (cpi.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				nPortInc();
				OnePort op = new OnePort(cpi,this);
				ports.put(cpi.getName(),op);
				op.start();
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					Log.logger.log(Level.WARNING,e.getLocalizedMessage());
				}

			}
		}

		Log.logger.log(Level.INFO,"t5");

		while(getNPort()>0 && !isPCMMConnected()){
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Log.logger.log(Level.WARNING,e.getLocalizedMessage());
			}
			info+=".";

			Log.logger.log(Level.INFO,"t5a1");
			if(ipc!=null) {
				ipc.setText(info);
			}
			Log.logger.log(Level.INFO,"t5a2");

			if(nDots++>20) break;
		}
		Log.logger.log(Level.INFO,"t5b");
		// pokud jsem neco nesel tak to dam na null
		synchronized (this) {
		if(!isPCMMConnected()) {
			setSerialConnection(null);
		}


		Iterator<Map.Entry<String,OnePort>> it = ports.entrySet().iterator();
		Log.logger.log(Level.INFO,"t6");
		Log.logger.log(Level.INFO,"t7");
		while(it.hasNext()){
			OnePort op = it.next().getValue();
			Log.logger.log(Level.INFO,"kill:"+op.getPortId().getName());
			op.setKilled(true);
			op.interrupt();
		}
		}

		isLock.set(false);
		Log.logger.log(Level.INFO,"end of test");
		return serialConnection;

	}

	public int getOs() {
		return os;
	}

	public void setPortFound(CommPortIdentifier portId) {
		this.portFound = portId;

	}

	public Map<String, OnePort> getPorts() {
		return ports;
	}

	/**
	 * Returns only serial port names and does not open any port.
	 */
	public Enumeration<String> getSerialPortList() {
		Enumeration<?> portList = CommPortIdentifier.getPortIdentifiers();
		Vector<String> vs = new Vector<String>();
		while(portList.hasMoreElements()){
			CommPortIdentifier cpi = (CommPortIdentifier) portList.nextElement();
			if (cpi.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				Log.logger.log(Level.INFO,cpi.getName()+",");
				vs.add(cpi.getName());
			}
		}

		return vs.elements();
	}

	/**
	 * Builds a new, unopened connection that the manager does not keep; open can then be used on
	 * it.
	 */
	public SerialConnection getSerialConnection(SerialParameters serialParams) {
		return new SerialConnection(serialParams);
	}

	/**
	 * True once openConnection succeeds; a SerialConnectionException is logged and gives false.
	 */
	public boolean open(SerialConnection connection) {
		try {
			connection.openConnection();
			return true;

		} catch (SerialConnectionException e) {
			 Log.logger.log(Level.WARNING,e.getMessage());
		}
		return false;
	}

	/**
	 * Returns null when the last scan found nothing; any other connection that is not an
	 * Observable makes the cast throw ClassCastException.
	 */
	public Observable getObserverableSource() {
		return (Observable) serialConnection;
	}
}
