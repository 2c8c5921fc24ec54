package dev.talrorix.translate.sound.client;

import com.mojang.blaze3d.audio.Channel;

import dev.talrorix.mixin.sound.ChannelAccessor;
import dev.talrorix.mixin.sound.SoundEngineAccessor;
import dev.talrorix.mixin.sound.SoundManagerAccessor;
import dev.talrorix.translate.sound.SoundPayloads;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;

/**
 * A play handle's active sound: it keeps an absolute world position, follows an attached entity,
 * and can fade its own volume over ticks.
 */
final class HandleSound extends AbstractTickableSoundInstance {
  private final Identifier sound;
  private final int attachEntity;
  private final int loops;
  private final long seed;
  private int plays;
  private float streamOffset;
  private float fadeFrom;
  private float fadeTo;
  private int fadeTick;
  private int fadeTicks;
  private boolean paused;
  /**
   * A negative value means no seek is pending. The flag is atomic because the channel action may
   * run off the tick thread.
   */
  private float pendingSeek = -1.0f;
  private final AtomicBoolean seekApplied = new AtomicBoolean();

  HandleSound(Identifier sound, SoundSource source, double x, double y, double z,
      int attachEntity, float volume, float pitch, int loops, long seed) {
    super(SoundEvent.createVariableRangeEvent(sound), source, RandomSource.create(seed));
    this.sound = sound;
    this.seed = seed;
    this.x = x;
    this.y = y;
    this.z = z;
    this.attachEntity = attachEntity;
    this.volume = volume;
    this.pitch = pitch;
    this.loops = loops;
    // A negative loop count loops forever, zero plays once, and a positive count allows that many
    // repeats.
    this.looping = loops != 0;
    this.delay = loops > 0 ? 1 : 0;
    // Takes the attached entity's position right away, so the first play starts where the entity
    // is.
    followEntity();
  }

  /** A sound placed relative to the listener, without attenuation. */
  static HandleSound atListener(Identifier sound, SoundSource source, float volume, boolean loop,
      long seed) {
    HandleSound handle =
        new HandleSound(
            sound, source, 0, 0, 0, SoundPayloads.NO_ENTITY, volume, 1.0f, loop ? -1 : 0, seed);
    handle.relative = true;
    handle.attenuation = SoundInstance.Attenuation.NONE;
    return handle;
  }

  /** Counts each play; once past the play budget the sound stops looping. */
  @Override
  public WeighedSoundEvents getOrResolve(SoundManager soundManager) {
    // With loops = 2, the third call clears looping. A negative count never clears it.
    plays++;
    if (loops >= 0 && plays > loops) {
      looping = false;
    }
    return super.getOrResolve(soundManager);
  }

  @Override
  public boolean canStartSilent() {
    // Allows the sound to start at zero volume, so a fade up from silence can begin.
    return true;
  }

  @Override
  public void tick() {
    followEntity();
    if (fadeTicks > 0) {
      fadeTick++;
      // Linear fade. From 1.0 to 0.0 over 20 ticks, tick 5 gives 0.75.
      float t = Math.min(1.0f, (float) fadeTick / fadeTicks);
      volume = fadeFrom + (fadeTo - fadeFrom) * t;
      if (fadeTick >= fadeTicks) {
        fadeTicks = 0;
        // A fade that ends at zero or below stops the sound instead of leaving it silent.
        if (fadeTo <= 0.0f) {
          stop();
        }
      }
    }
    // Applied again every tick so the channel stays paused.
    if (paused) {
      channel(Channel::pause);
    }
    if (pendingSeek >= 0.0f) {
      if (seekApplied.get()) {
        // The seek landed on an earlier tick, so it is cleared now.
        pendingSeek = -1.0f;
      } else {
        final float seconds = pendingSeek;
        channel(c -> {
          ChannelAccessor access = (ChannelAccessor) c;
          // Streamed channels are not seeked through OpenAL. The seek is marked applied so it
          // isn't retried.
          if (access.talrorix$stream() != null) {
            seekApplied.set(true);
            return;
          }
          // The seek stays pending and is retried next tick until the channel plays.
          if (!c.playing()) {
            return;
          }
          AL10.alSourcef(access.talrorix$source(), AL11.AL_SEC_OFFSET, seconds);
          seekApplied.set(true);
        });
      }
    }
  }

  /** Tracks {@link #attachEntity}'s position each tick, or holds the last position if it's gone. */
  private void followEntity() {
    if (attachEntity == SoundPayloads.NO_ENTITY) {
      return;
    }
    var minecraft = Minecraft.getInstance();
    if (minecraft.level == null) {
      return;
    }
    Entity entity = minecraft.level.getEntity(attachEntity);
    if (entity == null) {
      return;
    }
    x = entity.getX();
    y = entity.getY();
    z = entity.getZ();
  }

  void setVolume(float volume) {
    // An explicit volume cancels any running fade.
    fadeTicks = 0;
    this.volume = volume;
  }

  void setPitch(float pitch) {
    this.pitch = pitch;
  }

  /** Fades {@link #volume} to {@code target} over {@code seconds} of ticks. */
  void fade(float target, float seconds) {
    // At 20 ticks per second, 1.5 s gives 30 ticks. Zero or tiny durations still take one tick.
    int ticks = Math.max(1, Math.round(seconds * 20));
    fadeFrom = volume;
    fadeTo = target;
    fadeTick = 0;
    fadeTicks = ticks;
  }

  void seek(float seconds) {
    // Negative times clamp to 0. Clearing the flag lets a new seek run after an earlier one was
    // applied.
    pendingSeek = Math.max(0.0f, seconds);
    seekApplied.set(false);
  }

  void startAt(float seconds) {
    seek(seconds);
    streamOffset = Math.max(0.0f, seconds);
  }

  /** Returns the start offset set by {@link #startAt} and clears it. */
  float takeStreamOffset() {
    float offset = streamOffset;
    streamOffset = 0.0f;
    return offset;
  }

  boolean isStreaming() {
    Sound resolved = getSound();
    return resolved != null && resolved.shouldStream();
  }

  /** A fresh handle for {@link #sound} on the same source/position, started at {@code seconds}. */
  HandleSound restartAt(float seconds) {
    // Repeats left after the plays so far. With loops = 3 and plays = 2 that leaves 2. Infinite
    // stays -1.
    int remaining = loops < 0 ? -1 : Math.max(0, loops - Math.max(0, plays - 1));
    HandleSound copy = new HandleSound(sound, getSource(), x, y, z, attachEntity,
        volume, pitch, remaining, seed);
    copy.relative = this.relative;
    copy.attenuation = this.attenuation;
    copy.paused = this.paused;
    copy.startAt(seconds);
    return copy;
  }

  boolean paused() {
    return paused;
  }

  /** Pauses the sound's channel and keeps it paused on later ticks. */
  void pause() {
    paused = true;
    channel(Channel::pause);
  }

  void resume() {
    paused = false;
    channel(Channel::unpause);
  }

  /** Stops and drops the sound. */
  void end() {
    stop();
    // Besides marking itself stopped, the sound is removed from the manager now.
    Minecraft.getInstance().getSoundManager().stop(this);
  }

  /** Runs {@code action} on this sound's backend channel if it has one. */
  private void channel(Consumer<Channel> action) {
    var manager = Minecraft.getInstance().getSoundManager();
    SoundEngine engine = ((SoundManagerAccessor) manager).talrorix$soundEngine();
    ChannelAccess.ChannelHandle handle = ((SoundEngineAccessor) engine)
        .talrorix$instanceToChannel().get(this);
    // With no channel, before the start or after the end, the action is dropped.
    if (handle != null) {
      handle.execute(action);
    }
  }
}
