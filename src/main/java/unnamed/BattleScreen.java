package unnamed;

import javax.a.b.h;
import javax.a.b.i;

public final class BattleScreen {
   public static int screenWidth, screenHeight, nextState, playerCount, cursorRow, cardIndex, chosenOption = -1;
   public static BluetoothManager canvas;
   public static String[] labels;
   public static boolean gameOver, fullscreen, backRequested, blink, debugView, paused;
   public static byte currentTurn, selection, remoteState;
   public static boolean[] cardTaken = new boolean[8], choiceLocked = new boolean[4];
   public static String[][] cardNames = new String[8][];
   public static int[] cardColors = new int[8], remoteValues = new int[4];
   public static i ballImage;
   public static Object lock;
   public static Object[] canvasList;
   public static byte[] buffer = new byte[32];
   public static BattleScreen instance;

   public int cooldown, scale, accel, phase, idleFrames, holdCounter, enemyIndex, centerX, animPhase, enemyY, timer, counter, targetY, health, distance, fireStage, angle, blinkState, cursorIndex;
   public i backgroundImage2, pinImage, animState, backgroundImage, fontImage, markerImage, arrowImage, cardFront, fieldImage, lockImage, bgImage, boardImage;
   public boolean fireReady, active;
   public String inputText;
   public CharacterSprite subMenu, remotePlayer;
   public int[] resultValues = new int[4];
   public int remoteResult, resultExtra;
   public boolean resultReceived, receivedCode126, receivedCode127;
   public int lineHeight;

   public BattleScreen(int sceneId, int w, int h) { }
   public BattleScreen(int w, int h) { instance = this; }

   public static int mulFixed(int a, int b) { return (int) ((long) a * b >> 12); }
   public static int lerp(int a, int b, int t) { return a + mulFixed(b - a, t); }
   public static int sinFixed(int angle) { return 0; }
   public static int cosFixed(int angle) { return 0; }
   public static void drawText2(h g, String s, int x, int y, int anchor) { }
   public static int textWidth(String s) { return 0; }
   public static void drawScaled(h g, i img, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh) { }
   public static void updateSelection(h g, int delta) { }
   public static boolean drawWrappedPage(h g, int top, boolean about, boolean keys) { return false; }
   public static int resolveState(int s) { return s; }
   public static void applyChoice(byte player, int card) { }
   public static void shuffleDeck() { }
   public static int getFrameX(int card, int anim) { return 0; }
   public static int getFrameY(int card, int anim) { return 0; }
   public static i loadImage(String archive, String name) { return null; }
   public static void setBallType(byte player, byte card) { }
   public void drawBackground(h g, boolean flag, int delta) { }
   public void drawTitleBar(h g, String title) { }
   public void drawHeader(h g, boolean select, boolean back) { }
   public int updateEndScreen(h g, int delta) { return 13; }
   public int updateAndRender(h g, int delta) { return -2; }
   public void dispose() { }
   public int getGlyphAdvance(char c) { return 0; }
   public void drawText(h g, String s, int x, int y, int anchor) { }
}
