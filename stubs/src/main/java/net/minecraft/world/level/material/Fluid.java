// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.material;

import java.util.List;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class Fluid {
    protected final StateDefinition<Fluid, FluidState> stateDefinition;

    protected Fluid(Property<?>... properties) {
        this.stateDefinition = new StateDefinition<>(this, List.of(properties), FluidState::new);
    }

    public final FluidState defaultFluidState() {
        return stateDefinition.any();
    }

    public StateDefinition<Fluid, FluidState> getStateDefinition() {
        return stateDefinition;
    }

    public boolean isSame(Fluid other) {
        return other == this || other instanceof FlowingFluid f && this instanceof FlowingFluid t && f.family == t.family;
    }

    public abstract int getAmount(FluidState state);
}
