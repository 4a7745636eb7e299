package com.syrobex.murimcraft.admin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Registry of stop hooks that other modules register, so admin commands can halt their effects
 * in an area without depending on those modules directly.
 */
public final class MurimAdmin {

    /** 정지 후크 — 범위 안에서 멈춘 개수를 돌려준다. */
    @FunctionalInterface
    public interface Stopper {
        /**
         * Returns how many were stopped inside the radius, added together by stopAll.
         */
        int stop(ServerLevel level, Vec3 center, double radius);
    }

    /**
     * Copy-on-write allows registration while stopAll iterates, without locking.
     */
    private static final List<Stopper> STOPPERS = new CopyOnWriteArrayList<>();

    private MurimAdmin() {
    }

    public static void registerStopper(Stopper stopper) {
        STOPPERS.add(stopper);
    }

    /** 등록된 모든 후크를 호출한다. 합산 = 멎은 것 — 0 은 '됐는데 아무것도 없었음'이지 거부가 아니다. */
    public static int stopAll(ServerLevel level, Vec3 center, double radius) {
        int n = 0;
        // Every hook runs; one returning 0 does not stop the rest.
        for (Stopper s : STOPPERS) n += s.stop(level, center, radius);
        return n;
    }
}
