/*
 * Wraps a gnu.io serial port: openConnection opens and configures it from SerialParameters, then
 * reads it event by event through serialEvent. A caller arms one reply with startReceive and a
 * ReceiveMode. Incoming bytes are then parsed into the matching field (ad, time, nFree, mFree,
 * version, isUnlocked or isYes) until a terminator clears isWaitForData. Callers poll
 * isWaitForData, which also enforces an 8-second timeout and sets isReceiveError. Once any
 * observer is registered, events go to the observers and the built-in parsing is skipped.
 */
package com.zalvadex.serial;

import com.zalvadex.common.tools.Log;

import gnu.io.CommPortIdentifier;
import gnu.io.CommPortOwnershipListener;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Observable;
import java.util.Observer;
import java.util.TooManyListenersException;
import java.util.logging.Level;

public class SerialConnection extends Observable implements CommPortOwnershipListener, ISerialConnection, SerialPortEventListener {

  /**
   * Set by addObserver and not cleared in this class; while true, serialEvent only notifies
   * observers and returns.
   */
  private boolean isObservable;
  /**
   * Longest time after startReceive that isWaitForData allows before it declares a receive error.
   */
  private static final long RECEIVE_TIMEOUT_MS = 8000;
  private SerialParameters parameters;
  public InputStream is;
  public SerialOutputStream os;

  /**
   * When isMaxLogging is on, holds every received byte as its decimal value plus a comma, and the
   * mode name after each completed reply.
   */
  public StringBuffer sbIn;
  /**
   * Handed to SerialOutputStream when the port opens, so output is recorded there.
   */
  public StringBuffer sbOut;
  private CommPortIdentifier portId;
  private SerialPort sPort;

  private boolean open;
  /**
   * Volatile because serialEvent clears it on the port's event thread while another thread polls
   * it.
   */
  public volatile boolean isWaitForData;
  public volatile boolean isReceived;
  public String receivedData;
  private ReceiveMode receiveMode;
  private boolean isUnlocked;
  private boolean isReceiveError = false;
  private boolean isYes;
  private long time;
  private StringBuffer version;
  /**
   * Holds the digits accumulated for ON_TIME, while mFree below holds those for OFF_TIME.
   */
  private int nFree;
  private int mFree;
  public int ad;
  /**
   * Counts bytes of the current reply; going past 20 only logs a warning and parsing goes on.
   */
  private int iter = 0;
  private long startReceiveTime;
  /**
   * Time at which the last reply completed; getReceivetTimeMS subtracts startReceiveTime from it.
   */
  private long receivetTimeMS;
  private boolean isMaxLogging;

  public boolean isReceiveError() {
    return isReceiveError;
  }

  /**
   * Polling doubles as the timeout check: while a reply is pending and more than
   * RECEIVE_TIMEOUT_MS have passed, it logs the partial value for the current mode, stops waiting
   * and sets isReceiveError. E.g. armed at t=1000 and polled at t=9001, the elapsed 8001 exceeds
   * 8000, so this call returns false with an error.
   */
  public boolean isWaitForData() {
    if (isWaitForData && System.currentTimeMillis() - startReceiveTime > RECEIVE_TIMEOUT_MS) {
      Log.logger.log(Level.WARNING, "Error while receiving - " + receiveMode);
      switch (receiveMode) {
        case TIME:
          Log.logger.log(Level.WARNING, "time = " + time);
          break;
        case VERSION:
          Log.logger.log(Level.WARNING, "version = " + version);
          break;
        case ON_TIME:
          Log.logger.log(Level.WARNING, "ON_TIME = " + nFree);
          break;
        case OFF_TIME:
          Log.logger.log(Level.WARNING, "OFF_TIME = " + mFree);
          break;
        case AD:
          Log.logger.log(Level.WARNING, "ad = " + ad);
          break;
        default:
          Log.logger.log(Level.WARNING, "receiveMode " + receiveMode + " not defined");
      }
      isWaitForData = false;
      isReceiveError = true;
    }
    return isWaitForData;
  }

  public ReceiveMode getReceiveMode() {
    return receiveMode;
  }

  public boolean isUnlocked() {
    return isUnlocked;
  }

  public boolean isYes() {
    return isYes;
  }

  public long getTime() {
    return time;
  }

  public String getVersion() {
    // Concatenating with an empty string returns the buffer's current contents as a new String.
    return "" + version;
  }

  /**
   * Must run before the reply arrives, because serialEvent drops bytes while isWaitForData is
   * false. It resets only the chosen mode's accumulator; UNLOCK and YESNO reset nothing, so their
   * flags keep earlier values until a byte arrives.
   */
  public void startReceive(ReceiveMode receiveMode) {
    System.out.println("start receive - " + receiveMode);
    this.receiveMode = receiveMode;
    switch (this.receiveMode) {
      case AD:
        ad = 0;
        break;
      case TIME:
        time = 0;
        break;
      case ON_TIME:
        nFree = 0;
        break;
      case OFF_TIME:
        mFree = 0;
        break;
      case VERSION:
        version.setLength(0);
    }
    // The start time is written before the volatile flag is raised, so a thread that sees the flag
    // set also sees this request's start time.
    startReceiveTime = System.currentTimeMillis();
    isWaitForData = true;
    isReceiveError = false;
  }

  /**
   * Only stores the parameters and allocates buffers; no port is touched until openConnection.
   */
  public SerialConnection(SerialParameters parameters) {
    this.parameters = parameters;
    version = new StringBuffer(20);
    open = false;
    sbIn = new StringBuffer();
    sbOut = new StringBuffer();
  }

  /**
   * Each step must succeed before open becomes true; any failure after the port is opened closes
   * it before throwing SerialConnectionException.
   */
  public void openConnection() throws SerialConnectionException {
    System.out.println("openConnection");
    // Obtain a CommPortIdentifier object for the port you want to open.
    try {
      portId = CommPortIdentifier.getPortIdentifier(
        parameters.getPortName());
    } catch (NoSuchPortException e) {
      throw new SerialConnectionException(e.getMessage());
    }
    // Only prints a message; opening is still attempted below.
    if (portId.isCurrentlyOwned()) {
      System.out.println("Error: Port is currently in use");
    }
    // Open the port represented by the CommPortIdentifier object.
    // Give the open call a relatively long timeout of 10 seconds
    // to take care of sluggish port openings.
    try {
      // The owner name gets a random number from 0 to 10000 appended, and open waits up to 10000
      // ms for the port.
      sPort = (SerialPort) (portId.open("SerialPCMM" + Math.round(Math.random() * 10000), 10000));
    } catch (PortInUseException e) {
      throw new SerialConnectionException(e.getMessage());
    }
    // Set the parameters of the connection. If they won't set, close the
    // port before throwing an exception.
    try {
      setConnectionParameters();
    } catch (SerialConnectionException e) {
      sPort.close();
      throw e;
    }
    // Open the input and output streams for the connection. If they won't
    // open, close the port before throwing an exception.
    try {
      OutputStream outputStream = sPort.getOutputStream();

      // Writes go through SerialOutputStream together with the sbOut buffer.
      os = new SerialOutputStream(outputStream, sbOut);
      is = sPort.getInputStream();
    } catch (IOException e) {
      sPort.close();
      throw new SerialConnectionException("Error opening i/o streams");
    }
    // Add this object as an event listener for the serial port.
    try {
      sPort.addEventListener(this);
    } catch (TooManyListenersException e) {
      sPort.close();
      throw new SerialConnectionException("too many listeners added");
    }

    // Set notifyOnDataAvailable to true to allow event driven input.
    sPort.notifyOnDataAvailable(true);

    // Forces flow control to none, replacing the mode setConnectionParameters took from the
    // parameters; a failure is printed, not thrown.
    try {
      sPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
    } catch (UnsupportedCommOperationException e) {
      e.printStackTrace();
    }

    // Add ownership listener to allow ownership event handling.
    portId.addPortOwnershipListener(this);

    open = true;
  }

  /**
   * Sets baud, data bits, stop bits and parity in one call. If the driver rejects them, the port's
   * old values are copied back into the parameters object so it matches the port's real state, and
   * then it throws.
   */
  public void setConnectionParameters(SerialParameters parameters)
    throws SerialConnectionException {
    // Save state of parameters before trying a set.
    int oldBaudRate = sPort.getBaudRate();
    int oldDatabits = sPort.getDataBits();
    int oldStopbits = sPort.getStopBits();
    int oldParity = sPort.getParity();

    // Set connection parameters, if set fails return parameters object
    // to original state.
    try {
      sPort.setSerialPortParams(parameters.getBaudRate(),
        parameters.getDatabits(),
        parameters.getStopbits(),
        parameters.getParity());
    } catch (UnsupportedCommOperationException e) {
      parameters.setBaudRate(oldBaudRate);
      parameters.setDatabits(oldDatabits);
      parameters.setStopbits(oldStopbits);
      parameters.setParity(oldParity);
      throw new SerialConnectionException("Unsupported parameter");
    }

    // Set flow control.
    try {
      // The in and out flow control flags are OR-ed into one mode mask.
      sPort.setFlowControlMode(parameters.getFlowControlIn()
        | parameters.getFlowControlOut());
    } catch (UnsupportedCommOperationException e) {
      throw new SerialConnectionException("Unsupported flow control");
    }
  }

  /**
   * Clears open first; the port block runs only while sPort is set, so a second call only nulls
   * the stream fields.
   */
  public void closeConnection() {
    open = false;
    if (sPort != null) {
      {
        try {
          os.close();
          is.close();
        } catch (IOException e) {
          Log.logger.log(Level.WARNING, e.getMessage());
        }
        // Listeners are detached before close, so no further events reach this object.
        portId.removePortOwnershipListener(this);
        // The port is detached from listeners and closed, so it can be opened again, and the
        // reference dropped.
        sPort.removeEventListener();
        sPort.close();
        sPort = null;
      }
    }
    is = null;
    os = null;
  }

  public void sendBreak() {
    // Holds the line in the break state for 1000 ms.
    sPort.sendBreak(1000);
  }

  public boolean isOpen() {
    return open;
  }

  /**
   * Observers get the event first. Otherwise it drains the available bytes, skips carriage returns
   * (13) and any byte that arrives while no reply is pending, and feeds the rest to the parser for
   * receiveMode.
   */
  public void serialEvent(SerialPortEvent event) {
    int iByte = 0;
    Log.logger.log(Level.INFO, "serial event");
    setChanged();
    notifyObservers(event);
    // Registered observers handle the input themselves.
    if (isObservable) {
      return;
    }
    try {
      while (is.available() > 0) {
        try {
          iByte = is.read();
          if (iByte == -1) {
            break;
          }
          if (isMaxLogging) {
            sbIn.append(iByte + ",");
          }
          if (iByte == 13) { // enter
            continue;
          }
          // Bytes that arrive with no request pending are consumed and dropped, so they do not
          // leak into the next reply.
          if (!isWaitForData) {
            continue;
          }
          switch (receiveMode) {
            case AD:
              iter++;
              if (iter > 20) {
                Log.logger.log(Level.WARNING, "AD read error");
              }
              Log.logger.log(Level.WARNING, "AD:" + iByte);
              // Digits build a decimal number: bytes '4', '2' and then a line feed give ad = 4,
              // then 4*10+2 = 42, and the line feed ends the reply.
              if (iByte >= '0' && iByte <= '9') {
                ad = ad * 10 + (iByte - '0');
              } else {
                iter = 0;
                receivetTimeMS = System.currentTimeMillis();
                isWaitForData = false;
                if (isMaxLogging) {
                  sbIn.append(receiveMode + ",");
                }
              }
              break;

            case TIME:
              // Every byte except line feed (10) is folded in as a digit without a range check;
              // only the line feed completes the value.
              if (iByte != 10) {   //iByte != enter
                time = time * 10 + (iByte - '0');
                iter++;
                if (iter > 20) {
                  Log.logger.log(Level.WARNING, "TIME read error");
                }
              } else {
                iter = 0;
                receivetTimeMS = System.currentTimeMillis();
                isWaitForData = false;
                if (isMaxLogging) {
                  sbIn.append(receiveMode + ",");
                }
              }
              break;

            case VERSION:
              // The reply ends at a line feed or once eight characters are collected, whichever
              // comes first.
              if (iByte != 10) { // iByte != enter
                version.append((char) iByte);
                if (version.length() >= 8) {
                  Log.logger.log(Level.INFO, "version length:" + version.length());
                  receivetTimeMS = System.currentTimeMillis();
                  isWaitForData = false;
                  if (isMaxLogging) {
                    sbIn.append(receiveMode + ",");
                  }
                }
                iter++;
                if (iter > 20) {
                  Log.logger.log(Level.WARNING, "VERSION read error");
                }
              } else {
                iter = 0;
                Log.logger.log(Level.INFO, "version length:" + version.length());
                receivetTimeMS = System.currentTimeMillis();
                isWaitForData = false;
                if (isMaxLogging) {
                  sbIn.append(receiveMode + ",");
                }
              }
              break;

            case ON_TIME:
              if (iByte >= '0' && iByte <= '9') {
                nFree = nFree * 10 + (iByte - '0');
                iter++;
                if (iter > 20) {
                  Log.logger.log(Level.WARNING, "ON_TIME read error");
                }
              } else {
                iter = 0;
                receivetTimeMS = System.currentTimeMillis();
                isWaitForData = false;
                if (isMaxLogging) {
                  sbIn.append(receiveMode + ",");
                }
              }
              break;

            case OFF_TIME:
              iter++;
              if (iter > 20) {
                Log.logger.log(Level.WARNING, "OFF_TIME read error");
              }
              if (iByte >= '0' && iByte <= '9') {
                mFree = mFree * 10 + (iByte - '0');
              } else {
                iter = 0;
                receivetTimeMS = System.currentTimeMillis();
                isWaitForData = false;
              }
              break;

            // The first byte that passes the carriage-return filter completes UNLOCK, and both
            // branches set isUnlocked.
            case UNLOCK:
              Log.logger.log(Level.INFO, "UNLOCK received = " + iByte);
              receivetTimeMS = System.currentTimeMillis();
              if (iByte == 49) { // '1'
                isWaitForData = false;
                isUnlocked = true;
              } else {
                isWaitForData = false;
                isUnlocked = true;
              }
              if (isMaxLogging) {
                sbIn.append(receiveMode + ",");
              }
              break;

            case YESNO:
              // '1' (49) sets yes and '0' (48) sets no; any other byte still completes the reply
              // but leaves isYes unchanged.
              if (iByte == 49) isYes = true;
              if (iByte == 48) isYes = false;
              receivetTimeMS = System.currentTimeMillis();
              isWaitForData = false;
              if (isMaxLogging) {
                sbIn.append(receiveMode + ",");
              }
              break;
          }
        } catch (IOException e) {
          // A read failure closes the whole connection and nulls is, so the loop has to stop here.
          closeConnection();
          break;
        }
      }
    } catch (IOException e) {
      // A failure of available() is only logged.
      Log.logger.log(Level.WARNING, e.getMessage());
    }
  }

  /**
   * Time the last reply took, counted from startReceive; e.g. a start at 5000 and completion at
   * 5120 give 120. A timeout does not update receivetTimeMS, so after one the result comes from an
   * earlier reply.
   */
  public long getReceivetTimeMS() {
    return receivetTimeMS - startReceiveTime;
  }

  public int getNFree() {
    return nFree;
  }

  public int getMFree() {
    return mFree;
  }

  /**
   * Only logs when another application requests the port; ownership is kept.
   */
  public void ownershipChange(int type) {
    if (type == CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED) {
      Log.logger.log(Level.INFO, "sbIn - PORT_OWNERSHIP_REQUESTED");
    }
  }

  public SerialOutputStream getOs() {
    return os;
  }

  public int getAD() {
    return ad;
  }

  public StringBuffer getSbIn() {
    return sbIn;
  }

  public StringBuffer getSbOut() {
    return sbOut;
  }

  public InputStream getIs() {
    return is;
  }

  public void setConnectionParameters() throws SerialConnectionException {
    setConnectionParameters(parameters);
  }

  /**
   * Registering any observer also switches serialEvent into forward-only mode.
   */
  public synchronized void addObserver(Observer o) {
    isObservable = true;
    super.addObserver(o);
  }

  public void addSerialEventObserver(Observer observer) {
    this.addObserver(observer);
  }

  /**
   * Sends each typed key character to the given stream with write(int), which keeps only the low 8
   * bits of the char.
   */
  class KeyHandler extends KeyAdapter {
    OutputStream os;

    public KeyHandler(OutputStream os) {
      this.os = os;
    }

    public void keyTyped(KeyEvent ke) {
      char c = ke.getKeyChar();
      try {
        os.write(c);
      } catch (IOException e) {
        // Write failures are logged and the key is dropped.
        Log.logger.log(Level.WARNING, "OutputStream write error: " + e);
      }
    }
  }
}
