/*
 * Runs the game's text drawing, front-end scenes and match. Objects made with a font only measure
 * and draw text. Objects made with a state id are front-end scenes. The width-and-height
 * constructor makes the match, where players throw three balls each at a target. Static fields
 * carry values from scene to scene: nextState holds the state to go to, picks and deck hold cards,
 * chosenOption the field, and instance the object that incoming match messages are written into. A
 * scene constructor stores itself in scene, which the static updateSelection and drawWrappedPage
 * work on, so a scene must be built before they run. Motion uses 20.12 fixed point, where 4096 is
 * one.
 */
package unnamed;

import app.GameMIDlet;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.util.Random;

import javax.a.b.Graphics;
import javax.a.b.Image;
import javax.media.player.Player;

/**
 * A scene of the front end (mode 0, one per state of nextState), the match (mode 1), or one of
 * GameMIDlet's fonts. The statics hold what lasts from scene to scene.
 */
public final class BattleScreen {
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Building a scene sets this to the scene's own id, so it changes only when a menu pick or the
    * back key sets another state.
    */
   public static int nextState;
   public static BluetoothManager bluetooth;
   public static String[] labels;
   public static boolean bluetoothGame;
   public static boolean tournament;
   public static boolean quickMatch;
   /**
    * Local players of a shared game: 1 by default, 2 to 4 from the player-count menu (labels 8 to
    * 10 minus 6).
    */
   public static int playerCount = 1;
   /**
    * The player picking in state 11. Once it reaches playerCount, the prompt shows labels[25]
    * instead of a player number.
    */
   public static byte currentTurn;
   public static int cursorRow;
   public static byte selection;
   public static int cardIndex;
   /**
    * -1 until a field is chosen, then the field index 0 to 3.
    */
   public static int chosenOption = -1;
   /**
    * Cards the other side of a Bluetooth game has picked; cleared on entering state 11.
    */
   public static boolean[] cardTaken = new boolean[8];
   /**
    * Lock of each of the four fields. The last two start locked, and a won tournament frees the
    * first one still locked. Saved as bytes 1 to 4 of the settings.
    */
   public static boolean[] choiceLocked = {false, false, true, true};
   public static String[][] cardNames = new String[8][];
   /**
    * Row colour of each of the eight cards on the line-up screen.
    */
   public static int[] cardColors = {0x3060c0, 0xc03030, 0x30a040, 0xc0a020, 0x8040b0, 0x20a0a0, 0xd06020, 0x606060};
   public static Image ballImage;
   public static Object menuMusic;
   public static Object[] sounds;
   /**
    * The shared outgoing message: type in byte 0, then four ints from send or the player and card
    * from applyChoice.
    */
   public static byte[] buffer = new byte[32];
   public static boolean blink;
   public static boolean pageBackground;
   /**
    * Set to 1 when the other side pauses; updateAndRender waits for 0 to clear the pause notice.
    */
   public static byte remoteState;
   /**
    * remoteValues[0] is the other side's running total, shown on the scoreboard until its final
    * result arrives.
    */
   public static int[] remoteValues = new int[1];
   public static boolean paused;
   /**
    * The match, or in a Bluetooth game the line-up scene before it, that holds the other side's
    * messages.
    */
   public static BattleScreen instance;

   /** The Bluetooth service of the game. */
   private static final String SERVICE_ID = "5a1e0b0c1d2e4f60718293a4b5c6d7e8";
   private static final int BACKGROUND = 0x102040;
   private static final int BAR = 0x000000;
   private static final int TEXT = 0xffffff;
   /**
    * Throws each player gets in a match; also the width of each row of scores.
    */
   private static final int THROWS = 3;
   /** Labels of each menu's rows, by state. */
   private static final int[][] MENUS = new int[10][];
   /** Title label of each state, -1 for none. */
   private static final int[] TITLES = {-1, -1, 17, 2, 3, 0, 1, 11, 12, 7, -1, 24, 25, 50};
   private static final Random random = new Random();

   /**
    * The front-end scene built last, which the static menu and page code draw from.
    */
   private static BattleScreen scene;
   /**
    * Id of the previous scene, -1 at start. State 2 checks it for 1 to show the intro's pictures.
    */
   private static int lastScene = -1;
   /**
    * The card picked for each player slot.
    */
   static byte[] picks = new byte[4];
   /**
    * The seven tournament opponents (every card but picks[0]) after shuffleDeck; round indexes it.
    */
   static byte[] deck = new byte[7];
   /**
    * Tournament round, 0 to 2.
    */
   static int round;
   /**
    * Wrapped lines of the help or about text. null makes drawWrappedPage load the file again;
    * pageTop is the first line shown.
    */
   private static String[] page;
   private static int pageTop;

   /**
    * Time left of the blink after a pick, in delta units. Set to 2048 at a pick.
    */
   public int cooldown;
   public Image splashImage;
   public Image pinImage;
   public int pinY;
   public int pin2Y;
   public int pinSpeed;
   public int pin2Speed;
   public int holdCounter;
   public boolean fireReady;
   public int introStep;
   public int centerX;
   public int animPhase;
   public int spriteY;
   public int timer;
   public Image introImage;
   public int counter;
   public int targetY;
   public int backgroundY;
   public Image backgroundImage;
   public Image title2Image;
   public int parentState;
   public Image markerImage;
   public int fireStage;
   public Image arrowImage;
   public Image cardFront;
   /**
    * Ring angle in sinFixed's units. Each card rests at cardIndex × 6433, about an eighth of a
    * full turn (2 × 25736).
    */
   public int angle;
   public boolean active;
   public String spriteSheet;
   public CharacterSprite sprite;
   public int blinkState;
   public int cursorIndex;
   public Image fieldImage;
   public Image lockImage;
   public Image bgImage;
   public Image boardImage;

   /**
    * The other side's ball. Its position holds screen pixels, since render draws it without a
    * shift.
    */
   public CharacterSprite remotePlayer = new CharacterSprite();
   /**
    * resultValues[0] is the other side's best throw, used to break a tie.
    */
   public int[] resultValues = new int[4];
   /**
    * The other side's final total; resultExtra below is its card.
    */
   public int remoteResult;
   public int resultExtra;
   /**
    * True once the other side's final result has arrived. The local side waits in match state 3
    * until then.
    */
   public boolean resultReceived;
   /**
    * The other side paused (message 126) or quit (message 127).
    */
   public boolean receivedCode126;
   public boolean receivedCode127;

   /**
    * Pixel height of a line in this font; only the font constructor sets it.
    */
   public int lineHeight;
   private Font font;
   private FontMetrics metrics;

   private int sceneId;
   int players;
   byte[] cards = new byte[4];
   /**
    * Slots the game plays itself.
    */
   boolean[] computer = new boolean[4];
   /**
    * This device's slot in a Bluetooth match: 0 on the server side, 1 otherwise. -1 when all
    * players share one device.
    */
   int local = -1;
   /**
    * Score of each throw, -1 for a throw not yet made.
    */
   int[][] scores = new int[4][THROWS];
   int field;
   /**
    * Throws made so far: all players' throws in a shared match, only this side's in a Bluetooth
    * match.
    */
   int throwIndex;
   /**
    * 0 aiming, 1 rolling, 2 showing the score, 3 waiting for the result, 4 result shown.
    */
   int matchState;
   /**
    * Meter value from 0 to 4096 (one in 20.12); it sets how far up the lane the ball stops.
    */
   int power;
   /**
    * +1 or -1, so the meter moves one unit per delta unit and turns at each end.
    */
   private int powerStep = 1;
   /**
    * Pixel y where the thrown ball comes to rest.
    */
   private int stopY;
   private int rollTime;
   private int waitTime;
   private int sendTime;
   int winner = -1;
   String resultText;
   int exitState = 2;
   private boolean pauseSent;
   private boolean remotePaused;
   private Image ball;

   static {
      // Card N's sprite sheet is /charN.png, for N from 0 to 7.
      for(int card = 0; card < 8; ++card) {
         cardNames[card] = new String[]{"/char" + card + ".png"};
      }

      // Only states 2, 5, 6 and 9 have menu rows. updateSelection handles state 11 before it reads
      // MENUS.
      MENUS[2] = new int[]{0, 1, 2, 3, 4};
      MENUS[5] = new int[]{5, 6, 7};
      MENUS[6] = new int[]{13};
      MENUS[9] = new int[]{8, 9, 10, 11, 12};
   }

   /**
    * A font: drawn with the platform's font of this size and style, in white.
    */
   public BattleScreen(Font font) {
      this.font = font;
      // Metrics come from a 1×1 image's graphics, so text can be measured before any window
      // exists.
      this.metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(font);
      this.lineHeight = this.metrics.getHeight();
   }

   /**
    * The scene of a front-end state, with its images and starting values.
    */
   public BattleScreen(int sceneId, int w, int h) {
      screenWidth = w;
      screenHeight = h;
      // Registering here is what lets updateSelection and drawWrappedPage reach this scene.
      scene = this;
      this.sceneId = sceneId;
      nextState = sceneId;
      selection = 0;
      // Every scene loads the background and the menu row picture; ballImage is shared with
      // updateSelection.
      this.bgImage = GameLoop.loadImage(null, "/bg.png");
      ballImage = GameLoop.loadImage(null, "/menu.png");
      switch(sceneId) {
      case 0:
         this.splashImage = GameLoop.loadImage(null, "/splash.png");
         this.pinImage = GameLoop.loadImage(null, "/pin.png");
         // The pins drop from above and settle on the 13 px rest line, one after the other.
         this.pinY = -60;
         this.pin2Y = -110;
         this.holdCounter = 15;
         break;
      case 1:
         this.fireReady = true;
         this.introImage = GameLoop.loadImage(null, "/intro.png");
         this.backgroundImage = GameLoop.loadImage(null, "/title.png");
         this.title2Image = GameLoop.loadImage(null, "/title2.png");
         break;
      case 2:
         // The main menu drops any game set up before: the mode flags reset and any Bluetooth link
         // closes.
         bluetoothGame = false;
         tournament = false;
         quickMatch = false;
         closeBluetooth();
         // Straight after the intro its two pictures slide out; from other states the menu shows
         // at once.
         if(lastScene == 1) {
            this.backgroundImage = GameLoop.loadImage(null, "/title.png");
            this.title2Image = GameLoop.loadImage(null, "/title2.png");
            // 4096 is one in 20.12; other states leave animPhase at 0.
            this.animPhase = 4096;
         }
         break;
      case 3:
      case 4:
         this.parentState = 2;
         pageBackground = true;
         // Clearing page makes help and about each load their own file; pageTop 0 starts at the
         // first line.
         page = null;
         pageTop = 0;
         break;
      case 11:
         this.markerImage = GameLoop.loadImage(null, "/marker.png");
         this.arrowImage = GameLoop.loadImage(null, "/cards.png");
         this.cardFront = GameLoop.loadImage(null, "/front.png");
         // Twice the screen width in 20.12: a width of 240 gives 1966080.
         this.fireStage = screenWidth << 13;
         this.angle = 77205;
         this.sprite = new CharacterSprite();
         this.spriteSheet = "";
         break;
      case 12:
         this.fieldImage = GameLoop.loadImage(null, "/fields.png");
         this.lockImage = GameLoop.loadImage(null, "/lock.png");
         // The screen width in 20.12: 240 gives 983040.
         this.fireStage = screenWidth << 12;
         // Clears any earlier field, so this screen starts with none chosen.
         chosenOption = -1;
         break;
      case 13:
         this.boardImage = GameLoop.loadImage(null, "/board.png");
         this.fieldImage = GameLoop.loadImage(null, "/fields.png");
         this.sprite = new CharacterSprite();
         blink = false;
         if(bluetoothGame) {
            // Match messages of the other side may come before this side's match starts: this
            // scene takes them until then.
            instance = this;
            remoteState = 0;
            remoteValues[0] = 0;
         } else if(chosenOption == -1) {
            chosenOption = freeField();
         }
         break;
      default:
         break;
      }

      lastScene = sceneId;
      // Menu music starts with the first scene after the splash, if sound is on and none is
      // loaded. Later scenes see menuMusic set and leave it playing.
      if(sceneId > 0 && menuMusic == null && GameMIDlet.soundEnabled) {
         menuMusic = GameLoop.instance.getResource("/menu.mid", "audio/midi");
         GameLoop.startPlayback(menuMusic, 1);
      }
   }

   /**
    * The match: the players of the line-up, their throws, the sounds.
    */
   public BattleScreen(int w, int h) {
      screenWidth = w;
      screenHeight = h;
      BattleScreen before = instance;
      instance = this;
      // The line-up scene may already hold the other side's messages. The match takes them over,
      // so nothing received before it began is lost.
      if(bluetoothGame && before != null) {
         this.remotePlayer = before.remotePlayer;
         this.resultValues = before.resultValues;
         this.remoteResult = before.remoteResult;
         this.resultExtra = before.resultExtra;
         this.resultReceived = before.resultReceived;
         this.receivedCode126 = before.receivedCode126;
         this.receivedCode127 = before.receivedCode127;
      }

      paused = false;
      // A quick match puts picks[0] against a random different card played by the computer. The
      // loop draws again until the cards differ.
      if(quickMatch) {
         do {
            this.cards[1] = (byte)random.nextInt(8);
         } while(this.cards[1] == picks[0]);

         this.cards[0] = picks[0];
         this.computer[1] = true;
         this.players = 2;
      } else {
         this.players = lineUp(this.cards, this.computer);
      }

      if(chosenOption == -1) {
         chosenOption = freeField();
      }

      this.field = chosenOption;
      if(bluetoothGame) {
         // The server side throws as slot 0, the other as slot 1.
         this.local = bluetooth.isServer ? 0 : 1;
      }

      // Every throw starts at -1, unthrown, so totals and the scoreboard skip it.
      for(int player = 0; player < 4; ++player) {
         for(int shot = 0; shot < THROWS; ++shot) {
            this.scores[player][shot] = -1;
         }
      }

      this.fieldImage = GameLoop.loadImage(null, "/fields.png");
      this.ball = GameLoop.loadImage(null, "/ball.png");
      this.sprite = new CharacterSprite();
      this.sprite.setCurrent(this.cards[this.thrower()]);
      // The ball starts mid-screen: width << 11 is half the width in 20.12, so 240 gives 120 px.
      this.sprite.position[0] = screenWidth << 11;
      if(GameMIDlet.soundEnabled) {
         // Index 0 is the throw sound and 1 the score sound, as playSound uses them.
         sounds = new Object[]{GameLoop.instance.getResource("/throw.wav", "audio/x-wav"), GameLoop.instance.getResource("/score.wav", "audio/x-wav")};
      }
   }

   /** a × b in 20.12 fixed point. */
   public static int mulFixed(int a, int b) {
      // The long product keeps the high bits before the shift: 8192 × 2048 (2.0 × 0.5) gives 4096,
      // that is 1.0.
      return (int)((long)a * b >> 12);
   }

   public static int lerp(int a, int b, int t) {
      // t runs from 0 to 4096: lerp(100, 200, 2048) gives 150.
      return a + mulFixed(b - a, t);
   }

   /** Sine in 20.12 of an angle where 25736 is half a turn. */
   public static int sinFixed(int angle) {
      // angle / 8192 is the value in radians, so 8192 units make one radian.
      return (int)(Math.sin(angle / 8192.0) * 4096.0);
   }

   public static int cosFixed(int angle) {
      return (int)(Math.cos(angle / 8192.0) * 4096.0);
   }

   public static void drawSmallText(Graphics g, String s, int x, int y, int anchor) {
      GameMIDlet.font.drawText(g, s, x, y, anchor);
   }

   public static int textWidth(String s) {
      // Measured in the small font, the one drawSmallText uses.
      return GameMIDlet.font.metrics.stringWidth(s);
   }

   public static void drawScaled(Graphics g, Image img, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh) {
      g.drawScaled(img, sx, sy, sw, sh, dx, dy, dw, dh);
   }

   public int getGlyphAdvance(char c) {
      return this.metrics.charWidth(c);
   }

   public void drawText(Graphics g, String s, int x, int y, int anchor) {
      g.setColor(TEXT);
      g.drawString(s, this.font, x, y, anchor);
   }

   /**
    * The menu of the scene (states 2, 5, 6 and 9), or in state 11 the prompt that hands the device
    * to the next player. A pick runs the cooldown, a short blink of the row, before the scene
    * changes.
    */
   public static void updateSelection(Graphics g, int delta) {
      BattleScreen s = scene;
      // The blink runs down by the frame's delta. In state 11 its end sets cursorRow to 1, which
      // resolveState reset to 0 on entry.
      if(s.cooldown > 0) {
         s.cooldown -= delta;
         if(s.cooldown <= 0) {
            s.cooldown = 0;
            if(s.sceneId == 11) {
               cursorRow = 1;
            }
         }
      }

      // Bit 9 flips every 512 units, so a 2048 cooldown shows four phases, two of them lit.
      boolean lit = s.cooldown == 0 || (s.cooldown >> 9 & 1) == 0;
      if(s.sceneId == 11) {
         // Before all have picked, the prompt names the next player (turn 0 shows number 1); after
         // that it shows labels[25].
         String text = currentTurn < playerCount ? labels[18] + " " + (currentTurn + 1) : labels[25];
         // The bar is three title lines high and centred: a height of 320 and a line of 17 give
         // (320 − 51) / 2 = 134.
         int top = screenHeight - GameMIDlet.titleFont.lineHeight * 3 >> 1;
         g.setClip(0, 0, screenWidth, screenHeight);
         g.setColor(BAR);
         g.fillRect(0, top, screenWidth, GameMIDlet.titleFont.lineHeight * 3);
         if(lit) {
            GameMIDlet.titleFont.drawText(g, text, screenWidth >> 1, top + GameMIDlet.titleFont.lineHeight, 1);
         }

         // Fire or select (key bits 32 and 64) answer the prompt through the same blink.
         if(s.cooldown == 0 && (GameLoop.consumeKey(32) || GameLoop.consumeKey(64))) {
            s.cooldown = 2048;
         }
         return;
      }

      int[] rows = MENUS[s.sceneId];
      // ballImage holds two row pictures stacked, plain on top and highlighted below. Each row
      // takes half its height plus 6 px.
      int rowHeight = (ballImage.getHeight() >> 1) + 6;
      int left = screenWidth - ballImage.getWidth() >> 1;
      int top = screenHeight - rows.length * rowHeight >> 1;
      for(int row = 0; row < rows.length; ++row) {
         int label = rows[row] == 13 && !GameMIDlet.soundEnabled ? 14 : rows[row];
         g.setClip(left, top, ballImage.getWidth(), ballImage.getHeight() >> 1);
         // Drawing the image half its height higher inside the half-height clip shows the lower,
         // highlighted picture for the selected row while lit.
         g.drawImage(ballImage, left, top - (row == selection && lit ? ballImage.getHeight() >> 1 : 0), 0);
         // The label is centred in the row: (half height − line height) / 2 below its top.
         GameMIDlet.titleFont.drawText(g, labels[label], screenWidth >> 1, top + ((ballImage.getHeight() >> 1) - GameMIDlet.titleFont.lineHeight >> 1), 1);
         top += rowHeight;
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      // Navigation and picks stop while a pick blinks.
      if(s.cooldown != 0) {
         return;
      }

      // Key bit 4 moves down and bit 2 moves up.
      if(GameLoop.consumeKey(4)) {
         ++selection;
      }

      if(GameLoop.consumeKey(2)) {
         --selection;
      }

      // selection is a byte, so up from row 0 gives -1 and wraps to the last row; down past the
      // end wraps to 0.
      if(selection < 0) {
         selection = (byte)(rows.length - 1);
      }

      if(selection >= rows.length) {
         selection = 0;
      }

      if(GameLoop.consumeKey(32) || GameLoop.consumeKey(64)) {
         s.cooldown = 2048;
         // choose sets nextState at once; the cooldown only holds off further input here.
         choose(rows[selection]);
      }
   }

   /**
    * What a menu row does.
    */
   private static void choose(int label) {
      switch(label) {
      case 0:
         nextState = 5;
         break;
      case 1:
         nextState = 6;
         break;
      case 2:
         nextState = 3;
         break;
      case 3:
         nextState = 4;
         break;
      case 4:
         GameLoop.instance.shutdown = true;
         break;
      case 5:
      case 6:
         // Labels 5 and 6 start a quick match or a tournament with one player. resolveState(11)
         // clears the earlier pick round.
         quickMatch = label == 5;
         tournament = label == 6;
         round = 0;
         playerCount = 1;
         nextState = resolveState(11);
         break;
      case 7:
         nextState = 9;
         break;
      case 8:
      case 9:
      case 10:
         // Labels 8, 9 and 10 give 2, 3 or 4 players.
         playerCount = label - 6;
         nextState = resolveState(11);
         break;
      case 11:
      case 12:
         // The last argument is true only for label 11, which then waits in state 7; label 12
         // waits in state 8.
         bluetooth = new BluetoothManager(SERVICE_ID, 0, label == 11);
         nextState = label == 11 ? 7 : 8;
         break;
      case 13:
         // Toggles the sound, starting or releasing the menu music to match, and saves the setting
         // at once.
         GameMIDlet.soundEnabled = !GameMIDlet.soundEnabled;
         if(GameMIDlet.soundEnabled) {
            menuMusic = GameLoop.instance.getResource("/menu.mid", "audio/midi");
            GameLoop.startPlayback(menuMusic, 1);
         } else {
            GameLoop.releaseResource(menuMusic);
            menuMusic = null;
         }

         GameMIDlet.saveSettings();
         break;
      default:
         break;
      }
   }

   /**
    * The help (about false) or about text below the title bar, scrolled with up and down. True when
    * fire or select closes it.
    */
   public static boolean drawWrappedPage(Graphics g, int top, boolean about, boolean keys) {
      BattleScreen s = scene;
      BattleScreen textFont = GameMIDlet.textFont;
      if(page == null) {
         // Wrapped to the width less 24 px: a 12 px margin on each side, matching the x of 12
         // below.
         page = GameLoop.loadWrappedText(about ? "/about.txt" : "/help.txt", textFont, screenWidth - 24, null);
      }

      int bodyTop = top + GameMIDlet.titleFont.lineHeight + 8;
      int shown = (screenHeight - bodyTop - GameMIDlet.font.lineHeight - 12) / textFont.lineHeight;
      if(GameLoop.consumeKey(2) && pageTop > 0) {
         --pageTop;
      }

      // Scrolling down stops once the last line shows, so pageTop stays within 0 to length −
      // shown.
      if(GameLoop.consumeKey(4) && pageTop + shown < page.length) {
         ++pageTop;
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(BAR);
      g.fillRect(6, bodyTop, screenWidth - 12, shown * textFont.lineHeight + 8);
      // Also stops at the end of the page, for texts shorter than the box.
      for(int line = 0; line < shown && pageTop + line < page.length; ++line) {
         textFont.drawText(g, page[pageTop + line], 12, bodyTop + 4 + line * textFont.lineHeight, 0);
      }

      // The title bar is drawn after the body, so it sits over it.
      s.drawTitleBar(g, null);
      if(keys) {
         s.drawHeader(g, true, true);
      }

      return GameLoop.consumeKey(32) || GameLoop.consumeKey(64);
   }

   /**
    * Entering the ring (11) starts a fresh pick round. Returns the state.
    */
   public static int resolveState(int s) {
      // Any other state passes through unchanged.
      if(s == 11) {
         currentTurn = 0;
         cursorRow = 0;
         cardIndex = 0;
         chosenOption = -1;
         for(int card = 0; card < 8; ++card) {
            cardTaken[card] = false;
         }
      }

      return s;
   }

   /**
    * Records a player's pick; in a Bluetooth game the other side is told.
    */
   public static void applyChoice(byte player, int card) {
      picks[player] = (byte)card;
      if(bluetoothGame) {
         // Message type 3 carries the player slot, then the card.
         buffer[0] = 3;
         buffer[1] = player;
         buffer[2] = (byte)card;
         bluetooth.sendBytes(buffer);
      }
   }

   /**
    * The other side's pick in a Bluetooth game: no one else may take that card.
    */
   public static void setBallType(byte player, byte card) {
      picks[player] = card;
      // Marking the card as taken keeps it from being picked on this side.
      cardTaken[card] = true;
   }

   /**
    * The tournament's opponents, every card but the player's, in random order.
    */
   public static void shuffleDeck() {
      // The eight cards less picks[0] leave seven, filling deck.
      int count = 0;
      for(int card = 0; card < 8; ++card) {
         if(card != picks[0]) {
            deck[count++] = (byte)card;
         }
      }

      // Fisher–Yates shuffle: each place from the last down swaps with a random place at or below
      // it.
      for(int index = count - 1; index > 0; --index) {
         int other = random.nextInt(index + 1);
         byte card = deck[index];
         deck[index] = deck[other];
         deck[other] = card;
      }

      // The tournament starts at round 0 with no field chosen.
      round = 0;
      chosenOption = -1;
   }

   /** Frame width of a character's animation: its sheet holds 4 frames of each of 3 animations. */
   public static int getFrameX(int card, int anim) {
      // A quarter of the card's sheet width, whatever anim is: a 192 px sheet gives 48 px frames.
      return GameLoop.loadImage(null, cardNames[card][0]).getWidth() / 4;
   }

   /**
    * A third of the sheet height, one row per animation.
    */
   public static int getFrameY(int card, int anim) {
      return GameLoop.loadImage(null, cardNames[card][0]).getHeight() / 3;
   }

   /**
    * An image from an archive, a resource folder; null when it is missing.
    */
   public static Image loadImage(String archive, String name) {
      // Any failure, whether the file is missing or unreadable, gives null, so callers must expect
      // a null image.
      try {
         return Image.createImage(archive + name);
      } catch (Exception ex) {
         return null;
      }
   }

   public void drawBackground(Graphics g, boolean flag, int delta) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(BACKGROUND);
      g.fillRect(0, 0, screenWidth, screenHeight);
      // flag true leaves the plain colour; otherwise the picture is centred (anchor 3 is HCENTER |
      // VCENTER).
      if(!flag && this.bgImage != null) {
         g.drawImage(this.bgImage, screenWidth >> 1, screenHeight >> 1, 3);
      }

      // Once the ring rests on a card, the title shows its name.
      if(this.sceneId == 11 && Math.abs(this.angle - cardIndex * 6433) < 204) {
         // active stays true once set. The 204-unit tolerance is about 0.025 radian, at sinFixed's
         // 8192 units per radian.
         this.active = true;
      }
   }

   /**
    * The bar at the top with the title, or the state's own title when null.
    */
   public void drawTitleBar(Graphics g, String title) {
      if(title == null) {
         // States past the table's end, and those marked -1, draw no bar.
         int index = this.sceneId < TITLES.length ? TITLES[this.sceneId] : -1;
         if(index < 0) {
            return;
         }
         title = labels[index];
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(BAR);
      // The bar is one title line plus 6 px, with the text 3 px from its top and centred.
      g.fillRect(0, 0, screenWidth, GameMIDlet.titleFont.lineHeight + 6);
      GameMIDlet.titleFont.drawText(g, title, screenWidth >> 1, 3, 1);
   }

   /**
    * The soft-key bar: select on the left, back on the right. With back shown the right soft key
    * leaves to the parent state.
    */
   public void drawHeader(Graphics g, boolean select, boolean back) {
      int height = GameMIDlet.font.lineHeight + 4;
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(BAR);
      g.fillRect(0, screenHeight - height, screenWidth, height);
      if(select) {
         GameMIDlet.font.drawText(g, labels[15], 4, screenHeight - height + 2, 0);
      }

      if(back) {
         GameMIDlet.font.drawText(g, labels[16], screenWidth - 4, screenHeight - height + 2, 8);
         // The right soft key (key bit 128) is read only when back shows. Help and about return to
         // parentState 2, the Bluetooth waits 7 and 8 close the link and go to 9, state 9 goes to
         // 5, and any other state to the main menu.
         if(GameLoop.consumeKey(128)) {
            switch(this.sceneId) {
            case 3:
            case 4:
               nextState = this.parentState;
               break;
            case 7:
            case 8:
               closeBluetooth();
               nextState = 9;
               break;
            case 9:
               nextState = 5;
               break;
            default:
               nextState = 2;
               break;
            }
         }
      }
   }

   /**
    * The line-up (state 13): who plays with which character on which field, and in a tournament
    * the round. In a Bluetooth game both sides first agree on the field. Select starts the match.
    */
   public int updateEndScreen(Graphics g, int delta) {
      this.drawBackground(g, false, delta);
      this.drawTitleBar(g, tournament ? labels[22] + " " + (round + 1) : null);
      if(bluetoothGame && !blink) {
         // Until flushPending reports success in blink, the handshake is retried every 409 units
         // (about 0.1 of 4096). The server side first puts its field in buffer[1].
         this.cursorIndex -= delta;
         if(this.cursorIndex <= 0) {
            this.cursorIndex = 409;
            if(bluetooth.isServer) {
               buffer[1] = (byte)chosenOption;
            }

            blink = bluetooth.flushPending();
         }
      }

      // The joining side takes the host's field from the handshake, once the reader has copied it.
      if(bluetoothGame && bluetooth.isClient && BluetoothManager.getCopyBuffer(bluetooth)[0] == 2) {
         chosenOption = BluetoothManager.getCopyBuffer(bluetooth)[1];
      }

      // While the sides have not agreed, or the field is still unknown, only the waiting notice
      // (labels[47]) draws and the state stays 13.
      if(bluetoothGame && (!blink || chosenOption == -1)) {
         drawSmallText(g, labels[47], screenWidth >> 1, screenHeight >> 1, 1);
         return 13;
      }

      // The line-up is worked out again every frame from the current picks.
      int count = lineUp(this.cards, this.computer);
      // Each row is one frame of a character's sheet high, plus 8 px.
      int rowHeight = getFrameY(0, 1) + 8;
      int top = GameMIDlet.titleFont.lineHeight + 14;
      g.drawImage(this.boardImage, screenWidth >> 1, top - 4, 1);
      for(int player = 0; player < count; ++player) {
         int card = this.cards[player];
         g.setClip(0, 0, screenWidth, screenHeight);
         g.setColor(cardColors[card]);
         g.fillRect(8, top, screenWidth - 16, rowHeight - 4);
         this.sprite.setCurrent(card);
         this.sprite.draw(g, card, 1, 12, top + 2);
         // Computer players show labels[21]; people show labels[19] and their slot number.
         String name = this.computer[player] ? labels[21] : labels[19] + " " + (player + 1);
         drawSmallText(g, name, 20 + getFrameX(card, 1), top + 4, 0);
         // Card names are labels 30 to 37, at 30 + card.
         drawSmallText(g, labels[30 + card], 20 + getFrameX(card, 1), top + 4 + GameMIDlet.font.lineHeight, 0);
         top += rowHeight;
      }

      int half = this.fieldImage.getWidth() >> 1;
      top += 4;
      g.setClip(8, top, half >> 1, (this.fieldImage.getHeight() >> 1) >> 1);
      // fields.png is a 2 × 2 grid, one quarter per field. Field 3 is the right column (3 & 1) of
      // the lower row (3 >> 1), drawn at half size.
      drawScaled(g, this.fieldImage, (chosenOption & 1) * half, (chosenOption >> 1) * (this.fieldImage.getHeight() >> 1), half, this.fieldImage.getHeight() >> 1, 8, top, half >> 1, this.fieldImage.getHeight() >> 2);
      g.setClip(0, 0, screenWidth, screenHeight);
      drawSmallText(g, labels[48] + ": " + labels[26 + chosenOption], 16 + (half >> 1), top + 4, 0);
      if(GameLoop.consumeKey(32) || GameLoop.consumeKey(64)) {
         // Mode 1 hands over to the match, and 0 is returned instead of 13.
         GameLoop.mode = 1;
         return 0;
      }

      return 13;
   }

   /**
    * The players of the coming match and their cards: the local players, the tournament's player
    * and this round's opponent, or both sides of a Bluetooth game. Returns their number.
    */
   private static int lineUp(byte[] cards, boolean[] computer) {
      // Slot 0 always plays the first pick.
      cards[0] = picks[0];
      if(tournament) {
         // The round's opponent comes from the shuffled deck and is played by the computer.
         cards[1] = deck[round];
         computer[1] = true;
         return 2;
      }

      if(bluetoothGame) {
         cards[1] = picks[1];
         return 2;
      }

      // Shared game: slots 0 to playerCount − 1 take their picks.
      System.arraycopy(picks, 0, cards, 0, playerCount);
      return playerCount;
   }

   /** A random field that is not locked. */
   private static int freeField() {
      int option;
      // Draws until it finds an unlocked field, so at least one of the four must be unlocked.
      do {
         option = random.nextInt(4);
      } while(choiceLocked[option]);

      return option;
   }

   private static void closeBluetooth() {
      if(bluetooth != null) {
         bluetooth.close();
         bluetooth = null;
      }
      bluetoothGame = false;
   }

   /** The player whose throw is next. */
   private int thrower() {
      // A Bluetooth side throws only for its own slot. On one device players take turns:
      // throwIndex 4 with 2 players is player 0 (4 % 2) on shot 2 (4 / 2).
      return this.local >= 0 ? this.local : this.throwIndex % this.players;
   }

   /** The thrower's throw number, 0 to 2. */
   private int shot() {
      return this.local >= 0 ? this.throwIndex : this.throwIndex / this.players;
   }

   private int total(int player) {
      int sum = 0;
      for(int shot = 0; shot < THROWS; ++shot) {
         // Unthrown shots (-1) count as 0.
         sum += Math.max(0, this.scores[player][shot]);
      }
      return sum;
   }

   private int best(int player) {
      // Starting at 0 leaves unthrown -1 entries out.
      int most = 0;
      for(int shot = 0; shot < THROWS; ++shot) {
         most = Math.max(most, this.scores[player][shot]);
      }
      return most;
   }

   private void send(int type, int a, int b, int c, int d) {
      // The type goes in byte 0, then a, b, c and d as four-byte ints at offsets 1, 5, 9 and 13.
      buffer[0] = (byte)type;
      GameLoop.writeInt(a, buffer, 1);
      GameLoop.writeInt(b, buffer, 5);
      GameLoop.writeInt(c, buffer, 9);
      GameLoop.writeInt(d, buffer, 13);
      bluetooth.sendBytes(buffer);
   }

   private void playSound(int index) {
      // With sound off, sounds is null and nothing plays.
      if(sounds == null || sounds[index] == null) {
         return;
      }

      Player sound = (Player)sounds[index];
      // Stopped and rewound, so a sound still playing starts again from the beginning. Failures
      // are ignored and playback is tried anyway.
      try {
         sound.stop();
         sound.setMediaTime(0);
      } catch (Exception ex) {
      }

      GameLoop.startPlayback(sound, 0);
   }

   /**
    * One frame of the match. Each player throws three balls in turn: left and right aim, fire
    * throws with the power the meter shows, and the ball scores 0 to 10 by how near the target's
    * centre it stops. Returns -2 while the match goes on, then the next state.
    */
   public int updateAndRender(Graphics g, int delta) {
      // The lane is 120 px wide, centred. Its top sits below the title bar and four scoreboard
      // lines.
      int laneWidth = 120;
      int laneX = screenWidth - laneWidth >> 1;
      int laneTop = GameMIDlet.titleFont.lineHeight + 8 + GameMIDlet.font.lineHeight * 4 + 8;
      int laneBottom = screenHeight - GameMIDlet.font.lineHeight - 12;
      int startY = laneBottom - 12;
      int goalX = screenWidth >> 1;
      int goalY = laneTop + 40;
      int player = this.thrower();
      int ballX = this.sprite.position[0] >> 12;
      // position[1] 0 means the ball has not moved this throw, so it sits at startY.
      int ballY = this.sprite.position[1] != 0 ? this.sprite.position[1] >> 12 : startY;
      // The right soft key leaves at once. In Bluetooth the other side first gets message 127.
      if(GameLoop.consumeKey(128)) {
         if(bluetoothGame) {
            this.send(127, 0, 0, 0, 0);
         }
         GameLoop.mode = 0;
         return 2;
      }

      // The other side's pause shows until its next type-0 message sets remoteState back to 0.
      if(this.receivedCode126 && !this.remotePaused) {
         this.remotePaused = true;
         remoteState = 1;
      } else if(this.remotePaused && remoteState == 0) {
         this.receivedCode126 = false;
         this.remotePaused = false;
      }

      // The other side has quit: the result shows labels[44] with no winner, and leaving goes to
      // the main menu.
      if(this.receivedCode127 && this.matchState < 4) {
         this.matchState = 4;
         this.winner = -1;
         this.resultText = labels[44];
         this.exitState = 2;
      }

      // While paused, delta becomes 0, so the meter, waits and roll freeze while drawing goes on.
      // Fire resumes, and a Bluetooth side then sends a type-0 message, which the other side takes
      // as the end of the pause.
      if(paused) {
         if(bluetoothGame && !this.pauseSent) {
            this.send(126, 0, 0, 0, 0);
            this.pauseSent = true;
         }

         if(GameLoop.consumeKey(32)) {
            paused = false;
            this.pauseSent = false;
            if(bluetoothGame) {
               this.send(0, ballX, ballY, this.total(player), 0);
            }
         }
         delta = 0;
      }

      // Aiming: the ball follows left and right, the meter swings; a computer player throws after
      // a short wait with a random aim.
      if(this.matchState == 0) {
         // The meter bounces between 0 and 4096; the clamp keeps an overshoot at the ends.
         this.power += this.powerStep * delta;
         if(this.power >= 4096 || this.power <= 0) {
            this.power = Math.max(0, Math.min(4096, this.power));
            this.powerStep = -this.powerStep;
         }

         boolean fire = false;
         if(this.computer[player]) {
            this.waitTime += delta;
            if(this.waitTime >= 4096) {
               // The aim lands within 12 px either side of the goal, shifted into 20.12.
               this.sprite.position[0] = goalX + random.nextInt(25) - 12 << 12;
               // This is the power that stops the ball on the goal, (startY − goalY) / (startY −
               // laneTop) in 20.12, plus or minus up to 400. For example, 295, 96 and 56 give 199
               // × 4096 / 239 = 3410.
               this.power = (startY - goalY << 12) / (startY - laneTop) + random.nextInt(801) - 400;
               fire = true;
            }
         } else if(!paused) {
            if(GameLoop.isKeyHeld(8)) {
               // 40 per delta unit in 20.12: a delta of 100 moves about 1 px.
               this.sprite.position[0] -= delta * 40;
            }

            if(GameLoop.isKeyHeld(16)) {
               this.sprite.position[0] += delta * 40;
            }

            // Keeps the ball 6 px inside each lane edge.
            this.sprite.position[0] = Math.max(laneX + 6 << 12, Math.min(laneX + laneWidth - 6 << 12, this.sprite.position[0]));
            fire = GameLoop.consumeKey(32) || GameLoop.consumeKey(64);
         }

         if(fire) {
            // Full power (4096) stops the ball at laneTop; zero power leaves it at startY.
            this.stopY = startY - mulFixed(startY - laneTop, this.power);
            this.rollTime = 0;
            this.matchState = 1;
            this.playSound(0);
         }
      } else if(this.matchState == 1) {
         // Rolling: the ball slows down as it nears its stop.
         this.rollTime = Math.min(4096, this.rollTime + delta);
         int left = 4096 - this.rollTime;
         // Ease-out, with progress 1 − (1 − t)². At half time, left = 2048 gives 4096 − 1024 =
         // 3072, so three quarters of the way is covered.
         this.sprite.position[1] = lerp(startY << 12, this.stopY << 12, 4096 - mulFixed(left, left));
         this.sendTime -= delta;
         // Every 409 units the other side gets the ball's position and this side's total.
         if(bluetoothGame && this.sendTime <= 0) {
            this.sendTime = 409;
            this.send(0, ballX, this.sprite.position[1] >> 12, this.total(player), 0);
         }

         if(this.rollTime == 4096) {
            int dx = ballX - goalX;
            int dy = this.stopY - goalY;
            // The score drops one per 4 px from the goal: 0 px gives 10, 22 px gives 10 − 5 = 5,
            // and 40 px or more gives 0.
            this.scores[player][this.shot()] = Math.max(0, 10 - (int)Math.sqrt(dx * dx + dy * dy) / 4);
            this.matchState = 2;
            this.waitTime = 0;
            this.playSound(1);
            if(bluetoothGame) {
               this.send(0, ballX, this.stopY, this.total(player), 0);
            }
         }
      } else if(this.matchState == 2) {
         // The score shows for a second, then the next throw or the end.
         this.waitTime += delta;
         if(this.waitTime >= 4096) {
            ++this.throwIndex;
            this.waitTime = 0;
            // The next ball starts mid-lane and unmoved.
            this.sprite.position[0] = goalX << 12;
            this.sprite.position[1] = 0;
            this.matchState = 0;
            // A Bluetooth side ends after its own 3 throws, a shared match after 3 per player.
            // Message 4 then sends this side's total, best throw, throw count and card.
            if(this.throwIndex == (this.local >= 0 ? THROWS : THROWS * this.players)) {
               this.matchState = 3;
               if(bluetoothGame) {
                  this.send(4, this.total(this.local), this.best(this.local), THROWS, this.cards[this.local]);
               }
            } else {
               this.sprite.setCurrent(this.cards[this.thrower()]);
            }
         }
      } else if(this.matchState == 3 && (!bluetoothGame || this.resultReceived)) {
         this.finish();
      } else if(this.matchState == 4) {
         if(GameLoop.consumeKey(32) || GameLoop.consumeKey(64)) {
            GameLoop.mode = 0;
            return this.exitState;
         }
      }

      // Drawing runs every frame, paused or not.
      this.render(g, delta, laneX, laneWidth, laneTop, laneBottom, goalX, goalY);
      return -2;
   }

   /**
    * The end of the match: the highest total wins, the best throw breaks a tie. A tournament goes
    * on to its next round after a win; three wins free the first locked field.
    */
   private void finish() {
      if(bluetoothGame) {
         // The other side's card arrives in resultExtra.
         this.cards[1 - this.local] = (byte)this.resultExtra;
      }

      int first = -1;
      int second = -1;
      // One pass keeps the two leaders: totals 12, 15 and 9 give first 1 and second 0.
      for(int player = 0; player < this.players; ++player) {
         if(this.ahead(player, first)) {
            second = first;
            first = player;
         } else if(this.ahead(player, second)) {
            second = player;
         }
      }

      // A draw needs the two leaders to have equal totals and equal best throws.
      boolean draw = this.totalOf(first) == this.totalOf(second) && this.bestOf(first) == this.bestOf(second);
      this.winner = draw ? -1 : first;
      this.resultText = draw ? labels[41] : labels[30 + this.cards[first]] + " " + labels[40];
      if(!draw) {
         this.sprite.setCurrent(this.cards[first]);
         this.sprite.clear();
      }

      this.exitState = 2;
      if(tournament) {
         // A win in rounds 1 and 2 goes back to the line-up (13) with a new random field. The
         // third win frees the first locked field, saves, and shows labels[45]. A loss or a draw
         // shows labels[46].
         if(this.winner == 0 && ++round < 3) {
            chosenOption = -1;
            this.exitState = 13;
         } else if(this.winner == 0) {
            for(int option = 0; option < 4; ++option) {
               if(choiceLocked[option]) {
                  choiceLocked[option] = false;
                  break;
               }
            }
            GameMIDlet.saveSettings();
            this.resultText = labels[45];
         } else {
            this.resultText = labels[46];
         }
      }

      this.matchState = 4;
   }

   /** Whether the player is ahead of the other (-1 for none): a higher total, or a better best throw. */
   private boolean ahead(int player, int other) {
      // -1 counts as beaten by any player.
      return other == -1 || this.totalOf(player) > this.totalOf(other) || this.totalOf(player) == this.totalOf(other) && this.bestOf(player) > this.bestOf(other);
   }

   private int totalOf(int player) {
      // In Bluetooth the other slot's figures come from its result message.
      return bluetoothGame && player != this.local ? this.remoteResult : this.total(player);
   }

   private int bestOf(int player) {
      return bluetoothGame && player != this.local ? this.resultValues[0] : this.best(player);
   }

   private void render(Graphics g, int delta, int laneX, int laneWidth, int laneTop, int laneBottom, int goalX, int goalY) {
      int player = this.thrower();
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(BACKGROUND);
      g.fillRect(0, 0, screenWidth, screenHeight);
      int half = this.fieldImage.getWidth() >> 1;
      int halfHeight = this.fieldImage.getHeight() >> 1;
      // The field's quarter of fields.png is stretched over the whole lane.
      drawScaled(g, this.fieldImage, (this.field & 1) * half, (this.field >> 1) * halfHeight, half, halfHeight, laneX, laneTop, laneWidth, laneBottom - laneTop);
      g.setColor(TEXT);
      // A line across the lane through the goal, with a 20 px square and a 4 px square around it.
      g.fillRect(laneX, goalY, laneWidth, 1);
      g.drawRect(goalX - 10, goalY - 10, 20, 20);
      g.drawRect(goalX - 2, goalY - 2, 4, 4);

      // The scoreboard: each player's throws and total.
      int top = GameMIDlet.titleFont.lineHeight + 8;
      for(int row = 0; row < this.players; ++row) {
         StringBuffer line = new StringBuffer().append(row + 1).append(' ').append(labels[30 + this.cards[row]]);
         for(int shot = 0; shot < THROWS; ++shot) {
            // Unthrown shots show "-". So do all of the other side's throws in Bluetooth, since
            // only its totals arrive.
            line.append(' ').append(this.scores[row][shot] < 0 || bluetoothGame && row != this.local ? "-" : String.valueOf(this.scores[row][shot]));
         }
         // The other side's total is the running value until the result shows, then remoteResult.
         int total = bluetoothGame && row != this.local ? (this.matchState == 4 ? this.remoteResult : remoteValues[0]) : this.total(row);
         drawSmallText(g, line.toString(), 6, top, 0);
         drawSmallText(g, String.valueOf(total), screenWidth - 6, top, 8);
         top += GameMIDlet.font.lineHeight;
      }

      // The other side's ball shows while it has moved and the other side is not paused, until the
      // result.
      if(bluetoothGame && remoteState == 0 && this.remotePlayer.position[1] > 0 && this.matchState < 4) {
         g.drawImage(this.ball, this.remotePlayer.position[0], this.remotePlayer.position[1], 3);
      }

      int ballY = this.sprite.position[1] != 0 ? this.sprite.position[1] >> 12 : laneBottom - 12;
      // The ball and power meter show until the throws end. The meter is 100 px high and fills
      // power × 100 >> 12 px, so 2048 gives 50.
      if(this.matchState < 3) {
         g.drawImage(this.ball, this.sprite.position[0] >> 12, ballY, 3);
         g.setColor(0);
         g.fillRect(laneX + laneWidth + 8, laneBottom - 100, 8, 100);
         g.setColor(0xffc000);
         g.fillRect(laneX + laneWidth + 8, laneBottom - (this.power * 100 >> 12), 8, this.power * 100 >> 12);
      }

      int spriteY = laneBottom - getFrameY(0, 1);
      if(this.matchState == 4) {
         if(this.winner >= 0) {
            // The winner's character is drawn centred on its frame width.
            this.sprite.draw(g, delta, this.cards[this.winner], 2, 409, (screenWidth >> 1) - (getFrameX(0, 2) >> 1), spriteY);
         }
         g.setClip(0, 0, screenWidth, screenHeight);
         g.setColor(BAR);
         g.fillRect(0, screenHeight >> 1, screenWidth, GameMIDlet.titleFont.lineHeight + 6);
         GameMIDlet.titleFont.drawText(g, this.resultText, screenWidth >> 1, (screenHeight >> 1) + 3, 1);
      } else if(this.matchState != 3 || !bluetoothGame) {
         // Frame set 0 while rolling, 1 otherwise. A Bluetooth side waiting in state 3 draws no
         // sprite.
         this.sprite.draw(g, delta, this.cards[player], this.matchState == 1 ? 0 : 1, 409, 4, spriteY);
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      // Shows the thrower's card name and throw number, or labels[39] once the throws end.
      String title = this.matchState >= 3 ? labels[39] : labels[30 + this.cards[player]] + " - " + labels[38] + " " + (this.shot() + 1);
      this.drawTitleBar(g, title);
      if(this.matchState == 2) {
         GameMIDlet.titleFont.drawText(g, "+" + this.scores[player][this.shot()], screenWidth >> 1, laneTop + 60, 1);
      } else if(this.matchState == 3) {
         drawSmallText(g, labels[47], screenWidth >> 1, screenHeight >> 1, 1);
      }

      // Your own pause notice takes priority over the other side's.
      String notice = paused ? labels[42] : this.receivedCode126 ? labels[43] : null;
      if(notice != null) {
         g.setColor(BAR);
         g.fillRect(0, (screenHeight >> 1) - 20, screenWidth, GameMIDlet.font.lineHeight + 4);
         drawSmallText(g, notice, screenWidth >> 1, (screenHeight >> 1) - 18, 1);
      }

      // Select shows only with the result; back always shows.
      this.drawHeader(g, this.matchState == 4, true);
   }

   /**
    * Releases the match's sound players and images.
    */
   public void dispose() {
      // sounds is static, so nulling it keeps playSound away from released players until the next
      // match loads its own.
      if(sounds != null) {
         for(int index = 0; index < sounds.length; ++index) {
            GameLoop.releaseResource(sounds[index]);
         }
         sounds = null;
      }

      this.sprite.release();
      this.fieldImage = null;
      this.ball = null;
   }
}
