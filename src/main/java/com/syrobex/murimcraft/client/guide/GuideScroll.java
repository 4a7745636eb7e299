package com.syrobex.murimcraft.client.guide;

/**
 * 글 열의 스크롤 상태 — 맨 윗줄, 보이는 줄 수, 손잡이 끌기.
 */
final class GuideScroll {
    /** 휠 한 눈금에 넘기는 줄 수. */
    static final int WHEEL_LINES = 3;
    /** 손잡이의 최소 높이 — 글이 아무리 길어도 이보다 가늘어지지 않는다. */
    static final int MIN_THUMB = 8;

    private int rows;
    private int lines;
    private int top;
    /** 손잡이를 잡은 지점 — −1 = 잡지 않음. */
    private int grab = -1;

    /**
     * Unlike resize(), this constructor does not enforce at least one row.
     */
    GuideScroll(int rows) { this.rows = rows; }

    /** 보이는 줄 수를 바꾸고 현재 위치를 범위 안으로 맞춘다. */
    void resize(int rows) {
        this.rows = Math.max(1, rows);
        set(top);
    }

    /** 새 글 — 맨 위로 돌아가고 끌기를 놓는다. */
    void reset(int lines) { this.lines = lines; this.top = 0; this.grab = -1; }

    int top() { return top; }
    int rows() { return rows; }
    /**
     * This is 0 whenever the text fits, which hides the track and disables scrolling.
     */
    int max() { return Math.max(0, lines - rows); }

    void set(int line) { this.top = Math.clamp(line, 0, max()); }

    void wheel(double scrollY) {
        if (scrollY == 0) return;
        int notches = (int) Math.round(scrollY);
        // Positive scrollY moves toward the top. One notch moves WHEEL_LINES = 3 lines.
        if (notches == 0) notches = scrollY > 0 ? 1 : -1; // 작은 휠 움직임도 한 눈금으로 친다
        set(top - notches * WHEEL_LINES);
    }

    void lineDown() { set(top + 1); }
    void lineUp() { set(top - 1); }
    /**
     * For example, rows = 18 advances 17 lines.
     */
    void pageDown() { set(top + Math.max(1, rows - 1)); } // 맨 끝줄이 다음 쪽의 첫 줄이 된다
    void pageUp() { set(top - Math.max(1, rows - 1)); }
    void home() { set(0); }
    void end() { set(max()); }

    int thumbHeight(int trackH) {
        // With no text, the thumb fills the whole track.
        if (lines <= 0) return trackH;
        // The product is computed as a long so it cannot overflow. For example, trackH = 180, rows
        // = 18 and lines = 60 give a 54 px thumb.
        return Math.clamp((long) trackH * rows / lines, MIN_THUMB, trackH);
    }

    int thumbY(int trackH) {
        int m = max();
        // Continuing the example, travel is 180 - 54 = 126, so top = 21 of max = 42 puts the thumb
        // at y = 63.
        return m == 0 ? 0 : (trackH - thumbHeight(trackH)) * top / m;
    }

    /** 손잡이를 누르면 그 자리를 잡고, 빈 곳을 누르면 손잡이 가운데를 그리로 옮긴다. */
    void press(double y, int trackH) {
        int th = thumbHeight(trackH), ty = thumbY(trackH);
        // This keeps the offset inside the thumb so the thumb does not jump when dragging begins.
        if (y >= ty && y < ty + th) grab = (int) (y - ty);
        else { grab = th / 2; drag(y, trackH); }
    }

    boolean dragging() { return grab >= 0; }

    /** 잡고 있지 않거나 움직일 거리가 없으면 무시한다. */
    void drag(double y, int trackH) {
        if (grab < 0) return;
        int travel = trackH - thumbHeight(trackH);
        if (travel <= 0) return;
        // Out-of-range fractions are clamped by set().
        double frac = (y - grab) / travel;
        set((int) Math.round(frac * max()));
    }

    void release() { grab = -1; }
}
