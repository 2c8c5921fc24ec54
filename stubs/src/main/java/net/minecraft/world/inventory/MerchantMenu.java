// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.inventory;

import net.minecraft.world.item.trading.MerchantOffers;

public class MerchantMenu extends AbstractContainerMenu {
    private MerchantOffers offers = new MerchantOffers();
    private int selectionHint;

    public MerchantMenu(int containerId) {
        super(MenuType.MERCHANT, containerId);
    }

    public MerchantOffers getOffers() {
        return offers;
    }

    public void setOffers(MerchantOffers offers) {
        this.offers = offers;
    }

    public void setSelectionHint(int index) {
        this.selectionHint = index;
    }

    /**
     * Empty here; Minecraft moves the chosen offer's costs into the payment slots.
     */
    public void tryMoveItems(int index) {
    }
}
