// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data;

public enum Ability {
    BUILD, MINE, DOORS_AND_SWITCHES, OPEN_CONTAINERS, ATTACK_PLAYERS, ATTACK_MOBS, OPERATOR_COMMANDS, TELEPORT,
    INVULNERABLE, FLYING, MAY_FLY, INSTABUILD, LIGHTNING, FLY_SPEED, WALK_SPEED, MUTED,
    WORLD_BUILDER, NO_CLIP, PRIVILEGED_BUILDER, VERTICAL_FLY_SPEED
}
