/*
 * Builds the rows of the settings screen as Setting records, each pairing a spec with a string
 * getter, a string setter, an enabled test, an optional note and a badge. Most player rows wrap a
 * ModConfigSpec value through config, which reads and writes through the spec and saves the file.
 * Three combat rows read state for the local player and send changes to the server instead. Admin
 * rows read from and write into a map supplied by the caller and send each change to the server.
 * player and admin return new lists in a fixed order.
 */
package com.syrobex.murimcraft.client.settings;

import com.syrobex.murimcraft.aftermath.EnvironmentDamage;
import com.syrobex.murimcraft.aftermath.PersistentDamage;
import com.syrobex.murimcraft.client.cine.CineConfig;
import com.syrobex.murimcraft.client.feel.FeelConfig;
import com.syrobex.murimcraft.client.fx.EffectsConfig;
import com.syrobex.murimcraft.client.gui.GuiConfig;
import com.syrobex.murimcraft.client.guide.GuideConfig;
import com.syrobex.murimcraft.client.introspect.IntrospectClient;
import com.syrobex.murimcraft.client.skeleton.SkeletonConfig;
import com.syrobex.murimcraft.settings.AdminSettings;
import com.syrobex.murimcraft.settings.SettingSpec;
import com.syrobex.murimcraft.war.SectMates;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jspecify.annotations.Nullable;

public final class ClientSettings {

    public enum Category { DISPLAY, COMBAT, HUD, AUDIO, CULTIVATION, ADMIN }

    public enum Badge { NONE, NEXT_JOIN, RESTART }

    /**
     * value and apply carry the setting as its canonical string; enabled gates editing; note, when
     * not null, gives a reason to show; group is set only for admin rows.
     */
    public record Setting(String id, Category category, AdminSettings.@Nullable Group group,
                          SettingSpec spec,
                          Supplier<String> value,
                          Consumer<String> apply,
                          BooleanSupplier enabled,
                          Supplier<@Nullable Component> note,
                          Badge badge) {

        /**
         * Keys come from the id: feel.shake gives murimcraft.settings.feel.shake, and the same key
         * plus .desc for the description.
         */
        public Component name() { return Component.translatable("murimcraft.settings." + id); }
        public Component description() {
            return Component.translatable("murimcraft.settings." + id + ".desc");
        }
        /**
         * Action rows hold no value, so they always count as default; other rows compare the
         * spec's default string with the current string.
         */
        public boolean isDefault() {
            return spec.kind() == SettingSpec.Kind.ACTION
                || spec.defaultValue().equals(value.get());
        }
    }

    private ClientSettings() {}

    static Setting config(Category category, String id, ModConfigSpec owner,
                          ModConfigSpec.ConfigValue<?> value) {
        return config(category, id, owner, value, () -> {});
    }

    static Setting config(Category category, String id, ModConfigSpec owner,
                          ModConfigSpec.ConfigValue<?> value, Runnable after) {
        SettingSpec spec = SettingSpec.of(value);
        // Before the owning spec is loaded, the row shows the default and ignores edits; once it
        // is loaded, a change is parsed back to the value's type, set, saved, and then followed by
        // after.
        return new Setting(id, category, null, spec,
            () -> spec.canonical(owner.isLoaded() ? value.get() : value.getDefault()),
            v -> {
                if (!owner.isLoaded()) return;
                // A wildcard-typed value cannot take set, so it is used through a raw type.
                @SuppressWarnings({ "unchecked", "rawtypes" })
                ModConfigSpec.ConfigValue raw = value;
                raw.set(SettingSpec.typed(value, v));
                raw.save();
                after.run();
            },
            () -> true, () -> null, spec.restart() ? Badge.RESTART : Badge.NONE);
    }

    /**
     * Copy of a row with only the badge replaced.
     */
    static Setting withBadge(Setting s, Badge badge) {
        return new Setting(s.id(), s.category(), s.group(), s.spec(), s.value(), s.apply(),
            s.enabled(), s.note(), badge);
    }

    static Setting persistentDamage() {
        // The shown value is the flag from the player's data, false with no player; a change only
        // sends a request while connected, so the row follows the player data rather than the
        // click itself.
        return new Setting("pref.persistentDamage", Category.COMBAT, null, SettingSpec.bool(false),
            () -> {
                LocalPlayer player = Minecraft.getInstance().player;
                return Boolean.toString(
                    player != null && player.getData(PersistentDamage.SETTING));
            },
            v -> {
                if (Minecraft.getInstance().getConnection() != null) {
                    ClientPacketDistributor.sendToServer(new PersistentDamage.Set(
                        Boolean.parseBoolean(v)));
                }
            },
            () -> IntrospectClient.damageRule() == 0 || "true".equals(currentPersistent()),
            () -> switch (IntrospectClient.damageRule()) {
                // Rule values 1 and 2 each add a note; any other value gives none. The row stays
                // editable when the rule is 0 or the flag is already on, so the flag can still be
                // switched off.
                case 1 -> Component.translatable("murimcraft.intro.tech.persistent.no_damage");
                case 2 -> Component.translatable("murimcraft.intro.tech.persistent.forbidden");
                default -> null;
            }, Badge.NONE);
    }

    static Setting environmentDamage() {
        // Works like persistentDamage, but both the editing gate and the note come from
        // environmentReason: the row is editable when there is no reason or the flag is on.
        return new Setting("pref.environmentDamage", Category.COMBAT, null, SettingSpec.bool(false),
            ClientSettings::currentEnvironment,
            v -> {
                if (Minecraft.getInstance().getConnection() != null) {
                    ClientPacketDistributor.sendToServer(new EnvironmentDamage.Set(
                        Boolean.parseBoolean(v)));
                }
            },
            () -> environmentReason() == null || "true".equals(currentEnvironment()),
            ClientSettings::environmentReason, Badge.NONE);
    }

    private static String currentEnvironment() {
        LocalPlayer player = Minecraft.getInstance().player;
        return Boolean.toString(player != null && EnvironmentDamage.setting(player));
    }

    /**
     * No player gives no reason. A player who has not unlocked the setting gets a locked note
     * naming the realm from their level's registries; otherwise a block cap of 0 gives the
     * no-damage note.
     */
    private static @Nullable Component environmentReason() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return null;
        if (!EnvironmentDamage.unlocked(player)) {
            return Component.translatable("murimcraft.settings.pref.environmentDamage.locked",
                EnvironmentDamage.realmName(player.level().registryAccess()));
        }
        return IntrospectClient.blockCap() == 0
            ? Component.translatable("murimcraft.intro.tech.persistent.no_damage") : null;
    }

    static Setting sectMapShare() {
        // Always editable with no note; reads the player's data and sends changes only while
        // connected.
        return new Setting("pref.sectMapShare", Category.COMBAT, null, SettingSpec.bool(false),
            () -> {
                LocalPlayer player = Minecraft.getInstance().player;
                return Boolean.toString(player != null && player.getData(SectMates.SETTING));
            },
            v -> {
                if (Minecraft.getInstance().getConnection() != null) {
                    ClientPacketDistributor.sendToServer(new SectMates.Set(
                        Boolean.parseBoolean(v)));
                }
            },
            () -> true, () -> null, Badge.NONE);
    }

    /**
     * Same read as the persistentDamage row's value, used by its enabled test.
     */
    private static String currentPersistent() {
        LocalPlayer player = Minecraft.getInstance().player;
        return Boolean.toString(player != null && player.getData(PersistentDamage.SETTING));
    }

    /**
     * The category is set by switching c as the list is built, so rows of a category sit together
     * in list order; the three server-backed rows set COMBAT themselves.
     */
    public static List<Setting> player(Runnable openDantian) {
        List<Setting> list = new ArrayList<>();
        Category c = Category.DISPLAY;
        // EffectsConfig::apply runs after each saved change to effects quality.
        list.add(config(c, "feel.effectsQuality", FeelConfig.SPEC, FeelConfig.EFFECTS_QUALITY,
            EffectsConfig::apply));
        list.add(config(c, "feel.impactFrames", FeelConfig.SPEC, FeelConfig.IMPACT_FRAMES));
        list.add(config(c, "feel.shake", FeelConfig.SPEC, FeelConfig.SHAKE));
        list.add(config(c, "feel.hitStop", FeelConfig.SPEC, FeelConfig.HIT_STOP));
        list.add(config(c, "feel.flash", FeelConfig.SPEC, FeelConfig.FLASH));
        list.add(config(c, "feel.tint", FeelConfig.SPEC, FeelConfig.TINT));
        list.add(config(c, "feel.flightParticles", FeelConfig.SPEC, FeelConfig.FLIGHT_PARTICLES));
        list.add(config(c, "feel.flightFov", FeelConfig.SPEC, FeelConfig.FLIGHT_FOV));
        list.add(config(c, "feel.flightRoll", FeelConfig.SPEC, FeelConfig.FLIGHT_ROLL));
        list.add(config(c, "feel.warMap3d", FeelConfig.SPEC, FeelConfig.WAR_MAP_3D));
        list.add(config(c, "feel.warMapQuality", FeelConfig.SPEC, FeelConfig.WAR_MAP_QUALITY));
        c = Category.COMBAT;
        list.add(persistentDamage());
        list.add(environmentDamage());
        list.add(sectMapShare());
        // The cinematic rows call CineConfig::send after saving; the letterbox row does not.
        list.add(config(c, "cine.cinematics", CineConfig.SPEC, CineConfig.ENABLED, CineConfig::send));
        list.add(config(c, "cine.letterbox", CineConfig.SPEC, CineConfig.LETTERBOX));
        list.add(config(c, "cine.shareMyCinematics", CineConfig.SPEC, CineConfig.SHARE,
            CineConfig::send));
        list.add(config(c, "cine.watchOthersCinematics", CineConfig.SPEC, CineConfig.WATCH,
            CineConfig::send));
        list.add(config(c, "gui.radialToggle", GuiConfig.SPEC, GuiConfig.RADIAL_TOGGLE));
        list.add(config(c, "gui.guardToggle", GuiConfig.SPEC, GuiConfig.GUARD_TOGGLE));
        list.add(config(c, "gui.heavyInput", GuiConfig.SPEC, GuiConfig.HEAVY_INPUT));
        list.add(config(c, "gui.chargeBar", GuiConfig.SPEC, GuiConfig.CHARGE_BAR));
        list.add(config(c, "gui.leapCharge", GuiConfig.SPEC, GuiConfig.LEAP_CHARGE));
        list.add(config(c, "gui.footworkTapOnly", GuiConfig.SPEC, GuiConfig.FOOTWORK_TAP_ONLY));
        c = Category.HUD;
        list.add(config(c, "gui.qiMeterMode", GuiConfig.SPEC, GuiConfig.METER_MODE));
        list.add(config(c, "gui.qiMeterFadeSeconds", GuiConfig.SPEC, GuiConfig.FADE_SECONDS));
        list.add(config(c, "gui.qiMeterAnchor", GuiConfig.SPEC, GuiConfig.ANCHOR));
        list.add(config(c, "gui.qiMeterOffsetX", GuiConfig.SPEC, GuiConfig.OFFSET_X));
        list.add(config(c, "gui.qiMeterOffsetY", GuiConfig.SPEC, GuiConfig.OFFSET_Y));
        list.add(config(c, "gui.qiMeterScale", GuiConfig.SPEC, GuiConfig.SCALE));
        list.add(config(c, "gui.compactHealth", GuiConfig.SPEC, GuiConfig.COMPACT_HEALTH));
        list.add(config(c, "gui.locationBanner", GuiConfig.SPEC, GuiConfig.LOCATION_BANNER));
        list.add(config(c, "gui.hudInCreative", GuiConfig.SPEC, GuiConfig.HUD_IN_CREATIVE));
        list.add(config(c, "gui.reduceMotion", GuiConfig.SPEC, GuiConfig.REDUCE_MOTION));
        list.add(config(c, "gui.colourblindSafe", GuiConfig.SPEC, GuiConfig.COLOURBLIND));
        // The guide hint row is marked NEXT_JOIN instead of the badge derived from its spec.
        list.add(withBadge(config(c, "guide.guideHint", GuideConfig.SPEC,
            GuideConfig.SHOW_HINT), Badge.NEXT_JOIN));
        list.add(config(Category.AUDIO, "gui.uiSounds", GuiConfig.SPEC, GuiConfig.UI_SOUNDS));
        list.add(config(Category.AUDIO, "gui.regionMusic", GuiConfig.SPEC, GuiConfig.REGION_MUSIC));
        c = Category.CULTIVATION;
        list.add(config(c, "skeleton.showSkeleton", SkeletonConfig.SPEC, SkeletonConfig.SHOW));
        // Action row with an empty value; applying it runs openDantian whatever string is passed.
        list.add(new Setting("look.dantian", c, null, SettingSpec.ACTION,
            () -> "", v -> openDantian.run(), () -> true, () -> null, Badge.NONE));
        return list;
    }

    /**
     * One ADMIN row per AdminSettings entry, with each spec taken once from the entry's supplier;
     * ids missing from the map read as the spec default.
     */
    public static List<Setting> admin(Map<String, String> values) {
        List<Setting> list = new ArrayList<>();
        for (AdminSettings.Entry e : AdminSettings.entries()) {
            SettingSpec spec = e.spec().get();
            list.add(new Setting(e.id(), Category.ADMIN, e.group(), spec,
                () -> values.getOrDefault(e.id(), spec.defaultValue()),
                v -> {
                    // The map is updated before the send, so the row shows the new value at once,
                    // even with no connection, when nothing is sent.
                    values.put(e.id(), v);
                    if (Minecraft.getInstance().getConnection() != null) {
                        ClientPacketDistributor.sendToServer(
                            new AdminSettings.Change(e.id(), v));
                    }
                },
                () -> true, () -> null,
                spec.restart() ? Badge.RESTART : Badge.NONE));
        }
        return list;
    }
}
