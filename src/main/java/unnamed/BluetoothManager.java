/*
 * Sets up a Bluetooth serial link between two game instances, one hosting and one searching, and
 * reports progress through the numeric state and statusText, which are built from the messages in
 * /bt.txt. The constructor starts a worker thread. Its loop runs the host setup or the device
 * inquiry once; after a connection exists and connectPending is set, it opens the streams and
 * starts a BluetoothReader. On a client, discovery callbacks fill devices and inquiryCompleted
 * publishes deviceNames; the caller then passes an index to connectToDevice, whose service-search
 * callback opens the connection. State 12 ends the loop, and close() then releases the notifier,
 * connection and streams.
 */
package unnamed;

import app.GameMIDlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Manager class for BlueTooth connections. This class allows to scan for devices and connect to selected device through BlueTooth. After the BlueTooth connection is setup successfully
 * the class offers an InputStream and OutputStream for sending and receiving data.
 */
public final class BluetoothManager implements Runnable, DiscoveryListener {

	
	/**
	 * Static, so the text is shared by every manager and can be read by screens without a
	 * reference to one.
	 */
	public static String statusText = "";
	/**
	 * Written by the worker thread, by the discovery callbacks and by the reader thread, hence
	 * volatile: 0 inquiry, 1 naming, 2 hosting, 3 accepted, 4 searching, 5 opening, 6 streams
	 * open, 10 devices found, 11 none found, 12 failure.
	 */
	public volatile int state;

	private String[] messages = GameLoop.loadWrappedText( "/bt.txt", GameMIDlet.textFont, 0, null );
	private LocalDevice localDevice;
	private StreamConnectionNotifier notifier;
	private StreamConnection connection;
	private Thread thread;
	private boolean serverPending;
	private boolean inquiryPending;
	/**
	 * Set by startServer on the worker thread or by openService on a callback thread, and consumed
	 * by the worker loop.
	 */
	private volatile boolean connectPending;
	private Vector devices;
	private InputStream inputStream;
	private OutputStream outputStream;
	/**
	 * The reader fills all 32 bytes with readFully, so every incoming message is exactly 32 bytes.
	 */
	private byte[] readBuffer;
	/**
	 * Receives a copy of each message after the reader has handled it.
	 */
	private byte[] copyBuffer;
	private BluetoothReader reader;
	private String serviceId;

	public int deviceCount;
	public boolean isServer;
	public boolean isClient;
	public String[] deviceNames;
	/**
	 * Set by the reader when a message starting with 2 arrives, and cleared by flushPending.
	 */
	public volatile boolean sendPending;
	private volatile boolean running;

	public BluetoothManager(String serviceId, int state, boolean server) {
		this.serviceId = serviceId;
		serverPending = server;
		isServer = server;
		// Exactly one of isServer and isClient is true.
		isClient = inquiryPending = !isServer;

		devices = new Vector();

		readBuffer = new byte[32];
		copyBuffer = new byte[32];

		try {
			localDevice = LocalDevice.getLocalDevice();
		} catch (BluetoothStateException e) {
			this.state = 12;
			e.printStackTrace();
		}

		// The thread is started last, so every field is set before run reads it; if getLocalDevice
		// failed, state is already 12 and the loop stops on its first pass.
		thread = new Thread(this);
		running = true;
		thread.start();
	}

	public void run() {
		while (running) {
			if (isServer && serverPending) {
				System.out.println("Starting server service");
				serverPending = false;

				statusText = messages[0];
				state = 2;

				try {
					// acceptAndOpen blocks this loop until a client connects.
					if (startServer()) {
						connectPending = true;
					}
				} catch (Exception e) {
					state = 12;
					e.printStackTrace();
				}

			}

			if (isClient && inquiryPending) {
				inquiryPending = false;
				state = 0;
				statusText = messages[2];
				try {
					if (startInquiry())
						;
				} catch (Exception e) {
					state = 12;
					e.printStackTrace();
				}
			}

			if (connectPending) {
				connectPending = false;
				try {
					inputStream = connection.openInputStream();
					outputStream = connection.openOutputStream();
					if (inputStream != null && outputStream != null) {
						state = 6;
					}
					// Started only after the streams are open, because the reader takes
					// inputStream through getInputStream.
					reader = new BluetoothReader(this, (byte) 0);
					reader.start();
				} catch (IOException e) {
					state = 12;
					e.printStackTrace();
				}
			}

			// State 12 is the failure state: it ends the loop and closes the link.
			if (state == 12) {
				running = false;
				statusText = messages[8];
			}

			try {
                // The one-millisecond sleep keeps the polling loop from spinning.
                Thread.sleep(1);
            } 
            catch(Exception e) { }
		}
		close();
	}

	private boolean startInquiry() throws BluetoothStateException {
		localDevice.getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, this);

		if (connection != null) {
			return true;
		}
		return false;
	}

	private boolean startServer() throws IOException {
		// Lets clients find this device with their general inquiry.
		localDevice.setDiscoverable(DiscoveryAgent.GIAC);

		try {
			notifier = (StreamConnectionNotifier) Connector.open( "btspp://localhost:" + serviceId + ";name=darthvader;authorize=false;authenticate=false;encrypt=false"); 
		} catch (SecurityException e) {
			state = 12;
			return false;	
		}

		try {
			// Blocks until a client connects to the registered service.
			connection = notifier.acceptAndOpen();
		} catch (Exception e) {
			state = 12;
			e.printStackTrace();
		}

		if (connection != null) {
			state = 3;
			statusText = messages[1];
		}

		if (connection != null) {
			return true;
		}
		return false;
	}

	/**
	 * deviceId indexes devices in the same order as deviceNames, so it must lie in 0 to
	 * deviceCount-1 after the inquiry. The search runs asynchronously, so the result shows only a
	 * connection that already existed when the call returned.
	 */
	public final boolean connectToDevice(int deviceId) {

		state = 4;
		statusText = messages[5];
		DiscoveryAgent discoveryAgent = localDevice.getDiscoveryAgent();
		UUID[] uUIDs = new UUID[1];
		// With false the id is read as a 128-bit UUID, matching the one the host registers.
		uUIDs[0] = new UUID(serviceId, false);
		try {
			discoveryAgent.searchServices(null, uUIDs,
					(RemoteDevice) this.devices.elementAt(deviceId), this);
		} catch (BluetoothStateException e) {
			state = 12;
			e.printStackTrace();
		}
		if (this.connection != null) {
			return true;
		}
		return false;
	}

	/**
	 * The peer reads in 32-byte blocks, so the length of the array sent decides where messages
	 * split.
	 */
	public final void sendBytes(byte[] bytes) {
		try {
			outputStream.write(bytes);
			outputStream.flush();
		} catch (Exception e) {
			// A lost link, or streams that a failure already closed, is the failure state.
			state = 12;
			e.printStackTrace();
		}
	}

	/**
	 * The host sends a 2 on every call, while the client answers only after a 2 has arrived. For
	 * example, the host sends, the client reader sets sendPending, the client's call sends back
	 * and returns true, and then the host's next call returns true.
	 */
	public final boolean flushPending() {
		statusText = messages[0];
		if (this.isServer) {
			BattleScreen.buffer[0] = 2;
			this.sendBytes(BattleScreen.buffer);
		}
		if (this.sendPending) {
			if (this.isClient) {
				BattleScreen.buffer[0] = 2;
				this.sendBytes(BattleScreen.buffer);
			}
			this.sendPending = false;
			return true;
		}
		return false;
	}

    public synchronized void close() {
		System.out.println("Close");

		reader = null;
		thread = null;
		// Clearing running ends the worker loop if close is called from another thread.
		running = false;
			try {
				// The notifier ends a host's wait and its service record; the connection ends the link.
				if (notifier != null) {
					notifier.close();
				}
				connection.close();
				inputStream.close();
				outputStream.close();
			} catch (Exception e) {
			}
		inputStream = null;
		outputStream = null;
	}

	public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
		this.addIfMatching(device, deviceClass);
	}

	public void inquiryCompleted(int discType) {
		this.collectDeviceNames();
	}

	public void servicesDiscovered(int transID, ServiceRecord[] serviceRecords) {
		this.openService(serviceRecords);
	}

	public void serviceSearchCompleted(int transID, int respCode) {
		BluetoothManager.doNothing();
	}

	/**
	 * getFriendlyName(false) may use a cached name instead of asking the device. With three
	 * devices found, statusText becomes messages[3] + " 3 " + messages[4].
	 */
	private void collectDeviceNames() {
		state = 1;
		this.deviceNames = new String[this.devices.size()];
		for (int i = 0; i < this.deviceNames.length; ++i) {
			try {
				this.deviceNames[i] = ((RemoteDevice) this.devices.elementAt(i)).getFriendlyName(false);
			} catch (IOException e) {
				// A device whose name lookup fails is listed by its address.
				this.deviceNames[i] = ((RemoteDevice) this.devices.elementAt(i)).getBluetoothAddress();
				e.printStackTrace();
			}
		}
		this.deviceCount = this.deviceNames.length;
		if (this.deviceCount == 0) {
			state = 11;
			statusText = messages[7];
		} else {
			state = 10;
			statusText = messages[3] + " " + this.deviceCount + " " + messages[4];
		}
	}

	/**
	 * Only devices with these class codes are ever offered for connection.
	 */
	private void addIfMatching(RemoteDevice remoteDevice, DeviceClass deviceClass) {
		if (deviceClass.getMajorDeviceClass() == 512 && deviceClass.getMinorDeviceClass() == 4) {
			this.devices.addElement(remoteDevice);
		}
	}

	private void openService(ServiceRecord[] serviceRecords) {
		this.state = 5;
		// Only the first record found is used, opened without authentication or encryption.
		String url = serviceRecords[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
		try {
			this.connection = (StreamConnection) Connector.open(url);
		} catch (Exception e) {
			this.state = 12;
			e.printStackTrace();
		}
		if(this.connection != null){
			// Hands the connection to the worker loop, which opens the streams on its own thread.
			this.connectPending = true;
			this.statusText = messages[6];
		}
	}

	private static void doNothing() {
	}

	/**
	 * These static accessors give the reader the private buffers and stream.
	 */
	public static byte[] getReadBuffer(BluetoothManager manager) {
		return manager.readBuffer;
	}

	public static InputStream getInputStream(BluetoothManager manager) {
		return manager.inputStream;
	}

	public static byte[] getCopyBuffer(BluetoothManager manager) {
		return manager.copyBuffer;
	}
	
}
