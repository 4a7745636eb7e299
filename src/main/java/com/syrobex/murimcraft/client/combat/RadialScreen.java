package com.syrobex.murimcraft.client.combat;

import com.mojang.blaze3d.platform.InputConstants;
import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.introspect.IntrospectionScreen;
import com.syrobex.murimcraft.combat.WeaponGate;
import com.syrobex.murimcraft.compose.Moves;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.net.AssignSlot;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Hold-to-open wheel: the six slot moves as a sector ring around the crosshair.
 * Clicking or releasing the combat key casts the hovered slot; scrolling over a
 * sector cycles the move assigned to it.
 */
final class RadialScreen extends Screen {
  /**
   * Distance in GUI pixels from the screen centre to the centre of each slot pill.
   */
  private static final int RADIUS = 70;
  /**
   * Cursor offsets closer than this to the centre select no sector, so the wheel can be released
   * or clicked without casting.
   */
  private static final int DEAD_ZONE = 18;

  private final KeyMapping key;
  /**
   * -1 means no sector is hovered; any other value is a slot index from 0 to 5.
   */
  private int hovered = -1;

  RadialScreen(KeyMapping key) {
    super(Component.translatable("murimcraft.radial.title"));
    this.key = key;
  }

  @Override
  public boolean isPauseScreen() {
    return false;
  }

  /** No dimming panel; the game stays visible behind the wheel. */
  @Override
  public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {}

  @Override
  public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
    // The wheel reads the player's cultivation attachment and the level registries, so nothing is
    // drawn until both exist.
    if (minecraft.player == null || minecraft.level == null) return;
    int cx = width / 2;
    int cy = height / 2;
    // While capturing, the captured hover wins over the cursor position.
    hovered = CombatKeys.captureHold && CombatKeys.captureHover >= 0
        ? CombatKeys.captureHover
        : HudMath.sector(mouseX - cx, mouseY - cy, 6, DEAD_ZONE);
    Cultivation c = MurimAttachments.get(minecraft.player);
    Component refusal = null;

    GuiStyle.Palette p = GuiStyle.palette(c.sect());

    // Dead-zone ring outline: where "no selection" starts.
    for (int d = 0; d < 360; d += 20) {
      double r = Math.toRadians(d);
      int dx = cx + (int) Math.round(Math.sin(r) * DEAD_ZONE);
      int dy = cy - (int) Math.round(Math.cos(r) * DEAD_ZONE);
      g.fill(dx, dy, dx + 1, dy + 1, -9545164);
    }
    // Centre jewel; a hover also draws a dotted line toward the hovered sector.
    GuiStyle.diamond(g, cx, cy, hovered >= 0 ? -861024 : -3102114);
    if (hovered >= 0) {
      double r = Math.toRadians(60.0 * hovered);
      for (int d = DEAD_ZONE + 4; d < RADIUS - 14; d += 4) {
        int dx = cx + (int) Math.round(Math.sin(r) * d);
        int dy = cy - (int) Math.round(Math.cos(r) * d);
        g.fill(dx, dy, dx + 1, dy + 1, p.light());
      }
    }
    // Slot i sits at 60·i degrees, clockwise from straight up: sin gives x, and minus cos gives y
    // because screen y grows downward.
    for (int i = 0; i < 6; i++) {
      double angle = Math.toRadians(60.0 * i);
      int x = cx + (int) Math.round(Math.sin(angle) * RADIUS);
      int y = cy - (int) Math.round(Math.cos(angle) * RADIUS);
      Identifier id = c.slots().get(i);
      Component name = id == null ? Component.translatable("murimcraft.radial.empty")
          : IntrospectionScreen.move(id);
      String shown = GuiStyle.fit(font, name.getString(), 92);
      String keyName = GuiStyle.fit(font, CombatKeys.SLOTS[i].getTranslatedKeyMessage().getString(), 80);
      boolean on = i == hovered;
      WeaponGate.Refusal hand = id == null ? null
          : WeaponGate.forCast(minecraft.player, id);
      boolean grey = hand != null;
      if (on && grey) refusal = WeaponGate.text(minecraft.player, hand);
      // The pill: border, plate, a one-pixel top accent, and two lines —
      // the move name and its key.
      int half = Math.max(30, Math.max(font.width(shown),
          font.width(keyName)) / 2 + 7);
      int top = y - 8;
      int bottom = y + 15;
      g.fill(x - half - 1, top - 1, x + half + 1, bottom + 1,
          on ? (grey ? -9545164 : -3102114) : -16448505);
      g.fill(x - half, top, x + half, bottom,
          on && !grey ? GuiStyle.lacquer(p) : grey ? -670365171 : -669905387);
      g.fill(x - half, top, x + half, top + 1,
          grey ? -12962496 : on ? p.light() : -9545164);
      // Refused slots are greyed on both lines; empty slots read dimmer than
      // filled ones, and the hovered slot is brightened.
      g.centeredText(font, Component.literal(shown), x, y - 4, grey
          ? (on ? -5857905 : -9147272)
          : (on ? -861024 : id == null ? -9147272 : -1054502));
      g.centeredText(font, Component.literal(keyName), x, y + 5,
          grey ? -11251622 : on ? p.pale() : -5857905);
    }
    // One refusal line for the hovered sector, above the ring.
    if (refusal != null) g.centeredText(font, refusal, cx, cy - RADIUS - 22,
        -5857905);
  }

  @Override
  public void tick() {
    // While the hover is captured, release detection is skipped, so the wheel stays open.
    if (CombatKeys.captureHold) return;
    // Keyboard mode: releasing the combat key chooses (mouse aiming clicks
    // instead). Mouse-button binds fall back to click-to-select.
    InputConstants.Key k = key.getKey();
    // Only keyboard binds close on release. A mouse-button bind is never auto-closed here and
    // relies on mouseClicked.
    if (k.getType() == InputConstants.Type.KEYBOARD && !InputConstants.isKeyDown(k.getValue())) {
      choose();
    }
  }

  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
    choose();
    return true;
  }

  @Override
  public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
    if (hovered < 0 || minecraft.player == null || minecraft.level == null
        || scrollY == 0) return false;
    Cultivation c = MurimAttachments.get(minecraft.player);
    // An empty entry comes first so scrolling can clear a slot. Learned ids with no technique in
    // the registry are never offered.
    List<Optional<Identifier>> options = new ArrayList<>();
    options.add(Optional.empty());
    for (Identifier id : c.learned())
      if (Moves.technique(minecraft.level.registryAccess(), id) != null)
        options.add(Optional.of(id));
    int at = options.indexOf(Optional.ofNullable(c.slots().get(hovered)));
    // A slot holding something not in the list is treated as empty, so one scroll steps to the
    // first or last move.
    if (at < 0) at = 0;
    Optional<Identifier> next = options.get(
        Math.floorMod(at + (scrollY < 0 ? 1 : -1), options.size()));
    // The slot list here is not edited locally. The change is only requested from the server.
    ClientPacketDistributor.sendToServer(new AssignSlot(hovered, next));
    return true;
  }

  private void choose() {
    // Choosing over the dead zone casts nothing but still closes the wheel, which acts as cancel.
    if (hovered >= 0) CombatKeys.send(hovered);
    onClose();
  }
}
