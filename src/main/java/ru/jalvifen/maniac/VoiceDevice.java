package ru.jalvifen.maniac;

import java.util.function.LongConsumer;

/**
 * Hook for the voice device; stays {@code null} while nothing is registered.
 */
public final class VoiceDevice {
    /** Callback run when the voice device is opened. */
    public static volatile LongConsumer opened;

    /**
     * Holds only the static hook and is never created.
     */
    private VoiceDevice() {
    }
}
