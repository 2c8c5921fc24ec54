// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;
import org.cloudburstmc.math.vector.Vector2f;
import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.AttributeData;
import org.cloudburstmc.protocol.bedrock.data.PassengerOfBlockArguments;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataMap;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityLinkData;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityProperties;

/**
 * Unlike the library's packet, whose equals and hashCode compare the fields, this stub declares
 * neither, so two packets with equal fields still compare by identity.
 */
public class AddEntityPacket implements BedrockPacket {
    private List<AttributeData> attributes = new ArrayList<>();
    private List<EntityLinkData> entityLinks = new ArrayList<>();
    private EntityDataMap metadata = new EntityDataMap();
    private EntityProperties properties = new EntityProperties();
    private PassengerOfBlockArguments passengerOfBlockArguments;
    private long uniqueEntityId;
    private long runtimeEntityId;
    private String identifier;
    private Vector3f position;
    private Vector3f motion;
    private Vector2f rotation;
    private float headRotation;
    private float bodyRotation;

    public List<AttributeData> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<AttributeData> attributes) {
        this.attributes = attributes;
    }

    public List<EntityLinkData> getEntityLinks() {
        return entityLinks;
    }

    public void setEntityLinks(List<EntityLinkData> entityLinks) {
        this.entityLinks = entityLinks;
    }

    public EntityDataMap getMetadata() {
        return metadata;
    }

    public void setMetadata(EntityDataMap metadata) {
        this.metadata = metadata;
    }

    public EntityProperties getProperties() {
        return properties;
    }

    public void setProperties(EntityProperties properties) {
        this.properties = properties;
    }

    public PassengerOfBlockArguments getPassengerOfBlockArguments() {
        return passengerOfBlockArguments;
    }

    public void setPassengerOfBlockArguments(PassengerOfBlockArguments passengerOfBlockArguments) {
        this.passengerOfBlockArguments = passengerOfBlockArguments;
    }

    public long getUniqueEntityId() {
        return uniqueEntityId;
    }

    public void setUniqueEntityId(long uniqueEntityId) {
        this.uniqueEntityId = uniqueEntityId;
    }

    public long getRuntimeEntityId() {
        return runtimeEntityId;
    }

    public void setRuntimeEntityId(long runtimeEntityId) {
        this.runtimeEntityId = runtimeEntityId;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public Vector3f getPosition() {
        return position;
    }

    public void setPosition(Vector3f position) {
        this.position = position;
    }

    public Vector3f getMotion() {
        return motion;
    }

    public void setMotion(Vector3f motion) {
        this.motion = motion;
    }

    public Vector2f getRotation() {
        return rotation;
    }

    public void setRotation(Vector2f rotation) {
        this.rotation = rotation;
    }

    public float getHeadRotation() {
        return headRotation;
    }

    public void setHeadRotation(float headRotation) {
        this.headRotation = headRotation;
    }

    public float getBodyRotation() {
        return bodyRotation;
    }

    public void setBodyRotation(float bodyRotation) {
        this.bodyRotation = bodyRotation;
    }

    @Override
    public String toString() {
        return "AddEntityPacket(attributes=" + attributes + ", entityLinks=" + entityLinks
                + ", metadata=" + metadata + ", properties=" + properties
                + ", passengerOfBlockArguments=" + passengerOfBlockArguments
                + ", uniqueEntityId=" + uniqueEntityId + ", runtimeEntityId=" + runtimeEntityId
                + ", identifier=" + identifier + ", position=" + position + ", motion=" + motion
                + ", rotation=" + rotation + ", headRotation=" + headRotation
                + ", bodyRotation=" + bodyRotation + ")";
    }
}
