/*
 * Walks a freshly started game through its menus: splash and intro, the main menu, the sound
 * setting and whether it is kept in the record stores, the help and about pages, card and field
 * choice for local players, the line-up before a match, and pausing and exiting. Each test runs
 * the game through GameDriver on its own temporary store folder. newDevice first empties
 * RecordStore's static openStores map and resets the sound flag and locked fields. get reads
 * private fields by reflection: static fields, except on Canvas, where it reads the running loop's
 * instance.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.GameDriver.*;

import app.GameMIDlet;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Map;

import javax.a.store.RecordStore;
import javax.media.player.Player;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FrontEndTest {
   @TempDir
   Path dir;

   @BeforeEach
   void newDevice() throws Exception {
      ((Map<?, ?>)get(RecordStore.class, "openStores")).clear();
      GameMIDlet.soundEnabled = true;
      // By default fields 2 and 3 are locked; the value is reset because a won tournament in
      // MatchTest unlocks field 2.
      BattleScreen.choiceLocked = new boolean[]{false, false, true, true};
   }

   static Object get(Class<?> owner, String name) throws Exception {
      Field field = owner.getDeclaredField(name);
      field.setAccessible(true);
      // Canvas fields such as frame are instance fields read from the running loop; all other
      // fields read here are static, so the receiver is null.
      return field.get(owner == javax.a.b.Canvas.class ? loop : null);
   }

   @Test
   void splashAndIntroLeadToMainMenu() throws Exception {
      // The game is started here directly rather than through start, which would press through the
      // splash and intro that this test checks.
      System.setProperty("j2em.store.dir", dir.toString());
      loop = GameMIDlet.start();
      // In 20.12 fixed point, 270 is 270/4096, or about 0.066 s per frame.
      delta(270);
      frames(1);
      assertEquals(0, BattleScreen.nextState);
      until(1);
      assertFalse(GameLoop.limitFrameRate);
      assertTrue(scene().fireReady);
      press(LEFT);
      assertFalse(scene().fireReady);
      assertEquals(1, BattleScreen.nextState);
      press(DOWN);
      until(2);
      assertEquals(0, BattleScreen.selection);
   }

   @Test
   void menusNavigateAndSoundSettingIsKept() throws Exception {
      start(dir);
      press(UP);
      // After start the selection is 0, so UP wraps to 4, the last entry;
      // pauseStopsMenuMusicAndExitShutsDown uses the same move to reach exit.
      assertEquals(4, BattleScreen.selection);
      press(DOWN);
      press(DOWN);
      press(FIRE);
      until(6);
      Player music = (Player)BattleScreen.menuMusic;
      assertEquals(Player.STATE_STARTED, music.getState());
      press(FIRE);
      frames(10);
      // Turning sound off must also release the menu player, which then reports UNREALIZED, and
      // clear menuMusic.
      assertFalse(GameMIDlet.soundEnabled);
      assertNull(BattleScreen.menuMusic);
      assertEquals(Player.STATE_UNREALIZED, music.getState());
      press(BACK);
      until(2);
      press(SELECT);
      until(5);
      press(DOWN);
      press(DOWN);
      press(DOWN);
      // Three DOWNs from 0 come back to 0, so this submenu has three entries.
      assertEquals(0, BattleScreen.selection);
      press(UP);
      press(FIRE);
      until(9);
      press(BACK);
      until(5);
      press(BACK);
      until(2);
      assertNull(BattleScreen.menuMusic);

      // The flag is set back to true in memory and the stores are reopened, so finding it false
      // after start shows that the setting was read from the folder.
      GameMIDlet.soundEnabled = true;
      ((Map<?, ?>)get(RecordStore.class, "openStores")).clear();
      start(dir);
      assertFalse(GameMIDlet.soundEnabled);
      assertNull(BattleScreen.menuMusic);
      press(DOWN);
      press(FIRE);
      until(6);
      press(FIRE);
      frames(10);
      assertTrue(GameMIDlet.soundEnabled);
      assertEquals(Player.STATE_STARTED, ((Player)BattleScreen.menuMusic).getState());
   }

   @Test
   void helpAndAboutPagesWrapScrollAndClose() throws Exception {
      start(dir);
      press(DOWN);
      press(DOWN);
      press(FIRE);
      until(3);
      String[] page = (String[])get(BattleScreen.class, "page");
      StringBuilder text = new StringBuilder();
      for(String line : page) {
         int width = 0;
         for(char c : line.toCharArray()) {
            width += GameMIDlet.textFont.getGlyphAdvance(c);
         }
         // Each wrapped line, measured by glyph advances, must fit within the screen width minus
         // 24.
         assertTrue(width <= BattleScreen.screenWidth - 24, line);
         text.append(line).append(' ');
      }
      String help = new String(getClass().getResourceAsStream("/help.txt").readAllBytes());
      // Comparing with all whitespace collapsed shows that wrapping neither drops nor adds any
      // word of /help.txt.
      assertEquals(help.replaceAll("\\s+", " ").trim(), text.toString().replaceAll("\\s+", " ").trim());

      // For example, a screen 320 high with title, menu and text lines of 20, 16 and 12 shows (320
      // - 20 - 16 - 20) / 12 = 22 lines.
      int shown = (BattleScreen.screenHeight - GameMIDlet.titleFont.lineHeight - GameMIDlet.font.lineHeight - 20) / GameMIDlet.textFont.lineHeight;
      assertTrue(page.length > shown);
      for(int line = 0; line < page.length; ++line) {
         press(DOWN);
      }
      // Pressing DOWN once per line stops scrolling at pageTop = page.length - shown, and the same
      // number of UPs returns it to 0.
      assertEquals(page.length - shown, get(BattleScreen.class, "pageTop"));
      for(int line = 0; line < page.length; ++line) {
         press(UP);
      }
      assertEquals(0, get(BattleScreen.class, "pageTop"));
      press(BACK);
      until(2);

      press(UP);
      press(UP);
      press(FIRE);
      until(4);
      assertEquals("Party Game", ((String[])get(BattleScreen.class, "page"))[0]);
      press(FIRE);
      until(2);

      // With a null path the given text is wrapped, and the newline forces a break; a resource
      // that does not exist gives null.
      assertArrayEquals(new String[] {"A B", "C"}, GameLoop.loadWrappedText(null, GameMIDlet.textFont, 0, "A B\nC"));
      assertNull(GameLoop.loadWrappedText("/missing.txt", GameMIDlet.textFont, 0, null));
   }

   /**
    * Goes to state 11 with rowsDown extra DOWNs in the player-count menu; 0 gives two players, as
    * ringTurnsAndHandsOverBetweenPlayers checks.
    */
   static void toPlayers(int rowsDown) {
      press(FIRE);
      until(5);
      press(UP);
      press(FIRE);
      until(9);
      for(int row = 0; row < rowsDown; ++row) {
         press(DOWN);
      }
      press(FIRE);
      until(11);
      frames(50);
   }

   @Test
   void ringTurnsAndHandsOverBetweenPlayers() throws Exception {
      start(dir);
      toPlayers(0);
      assertEquals(2, BattleScreen.playerCount);
      // LEFT from card 0 wraps to 7 and two RIGHTs go 7, 0, 1, so the ring holds cards 0 to 7.
      press(LEFT);
      assertEquals(7, BattleScreen.cardIndex);
      press(RIGHT);
      press(RIGHT);
      assertEquals(1, BattleScreen.cardIndex);
      press(FIRE);
      assertEquals(1, BattleScreen.picks[0]);
      assertEquals(1, BattleScreen.currentTurn);
      // During the 60 frames after the handover, RIGHT leaves cardIndex at 1 and cursorRow at -1;
      // the next FIRE and 80 frames give player 1 a cursor at card 0, row 0.
      press(RIGHT);
      frames(60);
      assertEquals(1, BattleScreen.cardIndex);
      assertEquals(-1, BattleScreen.cursorRow);
      press(FIRE);
      frames(80);
      assertEquals(11, BattleScreen.nextState);
      assertEquals(0, BattleScreen.cardIndex);
      assertEquals(0, BattleScreen.cursorRow);
      press(LEFT);
      press(FIRE);
      assertEquals(7, BattleScreen.picks[1]);
      press(FIRE);
      until(12);
      assertEquals(1, BattleScreen.picks[0]);
   }

   /**
    * Player 0 takes card 0 and player 1 takes card 7 (LEFT from 0), which is what the line-up test
    * expects as cards {0, 7, 0, 0}.
    */
   static void toFields() {
      toPlayers(0);
      press(FIRE);
      press(FIRE);
      frames(80);
      press(LEFT);
      press(FIRE);
      press(FIRE);
      until(12);
   }

   @Test
   void fieldChoiceMovesInGridAndRefusesLockedFields() throws Exception {
      start(dir);
      toFields();
      // Each key is paired with the field it must select; on a locked field FIRE must leave
      // chosenOption at -1 and the game in state 12.
      int[] keys = {LEFT, DOWN, RIGHT, DOWN, UP, RIGHT, UP};
      int[] fields = {3, 1, 2, 0, 2, 3, 1};
      for(int step = 0; step < keys.length; ++step) {
         press(keys[step]);
         assertEquals(fields[step], BattleScreen.selection);
         if(BattleScreen.choiceLocked[fields[step]]) {
            press(FIRE);
            frames(40);
            assertEquals(-1, BattleScreen.chosenOption);
            assertEquals(12, BattleScreen.nextState);
         }
      }
      press(FIRE);
      assertEquals(1, BattleScreen.chosenOption);
      until(13);
   }

   @Test
   void lineUpShowsPlayersAndFieldThenSelectStartsMatch() throws Exception {
      start(dir);
      toFields();
      press(RIGHT);
      press(FIRE);
      until(13);
      BattleScreen lineUp = scene();
      assertArrayEquals(new byte[]{0, 7, 0, 0}, lineUp.cards);
      assertArrayEquals(new boolean[4], lineUp.computer);
      BufferedImage frame = (BufferedImage)get(javax.a.b.Canvas.class, "frame");
      int top = GameMIDlet.titleFont.lineHeight + 15;
      // Alpha is masked off; the first card's colour is at x 9 on the row titleFont.lineHeight +
      // 15, and the second card's colour sits getFrameY(7, 1) + 8 below it.
      assertEquals(BattleScreen.cardColors[0], frame.getRGB(9, top) & 0xffffff);
      assertEquals(BattleScreen.cardColors[7], frame.getRGB(9, top + BattleScreen.getFrameY(7, 1) + 8) & 0xffffff);
      assertEquals(1, BattleScreen.chosenOption);
      assertEquals(0, GameLoop.mode);
      // SELECT switches to match mode at once; until(0) then waits for the match scene to settle.
      press(SELECT);
      assertEquals(1, GameLoop.mode);
      until(0);
      BattleScreen match = BattleScreen.instance;
      assertEquals(2, match.players);
      assertEquals(1, match.field);
      assertArrayEquals(lineUp.cards, match.cards);
   }

   @Test
   void pauseStopsMenuMusicAndExitShutsDown() throws Exception {
      start(dir);
      Player music = (Player)BattleScreen.menuMusic;
      assertEquals(Player.STATE_STARTED, music.getState());
      loop.pause();
      assertEquals(Player.STATE_STOPPED, music.getState());
      loop.resume();
      assertEquals(Player.STATE_STARTED, music.getState());
      assertFalse(loop.shutdown);
      // UP wraps to the last main menu entry, and FIRE there sets shutdown.
      press(UP);
      press(FIRE);
      assertTrue(loop.shutdown);
   }
}
