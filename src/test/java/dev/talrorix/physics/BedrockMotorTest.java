/*
 * Runs the Bedrock movement code against worlds built in the test: ticks of BedrockMotor on a flat
 * floor, Collider moves against a ledge, box distances, move clamping, and angle and input math.
 * The worlds answer block lookups from coordinates alone and report every chunk loaded and no
 * entities, so only block boxes and customShape decide a collision.
 */
package dev.talrorix.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.junit.jupiter.api.Test;

public class BedrockMotorTest {

    /** Stone below y = 64, air above, every chunk loaded, no entities. */
    public static final MotorWorld FLAT = new MotorWorld() {
        @Override public BlockState block(int x, int y, int z) {
            return y < 64 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
        }
        @Override public boolean chunkLoaded(int blockX, int blockZ) { return true; }
        @Override public BlockGetter getter() { return null; }
        @Override public void entityColliders(Box area, List<Box> out) { }
        @Override public boolean livingEntityIn(Box area) { return false; }
    };

    private static MotorState at(float y, boolean onGround) {
        MotorState s = new MotorState();
        s.setPosition(0.5F, y, 0.5F);
        s.onGround = onGround;
        return s;
    }

    @Test
    void standingPlayerStaysOnTheBlockAndAFallLandsOnIt() {
        BedrockMotor motor = new BedrockMotor();

        MotorState standing = at(64.0F, true);
        // Five ticks with no input must leave the standing player in place; the vertical velocity
        // left afterwards is kept to compare with the landing.
        for (int i = 0; i < 5; i++) motor.tick(standing, new MotorInput(), FLAT, true, false);
        assertEquals(64.0F, standing.y, 1e-5F);
        assertEquals(0.5F, standing.x, 1e-6F);
        assertTrue(standing.onGround);
        float restingSpeed = standing.velocity.y;

        MotorState falling = at(66.0F, false);
        int ticks = 0;
        float speedBeforeLanding = 0;
        while (!falling.onGround && ticks++ < 40) {
            speedBeforeLanding = falling.velocity.y;
            motor.tick(falling, new MotorInput(), FLAT, true, false);
            assertTrue(falling.y >= 64.0F - 1e-5F, "never sinks into the stone: " + falling.y);
        }
        assertTrue(falling.onGround, "lands within 40 ticks");
        assertEquals(64.0F, falling.y, 1e-5F);
        assertTrue(falling.verticalCollision);
        assertTrue(speedBeforeLanding < -0.3F, "was falling fast: " + speedBeforeLanding);
        // The landing resets the vertical speed: only this tick's gravity is left, as when standing.
        assertEquals(restingSpeed, falling.velocity.y, 1e-6F);
        assertEquals(0.0F, falling.fallDistance);
        // Starting at 66 and stopping at 64 gives a landing distance of 2, while fallDistance is
        // cleared on the landing tick.
        assertEquals(2.0F, falling.lastLandingDistance, 1e-4F);
    }

    /** FLAT with a ledge of the given height on x >= 1 at y = 64. */
    private static MotorWorld ledge(double height) {
        return new MotorWorld() {
            @Override public BlockState block(int x, int y, int z) {
                return x >= 1 && y == 64 ? Blocks.STONE.defaultBlockState() : FLAT.block(x, y, z);
            }
            @Override public boolean chunkLoaded(int blockX, int blockZ) { return true; }
            @Override public BlockGetter getter() { return null; }
            @Override public void entityColliders(Box area, List<Box> out) { }
            @Override public boolean livingEntityIn(Box area) { return false; }
            @Override public VoxelShape customShape(int x, int y, int z) {
                return x >= 1 && y == 64 ? Shapes.create(0, 0, 0, 1, height, 1) : null;
            }
        };
    }

    @Test
    void collisionRules() {
        // The stand-in's stone is a full block, so the motor sees one unit box at its position.
        Collider collider = new Collider(FLAT, at(64.0F, true), false, false);
        List<Box> below = collider.colliders(new Box(0, 63.5F, 0, 1, 63.9F, 1));
        assertEquals(1, below.size());
        assertEquals(63.0F, below.get(0).minY);
        assertEquals(64.0F, below.get(0).maxY);

        // A ledge of 0.5 is stepped up while walking on the ground; a full block is not.
        MotorState walker = at(64.0F, true);
        walker.x = 0.6F;
        // Moving 0.2 in x from 0.6 runs into the ledge at x 1; against a 0.5 ledge the whole move
        // is kept, and y ends 0.5 up despite the downward 0.08.
        Vec3f stepped = new Collider(ledge(0.5), walker, false, false).collide(new Vec3f(0.2F, -0.08F, 0));
        assertEquals(0.2F, stepped.x, 1e-5F);
        assertEquals(0.5F, stepped.y, 1e-5F);
        // A full block stops the move after 0.1, so the box reaches 0.3 past its centre: 0.6 + 0.1
        // + 0.3 = 1.0; the ground stops the fall at 0.
        Vec3f blocked = new Collider(ledge(1.0), walker, false, false).collide(new Vec3f(0.2F, -0.08F, 0));
        assertEquals(0.1F, blocked.x, 1e-5F);
        assertEquals(0.0F, blocked.y, 1e-6F);

        // Box distances: only a box ahead of the move and overlapping on the other axes stops it.
        Box wall = new Box(2, 0, 0, 3, 1, 1);
        // Moving +2, the mover's edge at 1.5 meets the wall at 2 after 0.5; a mover one block
        // higher only touches the wall's top and keeps the whole 2.
        assertEquals(0.5F, wall.calculateMaxDistance(0, new Box(0.5F, 0, 0, 1.5F, 1, 1), 2.0F), 1e-6F);
        assertEquals(2.0F, wall.calculateMaxDistance(0, new Box(0.5F, 1, 0, 1.5F, 2, 1), 2.0F));
        // Moving -2 away from the wall keeps -2; from x 3.5 the mover's edge meets the wall's far
        // face at 3 after -0.5.
        assertEquals(-2.0F, wall.calculateMaxDistance(0, new Box(0.5F, 0, 0, 1.5F, 1, 1), -2.0F));
        assertEquals(-0.5F, wall.calculateMaxDistance(0, new Box(3.5F, 0, 0, 4.5F, 1, 1), -2.0F), 1e-6F);

        // Movement is clamped to 100 on each axis; in range it is returned as is.
        Vec3f small = new Vec3f(1, 2, 3);
        // In range the same object comes back, not a copy; 150 and -200 are clamped to 100 and
        // -100.
        assertSame(small, Collider.bounded(small));
        Vec3f far = Collider.bounded(new Vec3f(150, -3, -200));
        assertEquals(100.0F, far.x);
        assertEquals(-100.0F, far.z);
    }

    @Test
    void mathRules() {
        // The zero vector must normalise to zero, not to the NaN that dividing by a zero length
        // would give.
        Vec3f zero = new Vec3f(0, 0, 0).normalize();
        assertEquals(0.0F, zero.length());
        assertTrue(zero.isFinite());
        assertEquals(1.0F, new Vec3f(3, 0, 4).normalize().length(), 1e-6F);

        // wrapDegrees maps into [-180, 180): 180 and -540 both give -180, 270 gives -90, -190
        // gives 170, and 730 gives 10 within float error.
        assertEquals(-180.0F, BedrockMath.wrapDegrees(180.0F));
        assertEquals(-90.0F, BedrockMath.wrapDegrees(270.0F));
        assertEquals(170.0F, BedrockMath.wrapDegrees(-190.0F));
        assertEquals(-180.0F, BedrockMath.wrapDegrees(-540.0F));
        assertEquals(10.0F, BedrockMath.wrapDegrees(730.0F), 1e-4F);

        // Input longer than 1 is normalised; yaw 90 turns forward into -X.
        Vec3f diagonal = BedrockMath.inputVector(1, 0, 1, 0.1F, 0);
        assertEquals(0.1F, diagonal.length(), 1e-6F);
        Vec3f turned = BedrockMath.inputVector(0, 0, 1, 1.0F, 90);
        assertEquals(-1.0F, turned.x, 1e-6F);
        assertEquals(0.0F, turned.z, 1e-6F);
        assertEquals(0.0F, BedrockMath.inputVector(0, 0, 1e-4F, 1.0F, 0).lengthSquared(), "negligible input gives zero");
    }
}
