/*
 * Opens a timed series of screens for capture, one stage every interval ticks after settle,
 * counted LEAD ticks ahead of each shot. Stage 0 sets the GUI scale from a system property
 * (default 3) and runs roundTrip. Stages 1 and 2 open the combat and admin settings; stages 3 and
 * 4 open display, with stage 4 searching for "fire"; stage 5 opens introspection. roundTrip writes
 * one player setting, checks the config value, the row and the saved file, restores the setting
 * and logs the outcome.
 */
package com.syrobex.murimcraft.client.settings;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.client.gui.GuiConfig;
import com.syrobex.murimcraft.client.introspect.IntrospectionScreen;

import java.io.IOException;
import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Frame index → screen for the capture reel: 0 display (+ round-trip), 1 combat, 2 admin,
 * 3 display, 4 display searching "fire", 5 introspection. Stages open {@link #LEAD} frames before
 * their shot.
 */
public final class SettingsCaptureReel {
  private static final int LEAD = 12;

  private SettingsCaptureReel() {}

  public static void step(Minecraft mc, int t, int settle, int interval) {
    // Fires only on stage ticks: with settle 40 and interval 20, t = 28 gives stage 0 and t = 48
    // gives stage 1, so each screen opens LEAD ticks before its shot.
    if (t + LEAD < settle || (t + LEAD - settle) % interval != 0) return;
    int n = (t + LEAD - settle) / interval;
    if (n == 0) {
      mc.options.guiScale().set(Integer.getInteger("murimcraft.capture.guiScale", 3));
      mc.resizeGui();
      roundTrip();
    }
    var category =
        switch (n) {
          case 1 -> ClientSettings.Category.COMBAT;
          case 2 -> ClientSettings.Category.ADMIN;
          default -> ClientSettings.Category.DISPLAY;
        };
    if (n == 5) {
      mc.gui.setScreen(new IntrospectionScreen(IntrospectionScreen.Tab.CULTIVATION));
      Murimcraft.LOGGER.info("MURIM_CAPTURE settings step=5 introspection");
    } else {
      var screen = new ModSettingsScreen(null, category);
      mc.gui.setScreen(screen);
      if (n == 4) screen.captureSearch("fire");
      Murimcraft.LOGGER.info(
          "MURIM_CAPTURE settings step={} category={} admin={}",
          n,
          category,
          SettingsClient.admin != null);
    }
  }

  static void roundTrip() {
    var fade =
        ClientSettings.player(() -> {}).stream()
            .filter(s -> s.id().equals("gui.qiMeterFadeSeconds"))
            .findFirst()
            .orElseThrow();
    var before = fade.value().get();
    // Choosing a value unlike the current one makes the write observable: "7" becomes "8", and
    // anything else becomes "7".
    var target = before.equals("7") ? "8" : "7";
    fade.apply().accept(target);
    var config = GuiConfig.FADE_SECONDS.get() == Integer.parseInt(target);
    var row = fade.value().get().equals(target);
    var file = false;
    try {
      // A read failure leaves file false, so the log reports fail.
      file =
          Files.readString(FMLPaths.CONFIGDIR.get().resolve("murimcraft-gui.toml"))
              .contains("qiMeterFadeSeconds = " + target);
    } catch (IOException ignored) {
    }
    // Restores the original value after the checks, whatever their result.
    fade.apply().accept(before);
    var reset = fade.value().get().equals(before);
    Murimcraft.LOGGER.info(
        "MURIM_SETTINGS roundtrip {} config={} row={} file={} reset={}",
        config && row && file && reset ? "ok" : "fail",
        config,
        row,
        file,
        reset);
  }
}
