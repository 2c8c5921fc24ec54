// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.animal.armadillo;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.animal.Animal;

public class Armadillo extends Animal {
    private static final EntityDataAccessor<Armadillo.ArmadilloState> ARMADILLO_STATE = defineId(Armadillo.class);

    public enum ArmadilloState { IDLE, ROLLING, SCARED, UNROLLING }
}
