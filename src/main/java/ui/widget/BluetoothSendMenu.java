/*
 * A list menu that, on a worker thread, finds nearby Bluetooth devices offering RFCOMM services,
 * lists the serial-port ones whose service name passes a prefix test, and streams a serialized
 * DataPack to the one the user picks. startSending stores the pack, pushes the menu and starts the
 * worker; run gets the discovery agent and then parks in awaitCommand. Menu selections set state
 * (2 for search, 3 for send) and notify this object's monitor. The DiscoveryListener callbacks
 * fill devices and services and notify the same monitor to wake the waiting search. close clears
 * the run flags, wakes and joins the worker, then pops the menu.
 */
package ui.widget;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Graphics;

import ui.WidgetCanvas;
import ui.util.DataPack;

public final class BluetoothSendMenu extends ListMenu implements Runnable,
    DiscoveryListener {

  /**
   * Text that paintBody draws on the bottom line; setStatus changes it and repaints.
   */
  public String status = "Press search..";

  private Thread worker;
  private DiscoveryAgent agent;
  /**
   * Service class UUIDs and SDP attribute ids handed to every per-device service search; run sets
   * them before the worker starts waiting for commands.
   */
  private UUID[] searchUuids;
  private int[] attributeIds;
  /**
   * One search transaction id per entry of devices, by index; -1 marks a search that failed to
   * start or has completed.
   */
  private int[] transactionIds;
  private Hashtable deviceCache = new Hashtable();
  /**
   * Discovery type code stored by inquiryCompleted and read by inquireDevices once it wakes.
   */
  private int inquiryResult;
  /**
   * Set by close to end the worker loops; the search and send paths check it between steps and
   * return early.
   */
  private boolean closing;
  /**
   * 0 idle, 1 inquiring, 2 search requested or services being searched, 3 send requested.
   * fireMenuSelect writes it from the UI thread while the send loop polls it, so any value other
   * than 3 stops a transfer.
   */
  private int state = 0;
  /**
   * RemoteDevice objects found by inquiry, without duplicates.
   */
  private Vector devices = new Vector();
  /**
   * ServiceRecords whose connection URL begins with btspp:, gathered across all per-device
   * searches.
   */
  private Vector services = new Vector();
  /**
   * Open only during a send; closeConnection closes and nulls all three streams and the
   * connection.
   */
  private StreamConnection connection = null;
  private InputStream input = null;
  private OutputStream output = null;
  private DataPack exporter = null;
  /**
   * Outer loop condition of run; close clears it.
   */
  public boolean running = true;

  static {
    new UUID("F0E0D0C0B0A000908070605040302010", false);
  }

  /**
   * Starts inactive with only the Search and Back entries; startSending activates it.
   */
  public BluetoothSendMenu(WidgetCanvas d, int l, int t, int w, int h) {
    super(d, l, t, w, h);
    addMenuItems();
    setActive(false);
  }

  protected final void paintBody(Graphics g) {
    // Drawn at x 0 on the last font-height of the whole display, not within the menu's own bounds.
    focusedFont.drawText(g, status, 0, display.getHeight() - focusedFont.getHeight());
  }

  private void addMenuItems() {
    addLabeledItem(-1, "Search...");
    addLabeledItem(-1, "Back...");
  }

  /**
   * A negative pos appends the item; otherwise it replaces the item at pos.
   */
  private void addLabeledItem(int pos, String label) {
    DeviceItem be = new DeviceItem();
    be.label = label;
    if (pos < 0) {
      addItem(be);
    }else {
      setItem(pos, be);
    }
  }

  /**
   * A null pack is ignored, so no menu opens and no worker starts. Each call starts a new worker,
   * and the flags are reset first so that an earlier close does not stop it at once.
   */
  public final void startSending(DataPack dk) {

    if (dk == null) {
      return;
    }

    exporter = dk;
    display.pushWidget(this);
    setActive(true);

    if (listener != null) {
      listener.onWidgetEvent(this, "open", 0);
    }

    closing = false;
    running = true;
    worker = new Thread(this);
    worker.start();
  }

  /**
   * closing is set before the worker is woken, so every wait it returns from leads into a closing
   * check and out of run, and the join in stopWorker can end; only then is the menu popped.
   */
  private void close() {
    closing = true;
    running = false;
    stopWorker();
    display.popWidget();
    setActive(false);
    if (listener != null) {
      listener.onWidgetEvent(this, "close", 0);
    }
  }

  /**
   * Dispatches on the label text: Abort is ignored, Search turns into Abort and requests a search,
   * and Back closes. Any other entry goes to the superclass, and it requests a send only when it
   * carries a url.
   */
  protected final void fireMenuSelect(int item) {
    if (getItem(item).toString().equals("Abort...")) {
      return;
    } else if (getItem(item).toString().equals("Search...")) {
      DeviceItem be = new DeviceItem();
      be.label = "Abort...";
      setItem(item, be);
      state = 2;
      synchronized (this) {
        this.notify();
      }
    } else if (getItem(item).toString().equals("Back...")) {
      close();
    } else {
      DeviceItem ni = (DeviceItem) getItem(item);
      if (ni.url != null) {
        state = 3;

        synchronized (this) {
          this.notify();
        }
      }

      super.fireMenuSelect(item);

    }
  }

  private void setStatus(String msg) {
    status = msg;
    display.repaint();
  }

  /**
   * Returns for good when the local device or its agent cannot be obtained, after putting a note
   * in the list; otherwise sets the search parameters and blocks in awaitCommand until close.
   */
  public final void run() {
    closing = false;

    while (running) {
      boolean okay = false;

      setStatus("BTOPEN...");

      try {
        agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
        okay = true;
      } catch (Exception e) {
        System.err.println("Can't initialize bluetooth: " + e);
      }

      reportInitFailure(okay);

      if (!okay) {
        return;
      }

      searchUuids = new UUID[1];
      searchUuids[0] = new UUID(0x0003); // rfcomm

      attributeIds = new int[3];
      // SDP attribute ids to fetch; 0x100 is the service name that buildDeviceList reads.
      attributeIds[0] = 0x100;
      attributeIds[1] = 0x101;
      attributeIds[2] = 0x102;

      state = 1;

      awaitCommand();

    }

  }

  /**
   * Writes the pack under the name root into bos; the result is always 0 and the caller ignores
   * it.
   */
  private int exportData(ByteArrayOutputStream bos) throws Exception {
    exporter.save(bos, "root");
    return 0;
  }

  /**
   * The wait and the search hold the monitor, so that wait() owns it, and inquireDevices and
   * searchServices wait on it again. The send runs without it, so a selection made meanwhile does
   * not block the screen. A notify sent while the worker is not waiting is lost. The connection is
   * closed after every send, whichever way it ended.
   */
  private void awaitCommand() {
    while (!closing) {
      synchronized (this) {
        try {
          wait();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }

        if (closing) {
          return;
        }

        if (state == 2) {
          runSearch();
          setStatus("Choose device to upload...");
          state = 0;
        }
      }
      // After a send the list is rebuilt from the services found earlier, so the user can pick
      // again.
      if (state == 3) {
        sendFile();
        closeConnection();
        buildDeviceList();
        state = 0;
      }

    }
  }


  /**
   * Runs inquiry, then service search, then rebuilds the list. It stops early when there are no
   * devices, no services, or closing is set; with no devices or services the list is still rebuilt,
   * so Search replaces Abort.
   */
  private void runSearch() {

    setStatus("Searching devices...");

    // A false result (interruption, closing or an unknown inquiry code) leaves the list as it is.
    // When the inquiry cannot start, inquireDevices still returns true and the search goes on with
    // the devices already held.
    if (!inquireDevices()) {
      return;
    }

    if (devices.size() == 0 || closing == true) {
      buildDeviceList();
      return;
    }

    setStatus("Searching services...");

    if (!searchServices()) {
      return;
    }

    if (services.size() == 0) {
      buildDeviceList();
      return;
    }

    if (!buildDeviceList()) {
      return;
    }

  }

  /**
   * Handshake first: it writes byte 1 until a byte 1 comes back. Then come the 8-byte header, the
   * image in 180-byte chunks and a shorter tail. Between steps it checks state and closing and
   * returns as soon as either says stop, leaving the streams for closeConnection.
   */
  private void sendFile() {
    try {
      Thread.sleep(100L);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    // The selection is read before clearItems empties the list.
    DeviceItem sel = (DeviceItem) getItem(getSelectedIndex());
    clearItems();
    try {
      connection = (StreamConnection) Connector.open(sel.url);
      output = connection.openOutputStream();
      input = connection.openInputStream();
    } catch (Exception e) {
      buildDeviceList();
      addLabeledItem(-1, e.toString());
      setStatus("Could not open connection!");
      return;
    }

    // state may have changed on the UI thread while the blocking open ran.
    if (state != 3) {
      return;
    }

    ByteArrayOutputStream bos = new ByteArrayOutputStream(20000);

    try {
      exportData(bos);
    } catch (Exception ex) {
      setStatus("Could not prepare image!");
      setStatus(ex.toString());
      return;
    }
    byte[] image = bos.toByteArray();

    if (state != 3) {
      return;
    }

    try {
      Thread.sleep(100L);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    setStatus("Waiting for answ..!");

    if (state != 3) {
      return;
    }

    // waiting for an 01 byte here..
    try {
      int counter = 0;
      while (true) {
        // Each round writes one byte 1, then polls available() every 100 ms. After 11 polls (about
        // 1.1 s) with no input, it writes again.
        setStatus("Resending:" + counter++);
        output.write(1);
        output.flush();

        int wait = 0;
        while (input.available() <= 0) {
          try {
            Thread.sleep(100L);
          } catch (InterruptedException e) {
          }

          if (++wait > 10) {
            break;
          }

          if (closing == true) {
            return;
          }

          if (state != 3) {
            break;
          }

        }

        if (state != 3) {
          break;
        }

        // check if we got something on the input stream..
        if (input.available() > 0) {
          if (input.read() == 1) {
            addLabeledItem(-1, "Answer!");
            break;
          }
        }

        if (closing == true) {
          return;
        }

      }
    } catch (IOException e) {
      e.printStackTrace();
      setStatus("Could not send file!");
      return;
    }

    if (state != 3) {
      return;
    }

    if (closing == true) {
      return;
    }

    int size = image.length;

    try {

      addLabeledItem(-1, "starting transfer");
      // header: 'P', 'A', 'W', chunk size, then the big-endian image length
      byte[] headBuf = new byte[185];
      headBuf[0] = 80;
      headBuf[1] = 65;
      headBuf[2] = 87;
      headBuf[3] = (byte) 180;
      // Example: a 1000-byte image gives the length bytes 0, 0, 3, 232 (0x03E8).
      headBuf[4] = (byte) (size >> 24 & 0xff);
      headBuf[5] = (byte) (size >> 16 & 0xff);
      headBuf[6] = (byte) (size >> 8 & 0xff);
      headBuf[7] = (byte) (size & 0xff);
      output.write(headBuf, 0, 8);
      int wcounter = 0;
      // For 1000 bytes this sends 5 chunks of 180 (900 bytes), and the tail below sends the last
      // 100.
      for (wcounter = 0; wcounter < size / 180; wcounter++) {
        output.write(image, wcounter * 180, 180);
        output.flush();
        // When size is under 180 the loop body never runs, so the division by size/180 is not
        // reached.
        setStatus("" + 100 * wcounter / (size / 180) + "%");

        if (state != 3) {
          return;
        }
        if (closing == true) {
          return;
        }
      }

      // send the remaining bytes..
      int remaining = size % 180;
      if (remaining > 0) {
        output.write(image, wcounter * 180, remaining);
        output.flush();
      }

      // Closed here on success; closeConnection in awaitCommand then nulls the fields.
      input.close();
      output.close();
      connection.close();
      setStatus("End of Transfer.");
      addLabeledItem(-1, "end of transfer");

      buildDeviceList();

      if (state != 3) {
        return;
      }
      if (closing == true) {
        return;
      }

    } catch (Exception e) {
      setStatus("Could not send file!");
      setStatus(e.getMessage());
      return;
    }

    try {
      output.close();
    } catch (IOException ex) {
      setStatus("NOt able to close..");
    }

  }

  /**
   * Starts a general inquiry and waits on the monitor the caller holds until inquiryCompleted
   * notifies. Returns false on interruption, on closing, or on an unknown result code, which also
   * wakes the worker through stopWorker.
   */
  private boolean inquireDevices() {
    state = 1;

    try {
      agent.startInquiry(DiscoveryAgent.GIAC, this);
    } catch (BluetoothStateException e) {
      System.err.println("Can't start inquiry now: " + e);
      setStatus("Can't start device search");
      return true;
    }

    try {
      this.wait();
    } catch (InterruptedException e) {
      System.err.println("Unexpected interruption: " + e);
      return false;
    }

    if (closing) {
      return false;
    }

    switch (inquiryResult) {
    case DiscoveryListener.INQUIRY_COMPLETED: {
      if (devices.size() == 0) {
        setStatus("No devices in range");
      }
      break;
    }
    // An error falls through to the terminated case, so in both cases the devices found are
    // discarded.
    case DiscoveryListener.INQUIRY_ERROR: {
      setStatus("Device discovering error...");
    }
    case DiscoveryListener.INQUIRY_TERMINATED: {
      devices.removeAllElements();
      break;
    }
    default: {
      setStatus("se: unexpected device discovery code: " + inquiryResult);
      stopWorker();
      return false;
    }
    }

    return true;
  }

  /**
   * Starts one search per device and waits until serviceSearchCompleted has seen every started
   * transaction end. Devices whose search fails to start are marked -1 at once, so they are not
   * awaited. Returns true even when no search started, leaving services empty.
   */
  private boolean searchServices() {
    state = 2;

    services.removeAllElements();
    transactionIds = new int[devices.size()];
    boolean started = false;
    for (int i = 0; i < devices.size(); i++) {
      RemoteDevice device = (RemoteDevice) devices.elementAt(i);
      try {
        transactionIds[i] = agent.searchServices(attributeIds, searchUuids,
                                                 device, this);
        started = true;
      } catch (BluetoothStateException e) {
        System.err.println("Can't search services for: "
                           + device.getBluetoothAddress() + " due to " + e);
        transactionIds[i] = -1;
      }
    }

    if (!started) {
      setStatus("Can't search services.");
      return true;
    }

    try {
      this.wait();
    } catch (InterruptedException e) {
      setStatus("UI: " + e);
      return false;
    }

    if (closing) {
      return false;
    }

    if (services.size() == 0) {
      setStatus("No proper services were found");
    }
    return true;
  }

  /**
   * Rebuilds the list as Search, Back, a count of found services, then one entry per btspp service
   * whose name, minus its last character, starts with Fun. Each entry is inserted at the top, so
   * later services end up above earlier ones. A failure on any record adds its exception text as a
   * plain entry, and the method always returns true.
   */
  private boolean buildDeviceList() {

    deviceCache.clear();
    String acceptPrefix = new String("Fun");

    clearItems();
    addMenuItems();
    addLabeledItem(-1, "SvrFnd:" + services.size());
    String sname = null;
    for (int i = 0; i < services.size(); i++) {
      Object rec = services.elementAt(i);
      if (rec instanceof ServiceRecord) {
        try {
          ServiceRecord service = (ServiceRecord) rec;
          String url = service.getConnectionURL(0, true);
          if (!url.startsWith("btspp://")) {
            continue;
          }
          DataElement serviceName = service.getAttributeValue(0x100);
          if (serviceName != null
              && serviceName.getDataType() == DataElement.STRING) {
            sname = (String) serviceName.getValue();

            // An empty name makes this substring throw, which the catch turns into a list entry.
            String realname = sname.substring(0, sname.length() - 1);

            if (realname.startsWith(acceptPrefix)) {
              RemoteDevice device = service.getHostDevice();
              DeviceItem deviceEntry = new DeviceItem();
              int portStart = url.indexOf(':', "btspp://".length());
              deviceEntry.port = Integer.parseInt(url.substring(portStart + 1,
                  url.indexOf(';', portStart)));
              // The rebuilt URL keeps only address and channel and drops the parameters of the
              // record's URL.
              deviceEntry.url = "btspp://" + device.getBluetoothAddress() + ":"
                                + Integer.toString(deviceEntry.port);
              deviceEntry.label = device.getFriendlyName(true) + ":"
                                  + realname + ":"
                                  + Integer.toString(deviceEntry.port);

              insertItem(deviceEntry, 0);
            }
          }
        } catch (Exception e) {
          addLabeledItem(-1, e.toString());
        }
      }
    }

    display.repaint();
    return true;
  }

  /**
   * Wakes the worker and waits for it to end; called on the worker itself, it only wakes.
   */
  private void stopWorker() {
    synchronized (this) {
      this.notify();
    }
    try {
      if (worker != Thread.currentThread()) {
        worker.join();
      }
    } catch (InterruptedException e) {
      return;
    }
  }

  /**
   * A failing close skips the closes after it, but all three fields are nulled either way.
   */
  private void closeConnection() {
    try {
      if (input != null) {
        input.close();
      }
      if (output != null) {
        output.close();
      }
      if (connection != null) {
        connection.close();
      }
    } catch (IOException e) {
    }
    input = null;
    output = null;
    connection = null;
  }

  /**
   * Called by the stack for each device found. A device already in the list is skipped, and an
   * exception while fetching the name is swallowed after the device was added.
   */
  public final void deviceDiscovered(RemoteDevice remoteDevice,
                                     DeviceClass deviceClass) {
    try {
      if (devices.indexOf(remoteDevice) == -1) {
        devices.addElement(remoteDevice);
        setStatus("dev:" + remoteDevice.getFriendlyName(false));
      }
    } catch (Exception e) {
    }
  }

  /**
   * Keeps only records whose URL starts with btspp:; an exception partway through a batch drops
   * the rest of that batch.
   */
  public final void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
    try {
      for (int i = 0; i < servRecord.length; i++) {
        if (!servRecord[i].getConnectionURL(0, false).startsWith("btspp:")) {
          continue;
        }
        services.addElement(servRecord[i]);
        setStatus("d:"+servRecord[i].getConnectionURL(0, false));
      }
    } catch (Exception e) {
    }
  }

  /**
   * Marks the finished transaction done, then notifies the waiting searchServices only once every
   * entry is -1. An unknown id is logged and changes nothing.
   */
  public final void serviceSearchCompleted(int transID, int respCode) {
    int index = -1;
    for (int i = 0; i < transactionIds.length; i++) {
      if (transactionIds[i] == transID) {
        index = i;
        break;
      }
    }

    if (index == -1) {
      System.err.println("Unexpected transaction index: " + transID);
    } else {
      transactionIds[index] = -1;
    }

    for (int i = 0; i < transactionIds.length; i++) {
      if (transactionIds[i] != -1) {
        return;
      }
    }

    synchronized (this) {
      this.notify();
    }

  }

  /**
   * The result is stored before the notify, so inquireDevices reads it after waking.
   */
  public final void inquiryCompleted(int discType) {
    inquiryResult = discType;

    synchronized (this) {
      this.notify();
    }
  }

  /* reports textual note about initialization fail to user */
  private void reportInitFailure(boolean okay) {
    // On failure the list is reset and the note replaces entry 0, Search, leaving Back.
    if (!okay) {
      clearItems();
      addMenuItems();
      if (!okay) {
        addLabeledItem(0, "No BT devices found!");
      }
    }
  }

  /* menu entry: either a plain labelled action or a discovered service */
  private static class DeviceItem {

    /* string representation of this menu item */
    public String label = "";
    /* url used for connecting to the service, null for plain labels */
    public String url = null;
    /* port of the service, 0 for plain labels */
    public int port = 0;

    /**
     * fireMenuSelect matches entries by this label.
     */
    public final String toString() {
      return label;
    }
  }
}
