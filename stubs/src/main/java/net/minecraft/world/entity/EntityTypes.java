// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity;

/** The vanilla entity types the mod names. Types without their own stand-in class make their nearest kind. */
public final class EntityTypes {
    public static final EntityType<net.minecraft.world.entity.decoration.ArmorStand> ARMOR_STAND = EntityType.ARMOR_STAND;
    public static final EntityType<net.minecraft.world.entity.AreaEffectCloud> AREA_EFFECT_CLOUD = EntityType.AREA_EFFECT_CLOUD;
    public static final EntityType<net.minecraft.world.entity.projectile.arrow.Arrow> ARROW = EntityType.ARROW;
    public static final EntityType<net.minecraft.world.entity.ambient.Bat> BAT = EntityType.BAT;
    public static final EntityType<net.minecraft.world.entity.monster.skeleton.Skeleton> BOGGED = EntityType.BOGGED;
    /**
     * Minecraft types CHICKEN, HOGLIN and POLAR_BEAR by their own classes, while here each is only
     * Animal, so code written against these fields sees none of those species' own methods.
     */
    public static final EntityType<net.minecraft.world.entity.animal.Animal> CHICKEN = EntityType.CHICKEN;
    public static final EntityType<net.minecraft.world.entity.animal.cow.Cow> COW = EntityType.COW;
    public static final EntityType<net.minecraft.world.entity.animal.equine.Donkey> DONKEY = EntityType.DONKEY;
    public static final EntityType<net.minecraft.world.entity.monster.zombie.Drowned> DROWNED = EntityType.DROWNED;
    public static final EntityType<net.minecraft.world.entity.decoration.ItemFrame> ITEM_FRAME = EntityType.ITEM_FRAME;
    public static final EntityType<net.minecraft.world.entity.ExperienceOrb> EXPERIENCE_ORB = EntityType.EXPERIENCE_ORB;
    public static final EntityType<net.minecraft.world.entity.projectile.FireworkRocketEntity> FIREWORK_ROCKET = EntityType.FIREWORK_ROCKET;
    public static final EntityType<net.minecraft.world.entity.monster.Giant> GIANT = EntityType.GIANT;
    public static final EntityType<net.minecraft.world.entity.animal.Animal> HOGLIN = EntityType.HOGLIN;
    public static final EntityType<net.minecraft.world.entity.animal.equine.Horse> HORSE = EntityType.HORSE;
    public static final EntityType<net.minecraft.world.entity.monster.zombie.Husk> HUSK = EntityType.HUSK;
    public static final EntityType<net.minecraft.world.entity.animal.golem.IronGolem> IRON_GOLEM = EntityType.IRON_GOLEM;
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = EntityType.ITEM;
    /**
     * Minecraft types ITEM_DISPLAY and TEXT_DISPLAY by their own subclasses of Display, while here
     * both are plain Entity.
     */
    public static final EntityType<net.minecraft.world.entity.Entity> ITEM_DISPLAY = EntityType.ITEM_DISPLAY;
    public static final EntityType<net.minecraft.world.entity.LightningBolt> LIGHTNING_BOLT = EntityType.LIGHTNING_BOLT;
    public static final EntityType<net.minecraft.world.entity.monster.cubemob.MagmaCube> MAGMA_CUBE = EntityType.MAGMA_CUBE;
    public static final EntityType<net.minecraft.world.entity.decoration.Mannequin> MANNEQUIN = EntityType.MANNEQUIN;
    public static final EntityType<net.minecraft.world.entity.animal.pig.Pig> PIG = EntityType.PIG;
    public static final EntityType<net.minecraft.world.entity.monster.piglin.Piglin> PIGLIN = EntityType.PIGLIN;
    public static final EntityType<net.minecraft.world.entity.monster.piglin.PiglinBrute> PIGLIN_BRUTE = EntityType.PIGLIN_BRUTE;
    public static final EntityType<net.minecraft.world.entity.monster.illager.Pillager> PILLAGER = EntityType.PILLAGER;
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = EntityType.PLAYER;
    public static final EntityType<net.minecraft.world.entity.animal.Animal> POLAR_BEAR = EntityType.POLAR_BEAR;
    public static final EntityType<net.minecraft.world.entity.monster.Ravager> RAVAGER = EntityType.RAVAGER;
    public static final EntityType<net.minecraft.world.entity.monster.skeleton.Skeleton> SKELETON = EntityType.SKELETON;
    public static final EntityType<net.minecraft.world.entity.animal.equine.AbstractHorse> SKELETON_HORSE = EntityType.SKELETON_HORSE;
    public static final EntityType<net.minecraft.world.entity.monster.Monster> SPIDER = EntityType.SPIDER;
    public static final EntityType<net.minecraft.world.entity.monster.skeleton.Skeleton> STRAY = EntityType.STRAY;
    public static final EntityType<net.minecraft.world.entity.monster.Strider> STRIDER = EntityType.STRIDER;
    public static final EntityType<net.minecraft.world.entity.Entity> TEXT_DISPLAY = EntityType.TEXT_DISPLAY;
    public static final EntityType<net.minecraft.world.entity.npc.villager.Villager> VILLAGER = EntityType.VILLAGER;
    public static final EntityType<net.minecraft.world.entity.monster.illager.Vindicator> VINDICATOR = EntityType.VINDICATOR;
    public static final EntityType<net.minecraft.world.entity.monster.skeleton.WitherSkeleton> WITHER_SKELETON = EntityType.WITHER_SKELETON;
    public static final EntityType<net.minecraft.world.entity.TamableAnimal> WOLF = EntityType.WOLF;
    public static final EntityType<net.minecraft.world.entity.monster.zombie.Zombie> ZOMBIE = EntityType.ZOMBIE;
    public static final EntityType<net.minecraft.world.entity.animal.equine.AbstractHorse> ZOMBIE_HORSE = EntityType.ZOMBIE_HORSE;
    public static final EntityType<net.minecraft.world.entity.monster.zombie.Zombie> ZOMBIE_VILLAGER = EntityType.ZOMBIE_VILLAGER;
    public static final EntityType<net.minecraft.world.entity.monster.zombie.ZombifiedPiglin> ZOMBIFIED_PIGLIN = EntityType.ZOMBIFIED_PIGLIN;

    private EntityTypes() {
    }
}
