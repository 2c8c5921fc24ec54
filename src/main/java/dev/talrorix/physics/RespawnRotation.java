package dev.talrorix.physics;

/**
 * A rotation sent for one player, to be carried over to the player that replaces it.
 *
 */
public final class RespawnRotation {

	private Object owner;
	private float yaw, pitch;

	public void sent(final Object player, final float yaw, final float pitch) {
		owner = player;
		this.yaw = yaw;
		this.pitch = pitch;
	}

	/**
	 * Returns the stored rotation when asked for a player other than the one it was sent to,
	 * otherwise null.
	 */
	public float[] carriedTo(final Object player) {
		// Compared by identity. Reading does not clear it, so every different player gets the
		// rotation until clear().
		if (owner != null && owner != player)
			return new float[]{yaw, pitch};
		return null;
	}

	public void clear() {
		owner = null;
	}
}
