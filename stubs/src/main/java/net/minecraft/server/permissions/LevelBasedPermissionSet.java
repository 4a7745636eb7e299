// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.server.permissions;

/** Permissions by operator level: ALL 0, MODERATOR 1, GAMEMASTER 2, ADMIN 3, OWNER 4. */
public enum LevelBasedPermissionSet implements PermissionSet {
    ALL(0), MODERATOR(1), GAMEMASTER(2), ADMIN(3), OWNER(4);

    private final int level;

    LevelBasedPermissionSet(int level) {
        this.level = level;
    }

    public static LevelBasedPermissionSet forLevel(int level) {
        return values()[Math.clamp(level, 0, 4)];
    }

    @Override
    public int level() {
        return level;
    }

    @Override
    public boolean hasPermission(Permission permission) {
        return level >= permission.requiredLevel();
    }
}
