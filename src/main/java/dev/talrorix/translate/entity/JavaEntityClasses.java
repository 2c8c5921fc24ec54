package dev.talrorix.translate.entity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

/**
 * Java's own class for each entity type, read once off the declared generic types of
 * {@link EntityTypes}' fields.
 */
public final class JavaEntityClasses {
    private JavaEntityClasses() {
    }

    /**
     * The map is built once during class initialisation; keys are the EntityTypes constants,
     * matched by identity.
     */
    private static final Map<EntityType<?>, Class<? extends Entity>> CLASSES = build();

    @SuppressWarnings("unchecked")
    private static Map<EntityType<?>, Class<? extends Entity>> build() {
        Map<EntityType<?>, Class<? extends Entity>> map = new IdentityHashMap<>();
        for (Field field : EntityTypes.class.getFields()) {
            // getFields returns only public fields, and only static ones whose raw type is
            // EntityType are kept.
            if (!Modifier.isStatic(field.getModifiers()) || field.getType() != EntityType.class) {
                continue;
            }
            Type generic = field.getGenericType();
            if (!(generic instanceof ParameterizedType pt)) {
                continue;
            }
            Type arg = pt.getActualTypeArguments()[0];
            // An entity class that is itself generic appears as a parameterised type, so its raw
            // class is used instead.
            if (arg instanceof ParameterizedType nested) {
                arg = nested.getRawType();
            }
            // Wildcards and type variables are not classes and are skipped, so those types fall
            // back to Entity in of().
            if (!(arg instanceof Class<?> cls) || !Entity.class.isAssignableFrom(cls)) {
                continue;
            }
            try {
                map.put((EntityType<?>) field.get(null), (Class<? extends Entity>) cls);
            } catch (IllegalAccessException e) {
                // An access failure stops class initialisation instead of leaving the map partly
                // filled.
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    /** The Java class for {@code type}, {@code Entity} when it is not known. */
    public static Class<? extends Entity> of(EntityType<?> type) {
        Class<? extends Entity> cls = CLASSES.get(type);
        // Falling back to Entity makes any subclass check in a caller false for an unknown type.
        return cls == null ? Entity.class : cls;
    }

    /** Whether {@code type}'s class is a {@link LivingEntity} and the type has default attributes. */
    public static boolean isLiving(EntityType<?> type) {
        return LivingEntity.class.isAssignableFrom(of(type)) && DefaultAttributes.hasSupplier(type);
    }

    public static int size() {
        return CLASSES.size();
    }
}
