// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft;

import org.slf4j.Logger;

public class DefaultUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Logger logger;

    public DefaultUncaughtExceptionHandler(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        logger.error("Caught previously unhandled exception :", error);
    }
}
