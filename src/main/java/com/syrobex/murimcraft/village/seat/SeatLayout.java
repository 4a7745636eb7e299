package com.syrobex.murimcraft.village.seat;

import java.util.List;

/** Общие параметры раскладки подворья. */
public final class SeatLayout {
    private SeatLayout() {}

    /**
     * The width of the avenue, in blocks.
     */
    public static final int AVENUE = 4;

    /** Модули, обязательные для каждого подворья. */
    public static final List<String> REQUIRED =
            List.of("gatehouse", "library", "main_hall", "alchemy", "smithy", "market", "quest_hall");
}
