package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads incoming messages on the shared 32-byte read buffer and applies each to BattleScreen by
 * its first byte. A failed read or the end of the stream is printed and ends the reader, with the
 * manager in its failure state 12.
 */
public final class BluetoothReader extends Thread {

	private final BluetoothManager owner;

	private BluetoothReader(BluetoothManager owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		while (true) {
				try {
					// Each message is read whole, also when it arrives in parts.
					new DataInputStream(BluetoothManager.getInputStream(owner)).readFully(BluetoothManager.getReadBuffer(owner));
					
					byte[] buffer = BluetoothManager.getReadBuffer(owner);
					switch (buffer[0]) {
					case 2:
						owner.sendPending = true;
						break;
					case 3:
							BattleScreen.setBallType(buffer[1], buffer[2]);
						break;
					default: {
						BattleScreen screen = BattleScreen.instance;
						switch (buffer[0]) {
						case 0:
							screen.remotePlayer.position[0] = GameLoop.readInt(buffer, 1);
							screen.remotePlayer.position[1] = GameLoop.readInt(buffer, 5);
							BattleScreen.remoteValues[0] = GameLoop.readInt(buffer, 9);
							// This stores 0, which clears the result latch below so that a later
							// type-4 message is taken again.
							BattleScreen.remoteState = buffer[0];
							break;
						case 4:
							// only the first result message is taken over
							if (BattleScreen.remoteState != 4) {
								BattleScreen.remoteState = 4;
								screen.remoteResult = GameLoop.readInt(buffer, 1);
								screen.resultValues[0] = GameLoop.readInt(buffer, 5);
								screen.resultValues[2] = GameLoop.readInt(buffer, 9);
								screen.resultExtra = GameLoop.readInt(buffer, 13);
								screen.resultReceived = true;
							}
							break;
						case 126:
							screen.receivedCode126 = true;
							break;
						case 127:
							screen.receivedCode127 = true;
							break;
						default:
							break;
						}
						break;
					}
					}
					
					// Runs after every message, including unknown types, so the copy buffer always
					// mirrors the last read.
					System.arraycopy(BluetoothManager.getReadBuffer(owner), 0, BluetoothManager.getCopyBuffer(owner), 0, BluetoothManager.getCopyBuffer(owner).length);
					
				} catch (IOException e) {
					e.printStackTrace();
					owner.state = 12;
					return;
				}
			Thread.yield();
		}
	}

	/**
	 * The flag is not used.
	 */
	public BluetoothReader(BluetoothManager owner, byte flag) {
		this(owner);
	}
}
