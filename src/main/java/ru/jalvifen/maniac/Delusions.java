/*
 * Holds client delusion values in volatile fields for other threads; reset restores both to empty.
 */
package ru.jalvifen.maniac;

import java.util.Set;
import java.util.UUID;

/**
 * Клиентское состояние бреда.
 */
public final class Delusions {
    private Delusions() {
    }

    public static volatile float voice;

    public static volatile Set<UUID> fakeIds = Set.of();

    public static void reset() {
        voice = 0;
        fakeIds = Set.of();
    }
}
