/*
 * Starts the game: builds the three fonts, creates the game loop over a new MIDlet, loads the
 * labels, restores the saved settings, then opens the window and ties its minimize, restore and
 * close events to the loop's pause, resume and shutdown. main then starts the loop's thread, while
 * start leaves that to its caller. Settings are one five-byte record: byte 0 is sound on, and
 * bytes 1 to 4 are the locks of the four fields.
 */
package app;

import java.awt.Font;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.a.b.Display;
import javax.a.store.RecordStore;

import unnamed.BattleScreen;
import unnamed.GameLoop;

/**
 * The start: fonts, labels, saved settings, the game's canvas in a window and its thread.
 */
public final class GameMIDlet extends javax.a.d.MIDlet {
   public static boolean soundEnabled = true;
   public static BattleScreen font;
   public static BattleScreen titleFont;
   public static BattleScreen textFont;
   private static final String SETTINGS = "settings";

   public static void main(String[] args) {
      start().startThread();
   }

   /**
    * Everything main does but starting the game's thread.
    */
   public static GameLoop start() {
      font = new BattleScreen(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
      titleFont = new BattleScreen(new Font(Font.SANS_SERIF, Font.BOLD, 14));
      textFont = new BattleScreen(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
      final GameLoop loop = new GameLoop(new GameMIDlet());
      // The labels must load before the window opens, because its title is label 49.
      BattleScreen.labels = GameLoop.loadWrappedText("/labels.txt", textFont, 0, null);
      loadSettings();
      Frame window = Display.show(loop, BattleScreen.labels[49]);
      // Where there is no screen, show returns null and the loop runs without a window or its
      // listeners.
      if(window != null) {
         window.addWindowListener(new WindowAdapter() {
            public void windowIconified(WindowEvent e) {
               loop.pause();
            }

            public void windowDeiconified(WindowEvent e) {
               loop.resume();
            }

            public void windowClosing(WindowEvent e) {
               loop.shutdown = true;
            }
         });
      }
      return loop;
   }

   /**
    * The settings record: sound on, then the lock of each field.
    */
   private static void loadSettings() {
      try {
         // Opened without create, so on a first run the defaults of soundEnabled and choiceLocked
         // stay, whether the open gives null or throws.
         RecordStore store = RecordStore.openStore(SETTINGS, false);
         if(store != null) {
            byte[] data = store.getRecord(1);
            soundEnabled = data[0] != 0;
            for(int option = 0; option < 4; ++option) {
               BattleScreen.choiceLocked[option] = data[1 + option] != 0;
            }
            store.closeStore();
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   public static void saveSettings() {
      byte[] data = new byte[5];
      data[0] = (byte)(soundEnabled ? 1 : 0);
      for(int option = 0; option < 4; ++option) {
         data[1 + option] = (byte)(BattleScreen.choiceLocked[option] ? 1 : 0);
      }

      try {
         RecordStore store = RecordStore.openStore(SETTINGS, true);
         // The first save adds the record. Later saves overwrite record 1, the one loadSettings
         // reads.
         if(store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
         store.closeStore();
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }
}
