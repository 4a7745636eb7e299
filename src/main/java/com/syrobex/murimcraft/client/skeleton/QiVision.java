package com.syrobex.murimcraft.client.skeleton;

import com.mojang.blaze3d.platform.InputConstants;
import com.syrobex.murimcraft.client.cine.Director;
import com.syrobex.murimcraft.client.cultivation.CultivationKeys;
import com.syrobex.murimcraft.client.feel.ImpactFrames;
import com.syrobex.murimcraft.cultivation.MurimAttachments;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/**
 * The skeleton's visibility: it shows while Qi Vision is toggled on with {@link #KEY}, during any
 * cutscene, and for a short while after an impact frame.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class QiVision {
  /** Toggles Qi Vision; bound to 6 by default. */
  public static final KeyMapping KEY =
      new KeyMapping(
          "key.murimcraft.qi_vision",
          InputConstants.Type.KEYBOARD,
          InputConstants.KEY_6,
          CultivationKeys.CATEGORY);

  /**
   * In ticks, counted down once per client tick after the last impact frame.
   */
  static final int AFTER_IMPACT = 30;

  private static boolean on;
  private static int linger;

  private QiVision() {}

  /** Whether the skeleton should be drawn this frame. */
  public static boolean visible() {
    return on || linger > 0 || Director.active();
  }

  /** Lets the capture harness open or close Qi Vision. */
  public static void setForCapture(boolean open) {
    on = open;
  }

  @SubscribeEvent
  static void register(RegisterKeyMappingsEvent event) {
    event.register(KEY);
  }

  @SubscribeEvent
  static void tick(ClientTickEvent.Post event) {
    var mc = Minecraft.getInstance();
    // With no player everything resets, so Qi Vision never carries over to the next world.
    if (mc.player == null) {
      on = false;
      linger = 0;
      return;
    }
    // Every tick an impact frame is showing refills the linger, so it counts down only from the
    // last one.
    if (ImpactFrames.current() != null) {
      linger = AFTER_IMPACT;
    } else if (linger > 0) {
      linger--;
    }
    // While a screen is open, key clicks stay queued and are handled after it closes.
    if (mc.gui.screen() != null) return;
    while (KEY.consumeClick()) {
      on = !on;
      // Checked at realm with no deviation: a player whose bones are all dark gets the mortal
      // message instead.
      var dark = !BoneStates.anyLit(BoneStates.of(MurimAttachments.get(mc.player).realm(), false));
      mc.gui.hud.setOverlayMessage(
          Component.translatable(
              !on
                  ? "murimcraft.qi_vision.off"
                  : dark ? "murimcraft.qi_vision.on_mortal" : "murimcraft.qi_vision.on"),
          false);
    }
  }
}
