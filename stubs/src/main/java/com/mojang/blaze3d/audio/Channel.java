// Stand-in for the Minecraft 26.x client libraries (not served here): only what the mod uses.
package com.mojang.blaze3d.audio;

import net.minecraft.client.sounds.AudioStream;

public class Channel {
    private int source;
    private AudioStream stream;
    private boolean playing;

    /**
     * These methods only flip a flag here, and playing() returns that flag; the client's Channel
     * pauses and resumes its OpenAL source and asks OpenAL for the source state.
     */
    public void pause() {
        playing = false;
    }

    public void unpause() {
        playing = true;
    }

    public boolean playing() {
        return playing;
    }
}
