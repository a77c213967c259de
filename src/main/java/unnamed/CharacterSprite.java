package unnamed;

import javax.a.b.h;

public final class CharacterSprite {
   public int[] position = new int[2];
   public void clear() { }
   public void setCurrent(int card) { }
   public void draw(h g, int card, int anim, int x, int y) { }
   public void draw(h g, int delta, int card, int anim, int frameTime, int x, int y) { }
   public void release() { }
}
