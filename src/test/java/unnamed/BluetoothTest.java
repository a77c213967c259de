/*
 * Drives the game's Bluetooth multiplayer against a Peer that runs its own emulated device in the
 * same process. The peer either hosts a serial-port service or finds and connects to the game's,
 * then stores every 32-byte message it reads, while the test sends it messages in the game's
 * layout through send. The test steers the game with GameDriver key presses and frames, waits with
 * await on game fields or peer flags, and reads the static state of BattleScreen, GameLoop and
 * BluetoothManager. After each test, leave backs out to the menu and closes the peer.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.GameDriver.*;

import app.GameMIDlet;
import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BluetoothTest {
   /**
    * Both sides use this string as a long (128-bit) UUID: new UUID(SERVICE, false) when searching,
    * and the btspp URL when hosting.
    */
   static final String SERVICE = "5a1e0b0c1d2e4f60718293a4b5c6d7e8";
   @TempDir
   Path stores;
   Peer peer;

   /** The other side, on its own emulated device: a host or a joiner. */
   static final class Peer implements Runnable {
      final boolean host;
      /**
       * Appended on the peer thread and read from the test thread, so a synchronized Vector is
       * used, and last copies it before scanning.
       */
      final Vector<byte[]> got = new Vector<>();
      /**
       * These fields are set on the peer thread and polled by await lambdas on the test thread,
       * hence volatile.
       */
      volatile StreamConnection link;
      volatile StreamConnectionNotifier notifier;
      volatile OutputStream out;
      volatile DataInputStream in;
      /**
       * Set only in finally, after the peer's stack has shut down, so close and tests can wait for
       * a full end.
       */
      volatile boolean ended;

      Peer(boolean host) throws Exception {
         this.host = host;
         EmulatorTestsHelper.runNewEmulatorStack(this);
      }

      public void run() {
         try {
            // If no device offers the service, selectService returns null and opening fails, so
            // the thread ends with link still null; hostLeavingTheWaitWithdrawsItsService relies
            // on this.
            if(!host) {
               String url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(new UUID(SERVICE, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
               link = (StreamConnection)Connector.open(url);
            } else {
               // GIAC makes the peer discoverable to the game's general inquiry, and acceptAndOpen
               // blocks until the game connects.
               LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
               notifier = (StreamConnectionNotifier)Connector.open("btspp://localhost:" + SERVICE + ";name=peer");
               link = notifier.acceptAndOpen();
            }
            in = link.openDataInputStream();
            out = link.openOutputStream();
            // Every message is exactly 32 bytes. The loop ends only when a read throws, for
            // example at end of stream or after close, and then goes to finally.
            while(true) {
               byte[] message = new byte[32];
               in.readFully(message);
               got.add(message);
            }
         } catch(Exception e) {
         } finally {
            BlueCoveImpl.shutdownThreadBluetoothStack();
            ended = true;
         }
      }

      /**
       * Byte 0 is the type. Types 2 and 3 put each value in one byte from index 1, and other types
       * write 4-byte ints at 1, 5, 9 and so on. For example, send(3, 0, 2) gives {3, 0, 2, 0,
       * ...}, and send(126) sends only its type byte followed by zeros.
       */
      void send(int type, int... values) throws Exception {
         byte[] message = new byte[32];
         message[0] = (byte)type;
         for(int i = 0; i < values.length; ++i) {
            if(type == 2 || type == 3) {
               message[1 + i] = (byte)values[i];
            } else {
               GameLoop.writeInt(values[i], message, 1 + 4 * i);
            }
         }
         // A ball message arrives in two parts.
         for(int[] part : type == 0 ? new int[][] {{0, 7}, {7, 25}} : new int[][] {{0, 32}}) {
            // For type 0, bytes 0 to 6 are written, then 50 ms pass, then bytes 7 to 31, so the
            // game gets one message in two writes.
            out.write(message, part[0], part[1]);
            out.flush();
            Thread.sleep(type == 0 ? 50 : 0);
         }
      }

      /**
       * Returns the newest stored message whose first byte equals type, or null if there is none.
       */
      byte[] last(int type) {
         byte[] found = null;
         for(byte[] message : got.toArray(new byte[0][])) {
            found = message[0] == type ? message : found;
         }
         return found;
      }

      /**
       * The notifier is closed first so that a host still waiting in acceptAndOpen is released.
       */
      void close() throws Exception {
         if(notifier != null) {
            notifier.close();
         }
         if(link != null) {
            link.close();
            out.close();
            in.close();
         }
         // Polls up to 500 times at 2 ms intervals, about one second, and returns even if the peer
         // thread has not finished.
         for(int wait = 0; wait < 500 && !ended; ++wait) {
            Thread.sleep(2);
         }
      }
   }

   @BeforeAll
   static void radio() throws Exception {
      EmulatorTestsHelper.startInProcessServer();
      EmulatorTestsHelper.useThreadLocalEmulator();
      // Threads that have no stack of their own, such as those the game starts, then use the test
      // thread's device and not a peer's.
      BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
   }

   @AfterAll
   static void radioOff() {
      EmulatorTestsHelper.stopInProcessServer();
   }

   @AfterEach
   void leave() throws Exception {
      // Presses BACK at most six times, with 12 frames after each, until the game is out of match
      // mode and at state 2.
      for(int press = 0; press < 6 && (GameLoop.mode == 1 || BattleScreen.nextState != 2); ++press) {
         press(BACK);
         frames(12);
      }
      if(peer != null) {
         peer.close();
      }
   }

   /**
    * Polls about every 2 ms, running one frame each time, for up to 10 s. On timeout it fails with
    * the game's current status text, and once done it runs 12 more frames.
    */
   static void await(BooleanSupplier done) throws Exception {
      long end = System.currentTimeMillis() + 10000;
      while(!done.getAsBoolean()) {
         assertTrue(System.currentTimeMillis() < end, () -> "timed out: " + BluetoothManager.statusText);
         frames(1);
         Thread.sleep(2);
      }
      frames(12);
   }

   /**
    * FIRE reaches state 5, two DOWNs and FIRE reach 9, then row DOWNs and FIRE pick the entry; row
    * 3 leads to state 7 and row 4 to state 8.
    */
   static void multiplayer(int row) {
      press(FIRE);
      until(5);
      press(DOWN);
      press(DOWN);
      press(FIRE);
      until(9);
      for(int down = 0; down < row; ++down) {
         press(DOWN);
      }
      press(FIRE);
      until(row == 3 ? 7 : 8);
   }

   void host() throws Exception {
      multiplayer(3);
      // As host, the game must advertise before the peer searches, so the peer is created after
      // the menu steps; join creates its hosting peer first.
      peer = new Peer(false);
      await(() -> BattleScreen.nextState == 11 && peer.out != null);
   }

   void join() throws Exception {
      peer = new Peer(true);
      multiplayer(4);
      await(() -> BattleScreen.bluetooth.state == 10);
      press(FIRE);
      await(() -> BattleScreen.nextState == 11 && peer.out != null);
   }

   void matchAsJoiner() throws Exception {
      join();
      // In hostLeavingEndsTheMatch, the byte 1 sent with type 2 below shows up as chosenOption 1,
      // and the game answers with its own type 3 bytes {3, 1, 0}.
      peer.send(3, 0, 2);
      await(() -> BattleScreen.cardTaken[2]);
      press(FIRE);
      await(() -> BattleScreen.nextState == 13);
      peer.send(2, 1);
      await(() -> BattleScreen.blink);
      press(FIRE);
      await(() -> GameLoop.mode == 1 && BattleScreen.instance.local == 1);
   }

   static String[] status() {
      return GameLoop.loadWrappedText("/bt.txt", GameMIDlet.textFont, 0, null);
   }

   @Test
   void hostAndJoinReachTheRing() throws Exception {
      start(stores);
      host();
      assertTrue(BattleScreen.bluetoothGame && BattleScreen.bluetooth.isServer);
      assertEquals(status()[1], BluetoothManager.statusText);
      // Backing out of the wait returns to state 2 and clears BattleScreen.bluetooth; the old peer
      // is closed before join replaces it.
      press(BACK);
      until(2);
      assertNull(BattleScreen.bluetooth);
      peer.close();
      join();
      assertTrue(BattleScreen.bluetoothGame && BattleScreen.bluetooth.isClient);
      assertEquals(1, BattleScreen.bluetooth.deviceCount);
   }

   @Test
   void wholeGameAsHost() throws Exception {
      start(stores);
      host();
      peer.send(3, 1, 2);
      await(() -> BattleScreen.cardTaken[2]);
      press(FIRE);
      await(() -> BattleScreen.nextState == 12);
      assertArrayEquals(new byte[] {3, 0, 0}, Arrays.copyOf(peer.last(3), 3));
      press(FIRE);
      await(() -> BattleScreen.nextState == 13 && peer.last(2) != null);
      assertEquals(0, peer.last(2)[1]);
      assertFalse(BattleScreen.blink);
      peer.send(2, 0);
      await(() -> BattleScreen.blink);
      press(FIRE);
      await(() -> GameLoop.mode == 1 && BattleScreen.instance.local == 0);
      BattleScreen match = BattleScreen.instance;
      // Type 0 carries ints 50, 60 and 7 at bytes 1, 5 and 9; 60 must reach the remote player's
      // position[1] and 7 must reach remoteValues[0].
      peer.send(0, 50, 60, 7);
      await(() -> match.remotePlayer.position[1] == 60);
      assertEquals(7, BattleScreen.remoteValues[0]);
      for(int shot = 0; shot < 3; ++shot) {
         press(FIRE);
         frames(40);
      }
      await(() -> peer.last(4) != null);
      // The game's type 4 message holds the sum of player 0's three scores as an int at byte 1 and
      // the value 3 at byte 9.
      int total = GameLoop.readInt(peer.last(4), 1);
      assertEquals(match.scores[0][0] + match.scores[0][1] + match.scores[0][2], total);
      assertEquals(3, GameLoop.readInt(peer.last(4), 9));
      // The peer replies with one total above the game's and then with a zeroed total; the result
      // text is checked only after both.
      peer.send(4, total + 1, 10, 3, 2);
      peer.send(4, 0, 0, 3, 2);
      await(() -> match.resultText != null);
      assertEquals(BattleScreen.labels[32] + " " + BattleScreen.labels[40], match.resultText);
      press(FIRE);
      until(2);
      assertNull(BattleScreen.bluetooth);
   }

   @Test
   void hostLeavingEndsTheMatch() throws Exception {
      start(stores);
      BattleScreen.remoteValues[0] = 20; // the host's total from a game before
      matchAsJoiner();
      assertEquals(0, BattleScreen.remoteValues[0], "a new match starts at the host's total 0");
      assertEquals(1, BattleScreen.chosenOption);
      assertArrayEquals(new byte[] {3, 1, 0}, Arrays.copyOf(peer.last(3), 3));
      BattleScreen match = BattleScreen.instance;
      // Type 126 sets receivedCode126, which must last through 5 frames and clear only when the
      // next type 0 message arrives; type 127 then ends the match with label 44.
      peer.send(126);
      await(() -> match.receivedCode126);
      frames(5);
      assertTrue(match.receivedCode126, "opponent paused shows until the host's next ball");
      peer.send(0, 50, 60, 7);
      await(() -> !match.receivedCode126);
      peer.send(127);
      await(() -> BattleScreen.instance.resultText != null);
      assertEquals(BattleScreen.labels[44], BattleScreen.instance.resultText);
      press(FIRE);
      until(2);
      assertNull(BattleScreen.bluetooth);
   }

   @Test
   void hostLeavingTheWaitWithdrawsItsService() throws Exception {
      start(stores);
      multiplayer(3);
      // The half-second gives the game time to publish its service, so the peer's later search,
      // ending with link null, shows that backing out withdrew it.
      Thread.sleep(500); // the host's service is up
      press(BACK);
      until(9);
      peer = new Peer(false);
      await(() -> peer.ended);
      assertNull(peer.link);
   }

   @Test
   void joinWithNoHostFindsNoDevices() throws Exception {
      start(stores);
      multiplayer(4);
      await(() -> BattleScreen.bluetooth.state == 11);
      assertEquals(status()[7], BluetoothManager.statusText);
      press(BACK);
      until(9);
      assertNull(BattleScreen.bluetooth);
   }

   @Test
   void leavingTheMatchTellsThePeer() throws Exception {
      start(stores);
      matchAsJoiner();
      press(BACK);
      until(2);
      // Leaving the match must send the peer a type 127 message and close the link, which ends the
      // peer's read loop.
      await(() -> peer.last(127) != null && peer.ended);
   }

   @Test
   void peerClosingTheLinkIsTheFailureState() throws Exception {
      start(stores);
      matchAsJoiner();
      // The manager is kept in a local so its state can still be polled if BattleScreen.bluetooth
      // is replaced.
      BluetoothManager link = BattleScreen.bluetooth;
      peer.close();
      await(() -> link.state == 12);
   }
}
