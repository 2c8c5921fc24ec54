// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.ai.attributes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.Holder;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final Consumer<AttributeInstance> onDirty;
    private final List<AttributeModifier> modifiers = new ArrayList<>();
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
    }

    public Holder<Attribute> getAttribute() { return attribute; }

    public void setBaseValue(double value) {
        this.baseValue = value;
        // Marks dirty even when the value is unchanged; the game only does so when it changes.
        onDirty.accept(this);
    }

    public void addTransientModifier(AttributeModifier modifier) {
        modifiers.add(modifier);
        onDirty.accept(this);
    }
}
