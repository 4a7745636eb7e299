package com.syrobex.murimcraft.realm.ai;

import com.syrobex.murimcraft.war.CasusBelli;
import com.syrobex.murimcraft.war.WarSize;

/** A command the controller can ask the executor to run. */
public sealed interface Intent {
    /** Declare war against {@code enemy}. */
    record Declare(String enemy, String goalKey, String goalName,
                   WarSize size, CasusBelli casus, String rank, String why) implements Intent {}

    /** Order an army in a war to a cell. */
    record Order(String warId, String kind, int cellX, int cellZ) implements Intent {}

    /** End a war. */
    record Peace(String warId, int siteValue) implements Intent {}

    /** Propose peace in a war. */
    record ProposePeace(String warId, String why) implements Intent {}

    /** Accept a peace offer. */
    record AcceptPeace(String warId, String kind, int siteValue) implements Intent {}

    /**
     * Build a building in a holding.
     */
    record Build(String holdingKey, String building, String why) implements Intent {}

    /**
     * Raise a building in a holding to the given level.
     */
    record Upgrade(String holdingKey, String building, int level, String why) implements Intent {}

    /**
     * Raise men of a unit type in a holding.
     */
    record Recruit(String holdingKey, String unit, int men, String why) implements Intent {}

    /**
     * Disband an army.
     */
    record Disband(String armyId, String why) implements Intent {}

    /** Found a town near the given position. */
    record Found(int x, int z, String why) implements Intent {}

    /**
     * No action; the reason records why.
     */
    record Idle(String reason) implements Intent {}
}
