/*
 * Reports whether an Iris shader pack is switched on, and its name, by reading the Iris config
 * through reflection. Every failure, from Iris being absent to a method not found, turns into a
 * null name, and shaderPackInUse only tests that name for null.
 */
package ru.jalvifen.maniac.client;

import java.util.Optional;

/**
 * Включён ли шейдерпак Iris и как он называется. Iris достаётся рефлексией, как в
 * IrlBridge.irisConfig; без Iris — false и null.
 */
public final class ShaderCompat {
    private ShaderCompat() {
    }

    public static boolean shaderPackInUse() {
        return packName() != null;
    }

    /** Имя включённого шейдерпака или null. */
    @SuppressWarnings("unchecked")
    public static String packName() {
        try {
            Optional<Object> iris = IrlBridge.irisConfig();
            if (iris.isEmpty()) return null;
            Object cfg = iris.get();
            // The name is read only when shaders are switched on, so a pack that is selected but
            // disabled counts as no pack.
            if (!(boolean) cfg.getClass().getMethod("areShadersEnabled").invoke(cfg)) return null;
            return ((Optional<String>) cfg.getClass().getMethod("getShaderPackName").invoke(cfg)).orElse(null);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }
}
