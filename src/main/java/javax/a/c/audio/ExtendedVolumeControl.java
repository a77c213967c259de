/*
 * Adds stop, isActive and the setLevel2/getLevel2 pair to Control.
 */
package javax.a.c.audio;

import javax.media.player.Control;

public interface ExtendedVolumeControl extends Control {
  void stop();

  boolean isActive();

  int setLevel2(int percent);

  int getLevel2();
}
