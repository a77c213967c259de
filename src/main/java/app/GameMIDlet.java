package app;

import unnamed.BattleScreen;

public final class GameMIDlet extends javax.a.d.a_2 {
   public static boolean soundEnabled;
   public static BattleScreen font, titleFont, textFont;
   public static void main(String[] args) { }
}
