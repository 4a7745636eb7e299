package com.syrobex.murimcraft.client.feel;

/**
 * 카메라 흔들림(트라우마), FOV 펀치, 히트스톱 타이머. 시각은 밀리초.
 */
public final class Trauma
{
    /** 초당 트라우마 감쇠량. */
    static final float DECAY = 1.6f;
    // 트라우마 1일 때의 최대 흔들림 각도(°).
    static final float MAX_YAW = 4.0f;
    static final float MAX_PITCH = 3.0f;
    static final float MAX_ROLL = 3.5f;

    /** noise 주파수. */
    static final float FREQ = 18.0f;

    /** FOV 펀치가 차오르는 시간(ms). */
    static final float PUNCH_IN_MS = 40.0f;

    /** FOV 펀치가 빠지는 시간(ms). */
    static final float PUNCH_OUT_MS = 280.0f;

    private float trauma;
    private long last;
    private float punch;
    /**
     * Half of MIN_VALUE keeps now - punchAt from overflowing, so fov() is 0 before any punch.
     */
    private long punchAt = Long.MIN_VALUE / 2;
    /** 이 시각까지 히트스톱. */
    private long stopUntil;

    public void add(float amount, long now)
    {
        decay(now);
        trauma = Math.min(1.0f, trauma + Math.max(0.0f, amount));
    }

    public float trauma(long now)
    {
        decay(now);
        return trauma;
    }

    private void decay(long now)
    {
        // The first call only records the time, so trauma starts decaying from its first use.
        if (last != 0L) trauma = Math.max(0.0f, trauma - DECAY * (now - last) / 1000.0f);
        last = now;
    }

    /** [yaw°, pitch°, roll°] — trauma²에 비례. */
    public float[] shake(long now)
    {
        float t = trauma(now);
        float s = t * t;

        float x = now / 1000.0f * FREQ;
        return new float[]{
                MAX_YAW * s * noise(x, 1),
                MAX_PITCH * s * noise(x, 2),
                MAX_ROLL * s * noise(x, 3),
        };
    }

    /** 마지막 호출 값으로 대체한다. 부호가 곧 방향. */
    public void punch(float degrees, long now)
    {
        punch = degrees;
        punchAt = now;
    }

    /** PUNCH_IN_MS 동안 선형으로 차오른 뒤 PUNCH_OUT_MS 동안 제곱으로 빠진다. */
    public float fov(long now)
    {
        float dt = now - punchAt;

        // 창 밖이거나 시계가 되감겼으면 0.
        if (dt < 0f || dt > PUNCH_IN_MS + PUNCH_OUT_MS) return 0f;
        if (dt < PUNCH_IN_MS) return punch * dt / PUNCH_IN_MS;

        // Example: 180 ms after the punch, k = 1 - 140/280 = 0.5, giving a quarter of the punch.
        float k = 1f - (dt - PUNCH_IN_MS) / PUNCH_OUT_MS;
        return punch * k * k;
    }

    /** ms 동안 히트스톱을 건다. 이미 걸린 것보다 길 때만 늘어난다. */
    public void stop(long ms, long now)
    {
        // Negative durations count as 0, so a stop never shortens an active one.
        stopUntil = Math.max(stopUntil, now + Math.max(0, ms));
    }

    public boolean stopped(long now)
    {
        return now < stopUntil;
    }

    // 채널별 독립 lattice 위의 smoothstep 값 노이즈.
    static float noise(float x, int channel) {
        int i = (int) Math.floor(x);
        float f = x - i;
        float u = f * f * (3 - 2 * f);  // smoothstep
        return lattice(i, channel) * (1 - u) + lattice(i + 1, channel) * u;
    }

    // 정수 해시 → [-1,1].
    private static float lattice(int i, int channel) {
        // Hashes wrap on int overflow on purpose; each channel is offset so yaw, pitch and roll
        // move independently.
        int h = i * 374761393 + channel * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        h = h ^ (h >>> 16);
        // The low 16 bits map 0..65535 to about -1..1.
        return ((h & 0xFFFF) / 32767.5f) - 1.0f;
    }
}
