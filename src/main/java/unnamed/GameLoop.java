/*
 * Runs a canvas game whose background thread repeatedly requests a paint and turns each frame's
 * duration into frameDelta, a 20.12 fixed-point time in seconds. The loop either runs free with a
 * 1 ms yield or is held to a 66 ms step. Each paint advances the active BattleScreen through the
 * state in BattleScreen.nextState and reads input from the shared keyState bit mask. When a frame
 * reports a new scene id, the old scene's images are dropped, a loading banner shows for loadStep
 * frames and a new BattleScreen is built for the current mode. Static helpers cache up to 32
 * images by name, pack ints as four big-endian bytes, word-wrap text resources and start or stop
 * media players.
 */
package unnamed;

import app.GameMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import javax.a.b.Display;
import javax.a.b.Graphics;
import javax.a.b.Image;
import javax.media.player.Player;
import javax.media.player.PlayerManager;

/**
 * The canvas is both the paint target and the Runnable of its own loop thread; the constructor
 * records the single instance in the static field instance.
 */
public final class GameLoop extends javax.a.b.Canvas implements Runnable {
   /**
    * Loop thread created by startThread; it exits when shutdown becomes true.
    */
   private Thread thread;
   /**
    * Last frame time in 20.12 fixed point, so 4096 is one second; run() writes it and the
    * per-frame step reads it as delta.
    */
   private static int frameDelta;
   /**
    * Millisecond timestamp taken just before the paint request of the current frame.
    */
   private long frameStart;
   /**
    * Millisecond timestamp taken after the frame; frameEnd minus frameStart is the measured frame
    * length.
    */
   private long frameEnd;
   /**
    * Set by the constructor; loadWrappedText reads resources through it, so a GameLoop must exist
    * before that helper is called.
    */
   public static GameLoop instance;
   private static GameMIDlet midlet;
   /**
    * Held-key bit mask: per the digit codes in keyPressed, 2 is up, 4 down, 8 left, 16 right and
    * 32 fire, and 64 and 128 come from keys 6 and 7 with either sign. consumeKey and scene
    * switches clear it.
    */
   public static int keyState;
   /**
    * Copy of keyState taken by consumeKey just before it clears the asked bits.
    */
   private static int prevKeyState;
   /**
    * 0 drives gameScene through the nextState switch; 1 hands each frame to
    * overlayScene.updateAndRender instead.
    */
   public static byte mode;
   /**
    * Refreshed from Display on every paint and used to place the loading banner.
    */
   public static int screenWidth;
   public static int screenHeight;
   /**
    * When true, run() pads each frame to 66 ms and reports a fixed frameDelta of 270; the splash
    * state turns it on and turns it off when the splash ends.
    */
   public static boolean limitFrameRate;
   /**
    * False from a scene switch until the new BattleScreen is constructed; while false, the frame
    * step only draws the loading banner.
    */
   private boolean sceneCreated;
   /**
    * Set by pause() and cleared by resume(); while set, run() neither paints nor updates
    * frameStart.
    */
   private boolean suspended;
   /**
    * Id passed to the next mode-0 BattleScreen; a frame result of -1 rebuilds the scene without
    * changing it.
    */
   private int sceneId = 0;
   private BattleScreen overlayScene;
   private BattleScreen gameScene;
   /**
    * Private and only ever set to true, in resume(); from then on every frame gets frameDelta 270
    * with limitFrameRate forced on.
    */
   private boolean fixedStep;
   private int returnState;
   /**
    * Setting this ends the run() loop, which then releases menuMusic and calls notifyDestroyed.
    */
   public boolean shutdown;
   /**
    * Number of frames the loading banner still has to show before a new scene is built; a switch
    * to a result of 11 or more, or any switch in mode 1, sets it to 5.
    */
   public static byte loadStep;
   /**
    * Parallel to imageKeys: slot i holds the image loaded under the name in imageKeys[i]; both are
    * built lazily with 32 slots.
    */
   private static Image[] imageCache;
   /**
    * Cache keys; an empty string marks a free slot.
    */
   private static String[] imageKeys;
   /**
    * Set by startPlayback and cleared by stopPlayback, whether or not the player call succeeded.
    */
   public static boolean resourceActive;

   /**
    * Stores the owner and the static instance so the static helpers can reach this canvas; the
    * first scene built is mode 0 with sceneId 0.
    */
   public GameLoop(GameMIDlet owner) {
      midlet = owner;
      this.sceneCreated = false;
      this.suspended = false;
      instance = this;
      mode = 0;
      this.sceneId = 0;
   }

   /**
    * While suspended is set, run() skips frame work, and a second pause() does nothing. Sound stops
    * on the menuMusic player in mode 0, or on every sounds player in other modes.
    */
   public final void pause() {
      if(this.suspended) {
         return;
      }

      // Shared flag the scene code can read to know the game is paused.
      BattleScreen.paused = true;
      this.suspended = true;
      if(mode == 0) {
         if(GameMIDlet.soundEnabled) {
            stopPlayback(BattleScreen.menuMusic);
         }
      } else if(GameMIDlet.soundEnabled && BattleScreen.sounds != null) {
         // Entries of BattleScreen.sounds may be null; only the non-null players are stopped.
         for(int index = 0; index < BattleScreen.sounds.length; ++index) {
            if(BattleScreen.sounds[index] != null) {
               stopPlayback(BattleScreen.sounds[index]);
            }
         }
      }

   }

   /**
    * This clears suspended and restarts the looped menuMusic player only in mode 0 with a scene past
    * 0. It also sets fixedStep, which holds the loop at the fixed 66 ms step.
    */
   public final void resume() {
      if(!this.suspended) {
         return;
      }

      this.suspended = false;
      // Music restarts only after the first scene switch, since sceneId is still 0 until then;
      // flag 1 makes startPlayback loop the player without end.
      if(GameMIDlet.soundEnabled && this.sceneId > 0 && mode == 0) {
         startPlayback(BattleScreen.menuMusic, 1);
      }

      this.fixedStep = true;
   }

   /**
    * Each call creates and starts a fresh thread running run(); the timestamps are zeroed so the
    * first measured frame does not use stale values.
    */
   public final void startThread() {
      this.thread = new Thread(this);
      this.frameStart = this.frameEnd = 0;
      this.thread.start();
   }

   public final void run() {
      // The loop runs until shutdown is set. Frame time is measured only while suspended is clear.
      while(!this.shutdown) {
         if(!this.suspended) {
            this.frameStart = System.currentTimeMillis();
            // The paint request is serviced right away, so the scene update and drawing fall
            // inside the time between frameStart and frameEnd.
            repaint();
            serviceRepaints();
         }

         if(!limitFrameRate) {
            try {
               // A 1 ms sleep yields the processor once per frame even when the frame rate is not
               // limited.
               Thread.sleep(1L);
            } catch (InterruptedException ex) {
            }

            // While suspended, frameEnd is not advanced, so frameDelta keeps the value of the last
            // real frame.
            if(!this.suspended) {
               this.frameEnd = System.currentTimeMillis();
            }
         } else {
            this.frameEnd = System.currentTimeMillis();
            // Pads the frame to 66 ms: a frame that took 20 ms sleeps for the other 46 ms, and one
            // of 66 ms or more does not sleep.
            if(this.frameEnd - this.frameStart < 66L) {
               try {
                  Thread.sleep(66L - (this.frameEnd - this.frameStart));
               } catch (Exception ex) {
               }
            }
         }

         // Frame time in 20.12 fixed-point seconds
         if(!limitFrameRate) {
            // Milliseconds shifted left by 12 and divided by 1000: a 50 ms frame gives 204, and a
            // 150 ms frame gives 614 and passes. A 250 ms frame gives 1024, which is at least 819,
            // so it is cut to 409, a tenth of a second, to keep long stalls from making large
            // jumps.
            if((frameDelta = (int)((this.frameEnd - this.frameStart << 12) / 1000L)) >= 819) {
               frameDelta = 409;
            }
         } else {
            // 66 ms in 20.12 fixed point is 66 * 4096 / 1000, about 270, matching the padded frame
            // length.
            frameDelta = 270;
         }

         // While fixedStep is set, the fixed step and frame limit win over the measured time.
         if(this.fixedStep) {
            frameDelta = 270;
            limitFrameRate = true;
         }
      }

      if(this.shutdown) {
         releaseResource(BattleScreen.menuMusic);
         // Reached only once shutdown has ended the loop; the music player is closed before the
         // application is told to finish.
         javax.a.d.MIDlet.notifyDestroyed();
      }

   }

   /**
    * Runs one frame: it advances the current scene, reads the scene id the frame asks for, and on
    * a change tears down the old scene. A new one is built only after loadStep frames of loading
    * banner. A result of -2 means the current scene keeps running.
    */
   private void renderScene(Graphics graphics) {
      if(this.sceneCreated && !this.shutdown) {
         int nextScene;
         // In overlay mode the overlay scene handles the whole frame and returns the next scene id
         // itself.
         if(mode == 1) {
            nextScene = this.overlayScene.updateAndRender(graphics, frameDelta);
         } else {
            BattleScreen screen = this.gameScene;
            int delta = frameDelta;
            // A negative delta, or one above 8192 (two seconds), skips all drawing and updates for
            // this frame and only reports the current nextState.
            if(delta < 0) {
               nextScene = BattleScreen.nextState;
            } else if(delta > 8192) {
               nextScene = BattleScreen.nextState;
            } else if(screen.cooldown != 0) {
               // State 11 draws its own background, so during cooldown it only gets
               // updateSelection.
               if(BattleScreen.nextState != 11) {
                  screen.drawBackground(graphics, false, delta);
                  BattleScreen.updateSelection(graphics, delta);
                  screen.drawTitleBar(graphics, null);
               } else {
                  BattleScreen.updateSelection(graphics, delta);
               }

               nextScene = screen.cooldown == 0?BattleScreen.nextState:-2;
            } else {
               // Dispatch on the shared state number; each case draws its screen, reads keys and
               // may write a new nextState, which becomes the frame result once cooldown is 0.
               switch(BattleScreen.nextState) {
               case 0: {
                  // The splash runs at the fixed 66 ms step so the per-frame pin speeds below move
                  // at a steady rate.
                  limitFrameRate = true;
                  int width = BattleScreen.screenWidth;
                  int height = BattleScreen.screenHeight;
                  int left = width - screen.splashImage.getWidth() >> 1;
                  int top = height - screen.splashImage.getHeight() >> 1;
                  graphics.setColor(16737792);
                  graphics.fillRect(0, 0, width, height);
                  graphics.drawImage(screen.splashImage, left, top, 0);
                  graphics.drawImage(screen.pinImage, left + 103, top + screen.pinY, 0);
                  graphics.drawImage(screen.pinImage, left + 137, top + screen.pin2Y, 0);
                  // Each pin gains one pixel per frame of downward speed, capped at 9.
                  if(++screen.pinSpeed > 9) {
                     screen.pinSpeed = 9;
                  }

                  // A pin that passes 13 is put back at 13 and bounces up at three quarters of its
                  // speed, truncated toward zero: 9 becomes -6, and a speed of 1 becomes 0. So
                  // once a pin rests at 13 it stays there with speed 0 on every later frame.
                  if((screen.pinY += screen.pinSpeed) > 13) {
                     screen.pinY = 13;
                     screen.pinSpeed = -screen.pinSpeed * 3 / 4;
                  }

                  if(++screen.pin2Speed > 9) {
                     screen.pin2Speed = 9;
                  }

                  if((screen.pin2Y += screen.pin2Speed) > 13) {
                     screen.pin2Y = 13;
                     screen.pin2Speed = -screen.pin2Speed * 3 / 4;
                  }

                  // holdCounter counts down only on frames where both pins rest at 13 with speed
                  // 0.
                  if(screen.pinY == 13 && screen.pinSpeed == 0 && screen.pin2Y == 13 && screen.pin2Speed == 0) {
                     --screen.holdCounter;
                  }

                  boolean done;
                  // The splash ends when holdCounter reaches 0 or when any key bit is set.
                  if(screen.holdCounter != 0 && keyState == 0) {
                     done = false;
                  } else {
                     done = true;
                  }

                  if(done) {
                     BattleScreen.nextState = 1;
                     // The splash images are dropped and the frame limit is released, so run()
                     // goes back to measured frame times unless fixedStep is set.
                     screen.pinImage = null;
                     screen.splashImage = null;
                     limitFrameRate = false;
                  }
                  break;
               }
               case 1: {
                  screen.drawBackground(graphics, false, delta);
                  // fireReady is true while the intro animation is still running; once it is false
                  // the finished title layout is drawn instead.
                  if(screen.fireReady) {
                     boolean stillAnimating;
                     // A key press skips the rest of the intro; keyState is cleared so the same
                     // press does not also act on the title screen.
                     if(keyState != 0) {
                        keyState = 0;
                        stillAnimating = false;
                     } else {
                        switch(screen.introStep) {
                        case 0:
                           screen.centerX = BattleScreen.screenWidth >> 1;
                           // Intro step 0: the sprite bounces above the bottom edge on a sine of
                           // timer, with an amplitude that grows with animPhase.
                           int amplitude = BattleScreen.mulFixed(BattleScreen.screenHeight << 12, screen.animPhase) >> 12;
                           screen.spriteY = BattleScreen.screenHeight - 16 - (BattleScreen.sinFixed(screen.timer) * amplitude >> 12);
                           screen.timer += delta << 2;
                           int size;
                           // The drawn sprite size follows animPhase and never goes below 2 px.
                           if((size = BattleScreen.mulFixed(screen.animPhase, 131072) >> 12) < 2) {
                              size = 2;
                           }

                           // The integer part of counter picks one of four 32 px frames in
                           // introImage; counter grows by delta << 3, eight frames per second, so
                           // at delta 270 it gains 2160 and the frame changes about every second
                           // call.
                           BattleScreen.drawScaled(graphics, screen.introImage, screen.counter >> 12 << 5, 0, 32, 32, screen.centerX - (size >> 1), screen.spriteY, size, size);
                           screen.counter += delta << 3;
                           if(screen.counter >> 12 >= 4) {
                              screen.counter = 0;
                           }

                           // animPhase gains a quarter of delta, so it reaches 4096 after about
                           // four seconds and is held there.
                           screen.animPhase += delta >> 2;
                           if(screen.animPhase >= 4096) {
                              screen.animPhase = 4096;
                           }

                           // timer wraps to 0 on reaching 25735 only while animPhase is still
                           // growing; once animPhase is full the wrap stops and timer keeps
                           // rising.
                           if(screen.timer >= 25735 && screen.animPhase < 4096) {
                              screen.timer = 0;
                           }

                           // When the sprite has moved below the bottom edge, step 1 starts with
                           // both slide positions at the screen height in fixed point and
                           // animPhase back at 0.
                           if(screen.spriteY >= BattleScreen.screenHeight) {
                              screen.introStep = 1;
                              screen.targetY = BattleScreen.screenHeight << 12;
                              screen.backgroundY = BattleScreen.screenHeight << 12;
                              screen.animPhase = 0;
                           }

                           stillAnimating = true;
                           break;
                        case 1:
                           // Step 1 slides the background and the title image up from the bottom,
                           // each eased by lerp with animPhase as the fraction.
                           screen.backgroundY = BattleScreen.lerp(BattleScreen.screenHeight << 12, 0, screen.animPhase);
                           graphics.drawImage(screen.backgroundImage, BattleScreen.screenWidth - screen.backgroundImage.getWidth() >> 1, screen.backgroundY >> 12, 0);
                           screen.targetY = BattleScreen.lerp(BattleScreen.screenHeight << 12, BattleScreen.screenHeight - screen.title2Image.getHeight() << 12, screen.animPhase);
                           graphics.drawImage(screen.title2Image, BattleScreen.screenWidth - screen.title2Image.getWidth() >> 1, screen.targetY >> 12, 0);
                           boolean finished;
                           if(screen.animPhase < 4096) {
                              // Half of delta per frame, so the slide finishes in about two
                              // seconds.
                              screen.animPhase += delta >> 1;
                              finished = false;
                           } else {
                              screen.animPhase = 4096;
                              finished = true;
                           }

                           if(!finished) {
                              stillAnimating = true;
                           } else {
                              stillAnimating = false;
                           }
                           break;
                        default:
                           stillAnimating = false;
                        }
                     }

                     // The intro stays active until step 1 completes or a key skips it.
                     screen.fireReady = stillAnimating;
                  } else {
                     // Finished title layout: background at the top, title image against the
                     // bottom edge; any key moves to state 2.
                     graphics.drawImage(screen.backgroundImage, BattleScreen.screenWidth - screen.backgroundImage.getWidth() >> 1, 0, 0);
                     graphics.drawImage(screen.title2Image, BattleScreen.screenWidth - screen.title2Image.getWidth() >> 1, BattleScreen.screenHeight - screen.title2Image.getHeight(), 0);
                     if(keyState != 0) {
                        keyState = 0;
                        BattleScreen.nextState = 2;
                     }
                  }

                  screen.drawHeader(graphics, true, false);
                  break;
               }
               // State 2 plays the step 1 slide backwards: animPhase falls by the whole delta, so
               // the title leaves in about one second before the menu appears.
               case 2: {
                  screen.drawBackground(graphics, false, delta);
                  boolean closed;
                  // With either title image already gone, the slide is treated as finished and the
                  // menu is drawn at once.
                  if(screen.title2Image == null) {
                     closed = true;
                  } else if(screen.backgroundImage == null) {
                     closed = true;
                  } else {
                     screen.targetY = BattleScreen.lerp(BattleScreen.screenHeight << 12, BattleScreen.screenHeight - screen.title2Image.getHeight() << 12, screen.animPhase);
                     screen.backgroundY = BattleScreen.lerp(BattleScreen.screenHeight << 12, 0, screen.animPhase);
                     graphics.drawImage(screen.backgroundImage, BattleScreen.screenWidth - screen.backgroundImage.getWidth() >> 1, screen.backgroundY >> 12, 0);
                     graphics.drawImage(screen.title2Image, BattleScreen.screenWidth - screen.title2Image.getWidth() >> 1, screen.targetY >> 12, 0);
                     if(screen.animPhase > 0) {
                        screen.animPhase -= delta;
                        closed = false;
                     } else {
                        // animPhase is clamped at 0, so later frames keep taking the closed branch
                        // and show the menu.
                        screen.animPhase = 0;
                        closed = true;
                     }
                  }

                  if(closed) {
                     BattleScreen.updateSelection(graphics, delta);
                     screen.drawTitleBar(graphics, null);
                  }

                  screen.drawHeader(graphics, true, false);
                  break;
               }
               case 3:
               case 4:
                  // Bit 128 (set by keys -7 and 7) leaves the text page and returns to the state
                  // kept in screen.parentState. The page also returns there when drawWrappedPage
                  // reports true.
                  if(consumeKey(128)) {
                     BattleScreen.nextState = screen.parentState;
                  }

                  // The background is drawn only once per page, on the frame after pageBackground
                  // was set.
                  if(BattleScreen.pageBackground) {
                     BattleScreen.pageBackground = false;
                     screen.drawBackground(graphics, false, delta);
                  }

                  // The third argument tells drawWrappedPage whether this is the state 4 page or
                  // the state 3 page.
                  if(BattleScreen.drawWrappedPage(graphics, 0, BattleScreen.nextState == 4, true)) {
                     BattleScreen.nextState = screen.parentState;
                  }
                  break;
               // States 5, 6 and 9 draw the same menu layers; only the number held in nextState
               // differs.
               case 5:
                  screen.drawBackground(graphics, false, delta);
                  BattleScreen.updateSelection(graphics, delta);
                  screen.drawTitleBar(graphics, null);
                  screen.drawHeader(graphics, true, true);
                  break;
               case 6:
                  screen.drawBackground(graphics, false, delta);
                  BattleScreen.updateSelection(graphics, delta);
                  screen.drawTitleBar(graphics, null);
                  screen.drawHeader(graphics, true, true);
                  break;
               case 7:
                  screen.drawBackground(graphics, false, delta);
                  BattleScreen.drawSmallText(graphics, BluetoothManager.statusText, BattleScreen.screenWidth >> 1, BattleScreen.screenHeight >> 1, 1);
                  // state 6 means the connection is up. The following state comes from resolveState(11).
                  if(BattleScreen.bluetooth != null && BattleScreen.bluetooth.state == 6) {
                     BattleScreen.nextState = BattleScreen.resolveState(11);
                     BattleScreen.bluetoothGame = true;
                  }

                  screen.drawTitleBar(graphics, null);
                  screen.drawHeader(graphics, false, true);
                  break;
               case 8: {
                  // This state reads BattleScreen.bluetooth without a null check, so it must be
                  // set before nextState becomes 8.
                  screen.drawBackground(graphics, false, delta);
                  // state 10 shows a vertical list of deviceCount rows, each the height of half
                  // of ballImage plus a 6 px gap, centred vertically.
                  if(BattleScreen.bluetooth.state == 10) {
                     int left = BattleScreen.screenWidth - BattleScreen.ballImage.getWidth() >> 1;
                     // Rows are half of ballImage high plus 6 px: with a 40 px ballImage and 3
                     // devices the block is 3 * 26 = 78 px, centred by halving the screen height
                     // minus 78.
                     int top = BattleScreen.screenHeight - BattleScreen.bluetooth.deviceCount * ((BattleScreen.ballImage.getHeight() >> 1) + 6) >> 1;

                     for(int row = 0; row < BattleScreen.bluetooth.deviceCount; ++row) {
                        // The clip shows only one half of ballImage; the selected row draws the
                        // image shifted up by half its height, so its lower half appears.
                        graphics.setClip(left, top, BattleScreen.ballImage.getWidth(), BattleScreen.ballImage.getHeight() >> 1);
                        graphics.drawImage(BattleScreen.ballImage, left, top - (row != BattleScreen.selection?0:BattleScreen.ballImage.getHeight() >> 1), 0);
                        GameMIDlet.titleFont.drawText(graphics, BattleScreen.bluetooth.deviceNames[row].toUpperCase(), left, top + ((BattleScreen.ballImage.getHeight() >> 1) - GameMIDlet.titleFont.lineHeight >> 1), 0);
                        top += (BattleScreen.ballImage.getHeight() >> 1) + 6;
                     }

                     // Bit 4 (down) moves the selection to the next row and bit 2 (up) to the
                     // previous one.
                     if(consumeKey(4)) {
                        ++BattleScreen.selection;
                     }

                     if(consumeKey(2)) {
                        --BattleScreen.selection;
                     }

                     // The selection wraps both ways across deviceCount rows.
                     if(BattleScreen.selection < 0) {
                        BattleScreen.selection = (byte)(BattleScreen.bluetooth.deviceCount - 1);
                     }

                     if(BattleScreen.selection >= BattleScreen.bluetooth.deviceCount) {
                        BattleScreen.selection = 0;
                     }

                     // Fire (bit 32) or bit 64 connects to the selected device; the || stops after
                     // bit 32, so if both are set, bit 64 stays held for a later frame.
                     if(consumeKey(32) || consumeKey(64)) {
                        BattleScreen.bluetooth.connectToDevice(BattleScreen.selection);
                     }
                  } else {
                     BattleScreen.drawSmallText(graphics, BluetoothManager.statusText, BattleScreen.screenWidth >> 1, BattleScreen.screenHeight >> 1, 1);
                  }

                  // Once the connection is up, the game moves on even while the device list is
                  // showing.
                  if(BattleScreen.bluetooth.state == 6) {
                     BattleScreen.bluetoothGame = true;
                     BattleScreen.nextState = BattleScreen.resolveState(11);
                  }

                  screen.drawTitleBar(graphics, null);
                  // The first header flag is true only while the device list is on screen.
                  screen.drawHeader(graphics, BattleScreen.bluetooth.state == 10, true);
                  break;
               }
               case 9:
                  screen.drawBackground(graphics, false, delta);
                  BattleScreen.updateSelection(graphics, delta);
                  screen.drawTitleBar(graphics, null);
                  screen.drawHeader(graphics, true, true);
                  break;
               // State 11 is the card ring: eight cards turn around the centre until the one at
               // cardIndex is in front, and a picked card is previewed in a box before the game
               // moves on.
               case 11: {
                  screen.drawBackground(graphics, false, delta);
                  int settled = 0;
                  int arrived = 0;
                  int ringHeight;
                  // The ring size comes from the screen height, capped at 280 px.
                  if((ringHeight = BattleScreen.screenHeight) > 280) {
                     ringHeight = 280;
                  }

                  // Ease the card ring radius towards its resting value
                  int offset = screen.fireStage - ((ringHeight - screen.markerImage.getHeight() >> 1) - 32 << 12);
                  // fireStage is the ring radius in 20.12; each frame it loses mulFixed of its
                  // remaining offset from the rest radius and delta << 1, so it moves toward that
                  // radius.
                  screen.fireStage -= BattleScreen.mulFixed(offset, delta << 1);
                  if(offset < 0) {
                     offset = -offset;
                  }

                  // Within 4096, one pixel in fixed point, the ring counts as arrived and left and
                  // right keys are accepted.
                  if(offset < 4096) {
                     arrived = 1;
                  }

                  int centerY = BattleScreen.screenHeight >> 1;

                  // Each card sits 6433 angle units after the previous one, offset by two steps
                  // and turned by -angle; the 32 px clip shows a single card.
                  for(int card = 0; card < 8; ++card) {
                     int cardX = (BattleScreen.screenWidth >> 1) + (BattleScreen.mulFixed(BattleScreen.cosFixed(-screen.angle + 6433 * (card + 2)), screen.fireStage) >> 12);
                     int cardY = centerY + (BattleScreen.mulFixed(BattleScreen.sinFixed(-screen.angle + 6433 * (card + 2)), screen.fireStage) >> 12);
                     graphics.setClip(cardX - 16, cardY - 16, 32, 32);
                     if(!BattleScreen.cardTaken[card]) {
                        // arrowImage is a strip of 31 px columns: card n shows column n, and a
                        // taken card shows the column at 248, which is 8 * 31, just after the
                        // eight card columns.
                        graphics.drawImage(screen.arrowImage, cardX - 16 - card * 31, cardY - 16, 0);
                     } else {
                        graphics.drawImage(screen.arrowImage, cardX - 16 - 248, cardY - 16, 0);
                     }
                  }

                  graphics.setClip(0, 0, BattleScreen.screenWidth, BattleScreen.screenHeight);
                  graphics.drawImage(screen.cardFront, BattleScreen.screenWidth >> 1, centerY + (screen.fireStage >> 12) - 1, 3);
                  if(!BattleScreen.cardTaken[BattleScreen.cardIndex]) {
                     // Card names are labels 30 to 37, indexed by cardIndex.
                     BattleScreen.drawSmallText(graphics, BattleScreen.labels[30 + BattleScreen.cardIndex], BattleScreen.screenWidth >> 1, centerY + (screen.fireStage >> 12) + (screen.cardFront.getHeight() >> 1), 1);
                  }

                  // angle eases toward cardIndex * 6433: the step is the remaining difference
                  // clamped to between -1609 and 1608, scaled by delta * 24, and any overshoot
                  // past the target is clamped back onto it.
                  int angleDiff = screen.angle - BattleScreen.cardIndex * 6433;
                  int distance = angleDiff;
                  int step = angleDiff;
                  if(angleDiff > 1608) {
                     step = 1608;
                  }

                  if(step < -1609) {
                     step = -1609;
                  }

                  int turn = BattleScreen.mulFixed(step, delta * 24);
                  screen.angle -= turn;
                  if(turn < 0) {
                     if(screen.angle > BattleScreen.cardIndex * 6433) {
                        screen.angle = BattleScreen.cardIndex * 6433;
                     }
                  } else if(screen.angle < BattleScreen.cardIndex * 6433) {
                     screen.angle = BattleScreen.cardIndex * 6433;
                  }

                  if(distance < 0) {
                     distance = -distance;
                  }

                  // The ring counts as settled when the difference measured before this frame's
                  // turn is under 204.
                  if(distance < 204) {
                     settled = 1;
                  }

                  // Left and right turn the ring only once it has arrived and while cursorRow is
                  // 0; settled is reset so no preview is drawn on the frame of the move, and
                  // active is cleared so the title bar shows labels[24].
                  if(arrived != 0 && BattleScreen.cursorRow == 0) {
                     if(consumeKey(16)) {
                        settled = 0;
                        ++BattleScreen.cardIndex;
                        screen.active = false;
                     }

                     if(consumeKey(8)) {
                        settled = 0;
                        --BattleScreen.cardIndex;
                        screen.active = false;
                     }
                  }

                  // Wrapping cardIndex shifts angle by 51470 as well, keeping the turn small: from
                  // angle 0, pressing left gives angle 51470 and target 7 * 6433 = 45031, a
                  // difference of 6439, close to one 6433 step.
                  if(BattleScreen.cardIndex < 0) {
                     BattleScreen.cardIndex = 7;
                     screen.angle += 51470;
                  }

                  if(BattleScreen.cardIndex >= 8) {
                     BattleScreen.cardIndex = 0;
                     screen.angle -= 51470;
                  }

                  // The preview box is drawn only for a free card once the ring has both arrived
                  // and settled.
                  if(settled != 0 && arrived != 0 && !BattleScreen.cardTaken[BattleScreen.cardIndex]) {
                     int boxX = BattleScreen.screenWidth - 92 >> 1;
                     // The sprite is reloaded only when the sheet name for this card differs from
                     // the one already loaded.
                     if(screen.spriteSheet.compareTo(BattleScreen.cardNames[BattleScreen.cardIndex][0]) != 0) {
                        screen.sprite.clear();
                        screen.sprite.setCurrent(BattleScreen.cardIndex);
                        screen.spriteSheet = BattleScreen.cardNames[BattleScreen.cardIndex][0];
                     }

                     int spriteX = BattleScreen.screenWidth - BattleScreen.getFrameX(BattleScreen.cardIndex, 1) >> 1;
                     int boxY = BattleScreen.screenHeight - 92 >> 1;
                     // The clip is 93 px wide and high because drawRect with a size of 92 covers
                     // 93 pixels, and the outer border line at boxX + 92 must stay visible.
                     graphics.setClip(boxX, boxY, 93, 93);
                     graphics.setColor(BattleScreen.cardColors[BattleScreen.cardIndex]);
                     graphics.fillRect(boxX, boxY, 92, 92);
                     // While the blink countdown runs, the animated sprite is drawn; after it, a
                     // single still frame.
                     if(screen.blinkState > 0) {
                        screen.sprite.draw(graphics, delta, BattleScreen.cardIndex, 2, 409, spriteX, boxY + 92 - BattleScreen.getFrameY(BattleScreen.cardIndex, 1));
                     } else {
                        screen.sprite.draw(graphics, BattleScreen.cardIndex, 1, spriteX, boxY + 92 - BattleScreen.getFrameY(BattleScreen.cardIndex, 1));
                     }

                     // The border colour swaps on each change of blinkState parity, which makes
                     // the border blink.
                     graphics.setColor((screen.blinkState & 1) == 0?0:16777215);
                     // Countdown after a pick: cursorIndex drops by delta and every 409 (a tenth
                     // of a second) one blink step is used; starting from 10 steps this lasts
                     // about a second. It runs only when cursorRow is 1 or one of the tournament,
                     // Bluetooth or quick-match modes is on.
                     if(screen.cursorIndex > 0 && (BattleScreen.cursorRow == 1 || BattleScreen.tournament || BattleScreen.bluetoothGame || BattleScreen.quickMatch)) {
                        screen.cursorIndex -= delta;
                        if(screen.cursorIndex <= 0 && screen.blinkState > 0) {
                           --screen.blinkState;
                           screen.cursorIndex = 409;
                        }

                        if(screen.cursorIndex <= 0 && screen.blinkState == 0) {
                           BattleScreen.cardIndex = 0;
                           // The ring is reset for the next pick at a radius of twice the screen
                           // width, from which it eases in again.
                           screen.fireStage = BattleScreen.screenWidth << 13;
                           screen.angle = 77205;
                           BattleScreen.cursorRow = 0;
                           // These checks run in order and the last true one wins: quickMatch
                           // over tournament over isClient over the move to state 12.
                           if(BattleScreen.currentTurn == BattleScreen.playerCount || BattleScreen.bluetoothGame && BattleScreen.bluetooth.isServer) {
                              // Go on to the option grid once every player has picked, since
                              // currentTurn has reached playerCount, or when this device is the
                              // Bluetooth server.
                              BattleScreen.nextState = 12;
                           }

                           if(BattleScreen.bluetoothGame && BattleScreen.bluetooth.isClient) {
                              BattleScreen.nextState = 13;
                           }

                           if(BattleScreen.tournament) {
                              BattleScreen.shuffleDeck();
                              BattleScreen.nextState = 13;
                           }

                           if(BattleScreen.quickMatch) {
                              BattleScreen.nextState = 0;
                              // Quick match leaves the state machine and switches to overlay mode;
                              // the scene switch follows at the end of this frame.
                              mode = 1;
                           }
                        }
                     }

                     graphics.drawRect(boxX, boxY, 92, 92);
                     graphics.drawRect(boxX + 1, boxY + 1, 90, 90);
                  }

                  // Fire or bit 64 picks the card in front if it is not taken. cursorRow -1 blocks
                  // further turning, since left and right need cursorRow 0, and the blink
                  // countdown starts at 10 steps of 409.
                  if((BattleScreen.cursorRow == 0 || BattleScreen.tournament || BattleScreen.bluetoothGame || BattleScreen.quickMatch) && (consumeKey(32) || consumeKey(64)) && !BattleScreen.cardTaken[BattleScreen.cardIndex]) {
                     BattleScreen.cursorRow = -1;
                     screen.cursorIndex = 409;
                     screen.blinkState = 10;
                     byte player;
                     // Outside a Bluetooth game, each pick goes to currentTurn and advances it. In a
                     // Bluetooth game, the player is 0 or 1 depending on isServer.
                     if(!BattleScreen.bluetoothGame) {
                        player = BattleScreen.currentTurn;
                        BattleScreen.currentTurn = (byte)(player + 1);
                     } else {
                        player = BattleScreen.bluetooth.isServer?(byte)0:(byte)1;
                     }

                     // The pick is handed to applyChoice with the player number worked out just
                     // above.
                     BattleScreen.applyChoice(player, BattleScreen.cardIndex);
                  }

                  graphics.setClip(0, 0, BattleScreen.screenWidth, BattleScreen.screenHeight);
                  // In a plain game, the selection layer is drawn over the ring after the pick.
                  if(BattleScreen.cursorRow == -1 && !BattleScreen.tournament && !BattleScreen.bluetoothGame && !BattleScreen.quickMatch) {
                     BattleScreen.updateSelection(graphics, delta);
                  }

                  // The title bar shows labels[24] while active is false, otherwise the current
                  // card's name in upper case.
                  screen.drawTitleBar(graphics, !screen.active?BattleScreen.labels[24]:BattleScreen.labels[30 + BattleScreen.cardIndex].toUpperCase());
                  screen.drawHeader(graphics, true, true);
                  break;
               }
               // State 12 shows four options as the four quarters of fieldImage in a 2x2 grid,
               // sliding in from the corners and chosen with the arrow keys.
               case 12: {
                  screen.drawBackground(graphics, false, delta);
                  int halfWidth = screen.fieldImage.getWidth() >> 1;
                  int halfHeight = screen.fieldImage.getHeight() >> 1;
                  // Worked layout for a 176 px screen and a 120 px fieldImage: halfWidth 60, gap
                  // 28, first column 14, second column 14 + 60 + 28 = 102, ending at 162, so both
                  // margins are 14 px.
                  int gap = BattleScreen.screenWidth - (halfWidth << 1) >> 1;
                  int column = BattleScreen.screenWidth - (screen.fieldImage.getWidth() + gap) >> 1;
                  int row = BattleScreen.screenHeight - (screen.fieldImage.getHeight() + gap) >> 1;

                  // Four options in a 2x2 grid, sliding in from the corners
                  for(int option = 0; option < 4; ++option) {
                     // Even options move left and odd ones right, options 0 and 1 up and 2 and 3
                     // down, each by the radius fireStage in whole pixels.
                     int x = (option & 1) == 0?column - (screen.fireStage >> 12):column + (screen.fireStage >> 12);
                     int y = option < 2?row - (screen.fireStage >> 12):row + (screen.fireStage >> 12);
                     graphics.setClip(0, 0, BattleScreen.screenWidth, BattleScreen.screenHeight);
                     graphics.setColor(0);
                     // A black shadow offset by 2 px goes behind a frame that is highlighted for
                     // the selected option while nothing is chosen yet, or on odd blink steps
                     // after a choice.
                     graphics.fillRect(x + 2, y + 2, halfWidth + 4, halfHeight + 4);
                     graphics.setColor(option == BattleScreen.selection && ((screen.blinkState & 1) != 0 || BattleScreen.chosenOption == -1)?16777215:0);
                     graphics.fillRect(x - 2, y - 2, halfWidth + 4, halfHeight + 4);
                     graphics.setClip(x, y, halfWidth, halfHeight);
                     // Drawing fieldImage shifted left by halfWidth for odd options and up by
                     // halfHeight for options 2 and 3 puts the matching quarter inside the clip.
                     graphics.drawImage(screen.fieldImage, x - ((option & 1) == 1?halfWidth:0), y - (option > 1?halfHeight:0), 0);
                     // The lock icon shows after a choice is made, or while nothing is chosen on
                     // even blink phases.
                     if(BattleScreen.choiceLocked[option] && (BattleScreen.chosenOption != -1 || screen.blinkState == 0)) {
                        graphics.drawImage(screen.lockImage, x + ((screen.fieldImage.getWidth() >> 1) - screen.lockImage.getWidth() >> 1), y, 0);
                     }

                     graphics.setClip(0, 0, BattleScreen.screenWidth, BattleScreen.screenHeight);
                     // Labels appear only once the tiles are within 2 px (8192) of their rest;
                     // labels 26 to 29 belong to options 0 to 3, and the selected one is wrapped
                     // in angle brackets and centred with its own width.
                     if(screen.fireStage < 8192) {
                        int labelIndex = option + 26;
                        if(option != BattleScreen.selection) {
                           BattleScreen.drawSmallText(graphics, BattleScreen.labels[labelIndex], x + (halfWidth - BattleScreen.textWidth(BattleScreen.labels[labelIndex]) >> 1), y + halfHeight + 8, 0);
                        } else {
                           BattleScreen.drawSmallText(graphics, "<" + BattleScreen.labels[labelIndex] + ">", x + (halfWidth - BattleScreen.textWidth("<" + BattleScreen.labels[labelIndex] + ">") >> 1), y + halfHeight + 8, 0);
                        }
                     }

                     // Move to the next column; after option 1, move down one row and back to the
                     // first column.
                     column += halfWidth + gap;
                     if(option == 1) {
                        row += halfHeight + gap;
                        column = BattleScreen.screenWidth - (screen.fieldImage.getWidth() + gap) >> 1;
                     }
                  }

                  if(BattleScreen.chosenOption == -1) {
                     // Before a choice, cursorIndex counts up and bit 12 gives blinkState, so the
                     // highlight phase flips once per second of frame time.
                     screen.cursorIndex += delta;
                     screen.blinkState = screen.cursorIndex >> 12 & 1;
                  }

                  // fireStage eases toward 0 each frame, so the grid slides together.
                  screen.fireStage = BattleScreen.lerp(screen.fireStage, 0, delta << 1);
                  if(BattleScreen.chosenOption == -1) {
                     // Left and right move by one and up and down by two, in row-major order with
                     // wrap: 0 left gives -1, so 3; 0 up gives -2, so 2; 3 down gives 5, so 1; 2
                     // down gives 4, so 0.
                     if(consumeKey(8)) {
                        --BattleScreen.selection;
                     }

                     if(consumeKey(16)) {
                        ++BattleScreen.selection;
                     }

                     if(consumeKey(2)) {
                        BattleScreen.selection -= 2;
                     }

                     if(consumeKey(4)) {
                        BattleScreen.selection += 2;
                     }

                     if(BattleScreen.selection == -1) {
                        BattleScreen.selection = 3;
                     }

                     if(BattleScreen.selection == 4) {
                        BattleScreen.selection = 0;
                     }

                     if(BattleScreen.selection < 0) {
                        BattleScreen.selection += 4;
                     }

                     if(BattleScreen.selection > 4) {
                        BattleScreen.selection -= 4;
                     }

                     // A locked option cannot be chosen; choosing starts the same 10-step blink
                     // countdown as the card pick.
                     if((consumeKey(32) || consumeKey(64)) && !BattleScreen.choiceLocked[BattleScreen.selection]) {
                        BattleScreen.chosenOption = BattleScreen.selection;
                        screen.cursorIndex = 409;
                        screen.blinkState = 10;
                     }
                  }

                  if(screen.cursorIndex > 0 && BattleScreen.chosenOption != -1) {
                     screen.cursorIndex -= delta;
                     if(screen.cursorIndex <= 0 && screen.blinkState > 0) {
                        --screen.blinkState;
                        screen.cursorIndex = 409;
                     }

                     // When the countdown runs out, the game goes to state 13.
                     if(screen.cursorIndex <= 0 && screen.blinkState == 0) {
                        BattleScreen.nextState = 13;
                     }
                  }

                  screen.drawTitleBar(graphics, BattleScreen.labels[25]);
                  screen.drawHeader(graphics, true, true);
                  break;
               }
               case 13:
                  // The end screen updates itself and returns the next state.
                  BattleScreen.nextState = screen.updateEndScreen(graphics, delta);
                  if(BattleScreen.bluetoothGame) {
                     // In a Bluetooth game the header's first flag follows BattleScreen.blink.
                     if(BattleScreen.blink) {
                        screen.drawHeader(graphics, true, true);
                        break;
                     }

                     screen.drawHeader(graphics, false, true);
                  } else {
                     screen.drawHeader(graphics, true, false);
                  }
                  break;
               default:
                  break;
               }

               // Frames that went through the switch also return -2 while cooldown is nonzero.
               nextScene = screen.cooldown == 0?BattleScreen.nextState:-2;
            }
         }

         int result = nextScene;
         // In overlay mode the menuMusic player is released and cleared on every frame.
         if(mode == 1) {
            releaseResource(BattleScreen.menuMusic);
            BattleScreen.menuMusic = null;
         }

         // A switch happens when the result differs from sceneId and is not -2; a result of -1
         // rebuilds the current scene and keeps sceneId.
         if(result != this.sceneId && result != -2) {
            // Results of 11 or more, and any switch in overlay mode, show the loading banner for
            // five frames first; otherwise loadStep keeps its value, and at 0 the new scene is
            // built in this same call.
            if(result >= 11) {
               loadStep = 5;
            }

            if(mode == 1) {
               loadStep = 5;
            }

            // Keys are cleared so the press that caused the switch does not also act in the new
            // scene.
            keyState = 0;
            this.sceneCreated = false;
            if(result != -1) {
               this.sceneId = result;
            }

            if(this.overlayScene != null) {
               this.overlayScene.dispose();
            }

            this.overlayScene = null;
            if(this.gameScene != null) {
               // The old scene's images, including the static ballImage, are dropped and its
               // sprite released, and a collection is requested before the next scene loads its
               // own images.
               BattleScreen oldScene = this.gameScene;
               oldScene.title2Image = null;
               oldScene.backgroundImage = null;
               oldScene.arrowImage = null;
               oldScene.bgImage = null;
               BattleScreen.ballImage = null;
               if(oldScene.sprite != null) {
                  oldScene.sprite.release();
               }

               oldScene.sprite = null;
               oldScene.spriteSheet = null;
               oldScene.fieldImage = null;
               oldScene.lockImage = null;
               oldScene.markerImage = null;
               oldScene.cardFront = null;
               oldScene.boardImage = null;
               System.gc();
            }

            this.gameScene = null;
            System.gc();
         }
      }

      // Build step: once loadStep reaches 0 the scene for the current mode is constructed and the
      // call returns, so the new scene first draws on the next frame.
      if(!this.sceneCreated && !this.shutdown) {
         if(loadStep == 0) {
            switch(mode) {
            case 0:
               this.gameScene = new BattleScreen(this.sceneId, Display.getWidth(), Display.getHeight());
               break;
            case 1:
               this.overlayScene = new BattleScreen(Display.getWidth(), Display.getHeight());
               break;
            default:
               break;
            }

            this.sceneCreated = true;
            return;
         }

         // Loading banner: a black strip two pixels taller than a line, centred vertically, with
         // labels[20] drawn in it. For example, a 208 px screen with 12 px lines gives a strip at
         // y 97 of height 14, with the text at y 99.
         graphics.setColor(0);
         graphics.fillRect(0, (screenHeight - GameMIDlet.font.lineHeight >> 1) - 1, screenWidth, GameMIDlet.font.lineHeight + 2);
         GameMIDlet.font.drawText(graphics, BattleScreen.labels[20], screenWidth >> 1, (screenHeight - GameMIDlet.font.lineHeight >> 1) + 1, 1);
         // Each frame showing the banner uses up one loadStep.
         --loadStep;
      }

   }

   /**
    * Paint entry. It runs the same per-frame step as renderScene, but first refreshes screenWidth
    * and screenHeight from Display.getWidth() and Display.getHeight(), the same values a new scene
    * is built with.
    */
   public final void paint(Graphics graphics) {
      screenWidth = Display.getWidth();
      screenHeight = Display.getHeight();
      // Same per-frame step as renderScene, applied to the graphics of this paint call.
      if(this.sceneCreated && !this.shutdown) {
         int nextScene;
         if(mode == 1) {
            nextScene = this.overlayScene.updateAndRender(graphics, frameDelta);
         } else {
            BattleScreen screen = this.gameScene;
            int delta = frameDelta;
            // As in renderScene, an out-of-range delta only reports nextState and skips every
            // draw.
            if(delta < 0) {
               nextScene = BattleScreen.nextState;
            } else if(delta > 8192) {
               nextScene = BattleScreen.nextState;
            } else if(screen.cooldown != 0) {
               if(BattleScreen.nextState != 11) {
                  screen.drawBackground(graphics, false, delta);
                  BattleScreen.updateSelection(graphics, delta);
                  screen.drawTitleBar(graphics, null);
               } else {
                  BattleScreen.updateSelection(graphics, delta);
               }

               nextScene = screen.cooldown == 0?BattleScreen.nextState:-2;
            } else {
               // State dispatch, case for case the same as in renderScene; changes made to one
               // must be made to the other for the two to stay in step.
               switch(BattleScreen.nextState) {
               case 0: {
                  limitFrameRate = true;
                  int width = BattleScreen.screenWidth;
                  int height = BattleScreen.screenHeight;
                  int left = width - screen.splashImage.getWidth() >> 1;
                  int top = height - screen.splashImage.getHeight() >> 1;
                  graphics.setColor(16737792);
                  graphics.fillRect(0, 0, width, height);
                  graphics.drawImage(screen.splashImage, left, top, 0);
                  graphics.drawImage(screen.pinImage, left + 103, top + screen.pinY, 0);
                  graphics.drawImage(screen.pinImage, left + 137, top + screen.pin2Y, 0);
                  if(++screen.pinSpeed > 9) {
                     screen.pinSpeed = 9;
                  }

                  if((screen.pinY += screen.pinSpeed) > 13) {
                     screen.pinY = 13;
                     screen.pinSpeed = -screen.pinSpeed * 3 / 4;
                  }

                  if(++screen.pin2Speed > 9) {
                     screen.pin2Speed = 9;
                  }

                  if((screen.pin2Y += screen.pin2Speed) > 13) {
                     screen.pin2Y = 13;
                     screen.pin2Speed = -screen.pin2Speed * 3 / 4;
                  }

                  if(screen.pinY == 13 && screen.pinSpeed == 0 && screen.pin2Y == 13 && screen.pin2Speed == 0) {
                     --screen.holdCounter;
                  }

                  boolean done;
                  // The splash ends after the settled hold runs out or on any key.
                  if(screen.holdCounter != 0 && keyState == 0) {
                     done = false;
                  } else {
                     done = true;
                  }

                  if(done) {
                     BattleScreen.nextState = 1;
                     screen.pinImage = null;
                     screen.splashImage = null;
                     limitFrameRate = false;
                  }
                  break;
               }
               case 1: {
                  screen.drawBackground(graphics, false, delta);
                  if(screen.fireReady) {
                     boolean stillAnimating;
                     if(keyState != 0) {
                        keyState = 0;
                        stillAnimating = false;
                     } else {
                        switch(screen.introStep) {
                        case 0:
                           screen.centerX = BattleScreen.screenWidth >> 1;
                           int amplitude = BattleScreen.mulFixed(BattleScreen.screenHeight << 12, screen.animPhase) >> 12;
                           screen.spriteY = BattleScreen.screenHeight - 16 - (BattleScreen.sinFixed(screen.timer) * amplitude >> 12);
                           screen.timer += delta << 2;
                           int size;
                           if((size = BattleScreen.mulFixed(screen.animPhase, 131072) >> 12) < 2) {
                              size = 2;
                           }

                           BattleScreen.drawScaled(graphics, screen.introImage, screen.counter >> 12 << 5, 0, 32, 32, screen.centerX - (size >> 1), screen.spriteY, size, size);
                           screen.counter += delta << 3;
                           if(screen.counter >> 12 >= 4) {
                              screen.counter = 0;
                           }

                           screen.animPhase += delta >> 2;
                           if(screen.animPhase >= 4096) {
                              screen.animPhase = 4096;
                           }

                           if(screen.timer >= 25735 && screen.animPhase < 4096) {
                              screen.timer = 0;
                           }

                           if(screen.spriteY >= BattleScreen.screenHeight) {
                              screen.introStep = 1;
                              screen.targetY = BattleScreen.screenHeight << 12;
                              screen.backgroundY = BattleScreen.screenHeight << 12;
                              screen.animPhase = 0;
                           }

                           stillAnimating = true;
                           break;
                        case 1:
                           screen.backgroundY = BattleScreen.lerp(BattleScreen.screenHeight << 12, 0, screen.animPhase);
                           graphics.drawImage(screen.backgroundImage, BattleScreen.screenWidth - screen.backgroundImage.getWidth() >> 1, screen.backgroundY >> 12, 0);
                           screen.targetY = BattleScreen.lerp(BattleScreen.screenHeight << 12, BattleScreen.screenHeight - screen.title2Image.getHeight() << 12, screen.animPhase);
                           graphics.drawImage(screen.title2Image, BattleScreen.screenWidth - screen.title2Image.getWidth() >> 1, screen.targetY >> 12, 0);
                           boolean finished;
                           if(screen.animPhase < 4096) {
                              screen.animPhase += delta >> 1;
                              finished = false;
                           } else {
                              screen.animPhase = 4096;
                              finished = true;
                           }

                           if(!finished) {
                              stillAnimating = true;
                           } else {
                              stillAnimating = false;
                           }
                           break;
                        default:
                           stillAnimating = false;
                        }
                     }

                     screen.fireReady = stillAnimating;
                  } else {
                     graphics.drawImage(screen.backgroundImage, BattleScreen.screenWidth - screen.backgroundImage.getWidth() >> 1, 0, 0);
                     graphics.drawImage(screen.title2Image, BattleScreen.screenWidth - screen.title2Image.getWidth() >> 1, BattleScreen.screenHeight - screen.title2Image.getHeight(), 0);
                     if(keyState != 0) {
                        keyState = 0;
                        BattleScreen.nextState = 2;
                     }
                  }

                  screen.drawHeader(graphics, true, false);
                  break;
               }
               case 2: {
                  screen.drawBackground(graphics, false, delta);
                  boolean closed;
                  if(screen.title2Image == null) {
                     closed = true;
                  } else if(screen.backgroundImage == null) {
                     closed = true;
                  } else {
                     screen.targetY = BattleScreen.lerp(BattleScreen.screenHeight << 12, BattleScreen.screenHeight - screen.title2Image.getHeight() << 12, screen.animPhase);
                     screen.backgroundY = BattleScreen.lerp(BattleScreen.screenHeight << 12, 0, screen.animPhase);
                     graphics.drawImage(screen.backgroundImage, BattleScreen.screenWidth - screen.backgroundImage.getWidth() >> 1, screen.backgroundY >> 12, 0);
                     graphics.drawImage(screen.title2Image, BattleScreen.screenWidth - screen.title2Image.getWidth() >> 1, screen.targetY >> 12, 0);
                     if(screen.animPhase > 0) {
                        screen.animPhase -= delta;
                        closed = false;
                     } else {
                        screen.animPhase = 0;
                        closed = true;
                     }
                  }

                  if(closed) {
                     BattleScreen.updateSelection(graphics, delta);
                     screen.drawTitleBar(graphics, null);
                  }

                  screen.drawHeader(graphics, true, false);
                  break;
               }
               case 3:
               case 4:
                  if(consumeKey(128)) {
                     BattleScreen.nextState = screen.parentState;
                  }

                  if(BattleScreen.pageBackground) {
                     BattleScreen.pageBackground = false;
                     screen.drawBackground(graphics, false, delta);
                  }

                  if(BattleScreen.drawWrappedPage(graphics, 0, BattleScreen.nextState == 4, true)) {
                     BattleScreen.nextState = screen.parentState;
                  }
                  break;
               case 5:
                  screen.drawBackground(graphics, false, delta);
                  BattleScreen.updateSelection(graphics, delta);
                  screen.drawTitleBar(graphics, null);
                  screen.drawHeader(graphics, true, true);
                  break;
               case 6:
                  screen.drawBackground(graphics, false, delta);
                  BattleScreen.updateSelection(graphics, delta);
                  screen.drawTitleBar(graphics, null);
                  screen.drawHeader(graphics, true, true);
                  break;
               case 7:
                  screen.drawBackground(graphics, false, delta);
                  BattleScreen.drawSmallText(graphics, BluetoothManager.statusText, BattleScreen.screenWidth >> 1, BattleScreen.screenHeight >> 1, 1);
                  if(BattleScreen.bluetooth != null && BattleScreen.bluetooth.state == 6) {
                     BattleScreen.nextState = BattleScreen.resolveState(11);
                     BattleScreen.bluetoothGame = true;
                  }

                  screen.drawTitleBar(graphics, null);
                  screen.drawHeader(graphics, false, true);
                  break;
               case 8: {
                  screen.drawBackground(graphics, false, delta);
                  // State 8 again assumes BattleScreen.bluetooth is set.
                  if(BattleScreen.bluetooth.state == 10) {
                     int left = BattleScreen.screenWidth - BattleScreen.ballImage.getWidth() >> 1;
                     int top = BattleScreen.screenHeight - BattleScreen.bluetooth.deviceCount * ((BattleScreen.ballImage.getHeight() >> 1) + 6) >> 1;

                     for(int row = 0; row < BattleScreen.bluetooth.deviceCount; ++row) {
                        graphics.setClip(left, top, BattleScreen.ballImage.getWidth(), BattleScreen.ballImage.getHeight() >> 1);
                        graphics.drawImage(BattleScreen.ballImage, left, top - (row != BattleScreen.selection?0:BattleScreen.ballImage.getHeight() >> 1), 0);
                        GameMIDlet.titleFont.drawText(graphics, BattleScreen.bluetooth.deviceNames[row].toUpperCase(), left, top + ((BattleScreen.ballImage.getHeight() >> 1) - GameMIDlet.titleFont.lineHeight >> 1), 0);
                        top += (BattleScreen.ballImage.getHeight() >> 1) + 6;
                     }

                     if(consumeKey(4)) {
                        ++BattleScreen.selection;
                     }

                     if(consumeKey(2)) {
                        --BattleScreen.selection;
                     }

                     if(BattleScreen.selection < 0) {
                        BattleScreen.selection = (byte)(BattleScreen.bluetooth.deviceCount - 1);
                     }

                     if(BattleScreen.selection >= BattleScreen.bluetooth.deviceCount) {
                        BattleScreen.selection = 0;
                     }

                     if(consumeKey(32) || consumeKey(64)) {
                        BattleScreen.bluetooth.connectToDevice(BattleScreen.selection);
                     }
                  } else {
                     BattleScreen.drawSmallText(graphics, BluetoothManager.statusText, BattleScreen.screenWidth >> 1, BattleScreen.screenHeight >> 1, 1);
                  }

                  if(BattleScreen.bluetooth.state == 6) {
                     BattleScreen.bluetoothGame = true;
                     BattleScreen.nextState = BattleScreen.resolveState(11);
                  }

                  screen.drawTitleBar(graphics, null);
                  screen.drawHeader(graphics, BattleScreen.bluetooth.state == 10, true);
                  break;
               }
               case 9:
                  screen.drawBackground(graphics, false, delta);
                  BattleScreen.updateSelection(graphics, delta);
                  screen.drawTitleBar(graphics, null);
                  screen.drawHeader(graphics, true, true);
                  break;
               case 11: {
                  screen.drawBackground(graphics, false, delta);
                  int settled = 0;
                  int arrived = 0;
                  int ringHeight;
                  if((ringHeight = BattleScreen.screenHeight) > 280) {
                     ringHeight = 280;
                  }

                  // Ease the card ring radius towards its resting value
                  int offset = screen.fireStage - ((ringHeight - screen.markerImage.getHeight() >> 1) - 32 << 12);
                  screen.fireStage -= BattleScreen.mulFixed(offset, delta << 1);
                  if(offset < 0) {
                     offset = -offset;
                  }

                  if(offset < 4096) {
                     arrived = 1;
                  }

                  int centerY = BattleScreen.screenHeight >> 1;

                  for(int card = 0; card < 8; ++card) {
                     int cardX = (BattleScreen.screenWidth >> 1) + (BattleScreen.mulFixed(BattleScreen.cosFixed(-screen.angle + 6433 * (card + 2)), screen.fireStage) >> 12);
                     int cardY = centerY + (BattleScreen.mulFixed(BattleScreen.sinFixed(-screen.angle + 6433 * (card + 2)), screen.fireStage) >> 12);
                     graphics.setClip(cardX - 16, cardY - 16, 32, 32);
                     if(!BattleScreen.cardTaken[card]) {
                        graphics.drawImage(screen.arrowImage, cardX - 16 - card * 31, cardY - 16, 0);
                     } else {
                        graphics.drawImage(screen.arrowImage, cardX - 16 - 248, cardY - 16, 0);
                     }
                  }

                  graphics.setClip(0, 0, BattleScreen.screenWidth, BattleScreen.screenHeight);
                  graphics.drawImage(screen.cardFront, BattleScreen.screenWidth >> 1, centerY + (screen.fireStage >> 12) - 1, 3);
                  if(!BattleScreen.cardTaken[BattleScreen.cardIndex]) {
                     BattleScreen.drawSmallText(graphics, BattleScreen.labels[30 + BattleScreen.cardIndex], BattleScreen.screenWidth >> 1, centerY + (screen.fireStage >> 12) + (screen.cardFront.getHeight() >> 1), 1);
                  }

                  int angleDiff = screen.angle - BattleScreen.cardIndex * 6433;
                  int distance = angleDiff;
                  int step = angleDiff;
                  if(angleDiff > 1608) {
                     step = 1608;
                  }

                  if(step < -1609) {
                     step = -1609;
                  }

                  // The ring turn is clamped to the target from whichever side it approaches.
                  int turn = BattleScreen.mulFixed(step, delta * 24);
                  screen.angle -= turn;
                  if(turn < 0) {
                     if(screen.angle > BattleScreen.cardIndex * 6433) {
                        screen.angle = BattleScreen.cardIndex * 6433;
                     }
                  } else if(screen.angle < BattleScreen.cardIndex * 6433) {
                     screen.angle = BattleScreen.cardIndex * 6433;
                  }

                  if(distance < 0) {
                     distance = -distance;
                  }

                  if(distance < 204) {
                     settled = 1;
                  }

                  if(arrived != 0 && BattleScreen.cursorRow == 0) {
                     if(consumeKey(16)) {
                        settled = 0;
                        ++BattleScreen.cardIndex;
                        screen.active = false;
                     }

                     if(consumeKey(8)) {
                        settled = 0;
                        --BattleScreen.cardIndex;
                        screen.active = false;
                     }
                  }

                  if(BattleScreen.cardIndex < 0) {
                     BattleScreen.cardIndex = 7;
                     screen.angle += 51470;
                  }

                  if(BattleScreen.cardIndex >= 8) {
                     BattleScreen.cardIndex = 0;
                     screen.angle -= 51470;
                  }

                  if(settled != 0 && arrived != 0 && !BattleScreen.cardTaken[BattleScreen.cardIndex]) {
                     int boxX = BattleScreen.screenWidth - 92 >> 1;
                     if(screen.spriteSheet.compareTo(BattleScreen.cardNames[BattleScreen.cardIndex][0]) != 0) {
                        screen.sprite.clear();
                        screen.sprite.setCurrent(BattleScreen.cardIndex);
                        screen.spriteSheet = BattleScreen.cardNames[BattleScreen.cardIndex][0];
                     }

                     int spriteX = BattleScreen.screenWidth - BattleScreen.getFrameX(BattleScreen.cardIndex, 1) >> 1;
                     int boxY = BattleScreen.screenHeight - 92 >> 1;
                     graphics.setClip(boxX, boxY, 93, 93);
                     graphics.setColor(BattleScreen.cardColors[BattleScreen.cardIndex]);
                     graphics.fillRect(boxX, boxY, 92, 92);
                     if(screen.blinkState > 0) {
                        screen.sprite.draw(graphics, delta, BattleScreen.cardIndex, 2, 409, spriteX, boxY + 92 - BattleScreen.getFrameY(BattleScreen.cardIndex, 1));
                     } else {
                        screen.sprite.draw(graphics, BattleScreen.cardIndex, 1, spriteX, boxY + 92 - BattleScreen.getFrameY(BattleScreen.cardIndex, 1));
                     }

                     graphics.setColor((screen.blinkState & 1) == 0?0:16777215);
                     if(screen.cursorIndex > 0 && (BattleScreen.cursorRow == 1 || BattleScreen.tournament || BattleScreen.bluetoothGame || BattleScreen.quickMatch)) {
                        screen.cursorIndex -= delta;
                        if(screen.cursorIndex <= 0 && screen.blinkState > 0) {
                           --screen.blinkState;
                           screen.cursorIndex = 409;
                        }

                        if(screen.cursorIndex <= 0 && screen.blinkState == 0) {
                           BattleScreen.cardIndex = 0;
                           screen.fireStage = BattleScreen.screenWidth << 13;
                           screen.angle = 77205;
                           BattleScreen.cursorRow = 0;
                           // The last matching assignment wins, in the same order as in
                           // renderScene.
                           if(BattleScreen.currentTurn == BattleScreen.playerCount || BattleScreen.bluetoothGame && BattleScreen.bluetooth.isServer) {
                              BattleScreen.nextState = 12;
                           }

                           if(BattleScreen.bluetoothGame && BattleScreen.bluetooth.isClient) {
                              BattleScreen.nextState = 13;
                           }

                           if(BattleScreen.tournament) {
                              BattleScreen.shuffleDeck();
                              BattleScreen.nextState = 13;
                           }

                           if(BattleScreen.quickMatch) {
                              BattleScreen.nextState = 0;
                              mode = 1;
                           }
                        }
                     }

                     graphics.drawRect(boxX, boxY, 92, 92);
                     graphics.drawRect(boxX + 1, boxY + 1, 90, 90);
                  }

                  if((BattleScreen.cursorRow == 0 || BattleScreen.tournament || BattleScreen.bluetoothGame || BattleScreen.quickMatch) && (consumeKey(32) || consumeKey(64)) && !BattleScreen.cardTaken[BattleScreen.cardIndex]) {
                     BattleScreen.cursorRow = -1;
                     screen.cursorIndex = 409;
                     screen.blinkState = 10;
                     byte player;
                     if(!BattleScreen.bluetoothGame) {
                        player = BattleScreen.currentTurn;
                        BattleScreen.currentTurn = (byte)(player + 1);
                     } else {
                        player = BattleScreen.bluetooth.isServer?(byte)0:(byte)1;
                     }

                     BattleScreen.applyChoice(player, BattleScreen.cardIndex);
                  }

                  graphics.setClip(0, 0, BattleScreen.screenWidth, BattleScreen.screenHeight);
                  if(BattleScreen.cursorRow == -1 && !BattleScreen.tournament && !BattleScreen.bluetoothGame && !BattleScreen.quickMatch) {
                     BattleScreen.updateSelection(graphics, delta);
                  }

                  screen.drawTitleBar(graphics, !screen.active?BattleScreen.labels[24]:BattleScreen.labels[30 + BattleScreen.cardIndex].toUpperCase());
                  screen.drawHeader(graphics, true, true);
                  break;
               }
               case 12: {
                  screen.drawBackground(graphics, false, delta);
                  int halfWidth = screen.fieldImage.getWidth() >> 1;
                  int halfHeight = screen.fieldImage.getHeight() >> 1;
                  int gap = BattleScreen.screenWidth - (halfWidth << 1) >> 1;
                  int column = BattleScreen.screenWidth - (screen.fieldImage.getWidth() + gap) >> 1;
                  int row = BattleScreen.screenHeight - (screen.fieldImage.getHeight() + gap) >> 1;

                  // Four options in a 2x2 grid, sliding in from the corners
                  for(int option = 0; option < 4; ++option) {
                     int x = (option & 1) == 0?column - (screen.fireStage >> 12):column + (screen.fireStage >> 12);
                     int y = option < 2?row - (screen.fireStage >> 12):row + (screen.fireStage >> 12);
                     graphics.setClip(0, 0, BattleScreen.screenWidth, BattleScreen.screenHeight);
                     graphics.setColor(0);
                     graphics.fillRect(x + 2, y + 2, halfWidth + 4, halfHeight + 4);
                     graphics.setColor(option == BattleScreen.selection && ((screen.blinkState & 1) != 0 || BattleScreen.chosenOption == -1)?16777215:0);
                     graphics.fillRect(x - 2, y - 2, halfWidth + 4, halfHeight + 4);
                     graphics.setClip(x, y, halfWidth, halfHeight);
                     graphics.drawImage(screen.fieldImage, x - ((option & 1) == 1?halfWidth:0), y - (option > 1?halfHeight:0), 0);
                     if(BattleScreen.choiceLocked[option] && (BattleScreen.chosenOption != -1 || screen.blinkState == 0)) {
                        graphics.drawImage(screen.lockImage, x + ((screen.fieldImage.getWidth() >> 1) - screen.lockImage.getWidth() >> 1), y, 0);
                     }

                     graphics.setClip(0, 0, BattleScreen.screenWidth, BattleScreen.screenHeight);
                     if(screen.fireStage < 8192) {
                        int labelIndex = option + 26;
                        if(option != BattleScreen.selection) {
                           BattleScreen.drawSmallText(graphics, BattleScreen.labels[labelIndex], x + (halfWidth - BattleScreen.textWidth(BattleScreen.labels[labelIndex]) >> 1), y + halfHeight + 8, 0);
                        } else {
                           BattleScreen.drawSmallText(graphics, "<" + BattleScreen.labels[labelIndex] + ">", x + (halfWidth - BattleScreen.textWidth("<" + BattleScreen.labels[labelIndex] + ">") >> 1), y + halfHeight + 8, 0);
                        }
                     }

                     column += halfWidth + gap;
                     if(option == 1) {
                        row += halfHeight + gap;
                        column = BattleScreen.screenWidth - (screen.fieldImage.getWidth() + gap) >> 1;
                     }
                  }

                  if(BattleScreen.chosenOption == -1) {
                     screen.cursorIndex += delta;
                     screen.blinkState = screen.cursorIndex >> 12 & 1;
                  }

                  screen.fireStage = BattleScreen.lerp(screen.fireStage, 0, delta << 1);
                  if(BattleScreen.chosenOption == -1) {
                     if(consumeKey(8)) {
                        --BattleScreen.selection;
                     }

                     if(consumeKey(16)) {
                        ++BattleScreen.selection;
                     }

                     if(consumeKey(2)) {
                        BattleScreen.selection -= 2;
                     }

                     if(consumeKey(4)) {
                        BattleScreen.selection += 2;
                     }

                     // The same wrap rules as renderScene keep selection within 0 to 3.
                     if(BattleScreen.selection == -1) {
                        BattleScreen.selection = 3;
                     }

                     if(BattleScreen.selection == 4) {
                        BattleScreen.selection = 0;
                     }

                     if(BattleScreen.selection < 0) {
                        BattleScreen.selection += 4;
                     }

                     if(BattleScreen.selection > 4) {
                        BattleScreen.selection -= 4;
                     }

                     if((consumeKey(32) || consumeKey(64)) && !BattleScreen.choiceLocked[BattleScreen.selection]) {
                        BattleScreen.chosenOption = BattleScreen.selection;
                        screen.cursorIndex = 409;
                        screen.blinkState = 10;
                     }
                  }

                  if(screen.cursorIndex > 0 && BattleScreen.chosenOption != -1) {
                     screen.cursorIndex -= delta;
                     if(screen.cursorIndex <= 0 && screen.blinkState > 0) {
                        --screen.blinkState;
                        screen.cursorIndex = 409;
                     }

                     if(screen.cursorIndex <= 0 && screen.blinkState == 0) {
                        BattleScreen.nextState = 13;
                     }
                  }

                  screen.drawTitleBar(graphics, BattleScreen.labels[25]);
                  screen.drawHeader(graphics, true, true);
                  break;
               }
               case 13:
                  BattleScreen.nextState = screen.updateEndScreen(graphics, delta);
                  if(BattleScreen.bluetoothGame) {
                     if(BattleScreen.blink) {
                        screen.drawHeader(graphics, true, true);
                        break;
                     }

                     screen.drawHeader(graphics, false, true);
                  } else {
                     screen.drawHeader(graphics, true, false);
                  }
                  break;
               default:
                  break;
               }

               nextScene = screen.cooldown == 0?BattleScreen.nextState:-2;
            }
         }

         int result = nextScene;
         if(mode == 1) {
            releaseResource(BattleScreen.menuMusic);
            BattleScreen.menuMusic = null;
         }

         // Scene switch and teardown as in renderScene; -1 keeps sceneId and -2 keeps the scene.
         if(result != this.sceneId && result != -2) {
            if(result >= 11) {
               loadStep = 5;
            }

            if(mode == 1) {
               loadStep = 5;
            }

            keyState = 0;
            this.sceneCreated = false;
            if(result != -1) {
               this.sceneId = result;
            }

            if(this.overlayScene != null) {
               this.overlayScene.dispose();
            }

            this.overlayScene = null;
            if(this.gameScene != null) {
               BattleScreen oldScene = this.gameScene;
               oldScene.title2Image = null;
               oldScene.backgroundImage = null;
               oldScene.arrowImage = null;
               oldScene.bgImage = null;
               BattleScreen.ballImage = null;
               if(oldScene.sprite != null) {
                  oldScene.sprite.release();
               }

               oldScene.sprite = null;
               oldScene.spriteSheet = null;
               oldScene.fieldImage = null;
               oldScene.lockImage = null;
               oldScene.markerImage = null;
               oldScene.cardFront = null;
               oldScene.boardImage = null;
               System.gc();
            }

            this.gameScene = null;
            System.gc();
         }
      }

      // The new scene is built with the same Display size that was just copied into screenWidth
      // and screenHeight.
      if(!this.sceneCreated && !this.shutdown) {
         if(loadStep == 0) {
            switch(mode) {
            case 0:
               this.gameScene = new BattleScreen(this.sceneId, Display.getWidth(), Display.getHeight());
               break;
            case 1:
               this.overlayScene = new BattleScreen(Display.getWidth(), Display.getHeight());
               break;
            default:
               break;
            }

            this.sceneCreated = true;
            return;
         }

         graphics.setColor(0);
         graphics.fillRect(0, (screenHeight - GameMIDlet.font.lineHeight >> 1) - 1, screenWidth, GameMIDlet.font.lineHeight + 2);
         GameMIDlet.font.drawText(graphics, BattleScreen.labels[20], screenWidth >> 1, (screenHeight - GameMIDlet.font.lineHeight >> 1) + 1, 1);
         --loadStep;
      }

   }

   /**
    * Draws one frame of the loading banner and uses up one loadStep, the same way the frame step
    * does.
    */
   private static void drawProgress(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, (screenHeight - GameMIDlet.font.lineHeight >> 1) - 1, screenWidth, GameMIDlet.font.lineHeight + 2);
      GameMIDlet.font.drawText(graphics, BattleScreen.labels[20], screenWidth >> 1, (screenHeight - GameMIDlet.font.lineHeight >> 1) + 1, 1);
      --loadStep;
   }

   /**
    * Returns the image cached under name, loading it on first use from archive through
    * BattleScreen.loadImage, or as a plain resource when archive is null. Only the name is the
    * key, so the same name under two archives shares one slot. Nothing is ever evicted: with all
    * 32 slots taken, freeSlot stays -1 and storing the key at imageKeys[-1] throws.
    */
   public static Image loadImage(String archive, String name) {
      if(imageCache == null) {
         imageCache = new Image[32];
         imageKeys = new String[32];

         // Every key starts as an empty string, which marks a free slot and lets compareTo run
         // without null checks.
         for(int index = 0; index < imageKeys.length; ++index) {
            imageKeys[index] = "";
         }
      }

      int freeSlot = -1;

      for(int index = 0; index < imageKeys.length; ++index) {
         if(imageKeys[index].compareTo(name) == 0) {
            return imageCache[index];
         }

         // The first free slot is remembered while the scan goes on looking for a hit further
         // along.
         if(imageKeys[index].length() == 0 && freeSlot == -1) {
            freeSlot = index;
         }
      }

      if(archive == null) {
         try {
            // If loading fails, the slot stays null but the key is still stored below, so later
            // calls for that name return null without trying again.
            imageCache[freeSlot] = Image.createImage(name);
         } catch (Exception ex) {
         }
      } else {
         imageCache[freeSlot] = BattleScreen.loadImage(archive, name);
      }

      imageKeys[freeSlot] = name;
      return imageCache[freeSlot];
   }

   /**
    * Writes value big-endian into four bytes starting at offset: 258 becomes 0, 0, 1, 2.
    */
   public static void writeInt(int value, byte[] buffer, int offset) {
      buffer[offset] = (byte)(value >>> 24);
      buffer[offset + 1] = (byte)(value >>> 16);
      buffer[offset + 2] = (byte)(value >>> 8);
      buffer[offset + 3] = (byte)value;
   }

   /**
    * Inverse of writeInt; masking each byte with 255 undoes sign extension, so a byte of -1 counts
    * as 255, and because the four parts never overlap the sum equals a bitwise or.
    */
   public static int readInt(byte[] buffer, int offset) {
      return ((buffer[offset] & 255) << 24) + ((buffer[offset + 1] & 255) << 16) + ((buffer[offset + 2] & 255) << 8) + (buffer[offset + 3] & 255);
   }

   /**
    * With & binding tighter than ^, the test reduces to keyState & mask == mask, so every bit of
    * the mask must be held: mask 32 with keyState 34 gives 34 ^ 2 = 32, which is true. A mask of 0
    * always gives true.
    */
   public static boolean isKeyHeld(int mask) {
      int state = keyState;
      if((state ^ state & ~mask) == mask) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Same all-bits test as isKeyHeld but against the state before clearing; the mask bits are
    * cleared whatever the result, so a held key reports true once per press until keyPressed sets
    * it again.
    */
   public static boolean consumeKey(int mask) {
      prevKeyState = keyState;
      keyState &= ~mask;
      int state = prevKeyState;
      if((state ^ state & ~mask) == mask) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Key down. Keys -6 and 6 set bit 64 and keys -7 and 7 set bit 128. Other keys set bits through
    * both the getGameAction(keyCode) result and the digit codes '2' (50) up, '4' (52) left, '5' (53) fire, '6'
    * (54) right and '8' (56) down.
    */
   public final void keyPressed(int keyCode) {
      // Keys 6 and 7 of either sign are handled first and never reach getGameAction or the digit
      // codes.
      if(keyCode != -6 && keyCode != 6) {
         if(keyCode != -7 && keyCode != 7) {
            // The game action sets a bit, and the digit code switch below may set the same or a
            // second bit for the same key.
            switch(getGameAction(keyCode)) {
            case 1:
               keyState |= 2;
               break;
            case 2:
               keyState |= 8;
               break;
            case 5:
               keyState |= 16;
               break;
            case 6:
               keyState |= 4;
               break;
            case 8:
               keyState |= 32;
               break;
            default:
               break;
            }

            // Digit codes: '2' sets 2, '4' sets 8, '5' sets 32, '6' sets 16 and '8' sets 4.
            switch(keyCode) {
            case 50:
               keyState |= 2;
               return;
            case 52:
               keyState |= 8;
               return;
            case 53:
               keyState |= 32;
               break;
            case 54:
               keyState |= 16;
               return;
            case 56:
               keyState |= 4;
               return;
            default:
               break;
            }
         } else {
            keyState |= 128;
         }
      } else {
         keyState |= 64;
      }

   }

   /**
    * Key up clears the same bits that keyPressed() sets. -3 is ~2, -9 is ~8, and so on.
    */
   public final void keyReleased(int keyCode) {
      if(keyCode != -6 && keyCode != 6) {
         if(keyCode != -7 && keyCode != 7) {
            // Each mask is the complement of the bit keyPressed sets: -17 is ~16 and -33 is ~32.
            switch(getGameAction(keyCode)) {
            case 1:
               keyState &= -3;
               break;
            case 2:
               keyState &= -9;
               break;
            case 5:
               keyState &= -17;
               break;
            case 6:
               keyState &= -5;
               break;
            case 8:
               keyState &= -33;
               break;
            default:
               break;
            }

            // Clearing a bit that consumeKey already cleared has no effect.
            switch(keyCode) {
            case 50:
               keyState &= -3;
               return;
            case 52:
               keyState &= -9;
               return;
            case 53:
               keyState &= -33;
               break;
            case 54:
               keyState &= -17;
               return;
            case 56:
               keyState &= -5;
               return;
            default:
               break;
            }
         } else {
            keyState &= -129;
         }
      } else {
         keyState &= -65;
      }

   }

   /**
    * Reads a text resource, or the text when there is no such resource, and splits it into lines
    * no wider than maxWidth, using the font's glyph advances. With a maxWidth of 0 every advance
    * counts as 0, so only '\n' breaks lines. Reaching end of file is the normal exit; any other
    * exception, or no resource and no text, returns null.
    */
   public static String[] loadWrappedText(String path, BattleScreen font, int maxWidth, String text) {
      // Lines are gathered in a 256-character buffer; a line longer than that, as can happen with
      // a maxWidth of 0 and a long paragraph, overruns it and the general handler below makes the
      // result null.
      int length = 0;
      char[] buffer = new char[256];
      Vector lines = new Vector();
      String[] result = null;
      int lineWidth = 0;
      int breakPos = 0;
      boolean wideChars = false;
      InputStream stream = null;
      if(path != null) {
         // Resources are looked up through the class of the shared instance, so a GameLoop must
         // have been constructed.
         stream = instance.getClass().getResourceAsStream(path);
      }
      // Without a resource the text is read, as two-byte characters after the 0xFE mark.
      if(stream == null && text != null) {
         stream = new ByteArrayInputStream(("\ufe00" + text).getBytes(StandardCharsets.UTF_16BE));
      }

      char current = ' ';
      DataInputStream input = null;
      if(stream != null) {
         input = new DataInputStream(stream);

         try {
            int first;
            // A leading 0xFE marks a file of two-byte characters
            if((first = input.readByte() & 255) == 254) {
               // The byte after the 254 marker is skipped, and every later character is read as
               // two bytes.
               input.readByte();
               wideChars = true;
               current = input.readChar();
            } else {
               current = (char)first;
            }
         } catch (Exception ex) {
         }
      } else {
         // Neither a resource nor a text: nothing to read.
         return null;
      }

      try {
         while(true) {
            boolean readNext = true;
            buffer[length] = current;
            // A space at the start of a new line drops length to -1; the accept step below raises
            // it back to 0, so the space is overwritten and leading spaces are dropped.
            if(length == 0 && lineWidth == 0 && current == ' ') {
               --length;
            }

            // The last space or newline position is kept as the place to break if the next word
            // does not fit.
            if(current == ' ' || current == '\n') {
               breakPos = length;
            }

            // With a maxWidth of 0 every advance is 0, so the width test always passes and only
            // '\n' breaks lines.
            int advance = maxWidth != 0?font.getGlyphAdvance(current):0;
            // A character that is not a newline and still fits is kept and its advance added to
            // the line width.
            if(current != '\n' && lineWidth + advance <= maxWidth) {
               ++length;
               lineWidth += advance;
            } else {
               // Breaking on width with a break point inside the buffer: the text up to the break
               // is emitted, the unfinished word after it is copied to the front and its width
               // recomputed; with no earlier break the whole buffer is emitted, splitting a word
               // wider than the line.
               if(maxWidth != 0 && breakPos < length) {
                  lineWidth = 0;
                  if(breakPos > 0) {
                     lines.addElement(new String(buffer, 0, breakPos));
                     ++breakPos;
                     // Move the unfinished word to the start of the next line
                     int kept = 0;
                     for(; breakPos < length; ++breakPos) {
                        lineWidth += font.getGlyphAdvance(buffer[kept] = buffer[breakPos]);
                        ++kept;
                     }

                     length = kept;
                  } else {
                     lines.addElement(new String(buffer, 0, length));
                     length = 0;
                  }
               } else {
                  // A newline, or a break point at the end of the buffer: on '\n' breakPos equals
                  // length, so the whole line is emitted without the newline character.
                  lines.addElement(new String(buffer, 0, breakPos));
                  length = 0;
                  lineWidth = 0;
               }

               breakPos = 0;
               // Only a newline is consumed here; a character that did not fit is kept and placed
               // again on the next pass, at the start of the new line.
               readNext = current == '\n';
            }

            if(readNext) {
               current = wideChars?input.readChar():(char)(input.readByte() & 255);
            }
         }
      } catch (EOFException ex) {
         // End of file is the normal finish: the partial last line is added, even when it is
         // empty, and the Vector is copied into the returned array.
         lines.addElement(new String(buffer, 0, length));
         result = new String[lines.size()];
         lines.copyInto(result);
      } catch (Exception ex) {
      }

      try {
         // input is never null here, because the method has already returned when there was no
         // stream.
         input.close();
      } catch (Exception ex) {
      }

      lines.removeAllElements();
      return result;
   }

   /**
    * Creates a Player from the resource at path with the given content type; it returns null when
    * the resource is missing or creation throws.
    */
   public final Object getResource(String path, String type) {
      Player player = null;

      try {
         InputStream stream;
         if((stream = this.getClass().getResourceAsStream(path)) != null) {
            player = PlayerManager.createPlayer(stream, type);
         }
      } catch (Exception ex) {
      }

      return player;
   }

   /**
    * Closes the player if there is one; the caller still holds the reference, which is why the
    * frame step sets menuMusic to null after calling this.
    */
   public static void releaseResource(Object player) {
      if(player != null) {
         ((Player)player).close();
      }

   }

   /**
    * Bit 1 of flags triggers setLoopCount(-1) on the player before it starts. resourceActive is set
    * even if starting throws.
    */
   public static void startPlayback(Object player, int flags) {
      // A null player returns early and leaves resourceActive as it was.
      if(player == null) {
         return;
      }

      try {
         if((flags & 1) != 0) {
            ((Player)player).setLoopCount(-1);
         }

         ((Player)player).prefetch();
         ((Player)player).start();
      } catch (Exception ex) {
      }

      resourceActive = true;
   }

   /**
    * Stops the player if there is one, ignoring failures; resourceActive is cleared even when
    * player is null.
    */
   public static void stopPlayback(Object player) {
      if(player != null) {
         try {
            ((Player)player).stop();
         } catch (Exception ex) {
         }
      }

      resourceActive = false;
   }

   /**
    * Same as getResource: a Player for the resource, or null.
    */
   public final Object loadResource(String path, String type) {
      return this.getResource(path, type);
   }

   /**
    * flags is not read; 1 is always passed, so the player always loops without end.
    */
   public static void playLooped(Object player, int flags) {
      startPlayback(player, 1);
   }

   /**
    * Same as stopPlayback, including clearing resourceActive.
    */
   public static void haltPlayback(Object player) {
      stopPlayback(player);
   }
}
