// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.camera;

public enum CameraSplineType {
    CATMULL_ROM, LINEAR
}
