/*
 * Sets up the client side of the mod once at startup. It prepares animation and audio, registers
 * an always-enabled built-in resource pack, and adds one receiver per server payload type; most
 * receivers just copy payload fields into static holders such as ClientState, RoundState and
 * FlashlightOn, where HUD and render code read them. Tick callbacks handle the flashlight press
 * latch, the capability report to the server, the first-person lock and the guide-key menu. A
 * disconnect handler puts that shared static state back to defaults so the next server starts
 * clean.
 */
package ru.jalvifen.maniac.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.class_10459;
import net.minecraft.class_1299;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_3675;
import net.minecraft.class_5498;

import ru.jalvifen.maniac.Flashlight;
import ru.jalvifen.maniac.client.model.ManiacModel;
import ru.jalvifen.maniac.client.model.ManiacRenderer;
import ru.jalvifen.maniac.net.PsihNet;

/**
 * Client entry.
 */
@Environment(EnvType.CLIENT)
public final class PsihClient implements ClientModInitializer {
    /**
     * Assigned during onInitializeClient before the tick handler that polls it is registered, so
     * tick never sees it null.
     */
    private static class_304 guideKey;

    @Override
    public void onInitializeClient() {
        FreshAnimations.select();
        DirectionalAudio.setUp();
        // Built-in hospital resource pack, always enabled.
        net.fabricmc.loader.api.FabricLoader.getInstance().getModContainer(PsihNet.MOD_ID).ifPresent(mod ->
                net.fabricmc.fabric.api.resource.v1.ResourceLoader.registerBuiltinPack(PsihNet.id("hospital"), mod,
                        class_2561.method_43470("\u041f\u0441\u0438\u0445\u0443\u0448\u043a\u0430: \u0431\u043e\u043b\u044c\u043d\u0438\u0446\u0430"),
                        net.fabricmc.fabric.api.resource.v1.pack.PackActivationType.ALWAYS_ENABLED));
        ClientPlayNetworking.registerGlobalReceiver(PsihNet.Threat.TYPE, (payload, ctx) -> ClientState.onThreat(payload));
        ClientPlayNetworking.registerGlobalReceiver(PsihNet.GameState.TYPE, (payload, ctx) -> {
            // A game state from the server means we are on a mod server.
            RoundState.onServer = true;
            // onServer is set before onGameState runs, so it is already true while the state
            // update is handled.
            ClientState.onGameState(payload, class_156.method_658());
        });
        ClientPlayNetworking.registerGlobalReceiver(PsihNet.RoundEvent.TYPE, (payload, ctx) ->
                RoundState.onEvent(payload, class_156.method_658()));
        ClientPlayNetworking.registerGlobalReceiver(PsihNet.LobbySettings.TYPE, (payload, ctx) ->
                RoundState.onSettings(payload));
        ClientPlayNetworking.registerGlobalReceiver(PsihNet.Stealth.TYPE, (payload, ctx) ->
                ClientState.onStealth(payload));
        ClientPlayNetworking.registerGlobalReceiver(PsihNet.PowerState.TYPE, (payload, ctx) ->
                ClientState.onPower(payload));
        ClientPlayNetworking.registerGlobalReceiver(PsihNet.PanelState.TYPE, (payload, ctx) ->
                ClientState.onPanel(payload));
        ClientPlayNetworking.registerGlobalReceiver(PsihNet.Doors.TYPE, (payload, ctx) ->
                ClientState.doors = payload.doors());
        ClientPlayNetworking.registerGlobalReceiver(PsihNet.KeyRing.TYPE, (payload, ctx) ->
                ClientState.keyTotal = payload.total());
        ClientPlayNetworking.registerGlobalReceiver(PsihNet.ShutDrawers.TYPE, (payload, ctx) ->
                ClientState.drawers = payload.boxes());
        ClientPlayNetworking.registerGlobalReceiver(PsihNet.OpenDrawers.TYPE, (payload, ctx) ->
                ClientState.drawerHandles = payload.boxes());
        // Set.copyOf gives an unmodifiable snapshot, folds duplicate places into one and throws if
        // the payload holds a null element.
        ClientPlayNetworking.registerGlobalReceiver(PsihNet.Wrecked.TYPE, (payload, ctx) ->
                ClientState.wrecked = java.util.Set.copyOf(payload.places()));
        ClientPlayNetworking.registerGlobalReceiver(PsihNet.SanityState.TYPE, (payload, ctx) -> {
            ClientState.sanity = payload.value();
            ClientState.sanityTrend = payload.trend();
        });
        // The ordered captive list is kept as sent, while a separate set of just their names goes
        // to Capture for membership checks; two captives with the same name collapse to one entry
        // there.
        ClientPlayNetworking.registerGlobalReceiver(PsihNet.Captives.TYPE, (payload, ctx) -> {
            ClientState.captives = payload.list();
            java.util.Set<String> names = new java.util.HashSet<>();
            for (PsihNet.Captive c : payload.list()) names.add(c.name());
            ru.jalvifen.maniac.Capture.clientTied = java.util.Set.copyOf(names);
        });
        ClientPlayNetworking.registerGlobalReceiver(PsihNet.Outfits.TYPE, (payload, ctx) ->
                Outfits.onOutfits(payload));
        ClientPlayNetworking.registerGlobalReceiver(PsihNet.CameraView.TYPE, (payload, ctx) ->
                SecurityCam.onView(payload));
        ClientPlayNetworking.registerGlobalReceiver(PsihNet.PostState.TYPE, (payload, ctx) -> {
            ClientState.postGuard = payload.guard();
            ClientState.postTalking = payload.talking();
        });
        ClientPlayNetworking.registerGlobalReceiver(PsihNet.Barricaded.TYPE, (payload, ctx) ->
                ru.jalvifen.maniac.Barricades.clientDoors = java.util.Set.copyOf(payload.doors()));
        // The flashlight toggles only on a fresh press of the use key.
        Flashlight.freshPress = () -> {
            boolean fresh = useReleased;
            useReleased = false;
            return fresh;
        };
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            if (!mc.field_1690.field_1904.method_1434()) useReleased = true;
        });

        // Item model property for a lit flashlight, plus the set of lit beams.
        class_10459.field_55372.method_65325(
                PsihNet.id("flashlight_on"), FlashlightOn.MAP_CODEC);
        ClientPlayNetworking.registerGlobalReceiver(PsihNet.Beams.TYPE, (payload, ctx) ->
                FlashlightOn.beams = java.util.Set.copyOf(payload.ids()));
        ClientPlayNetworking.registerGlobalReceiver(PsihNet.MapView.TYPE, (payload, ctx) ->
                HospitalMapLabels.onView(payload));
        ClientPlayNetworking.registerGlobalReceiver(PsihNet.Scare.TYPE, (payload, ctx) ->
                Scares.onScare(payload));
        ClientPlayNetworking.registerGlobalReceiver(PsihNet.TrapState.TYPE, (payload, ctx) -> {
            ClientState.trapCaught = payload.caught();
            ClientState.trapPresses = payload.presses();
            ClientState.trapNeeded = payload.needed();
        });
        ClientTickEvents.END_CLIENT_TICK.register(Scares::tick);
        // Clearing the cached value on every join makes the tick handler below resend the
        // capability to each new server.
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.JOIN.register(
                (handler, sender, mc) -> sentCaps = null);
        // Skips until a player exists and the server accepts the Caps channel; otherwise a value
        // would be cached but never delivered.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            if (mc.field_1724 == null || !net.fabricmc.fabric.api.client.networking.v1
                    .ClientPlayNetworking.canSend(PsihNet.Caps.TYPE)) return;
            // Dynamic lighting counts as available if the lambdynlights mod is loaded or the mod's
            // own IrlFlashlights is active.
            boolean dynamicLights = net.fabricmc.loader.api.FabricLoader.getInstance()
                    .isModLoaded("lambdynlights") || IrlFlashlights.active();
            // Sends only when nothing was sent yet on this connection or the flag changed, so the
            // server gets one packet per change rather than one per tick.
            if (sentCaps == null || sentCaps != dynamicLights) {
                sentCaps = dynamicLights;
                ClientPlayNetworking.send(new PsihNet.Caps(dynamicLights));
            }
        });
        // Dynamic light for held flashlights.
        IrlFlashlights.register();
        ClientPlayNetworking.registerGlobalReceiver(PsihNet.Flash.TYPE, (payload, ctx) -> {
            ClientState.flashOn = payload.on();
            ClientState.flashCharge = payload.charge();
        });
        // While the bottom HUD is shown, the missing-key chat line becomes a prompt instead.
        net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents.ALLOW_GAME
                .register((message, overlay) -> {
                    // Only non-overlay chat lines starting with this fixed prefix are dropped, and
                    // only while the bottom HUD owns the screen; returning false hides the line
                    // and InteractPrompt shows its denial cue instead.
                    if (!overlay && BottomHud.owns()
                            && message.getString().startsWith("< \u0423 \u0432\u0430\u0441 \u043d\u0435\u0442\u0443 \u043a\u043b\u044e\u0447\u0430")) {
                        InteractPrompt.denied();
                        return false;
                    }
                    return true;
                });
        ClientPlayNetworking.registerGlobalReceiver(PsihNet.HideState.TYPE, (payload, ctx) ->
                HidingOverlay.onState(payload));
        ClientPlayNetworking.registerGlobalReceiver(ru.jalvifen.maniac.net.FxNet.CarryState.TYPE,
                (payload, ctx) -> {
                    ru.jalvifen.maniac.Carry.clientCarried = payload.name();
                    ru.jalvifen.maniac.Carry.clientStruggle = payload.struggle();
                });
        ClientPlayNetworking.registerGlobalReceiver(ru.jalvifen.maniac.net.FxNet.Struggle.TYPE,
                (payload, ctx) -> {
                    // Place the struggle needle on the local clock.
                    ClientState.struggle = payload;
                    // The arrival time is stored alongside the payload so the clock can advance
                    // the needle from when it was heard, not from when it was sent.
                    ClientState.struggleAt = class_156.method_658();
                    // The second argument combines from() times 1000 with sweep(): from 2 and
                    // sweep 350 give 2350.
                    ClientState.struggleClock.heard(payload.needle(),
                            payload.from() * 1000 + payload.sweep(), ClientState.struggleAt);
                });
        ClientPlayNetworking.registerGlobalReceiver(PsihNet.HiddenSpots.TYPE, (payload, ctx) ->
                HiddenBodies.onSpots(payload));
        ClientPlayNetworking.registerGlobalReceiver(PsihNet.OpenScreen.TYPE, (payload, ctx) -> {
            // Only the exact string "recipe" opens tab 1; any other value, including null, falls
            // to tab 0 because the equals call is made on the literal.
            int tab = "recipe".equals(payload.screen()) ? 1 : 0;
            ctx.client().method_1507(new GuideScreen(tab));
        });
        // Resets each static holder the receivers fill, so nothing from the old server leaks into
        // the next session; onServer is cleared here too, which turns off the camera lock below.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            HospitalMapLabels.reset();
            Scares.reset();
            ClientState.trapCaught = false;
            // An all-false, all-zero game state is pushed through the normal handler so its
            // derived values reset the same way a real update would.
            ClientState.onGameState(
                    new PsihNet.GameState(false, 0, 0, 0, false, "", 0), class_156.method_658());
            RoundState.reset();
            HidingOverlay.reset();
            HiddenBodies.reset();
            StashHud.reset();
            HeldProps.reset();
            ru.jalvifen.maniac.Barricades.clientDoors = java.util.Set.of();
            ClientState.drawers = java.util.List.of();
            ClientState.drawerHandles = java.util.List.of();
            ClientState.wrecked = java.util.Set.of();
            // Defaults are not all zero: the key total goes back to 7 and sanity to 1.
            ClientState.keyTotal = 7;
            ClientState.sanity = 1;
            ClientState.sanityTrend = 0;
            ClientState.captives = java.util.List.of();
            ClientState.struggle = null;
            ClientState.struggleClock.reset();
            ru.jalvifen.maniac.Capture.clientTied = java.util.Set.of();
            ru.jalvifen.maniac.Carry.clientCarried = "";
            ru.jalvifen.maniac.Carry.clientStruggle = 0;
            SecurityCam.reset();
            ClientState.postGuard = "";
            Outfits.reset();
            ClientState.postTalking = false;
            RoundState.onServer = false;
            RoundState.settingsKnown = false;
            RoundState.darkness = false;
        });

        // CATEGORY is a static final initialised when the class loads, so it is ready here even
        // though it is declared at the end.
        guideKey = KeyBindingHelper.registerKeyBinding(
                new class_304("key.jalvifen_maniac.guide", class_3675.class_307.field_1668, 72, CATEGORY));

        ClientTickEvents.END_CLIENT_TICK.register(PsihClient::tick);
        // On a mod server: swallow the perspective key and keep the camera in first person.
        ClientTickEvents.START_CLIENT_TICK.register(mc -> {
            // The lock applies only on a mod server with a player present, and not when the
            // player's method_68878 check is true.
            if (!RoundState.onServer || mc.field_1724 == null || mc.field_1724.method_68878()) return;
            // Drains every queued press of the perspective key so none is left to switch the view
            // later.
            while (mc.field_1690.field_1824.method_1436()) {}
            // Forces the first-person value back whenever something else has changed it.
            if (mc.field_1690.method_31044() != class_5498.field_26664) mc.field_1690.method_31043(class_5498.field_26664);
        });
        // Each later element is attached after an id added earlier in this method, which fixes the
        // drawing order of the mod's HUD layers.
        HudElementRegistry.attachElementAfter(VanillaHudElements.MISC_OVERLAYS,
                PsihNet.id("threat_overlay"), PsihHud::renderOverlay);
        HudElementRegistry.attachElementAfter(VanillaHudElements.SUBTITLES,
                PsihNet.id("hud"), PsihHud::renderHud);
        net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry.attachElementAfter(
                PsihNet.id("hud"), PsihNet.id("round"), RoundOverlay::render);
        BottomHud.register();
        HideCam.register();
        HudElementRegistry.attachElementAfter(VanillaHudElements.CROSSHAIR,
                PsihNet.id("prompt"), InteractPrompt::render);
        HudElementRegistry.attachElementAfter(PsihNet.id("round"),
                PsihNet.id("outfit_fade"), Outfits::render);
        HudElementRegistry.attachElementAfter(PsihNet.id("prompt"),
                PsihNet.id("hide_hold"), HideHold::render);
        HideHold.register();
        StashHud.register();
        HudElementRegistry.attachElementAfter(PsihNet.id("hide_hold"),
                PsihNet.id("stash"), StashHud::render);
        HudElementRegistry.attachElementAfter(PsihNet.id("stash"),
                PsihNet.id("captive"), CaptiveHud::render);
        HudElementRegistry.attachElementAfter(PsihNet.id("captive"),
                PsihNet.id("cctv"), SecurityCam::render);
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.START_CLIENT_TICK.register(
                SecurityCam::tick);
        FlashPass.register();
        Delirium.register();
        Disguises.register();
        // Added last, so the scare layer draws over every other HUD element.
        HudElementRegistry.addLast(PsihNet.id("scare"), Scares::render);

        // Maniac model layer and renderer.
        net.fabricmc.fabric.api.client.rendering.v1.EntityModelLayerRegistry
                .registerModelLayer(ManiacModel.LAYER, ManiacModel::createBodyLayer);
        // The maniac renderer is bound to the vanilla entity type class_1299.field_6117, so that
        // type's entities draw with ManiacRenderer.
        net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry
                .register(class_1299.field_6117, ManiacRenderer::new);
    }

    /**
     * Runs at the end of each client tick after the per-system ticks, then handles toasts and the
     * guide key.
     */
    private static void tick(net.minecraft.class_310 mc) {
        ClientState.tick();
        StashHud.tick();
        PsihSounds.tick(mc);
        // While the bottom HUD is shown, clear vanilla toasts.
        if (BottomHud.owns()) mc.method_1566().method_2000();
        // The loop consumes every queued press; presses made while a screen is open or without a
        // player are discarded rather than saved.
        while (guideKey.method_1436()) {
            if (mc.field_1755 == null && mc.field_1724 != null) {
                mc.method_1507(new MenuScreen(guideKey));
            }
        }
    }

    /**
     * Starts true so the very first press after launch counts as fresh.
     */
    private static boolean useReleased = true;
    /**
     * Boxed on purpose: null means no capability has been sent on the current connection yet.
     */
    private static java.lang.Boolean sentCaps;

    /**
     * One category shared by this mod's key bindings, built from the mod's "main" id.
     */
    private static final net.minecraft.class_304.class_11900 CATEGORY =
            net.minecraft.class_304.class_11900.method_74698(PsihNet.id("main"));
}
