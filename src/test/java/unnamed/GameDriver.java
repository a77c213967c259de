package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.GameMIDlet;

import java.lang.reflect.Field;
import java.nio.file.Path;

/**
 * Runs the game as GameMIDlet starts it, but frame by frame on the test's thread, with a fixed
 * frame time, and presses keys as the window would (MIDP key codes).
 */
final class GameDriver {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;
   static GameLoop loop;

   /** A new game with its record stores in the folder, at the main menu. */
   static GameLoop start(Path stores) throws Exception {
      System.setProperty("j2em.store.dir", stores.toString());
      loop = GameMIDlet.start();
      delta(270);
      frames(2);
      press(FIRE);
      until(1);
      press(FIRE);
      frames(2);
      press(FIRE);
      until(2);
      frames(20);
      return loop;
   }

   /** The frame time, in 20.12 seconds. */
   static void delta(int delta) throws Exception {
      Field field = GameLoop.class.getDeclaredField("frameDelta");
      field.setAccessible(true);
      field.setInt(null, delta);
   }

   static void frames(int count) {
      for(int frame = 0; frame < count; ++frame) {
         loop.repaint();
         loop.serviceRepaints();
      }
   }

   static void press(int keyCode) {
      loop.keyPressed(keyCode);
      frames(1);
      loop.keyReleased(keyCode);
      frames(1);
   }

   /** Runs frames until the scene of the state is built and has settled. */
   static void until(int state) {
      for(int frame = 0; frame < 3000 && BattleScreen.nextState != state; ++frame) {
         frames(1);
      }
      assertEquals(state, BattleScreen.nextState);
      frames(12);
   }

   /** The scene on screen in mode 0. */
   static BattleScreen scene() throws Exception {
      Field field = GameLoop.class.getDeclaredField("gameScene");
      field.setAccessible(true);
      return (BattleScreen)field.get(loop);
   }
}
