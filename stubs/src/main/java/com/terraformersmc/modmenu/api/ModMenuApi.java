// Stand-in for the Mod Menu API (not served here): only what the mod uses.
package com.terraformersmc.modmenu.api;

/** The modmenu entrypoint of a mod. */
public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
