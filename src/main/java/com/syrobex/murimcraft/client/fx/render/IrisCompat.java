package com.syrobex.murimcraft.client.fx.render;

import com.syrobex.murimcraft.Murimcraft;

import java.lang.reflect.Method;

import org.jspecify.annotations.Nullable;

/**
 * Iris 光影兼容, 全部走反射, 未安装 Iris 时一律 no-op. 两件独立的事:
 *
 * <p>(1) <b>检测</b> —— {@link #packInUse} 报告当前是否跑着光影包.
 *
 * <p>(2) <b>管线分配</b> —— {@link #assign} 把自定义管线绑定到指定的 Iris program;
 * 失败只返回 false, 由调用方决定降级.
 */
public final class IrisCompat {
    // 找不到 Iris 时类加载可能抛 LinkageError, 一并吞掉.
    private static final @Nullable Object API;
    private static final @Nullable Method PACK_IN_USE;

    // 上次记录的光影包状态; 值变了才记日志.
    private static @Nullable Boolean last;

    static {
        Object api = null;
        Method inUse = null;
        try {
            // The API is looked up by name, so this class loads and runs without Iris on the
            // classpath.
            Class<?> c = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            api = c.getMethod("getInstance").invoke(null);
            inUse = c.getMethod("isShaderPackInUse");
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
        // API and PACK_IN_USE are both final; if the lookup fails partway, each stays null and
        // every method falls back to false or no-op.
        API = api;
        PACK_IN_USE = inUse;
    }

    private IrisCompat() {
    }

    /** 是否安装了 Iris (决定 assign 能否生效). */
    public static boolean present() {
        return API != null;
    }

    /** 当前是否跑着光影包; 未安装一律 false. */
    public static boolean packInUse() {
        boolean on = false;
        if (API != null && PACK_IN_USE != null) {
            try {
                // A failed call counts as no shader pack instead of propagating, so a broken Iris
                // cannot stop the caller.
                on = (boolean) PACK_IN_USE.invoke(API);
            } catch (ReflectiveOperationException | RuntimeException e) {
                on = false;
            }
        }
        // Logs only on the first call and on each change, not on every frame; last is unboxed here
        // only once it is non-null.
        if (last == null || last != on) {
            Murimcraft.LOGGER.info("fx: iris={} shader_pack={} (fx draw at AfterLevel)", present(), on);
            last = on;
        }
        return on;
    }

    /**
     * 把自定义 RenderPipeline 编进指定 base program (Iris {@code assignPipeline}).
     * 失败不抛出, 返回是否成功并由调用方决定降级.
     *
     * @param pipelineHandle 必须是 {@code RenderPipeline}
     * @param irisProgramName {@code IrisProgram} 枚举 name, 如 {@code BLOCK}
     */
    public static boolean assign(Object pipelineHandle, String irisProgramName) {
        if (API == null) {
            return false;
        }
        try {
            Class<?> prog = Class.forName("net.irisshaders.iris.api.v0.IrisProgram");
            Class<?> rp = Class.forName("com.mojang.renderpearl.api.pipeline.RenderPipeline");
            @SuppressWarnings({"unchecked", "rawtypes"})
            Object value = Enum.valueOf((Class<Enum>) prog, irisProgramName);
            // assignPipeline is looked up on the runtime class of API, with the parameter types
            // RenderPipeline and IrisProgram.
            API.getClass().getMethod("assignPipeline", rp, prog).invoke(API, pipelineHandle, value);
            Murimcraft.LOGGER.info("iris: assigned {} to {}", pipelineHandle, irisProgramName);
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            Murimcraft.LOGGER.warn("iris: assignPipeline {} failed: {}", irisProgramName, e.toString());
            return false;
        }
    }
}
