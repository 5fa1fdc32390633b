package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound of the MIDP 2 port. SB has the layout of the Nokia port's sound bank: the bank count, a
 * 2-byte little-endian size, the bank table (a little-endian offset per bank, then at that
 * offset a count and that many sound ids), the sound count, the sound ids and an (offset, size)
 * pair per sound into S0, then zero-terminated strings. S0 holds the sounds as MIDI files.
 * One sound plays at a time. Players are created and started on this object's own thread, so
 * the frame loop never waits for them.
 */
public class SoundPlayer implements Runnable {

  // The thread ends once this is false.
  public boolean enabled = true;

  private byte[] banks;
  private int bankCount;
  private short[] offsets;
  private byte[][] sounds;
  // The selected bank, -1 for none, and how many of its sounds loadNextStep has read.
  private int bank = -1;
  private int loaded;

  private Player player;
  private int pending = -1;
  private int loops = 1;

  public SoundPlayer(GameScreen screen) {
    try {
      InputStream stream = getClass().getResourceAsStream("SB");
      DataInputStream data = new DataInputStream(stream);
      bankCount = stream.read();
      banks = new byte[GameScreen.readShort(stream)];
      data.readFully(banks);
      int count = stream.read();
      data.skipBytes(count);
      offsets = new short[count << 1];
      for (int i = 0; i < offsets.length; i++) {
        offsets[i] = GameScreen.readShort(stream);
      }
      sounds = new byte[count][];
      stream.close();
    } catch (Exception e) {
      sounds = new byte[0][];
    }
  }

  // Position of the given bank's entry in the bank table.
  private int bankStart(int b) {
    return banks[b << 1] + (banks[(b << 1) + 1] << 8);
  }

  /** Number of sounds in the selected bank, each one loading step. */
  public int getStepCount() {
    return bank == -1 ? 0 : banks[bankStart(bank)];
  }

  /** Reads the next sound of the selected bank; true once all are read. */
  public boolean loadNextStep() {
    if (bank == -1) {
      return true;
    }
    if (loaded < getStepCount()) {
      read(banks[bankStart(bank) + 1 + loaded]);
      loaded++;
    }
    return loaded == getStepCount();
  }

  private void read(int id) {
    if (sounds[id] != null) {
      return;
    }
    try {
      InputStream stream = getClass().getResourceAsStream("S0");
      DataInputStream data = new DataInputStream(stream);
      data.skipBytes(offsets[id << 1]);
      byte[] sound = new byte[offsets[(id << 1) + 1]];
      data.readFully(sound);
      stream.close();
      sounds[id] = sound;
    } catch (Exception e) {
    }
  }

  /** Selects a bank and reads all its sounds, freeing those of the bank selected before. */
  public void loadBank(int newBank) {
    if (newBank == bank || newBank >= bankCount) {
      return;
    }
    if (bank != -1) {
      stopAll();
      for (int i = getStepCount(); i > 0; i--) {
        freeSound(banks[bankStart(bank) + i]);
      }
    }
    bank = newBank;
    for (loaded = 0; !loadNextStep();) {
    }
  }

  /**
   * Replaces whatever plays with the given sound; gain 0 only stops. The channel is ignored, and
   * loops is the play count.
   */
  public synchronized void play(int id, int channel, int gain, int loops) {
    if (id >= sounds.length || sounds[id] == null) {
      return;
    }
    stopAll();
    this.loops = loops;
    if (gain != 0) {
      pending = id;
      notify();
    }
  }

  public void stopSound(int channel) {
    stopAll();
  }

  /** Stops the sound. */
  public synchronized void setActive(boolean on) {
    stopAll();
  }

  public void freeSound(int id) {
    sounds[id] = null;
  }

  /** Stops the sound and ends the thread. */
  public synchronized void stop() {
    stopAll();
    enabled = false;
    notify();
  }

  public synchronized void stopAll() {
    pending = -1;
    if (player != null) {
      player.close();
      player = null;
    }
  }

  public void run() {
    while (enabled) {
      byte[] sound;
      int count;
      synchronized (this) {
        while (enabled && pending == -1) {
          try {
            wait();
          } catch (InterruptedException e) {
          }
        }
        if (pending == -1) {
          return;
        }
        sound = sounds[pending];
        count = loops;
        pending = -1;
      }
      try {
        Player p = Manager.createPlayer(new ByteArrayInputStream(sound), "audio/midi");
        p.realize();
        p.setLoopCount(count);
        synchronized (this) {
          if (pending != -1 || player != null || !enabled) {
            p.close();
            continue;
          }
          player = p;
        }
        p.start();
      } catch (Exception e) {
      }
    }
  }
}
