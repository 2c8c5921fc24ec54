// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class SystemToast {
    private final SystemToastId id;
    private Component title;
    private @Nullable Component message;

    public SystemToast(SystemToastId id, Component title, @Nullable Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    public static void add(ToastManager manager, SystemToastId id, Component title, @Nullable Component message) {
        manager.addToast(new SystemToast(id, title, message));
    }

    public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, @Nullable Component message) {
        for (SystemToast toast : manager.toasts()) {
            if (toast.id == id) {
                toast.title = title;
                toast.message = message;
                return;
            }
        }
        add(manager, id, title, message);
    }

    /**
     * Carries no display time here, unlike the game's id, which sets how long its toast stays up.
     */
    public static class SystemToastId {
        public SystemToastId() {
        }
    }
}
