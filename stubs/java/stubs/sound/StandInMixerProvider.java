// Stand-in for a sound card: provides the stand-in mixer (tests and local runs only).
package stubs.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class StandInMixerProvider extends MixerProvider {
  private static final StandInMixer MIXER = new StandInMixer();

  public Mixer.Info[] getMixerInfo() {
    return new Mixer.Info[] {StandInMixer.INFO};
  }

  public Mixer getMixer(Mixer.Info info) {
    if (info == null || info.equals(StandInMixer.INFO)) {
      return MIXER;
    }
    throw new IllegalArgumentException("Mixer not supported: " + info);
  }
}
