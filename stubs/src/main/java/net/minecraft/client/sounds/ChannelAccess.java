// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import java.util.function.Consumer;
import org.jspecify.annotations.Nullable;

public class ChannelAccess {
    public class ChannelHandle {
        private @Nullable Channel channel;

        public ChannelHandle(@Nullable Channel channel) {
            this.channel = channel;
        }

        /**
         * Runs the action at once on the caller's thread; the game queues it on the sound
         * executor.
         */
        public void execute(Consumer<Channel> action) {
            if (channel != null) action.accept(channel);
        }
    }
}
