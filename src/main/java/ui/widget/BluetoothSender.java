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
import javax.microedition.io.InputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Graphics;

import ui.WidgetCanvas;
import ui.font.StyledFont;
import ui.util.DataPack;

/**
 * Menu that finds nearby devices, lists their btspp services and sends the DataPack payload to the
 * chosen one. A worker thread waits on this object's monitor; menu selections and stack callbacks
 * set state and notify it.
 */
public final class BluetoothSender extends ListMenu implements Runnable, DiscoveryListener {
    // states
    private static final int STATE_IDLE = 0;
    private static final int STATE_INIT = 1;
    private static final int STATE_SRSRCH = 2;
    private static final int STATE_TRANS = 3;

    public String statusText = "";

    private Thread worker; // worker thread

    // created once when the class is loaded; the instance is not kept
    static {
        new UUID("F0E0D0C0B0A000908070605040302010", false);
    }

    private DiscoveryAgent discoveryAgent; // BT agent
    private UUID[] searchUuids; // UUIDs used for the service search
    private int[] attributeIds; // service attributes to retrieve

    private Hashtable urlCache = new Hashtable(); // cleared on every list refresh
    private int inquiryResult; // result code of the last inquiry
    private boolean aborted;

    private int[] transactionIds; // list of transaction IDs, or -1 for finished processes

    private int state = STATE_IDLE;

    private Vector devices = new Vector(); // list of devices discovered up to now
    private Vector services = new Vector(); // list of services found up to now

    private StreamConnection connection = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    private DataPack payload = null;
    
    public boolean running = true;

    public BluetoothSender(WidgetCanvas display, int left, int top, int width, int height) {
        super(display, left, top, width, height);

        populateMenu();
        statusText = localize("btPressSearch");
        setActive(false);
        setAlignment(Graphics.TOP | Graphics.HCENTER);
        setTitle(localize("btTitle"));
    }

    /**
     * Status text sits two context-font rows, each 1 px taller than the font, above the screen
     * bottom, clear of the soft keys. Font height 12 gives y = H - 26.
     */
    protected final void paintTitle(Graphics g) {
        super.paintTitle(g);
        StyledFont f = null;
        f = super.theme.getFont("contextFont");
        int tHeight = f.getHeight() + 1;
        f.drawText(g, statusText, 0, display.getHeight() - 2 * tHeight);
    }

    /**
     * Search at index 0 and Back at index 1; fireMenuSelect finds them by label.
     */
    private void populateMenu() {
        addEntry(-1, localize("btSearch"));
        addEntry(-1, localize("btBack"));
    }

    /**
     * A negative position appends. Otherwise the row at that position is replaced, and a position
     * out of range is silently ignored.
     */
    private void addEntry(int position, String text) {
        DeviceEntry e = new DeviceEntry();
        e.label = text;

        if (position < 0) {
            addItem(e);
        } else {
            setItem(position, e);
        }
    }

    /**
     * A null payload is ignored. Every call starts a new worker thread.
     */
    public final void startTransfer(DataPack aPayload) {
        if (aPayload == null)
            return;

        payload = aPayload;
        show();

        if (listener != null)
            listener.onWidgetEvent(this, "open", 0);

        aborted = false;
        running = true;
        worker = new Thread(this);
        worker.start();
    }

    public final void hide() {

        finish();
    }
    
    /**
     * Sets aborted so the worker loops leave at their next check.
     */
    private void finish() {
        running = false;
        aborted = true;

        synchronized (this) {
            this.notify();
        }

        super.hide();

        if (listener != null)
            listener.onWidgetEvent(this, "close", 0);
    }
    
    /**
     * Commands are recognised by comparing labels with the localized strings, so any entry whose
     * label equals one of them acts as that command. Only rows that fall through reach
     * super.fireMenuSelect.
     */
    protected final void fireMenuSelect( int element ) {
        if (getItem(element).toString().equals(localize("btAbort"))) {
            // Cuts the search short and wakes the worker, which stays for the next search.
            aborted = true;
            DeviceEntry entry = new DeviceEntry();
            entry.label = localize("btSearch");
            setItem(element, entry);
            synchronized (this) {
                this.notify();
            }
            return;
        }

        if (getItem(element).toString().equals(localize("btSearch"))) {
            DeviceEntry entry = new DeviceEntry();
            entry.label = localize("btAbort");
            setItem(element, entry);
            state = STATE_SRSRCH;

            synchronized (this) {
                this.notify();
            }
            return;
        }

        if (getItem(element).toString().equals(localize("btBack"))) {
            this.finish();
            return;
        }

        // Rows with a null address are command or status lines. They only fire the plain select
        // event, as does a service row picked while a search runs.
        DeviceEntry entry = (DeviceEntry) getItem(element);
        if (entry.address != null && state != STATE_SRSRCH) {
            state = STATE_TRANS;
            synchronized (this) {
                this.notify();
            }
        }
        
        // fire regular select event
        super.fireMenuSelect(element);
    }

    private void setStatus(String aStatus) {
        statusText = aStatus;
        display.repaint();
    }
    
    /**
     * If no local device can be obtained, the user is told, the widget closes and the thread ends.
     * Otherwise search settings are set up and the loop waits for commands until aborted.
     */
    public final void run() {
    	boolean error = false;

        while (running) {
            // An abort ends only the pass it cut short.
            aborted = false;
            error = false;
            // initialize bluetooth
            
            try {
                discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            } catch (Exception e) {
                System.err.println("Can't initialize bluetooth: " + e);
                error = true;
            }

            onBluetoothChecked(!error);
            
            if (error) {
                // no bluetooth modules found, inform user..
                display.onMessage("info", localize("btNoBT"));

                if (listener != null) {
                    listener.onWidgetEvent(this, "nobt", 0);
                }

                this.hide();

                return;
            }

            // search for services with UUID 0x0003
            searchUuids = new UUID[1];
            // 0x0003 is the RFCOMM protocol UUID. 0x0100 is the primary-language service name, and
            // 0x0101 and 0x0102 follow it.
            searchUuids[0] = new UUID(0x0003);
            attributeIds = new int[] { 0x0100, 0x0101, 0x0102 };

            state = STATE_INIT;

            // worker loop
            awaitCommands();
        }
    }

    private int writePayload(ByteArrayOutputStream aByteArray) throws Exception {

    	payload.save(aByteArray, "root");
    	
    	return 0;
    }
    
    /**
     * Holds the monitor while it waits and searches. wait() releases it, so fireMenuSelect and the
     * stack callbacks can notify. runSearch runs while it is held, which lets inquireDevices and
     * searchServices call wait() directly. transferFile runs without it, so a selection made during
     * a transfer does not block the screen, and the connection is closed after it on every path. A
     * notify with state IDLE just loops.
     */
    private void awaitCommands() {
        while (!aborted) {
            synchronized (this) {
                try {
                    this.wait();
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }

                if (aborted)
                    break;

                if ((state == STATE_SRSRCH)) {
                    runSearch();
                    setStatus(localize("btChooseDev"));
                    state = STATE_IDLE;
                }
            }

            if ((state == STATE_TRANS)) {
                transferFile();
                closeConnection();
                refreshServiceList();
                state = STATE_IDLE;
            }
        }
    }

    private void closeConnection() {
        try {
            if (inputStream != null)
                inputStream.close();
            if (outputStream != null)
                outputStream.close();
            if (connection != null)
                connection.close();
        } catch (IOException e) {
        }
        inputStream = null;
        outputStream = null;
        connection = null;
    }

    /**
     * Stops at the first step that fails or finds nothing; when nothing is found the list is still
     * rebuilt, so Search replaces Abort. The caller then sets "choose device" in every case.
     */
    private void runSearch() {
        setStatus(localize("btSearchDev"));
        if (!inquireDevices()) {
            return;
        }

        if (devices.size() == 0) {
            refreshServiceList();
            return;
        }

        if (aborted) {
            return;
        }

        setStatus(localize("btSearchServ"));
        if (!searchServices()) {
            return;
        }

        if (services.size() == 0) {
            refreshServiceList();
            return;
        }

        if (!refreshServiceList()) {
            return;
        }
    }
    
    /**
     * Sequence: open the connection to the selected entry, render the payload into memory, then
     * handshake. The handshake writes byte 1 and polls up to about 1 s (10 × 100 ms) for a reply.
     * After that come an 8-byte header, the data and the closes. Each state check lets a newer
     * command cut the transfer short.
     */
    private void transferFile() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Read before clearItems(), which empties the list; the selected row must be a
        // DeviceEntry.
        DeviceEntry entry = (DeviceEntry) getItem(getSelectedIndex());
        clearItems();

        try {
            connection = (StreamConnection) Connector.open(entry.address);
            outputStream = connection.openOutputStream();
            inputStream = ((InputConnection) connection).openInputStream();
        } catch (Exception e2) {
            refreshServiceList();
            addEntry(-1, e2.toString());
            setStatus(localize("btNotOpenConn"));
            return;
        }

        if (state != STATE_TRANS)
            return;

        // 20000 is only the starting capacity; the stream grows as needed.
        ByteArrayOutputStream bao = new ByteArrayOutputStream(20000);

        try {
            writePayload( bao );
        } catch (Exception e1) {
            setStatus("Could not prepare image!");
            setStatus(e1.toString());
            return;
        }
        byte[] data = bao.toByteArray();
        
        if (state != STATE_TRANS)
            return;

        int length = data.length;

        try {
            Thread.sleep(100);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        setStatus(localize("btWaitForAnswer"));
        if (state != STATE_TRANS)
            return;

        try {
            int t = 0;
            int tt = 0;
            // Retries until the peer answers with byte 1, abort is set or state changes.
            while (true) {
                setStatus(localize("btWaitForAnswer") + t);
                t++;

                outputStream.write((byte) 1);
                outputStream.flush();
                tt = 0;

                while (inputStream.available() <= 0) {

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {

                    }
                    tt++;
                    if (tt > 10)
                        break;

                    if (aborted)
                        return;

                    if (state != STATE_TRANS)
                        break;
                }

                if (state != STATE_TRANS)
                    break;

                // A reply other than 1 is consumed, and the handshake is sent again.
                if ((inputStream.available() > 0) && (inputStream.read() == 1)) {
                    addEntry(-1, "OK!");
                    break;
                }

                if (aborted)
                    return;
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            setStatus("Could not send file!");
            return;
        }

        if (state != STATE_TRANS)
            return;

        if (aborted)
            return;

        // header: magic bytes followed by the payload length; only the first 8 bytes are sent
        byte[] header = new byte[185];

        // Header
        header[0] = 0x50;
        header[1] = 0x41;
        header[2] = 0x57;
        header[3] = (byte) 0xb4;

        // Length
        header[4] = (byte) ((length >> 24) & 0xFF);
        header[5] = (byte) ((length >> 16) & 0xFF);
        header[6] = (byte) ((length >> 8) & 0xFF);
        header[7] = (byte) (length & 0xFF);

        try {
            addEntry(-1, localize("btStartingTransfer"));
            int i = 0;
            outputStream.write(header, 0, 8);

            int bufferSize = 180;
            // For example, length 400 gives 2 packets of 180 bytes in the loop and 40 bytes left
            // over. The progress text shows only 0% and 50%.
            int packetCount = length / bufferSize;

            for (; i < packetCount; i++) {
                outputStream.write(data, bufferSize * i, bufferSize);
                outputStream.flush();
                setStatus("" + (i * 100 / packetCount) + "%");

                if (state != STATE_TRANS)
                    return;

                if (aborted)
                    return;
            }

            int remain = length - (i * bufferSize);

            if (remain > 0) {
                outputStream.write(data, i * bufferSize, remain);
                outputStream.flush();
            }

            inputStream.close();
            outputStream.close();
            connection.close();

            setStatus(localize("btDataTransfered"));
            addEntry(-1, localize("btDataTransfered"));
            refreshServiceList();

            if (state != STATE_TRANS)
                return;

            if (aborted)
                return;

        } catch (Exception e) {
            setStatus("Could not send file!");
            setStatus(e.getMessage());
            return;
        }

        try {
            outputStream.close();
        } catch (IOException e) {
            setStatus("Not able to close..");
        }
    }

    /*
     * Inquiry devices; a failed start of the inquiry is reported but still returns true.
     * 
     * @return true if inquiry was successful, false if not
     */
    private boolean inquireDevices() {
        // The wait below lasts until inquiryCompleted notifies. The search state stays meanwhile,
        // so a service row picked during the inquiry does not wake it.
        state = STATE_SRSRCH;

        // inquiry for GIAC devices
        try {
            discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
        } catch (BluetoothStateException bse) {
            System.err.println("Can't start inquiry now: " + bse);

            setStatus("Can't start device search");
            return true;
        }

        // wait for completion
        try {
            this.wait();
        } catch (InterruptedException ie) {
            System.err.println("Unexpected interruption: " + ie);
            return false;
        }

        if (aborted)
            return false;

        switch (inquiryResult) {
        // The inquiry has completed normally and devices, if any, were found.
        case DiscoveryListener.INQUIRY_COMPLETED:
            if (devices.size() == 0) {
                setStatus("No devices in range");
            }

            break;

        // The inquiry request was rejected by the Bluetooth stack
        case DiscoveryListener.INQUIRY_ERROR:
            // An error falls through, so error and termination both leave an empty device list.
            // runSearch then stops at size 0.
            setStatus("Device discovering error...");
            // fall through

        // The inquiry request was terminated by a cancel inquiry call
        case DiscoveryListener.INQUIRY_TERMINATED:
            devices.removeAllElements();

            break;

        default:
            setStatus("se: unexpected device discovery code: " + inquiryResult);
            stopWorker();
            return false;
        }

        return true;
    }

    /*
     * Search services if previous inquiry was successful
     * 
     * @return true if no failures occured, false if not
     */
    private boolean searchServices() {
        // One search transaction per device. A search that fails to start is marked -1, so
        // serviceSearchCompleted does not wait for it.
        boolean execSearch = false;

        state = STATE_SRSRCH;

        // clear old service list
        services.removeAllElements();

        // set up parallel search
        transactionIds = new int[devices.size()];

        for (int ii = 0; ii < devices.size(); ii++) {
            RemoteDevice dd = (RemoteDevice) devices.elementAt(ii);

            try {
                transactionIds[ii] = discoveryAgent.searchServices(attributeIds, searchUuids, dd, this);
                execSearch = true;
            } catch (BluetoothStateException bse) {
                System.err.println("Can't search services for: " + dd.getBluetoothAddress() + " due to " + bse);

                transactionIds[ii] = -1;
            }
        }

        if (!execSearch) {
            // none of the services attempts were executed due to exceptions
            setStatus("Can't search services.");
            return true;
        }

        // wait for completion
        try {
            this.wait();
        } catch (InterruptedException ie) {
            setStatus("UI: " + ie);
            return false;
        }

        if (aborted)
            return false;

        if (services.size() == 0) {
            setStatus("No proper services were found");
        }

        return true;
    }

    /*
     * Rebuilds the menu from the services found so far.
     * 
     * @return always true
     */
    private boolean refreshServiceList() {
        // The menu ends up as the services, newest first, then Search, Back and the count line.
        // Each service is inserted at index 0.
        // clear url cache
        urlCache.clear();

        clearItems();
        populateMenu();

        addEntry(-1, "SvrFnd:" + services.size());

        for (int i = 0; i < services.size(); i++) {
            ServiceRecord serviceRecord = (ServiceRecord) services.elementAt(i);

            if ((serviceRecord instanceof ServiceRecord)) {
                try {
                    DataElement de;
                    String str;
                    String url = serviceRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, true);

                    if (!url.startsWith("btspp://"))
                        continue;

                    if ((de = serviceRecord.getAttributeValue(0x0100)) != null && de.getDataType() == DataElement.STRING) {
                        str = (String) de.getValue();

                        // drop the last character of the service name
                        str = str.substring(0, str.length() - 1);

                        RemoteDevice rd = serviceRecord.getHostDevice();
                        DeviceEntry e = new DeviceEntry();
                        int p0 = url.indexOf(':', 8);
                        int p1 = url.indexOf(';', p0);
                        e.port = Integer.parseInt(url.substring(p0 + 1, p1));
                        e.address = "btspp://" + rd.getBluetoothAddress() + ":" + Integer.toString(e.port);
                        // true forces a fresh name query to the remote device; the else branch
                        // accepts the cached name.
                        e.label = rd.getFriendlyName(true) + ":" + Integer.toString(e.port) + ":" + str;
                        insertItem(e, 0);
                    } else {
                        RemoteDevice rd = serviceRecord.getHostDevice();
                        DeviceEntry e = new DeviceEntry();
                        int p0 = url.indexOf(':', 8);
                        int p1 = url.indexOf(';', p0);
                        e.port = Integer.parseInt(url.substring(p0 + 1, p1));
                        e.address = "btspp://" + rd.getBluetoothAddress() + ":" + Integer.toString(e.port);
                        e.label = rd.getFriendlyName(false) + ":" + Integer.toString(e.port);
                        insertItem(e, 0);
                    }
                } catch (Exception e) {
                    addEntry(-1, e.toString());
                }
            }
        }

        display.repaint();

        return true;
    }

    /*
     * Wakes a waiting thread and waits for the worker thread to end, unless it is the worker.
     */
    private void stopWorker() {
        synchronized (this) {
            this.notify();
        }

        try {
            if (worker != Thread.currentThread())
                worker.join();
        } catch (InterruptedException ee) {
        } // ignore
    }

    /*
     * ------------------ Implementation of DiscoveryListener Interface --------------------------
     */

    /*
     * Method invoked by the Bluetooth stack when a new bluetooth device is found.
     * 
     * @param device found device @param deviceClass class of founded device
     */
    public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        // Called on a stack thread. Duplicates are skipped through Vector.indexOf. A failing name
        // lookup is ignored, but the device stays in the list.
        try {
            if (devices.indexOf(device) == -1) {
                devices.addElement(device); // add device only if it has not been added before.
                setStatus("dev:" + device.getFriendlyName(false));
            }
        } catch (Exception e) {
        }
    }

    /*
     * Method invoked by the Bluetooth stack when new services are found.
     * 
     * @param transID id of the service search @param servicesRecords service records found
     */
    public final void servicesDiscovered(int transID, ServiceRecord servicesRecords[]) {
        // A record whose URL throws abandons the rest of this batch.
        try {
            for (int ii = 0; ii < servicesRecords.length; ii++) {
                // collect all btspp service records
                if (servicesRecords[ii].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false).startsWith(
                        "btspp:")) {
                    services.addElement(servicesRecords[ii]);
                    setStatus("d:" + servicesRecords[ii].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
                }
            }
        } catch (Exception e) {
        }
    }

    /*
     * Method invoked by the Bluetooth stack when a service search is completed.
     * 
     * @param transID identifies which servicesSearch request has completed @param respCde the response code that indicates the
     * status of the transaction identified by transID, can be one of DiscoveryListener.SERVICE_SEARCH_COMPLETED
     * DiscoveryListener.SERVICE_SEARCH_TERMINATED SERVICE_SEARCH_ERROR_DEVICE_NOT_REACHABLE SERVICE_SEARCH_NO_RECORDS
     * SERVICE_SEARCH_ERROR
     */
    public final void serviceSearchCompleted(int transID, int respCode) {
        int index = -1;

        // lookup transaction in table
        for (int ii = 0; ii < transactionIds.length; ii++) {
            if (transactionIds[ii] == transID) {
                index = ii;
                break;
            }
        }

        // An unknown ID is logged. The all-finished check below still runs.
        if (index == -1) {
            System.err.println("Unexpected transaction index: " + transID);
        } else
            transactionIds[index] = -1;

        // search for anything besides -1 (new searches might have finished in the mean while)
        for (int ii = 0; ii < transactionIds.length; ii++)
            if (transactionIds[ii] != -1)
                return;

        // Wakes the worker only once every transaction is -1.
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Stores the code before notifying, so inquireDevices reads it after waking.
     */
    public final void inquiryCompleted(int respCode) {
        inquiryResult = respCode;

        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Event-Handler to handle when Bluetooth Check is finished
     * 
     * @param available whether the bluetooth stack could be initialized
     */
    private void onBluetoothChecked(boolean available) {

        if (!available) {

            clearItems();
            populateMenu();

            // Index 0 goes through setItem and replaces the Search entry.
            if (!available)
                addEntry(0, "No BT devices found!");
        }

    }

    /*
     * Menu entry for a found service; shows its label.
     */
    private final class DeviceEntry {
        public String label = "";
        public String address = null;
        public int port = 0;

        public final String toString() {
            return label;
        }
    }
}
