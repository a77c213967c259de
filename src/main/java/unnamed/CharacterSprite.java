package unnamed;

import javax.a.b.Graphics;
import javax.a.b.Image;

/**
 * A character's sprite: its sheet holds 4 frames in a row for each animation (0 throw, 1 stand, 2
 * cheer). position is where the character's ball is.
 */
public final class CharacterSprite {
   public int[] position = new int[2];
   private Image sheet;
   private int frame;
   private int frameTimer;

   public void clear() {
      this.frame = 0;
      this.frameTimer = 0;
   }

   public void setCurrent(int card) {
      this.sheet = GameLoop.loadImage(null, BattleScreen.cardNames[card][0]);
   }

   /**
    * Draws the current frame of the animation with its top-left corner at (x, y).
    */
   public void draw(Graphics g, int card, int anim, int x, int y) {
      if(this.sheet == null) {
         this.setCurrent(card);
      }

      int width = BattleScreen.getFrameX(card, anim);
      int height = BattleScreen.getFrameY(card, anim);
      g.setClip(x, y, width, height);
      g.drawImage(this.sheet, x - this.frame * width, y - anim * height, 0);
      g.setClip(0, 0, BattleScreen.screenWidth, BattleScreen.screenHeight);
   }

   /**
    * Advances the animation by delta, a frame every frameTime (both 20.12 seconds), and draws it.
    */
   public void draw(Graphics g, int delta, int card, int anim, int frameTime, int x, int y) {
      this.frameTimer += delta;
      while(this.frameTimer >= frameTime) {
         this.frameTimer -= frameTime;
         this.frame = (this.frame + 1) % 4;
      }

      this.draw(g, card, anim, x, y);
   }

   public void release() {
      this.sheet = null;
   }
}
