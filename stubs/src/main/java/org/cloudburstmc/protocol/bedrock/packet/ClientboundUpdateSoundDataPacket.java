// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.bedrock.data.sound.FadeSoundData;
import org.cloudburstmc.protocol.bedrock.data.sound.PauseSoundData;
import org.cloudburstmc.protocol.bedrock.data.sound.ResumeSoundData;
import org.cloudburstmc.protocol.bedrock.data.sound.SeekToSoundData;
import org.cloudburstmc.protocol.bedrock.data.sound.SetPitchSoundData;
import org.cloudburstmc.protocol.bedrock.data.sound.SetVolumeSoundData;
import org.cloudburstmc.protocol.bedrock.data.sound.SoundData;
import org.cloudburstmc.protocol.bedrock.data.sound.StopSoundData;

public class ClientboundUpdateSoundDataPacket implements BedrockPacket {
    private long serverSoundHandle;
    private SoundData event;
    private SetVolumeSoundData volume;
    private SetPitchSoundData pitch;
    private FadeSoundData fade;
    private SeekToSoundData seekTo;
    private PauseSoundData pause;
    private ResumeSoundData resume;
    private StopSoundData stop;

    public long getServerSoundHandle() {
        return serverSoundHandle;
    }

    public void setServerSoundHandle(long serverSoundHandle) {
        this.serverSoundHandle = serverSoundHandle;
    }

    public SoundData getEvent() {
        return event;
    }

    public void setEvent(SoundData event) {
        this.event = event;
    }

    public SetVolumeSoundData getVolume() {
        return volume;
    }

    public void setVolume(SetVolumeSoundData volume) {
        this.volume = volume;
    }

    public SetPitchSoundData getPitch() {
        return pitch;
    }

    public void setPitch(SetPitchSoundData pitch) {
        this.pitch = pitch;
    }

    public FadeSoundData getFade() {
        return fade;
    }

    public void setFade(FadeSoundData fade) {
        this.fade = fade;
    }

    public SeekToSoundData getSeekTo() {
        return seekTo;
    }

    public void setSeekTo(SeekToSoundData seekTo) {
        this.seekTo = seekTo;
    }

    public PauseSoundData getPause() {
        return pause;
    }

    public void setPause(PauseSoundData pause) {
        this.pause = pause;
    }

    public ResumeSoundData getResume() {
        return resume;
    }

    public void setResume(ResumeSoundData resume) {
        this.resume = resume;
    }

    public StopSoundData getStop() {
        return stop;
    }

    public void setStop(StopSoundData stop) {
        this.stop = stop;
    }

    @Override
    public String toString() {
        return "ClientboundUpdateSoundDataPacket(serverSoundHandle=" + serverSoundHandle + ", event=" + event
                + ", volume=" + volume + ", pitch=" + pitch + ", fade=" + fade + ", seekTo=" + seekTo
                + ", pause=" + pause + ", resume=" + resume + ", stop=" + stop + ")";
    }
}
