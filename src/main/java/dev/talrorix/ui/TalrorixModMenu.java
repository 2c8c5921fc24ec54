package dev.talrorix.ui;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/** Points Mod Menu's Talrorix row at the settings screen. */
public final class TalrorixModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The constructor receives Mod Menu's screen as the parent to return to.
        return TalrorixSettingsScreen::new;
    }
}
