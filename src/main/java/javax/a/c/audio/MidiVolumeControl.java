package javax.a.c.audio;

import javax.media.player.Control;
import javax.media.player.MidiPlayer;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.Synthesizer;

public class MidiVolumeControl implements Control {
  private MidiPlayer owner;
  private Synthesizer synthesizer;
  private Receiver receiver;

  public MidiVolumeControl(MidiPlayer player) {
    this.owner = player;
    try {
      // A sequencer that is also a synthesizer is used directly. Otherwise the system default
      // synthesizer is opened and its channels get the volume changes.
      if (player.getSequencer() instanceof Synthesizer)
        this.synthesizer = (Synthesizer) player.getSequencer();
      else
        this.synthesizer = MidiSystem.getSynthesizer();
      this.synthesizer.open();
      if (this.synthesizer.getDefaultSoundbank() == null) {
        // If there's no default soundbank just take the system receiver.
        this.receiver = MidiSystem.getReceiver();
      } else {
        this.receiver = this.synthesizer.getReceiver();
      }
      player.getSequencer().getTransmitter().setReceiver(receiver);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public final void reset() {
  }

  @Override
  public final boolean isMuted() {
    return false;
  }

  @Override
  public final int setLevel(int percent) {
    MidiChannel midiChannels[] = this.synthesizer.getChannels();
    // This maps 0 to 100 percent onto the MIDI controller range 0 to 127, rounding. For example,
    // 50 gives 64 (from 63.5). Controller 7 is channel volume.
    int volume = (int) Math.round(127.0 * percent / 100.0);
    for (int i = 0; i < midiChannels.length; i++) {
      midiChannels[i].controlChange(7, volume);
    }
    owner.postEvent("volumeChanged", null);
    return percent;
  }

  @Override
  public final int getLevel() {
    MidiChannel midiChannels[] = this.synthesizer.getChannels();
    // Only channel 0 is read, relying on setLevel having written the same value to all channels.
    // Rounding both ways gives back the level that was set: 64 reads back as 50.
    int volume = midiChannels[0].getController(7);
    return (int) Math.round(100.0 * volume / 127.0);
  }

  public MidiVolumeControl() {
  }
}
