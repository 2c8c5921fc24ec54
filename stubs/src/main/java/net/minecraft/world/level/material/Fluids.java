// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.material;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid() {
        @Override
        public int getAmount(FluidState state) {
            return 0;
        }
    };
    public static final FlowingFluid FLOWING_WATER = new FlowingFluid("water", false);
    public static final FlowingFluid WATER = new FlowingFluid("water", true);
    public static final FlowingFluid FLOWING_LAVA = new FlowingFluid("lava", false);
    public static final FlowingFluid LAVA = new FlowingFluid("lava", true);

    static {
        link(WATER, FLOWING_WATER);
        link(LAVA, FLOWING_LAVA);
    }

    private Fluids() {
    }

    private static void link(FlowingFluid source, FlowingFluid flowing) {
        for (FlowingFluid f : new FlowingFluid[]{source, flowing}) {
            f.sourceFluid = source;
            f.flowing = flowing;
        }
    }
}
