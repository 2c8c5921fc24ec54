// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.attribute;

public class AttributeModifierData {
    private final String id;
    private final String name;
    private final float amount;
    private final int operation;
    private final int operand;
    private final boolean serializable;

    public AttributeModifierData(String id, String name, float amount, int operation, int operand, boolean serializable) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
        this.operand = operand;
        this.serializable = serializable;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public float getAmount() {
        return amount;
    }

    public int getOperation() {
        return operation;
    }

    public int getOperand() {
        return operand;
    }

    public boolean isSerializable() {
        return serializable;
    }
}
