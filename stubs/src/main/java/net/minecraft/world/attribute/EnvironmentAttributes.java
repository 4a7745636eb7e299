// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.attribute;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class EnvironmentAttributes {
    public static final EnvironmentAttribute<BedRule> BED_RULE = new EnvironmentAttribute<>("bed_rule", BedRule.CAN_SLEEP_WHEN_DARK);
    public static final EnvironmentAttribute<Vector3fc> SKY_COLOR = new EnvironmentAttribute<>("sky_color", new Vector3f(0.47F, 0.65F, 1.0F));
    public static final EnvironmentAttribute<Vector3fc> FOG_COLOR = new EnvironmentAttribute<>("fog_color", new Vector3f(0.75F, 0.85F, 1.0F));

    private EnvironmentAttributes() {
    }
}
