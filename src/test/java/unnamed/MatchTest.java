/*
 * Plays whole matches at the game's own pace: a quick match against the computer, local matches of
 * two and three players, and tournament rounds. Before each test, newDevice empties the record
 * stores, resets sound and locked fields and starts the game at the main menu. power turns a
 * wanted score into a power value. throwAt runs frames until match.power is within 16 of that
 * value, throws, then plays on until a human aims again or the match ends. The tests check scores,
 * winners, result labels, and the locked fields both in memory and after a restart on the same
 * folder.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static unnamed.GameDriver.*;

import app.GameMIDlet;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import javax.a.store.RecordStore;
import javax.media.player.Player;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MatchTest {
   @TempDir
   Path dir;

   @BeforeEach
   void newDevice() throws Exception {
      Field stores = RecordStore.class.getDeclaredField("openStores");
      stores.setAccessible(true);
      ((Map<?, ?>)stores.get(null)).clear();
      GameMIDlet.soundEnabled = true;
      BattleScreen.choiceLocked = new boolean[]{false, false, true, true};
      start(dir);
   }

   /** The power that stops the ball straight below the target's centre for the score. */
   static int power(int score) {
      int laneTop = GameMIDlet.titleFont.lineHeight + 16 + GameMIDlet.font.lineHeight * 4;
      int startY = BattleScreen.screenHeight - GameMIDlet.font.lineHeight - 24;
      // Shift binds more loosely than minus, so the whole distance is shifted. With startY -
      // laneTop = 200, score 10 gives (159 << 12) / 200 = 3256 and score 0 gives (119 << 12) / 200
      // = 2437; each point less means 4 pixels less travel.
      return (startY - laneTop - 41 - (10 - score) * 4 << 12) / (startY - laneTop);
   }

   /** Throws at the power, then plays on until the next player's aim or the end. */
   static BattleScreen throwAt(int power) throws Exception {
      BattleScreen match = BattleScreen.instance;
      // A short frame time of 32 moves the power in small steps so it can be caught within 16, and
      // a frame time of 0 means the two frames inside press add no game time.
      delta(32);
      for(int frame = 0; frame < 300 && Math.abs(match.power - power) > 16; ++frame) {
         frames(1);
      }
      delta(0);
      press(FIRE);
      delta(270);
      // Stops after 300 frames, at matchState 4 or above, or when the state is 0 and the player at
      // throwIndex % players is not a computer.
      for(int frame = 0; frame < 300 && match.matchState < 4 && (match.matchState > 0 || match.computer[match.throwIndex % match.players]); ++frame) {
         frames(1);
      }
      return match;
   }

   static int pixel(int x, int y) throws Exception {
      Field field = javax.a.b.Canvas.class.getDeclaredField("frame");
      field.setAccessible(true);
      // Alpha is masked off, so black reads as 0.
      return ((BufferedImage)field.get(loop)).getRGB(x, y) & 0xffffff;
   }

   static int total(int[] scores) {
      return Arrays.stream(scores).sum();
   }

   static void players(int count) {
      press(FIRE);
      until(5);
      press(UP);
      press(FIRE);
      until(9);
      // DOWNs start at player 2 because the first entry in this menu gives two players.
      for(int player = 2; player < count; ++player) {
         press(DOWN);
      }
      press(FIRE);
      until(11);
      for(int player = 0; player < count; ++player) {
         frames(80);
         // Player i presses LEFT i times from card 0, so each player ends on a different card.
         for(int turn = 0; turn < player; ++turn) {
            press(LEFT);
         }
         press(FIRE);
         press(FIRE);
      }
      until(12);
      press(FIRE);
      until(13);
      press(FIRE);
      until(0);
   }

   /**
    * Unlike tournament's DOWN, the first entry goes from state 5 straight to 11 and, after FIRE,
    * straight into the match.
    */
   static BattleScreen quickMatch() {
      press(FIRE);
      until(5);
      press(FIRE);
      until(11);
      frames(50);
      press(FIRE);
      until(0);
      return BattleScreen.instance;
   }

   @Test
   void quickMatchIsPlayedToItsEnd() throws Exception {
      BattleScreen match = quickMatch();
      assertEquals(1, GameLoop.mode);
      assertEquals(2, match.players);
      assertTrue(match.computer[1]);
      assertNotEquals(match.cards[0], match.cards[1]);
      assertFalse(BattleScreen.choiceLocked[match.field]);
      for(int shot = 0; shot < 3; ++shot) {
         throwAt(power(10));
      }
      assertEquals(4, match.matchState);
      assertArrayEquals(new int[]{10, 10, 10}, match.scores[0]);
      assertTrue(Arrays.stream(match.scores[1]).allMatch(score -> score >= 5));
      // If the computer also reaches 30 there is no clear winner, so the test is skipped rather
      // than failed.
      assumeTrue(total(match.scores[1]) < 30);
      assertEquals(0, match.winner);
      // The result text is label 30 plus the winner's card, then label 40.
      assertEquals(BattleScreen.labels[30 + match.cards[0]] + " " + BattleScreen.labels[40], match.resultText);
      press(FIRE);
      until(2);
      assertEquals(0, GameLoop.mode);
      assertNull(BattleScreen.sounds);
   }

   @Test
   void localMatchAlternatesTurns() throws Exception {
      players(2);
      BattleScreen match = BattleScreen.instance;
      assertArrayEquals(new boolean[4], match.computer);
      StringBuilder order = new StringBuilder();
      for(int shot = 0; shot < 6; ++shot) {
         int before = total(match.scores[0]);
         // Even shots belong to player 0 and aim at 10, odd shots to player 1 and aim at 3; a
         // digit is 0 when player 0's total rose.
         throwAt(power(shot % 2 == 0 ? 10 : 3));
         order.append(total(match.scores[0]) > before ? 0 : 1);
      }
      assertEquals("010101", order.toString());
      assertArrayEquals(new int[]{3, 3, 3}, match.scores[1]);
      assertEquals(0, match.winner);
      assertEquals(4, match.matchState);
   }

   @Test
   void bestThrowBreaksTiesAmongThreePlayers() throws Exception {
      players(3);
      // Throws go to players 0, 1, 2 in turn: player 0 scores 10, 0, 0, player 1 scores 5, 5, 0,
      // and player 2 scores 10, 0, 0. All three total 10, and the best throw of 10 rules out only
      // player 1, so players 0 and 2 stay tied and winner is -1.
      BattleScreen match = throwAt(power(10));
      throwAt(power(5));
      throwAt(power(10));
      throwAt(power(0));
      throwAt(power(5));
      for(int shot = 5; shot < 9; ++shot) {
         throwAt(power(0));
      }
      assertEquals(4, match.matchState);
      assertArrayEquals(match.scores[0], match.scores[2]);
      assertEquals(10, total(match.scores[1]));
      assertEquals(-1, match.winner);
   }

   static BattleScreen tournamentRound(int round, int score) throws Exception {
      BattleScreen lineUp = scene();
      assertEquals(round, BattleScreen.round);
      assertTrue(lineUp.computer[1]);
      // In round r the computer opponent plays card deck[r].
      assertEquals(BattleScreen.deck[round], lineUp.cards[1]);
      press(FIRE);
      until(0);
      BattleScreen match = BattleScreen.instance;
      assertEquals(BattleScreen.deck[round], match.cards[1]);
      assertNotEquals(match.cards[0], match.cards[1]);
      for(int shot = 0; shot < 3; ++shot) {
         throwAt(power(score));
      }
      assertEquals(4, match.matchState);
      return match;
   }

   static void tournament() {
      press(FIRE);
      until(5);
      press(DOWN);
      press(FIRE);
      until(11);
      frames(50);
      press(FIRE);
      until(13);
      assertTrue(BattleScreen.tournament);
   }

   @Test
   void tournamentWonFreesFirstLockedField() throws Exception {
      tournament();
      for(int round = 0; round < 3; ++round) {
         BattleScreen match = tournamentRound(round, 10);
         assumeTrue(total(match.scores[1]) < 30);
         assertEquals(0, match.winner);
         if(round < 2) {
            press(FIRE);
            until(13);
         } else {
            assertEquals(BattleScreen.labels[45], match.resultText);
            press(FIRE);
            until(2);
         }
      }
      // newDevice resets the array to {false, false, true, true} before it starts again on the
      // same folder, so the unlock seen afterwards was read from the store.
      assertArrayEquals(new boolean[]{false, false, false, true}, BattleScreen.choiceLocked);
      newDevice();
      assertArrayEquals(new boolean[]{false, false, false, true}, BattleScreen.choiceLocked);
   }

   @Test
   void tournamentLostEndsAtMainMenu() throws Exception {
      tournament();
      BattleScreen match = tournamentRound(0, 0);
      assertEquals(1, match.winner);
      assertEquals(BattleScreen.labels[46], match.resultText);
      press(FIRE);
      until(2);
      assertFalse(BattleScreen.tournament);
      assertEquals(0, GameLoop.mode);
      // A lost round leaves the locks at their default.
      assertArrayEquals(new boolean[]{false, false, true, true}, BattleScreen.choiceLocked);
   }

   @Test
   void pauseFreezesMatchUntilFireAndBackLeaves() throws Exception {
      BattleScreen match = quickMatch();
      press(FIRE);
      assertEquals(1, match.matchState);
      Player sound = (Player)BattleScreen.sounds[0];
      assertEquals(Player.STATE_STARTED, sound.getState());
      loop.pause();
      assertEquals(Player.STATE_STOPPED, sound.getState());
      frames(30);
      loop.resume();
      // LEFT pauses; for 30 frames matchState stays 1 and the pixel at (2, screenHeight / 2 - 18)
      // is black, and FIRE resumes play so that within 20 frames the state reaches 2 and the pixel
      // is no longer black.
      press(LEFT);
      frames(30);
      assertTrue(BattleScreen.paused);
      assertEquals(1, match.matchState);
      assertEquals(0, pixel(2, BattleScreen.screenHeight / 2 - 18));
      press(FIRE);
      assertFalse(BattleScreen.paused);
      frames(20);
      assertEquals(2, match.matchState);
      assertNotEquals(0, pixel(2, BattleScreen.screenHeight / 2 - 18));
      // Leaving the match releases its sounds, which then report UNREALIZED, and restarts the menu
      // music.
      press(BACK);
      until(2);
      assertEquals(0, GameLoop.mode);
      assertNull(BattleScreen.sounds);
      assertEquals(Player.STATE_UNREALIZED, sound.getState());
      assertEquals(Player.STATE_STARTED, ((Player)BattleScreen.menuMusic).getState());
   }
}
