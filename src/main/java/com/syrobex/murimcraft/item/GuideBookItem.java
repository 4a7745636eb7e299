/*
 * Using a guide turns the held item into a readable written book on the spot. use copies the pages
 * of this item's GuideType into a WrittenBookContent component on the stack, then opens that
 * stack's book screen for the player. All text lives in the nested enum, where each constant holds
 * a title, an author, a one-line tooltip and an ordered page array; the item only reads those
 * fields. No state is kept apart from the component, which use builds again and overwrites on
 * every call.
 */
package com.syrobex.murimcraft.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.Level;

public class GuideBookItem extends Item {

    /**
     * Fixed when the item is constructed. It selects which enum constant supplies the book's
     * title, author, tooltip and pages for every stack of this item.
     */
    private final GuideType guideType;

    /**
     * Each guide is a separate item instance built with its own GuideType. Behaviour never changes
     * per stack; it depends only on this field.
     */
    public GuideBookItem(Properties properties, GuideType guideType) {
        super(properties);
        this.guideType = guideType;
    }

    /**
     * There is no client/server check, so both sides build the same content and write it to their
     * own copy of the stack before the book screen is requested.
     */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // This is the stack in the hand that was used, so the component is written to the very
        // stack whose screen is opened below.
        ItemStack stack = player.getItemInHand(hand);

        // Build pages
        List<Filterable<Component>> pages = new ArrayList<>();
        // Enum order is page order: the first array entry becomes page one. The "\n" sequences
        // inside an entry become line breaks on that page.
        for (String pageText : guideType.pages) {
            // passThrough uses the same component for raw and filtered text, so chat filtering
            // sees one version of each page.
            pages.add(Filterable.passThrough(Component.literal(pageText)));
        }

        // The title is wrapped the same unfiltered way. The author is a plain string, generation
        // is zero, and the content is flagged as resolved, because the pages are plain literals
        // with nothing to resolve.
        WrittenBookContent content = new WrittenBookContent(
                Filterable.passThrough(guideType.title),
                guideType.author,
                0,  // generation
                pages,
                true  // resolved
        );

        // Setting the component replaces whatever book content the stack held before. Editing a
        // page in the enum therefore takes effect on the next use, even for stacks that already
        // exist.
        stack.set(DataComponents.WRITTEN_BOOK_CONTENT, content);

        // This must come after the set call; otherwise the screen would read the stack's previous
        // book content, or none on the first use.
        player.openItemGui(stack, hand);
        return InteractionResult.SUCCESS;
    }

    /**
     * The tooltip shows only the guide's description in gray; title, author and pages appear only
     * once the book is opened.
     */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltipAdder, TooltipFlag flag) {
        tooltipAdder.accept(Component.literal(guideType.description).withStyle(ChatFormatting.GRAY));
    }

    /**
     * Static catalogue of the six guides. Every value in it is a literal: nothing here reads game
     * state or the code that applies the rules the pages describe. If a cost, threshold or key
     * binding changes elsewhere, the matching page text must be edited by hand.
     */
    public enum GuideType {
        /**
         * Nine pages: the opening page, five pages that walk through the nine named realms two at
         * a time (the last on its own), the three breakthrough conditions, and two pages of
         * advancement tips.
         */
        CULTIVATION("The Path of Qi", "Elder Zhang Wei", "A cultivator's guide to realms and breakthroughs", new String[]{
                "The Path of Qi\nby Elder Zhang Wei\n\nTo walk the martial path is to refine one's Inner Qi. Every living being possesses a Qi Sea, yet only those who awaken it through study may cultivate."
                ,
                "The Nine Realms\n\nCivilian - The unawakened. No access to techniques.\n\nOuter Disciple - First step. Your meridians open and Qi begins to flow."
                ,
                "Inner Disciple - Qi condenses. Your body hardens. Fall damage lessens.\n\nCore Disciple - A turning point. Block destruction becomes possible."
                ,
                "Elder - Qi saturates bone and marrow. Knockback resistance rises sharply.\n\nGrand Elder - The boundary of mortal limits. Devastating technique power."
                ,
                "Sect Master - Command over domain techniques. Your Qi reshapes the world.\n\nKing - Near-absolute physical perfection. Immunity to knockback."
                ,
                "Emperor - The peak. Your body is a weapon beyond mortal comprehension. Maximum technique damage, total fall immunity."
                ,
                "Breakthrough Requirements\n\nTo advance, three conditions must be met:\n1. Qi Density - Fill your Qi Sea\n2. Qi Purity - Refine through meditation\n3. Comprehension - Study techniques deeply"
                ,
                "Tips for Advancement\n\nMeditate regularly (X key) to recover Qi and improve purity.\n\nFight enemies to gain comprehension through combat."
                ,
                "Formation arrays can boost breakthrough chances.\n\nFailed breakthroughs reduce Qi and purity, but increase pity chance."
        }),

        /**
         * Fifteen pages: five on building, powering and boosting banner formations, then ten pages
         * with one array each. Each array page states its qi cost, how many Qi Gathering Arrays it
         * needs, its block pattern and its effects.
         */
        FORMATIONS("Manual of Arrays", "Grandmaster Zhuge Liang", "A guide to formation arrays and their effects", new String[]{
                "Manual of Arrays\nby Grandmaster Zhuge Liang\n\nFormations are patterns of blocks arranged around a Banner. Place any color banner at the center, then arrange blocks in the correct pattern."
                ,
                "Construction\n\nPlace a Banner (any color). Arrange the required blocks around it. The formation supports rotation.\n\nRight-click the banner to activate. Right-click again to deactivate."
                ,
                "Qi Supply\n\nThe Qi Gathering Array is the foundation. It is free and powers all other formations within its range.\n\nA formation without enough Qi Gathering Arrays will starve and cease to function."
                ,
                "A wise formation master builds many Qi Gathering Arrays to sustain the needs of greater formations. The Sect Ward alone demands twenty.\n\nIf a pattern block is broken, the formation is disrupted."
                ,
                "Synergies\n\nHoly Land: +50% effect\nActive Domain: +30% effect\nHarmonious Feng Shui: up to +50%\nMeditating near formations aids comprehension."
                ,
                "Qi Gathering Array\n(Free, 25 blocks)\n- 4 Redstone Blocks in cross, 2 out\n- Restores qi and purity\n- Aids comprehension\n- Powers nearby formations"
                ,
                "Purification Array\n(150 qi, needs 1 QGA)\n- 4 Lapis diagonal, 2 Redstone N/S\n- Purges all poisons and debuffs\n- Deep qi purification\n- Heals and cleanses corruption"
                ,
                "Barrier Array\n(400 qi, needs 3 QGA)\n- 4 Iron cardinal, 4 Redstone diagonal\n- Qi barrier dome: pushes intruders out\n- Monsters inside take damage\n- Only sect members may enter"
                ,
                "Seven Star Battle Array\n(1000 qi, needs 3 QGA)\n- 7 Gold in Big Dipper arc\n- Overwhelming martial power\n- Enemies take direct qi damage\n- Foes are thrown back by force"
                ,
                "Spirit Communion Array\n(2000 qi, needs 2 QGA)\n- 4 Emerald cardinal, 4 Lapis diagonal\n- Massive comprehension surge\n- Qi restoration and purity\n- Effects doubled while meditating"
                ,
                "Sect Ward Array\n(3000 qi, needs 20 QGA)\n- 4 Amethyst cardinal, 4 Iron diagonal, 2 Redstone\n- Kills all monsters within 50 blocks\n- Enemy cultivators are flung out\n- Allies healed; a true sect fortress"
                ,
                "Verdant Growth Array\n(5000 qi, needs 1 QGA)\n- 4 Moss cardinal, 4 Bone diagonal, 2 Redstone\n- Herbs and crops flourish\n- Feng shui balances\n- The land itself heals"
                ,
                "Heavenly Pressure Array\n(10000 qi, needs 5 QGA)\n- 4 Diamond cardinal, 4 Obsidian diagonal, 2 Redstone\n- Spiritual pressure crushes all enemies\n- Disables flight and movement\n- Constant qi damage; the ultimate array"
                ,
                "Slaughter Array\n(8000 qi, needs 5 QGA)\n- 4 Netherite cardinal, 4 Crying Obsidian diagonal, 2 Redstone\n- Annihilates all non-allies\n- 35 block radius killing field\n- Nothing survives"
                ,
                "Demonic Devouring Array\n(15000 qi, needs 8 QGA)\n- 4 Sculk Catalyst cardinal, 4 Soul Sand diagonal, 2 Redstone\n- Devours all living beings within\n- If activator is present, deaths\n  become qi, purity, comprehension"
        }),

        /**
         * Five pages: the cauldron introduction, mixing basics, two pages listing cultivation
         * potions and their effects, and a closing page on herb rarity.
         */
        POTIONS("The Alchemist's Cauldron", "Medicine Immortal Hua Tuo", "Recipes and methods for cauldron mixing", new String[]{
                "The Alchemist's Cauldron\nby Medicine Immortal Hua Tuo\n\nThe cauldron is the heart of any alchemist's practice. Fill a cauldron with water, then add ingredients in sequence."
                ,
                "Cauldron Basics\n\nPlace a cauldron and fill it with water. Right-click ingredients in the correct order. Wrong ingredients ruin the mix."
                ,
                "Cultivation Potions\n\nQi Restoration - Restores Qi\nQi Purification - Increases purity\nMarrow Cleansing - Boosts innate qi\nInner Fire - Damage boost\nFrost Meridian - Slows enemies"
                ,
                "Blood Qi - Converts health to Qi\nSpirit Sight - Reveals hidden entities\nHeavenly Breakthrough - Increases breakthrough chance"
                ,
                "Herbs grow naturally in the world. Ginseng and Lingzhi are common. Phoenix Flower and Heavenly Tear Petal are extremely rare.\n\nHigher-tier potions require rarer herbs."
        }),

        /**
         * Eight pages: an introduction, how to coat weapons, four tiers of poisons from common to
         * supreme, antidote grades, and hidden weapons.
         */
        POISONS("The Shadow Arts: Toxins", "Tang San of the Tang Clan", "A compendium of poisons, their effects and counters", new String[]{
                "The Shadow Arts: Toxins\nby Tang San of the Tang Clan\n\nPoison is the equalizer. Where brute strength fails, a well-placed toxin succeeds."
                ,
                "Applying Poisons\n\nCraft a Poison Vial through cauldron mixing. Right-click a vial to coat your weapon. Melee hits apply the poison."
                ,
                "Common Poisons\n\nNumbing Powder - Slows and weakens\nBone Softening - Reduces defense\nMeridian Blocking - Seals Qi recovery\nHeart Piercing - Damage over time"
                ,
                "Advanced Poisons\n\nShadow Sleep Dust - Drowsiness\nFive Step Snake - Rapid damage\nIron Corpse - Paralyzes\nBlood Rot - Prevents healing\nQi Scattering - Drains Qi"
                ,
                "Legendary Poisons\n\nSoul Chill Venom - Freezes the soul\nBlack Lotus Toxin - Corrupts Qi flow\nCrimson Mist - Damage cloud\nJade Frost - Ice and poison\nThousand Ant - Maddening pain"
                ,
                "Supreme Poisons\n\nHeaven Severing - Severs cultivation\nNine Hells Venom - All effects combined\nImmortal Falling Dust - Even emperors fear this"
                ,
                "Antidotes\n\nAntidotes exist in three grades: Minor, Major, and Supreme. Higher grades cure stronger poisons."
                ,
                "Hidden Weapons\n\nPoison Needles - Thrown projectile\nTang Coins - Rapid thrown weapon\nSmoke Bombs - Area denial and escape\n\nA Hidden Weapon Holster increases carrying capacity."
        }),

        /**
         * Sixteen pages, the longest guide. They cover the five elements, the generating and
         * controlling cycles, how biomes and placed blocks shift the elements, yin and yang,
         * meditation and technique effects, the named land classifications with their stated
         * thresholds, holy lands, the compass, and which herbs belong to which element.
         */
        FENG_SHUI("The Geomancer's Eye", "Master Li Feng", "A treatise on feng shui, the five elements, and reading the land", new String[]{
                "The Geomancer's Eye\nby Master Li Feng\n\nAll land breathes with qi. Those who perceive this breath \u2014 the flow of energy through earth, water, and sky \u2014 may turn the very world into an ally."
                ,
                "The Wu Xing\n\nFive elements compose all things: Wood, Fire, Earth, Metal, Water. Every region carries these five forces in differing measure, shaped by biome, placed blocks, and the heavens above."
                ,
                "The Generating Cycle\n\nWood feeds Fire.\nFire creates Earth.\nEarth bears Metal.\nMetal collects Water.\nWater nourishes Wood.\n\nWhere one element thrives, its child strengthens nearby."
                ,
                "The Controlling Cycle\n\nWood parts Earth.\nFire melts Metal.\nEarth dams Water.\nMetal cuts Wood.\nWater quenches Fire.\n\nA dominant controller weakens its target. Mind the balance."
                ,
                "The Breath of the Land\n\nForests swell with Wood. Oceans carry deep Water. Mountains brim with Earth and Metal. Deserts and the Nether blaze with Fire. Cold lands gather Water.\n\nThe biome decides the foundation."
                ,
                "Shaping the Flow\n\nPlaced blocks shift feng shui.\n\nLogs raise Wood.\nLava strengthens Fire.\nStone bolsters Earth.\nOres carry Metal.\nIce brings Water.\nSoul sand invites demonic qi."
                ,
                "Changes decay slowly toward natural balance.\n\nA geomancer who understands this may reshape a region's qi through patient construction."
                ,
                "Yin and Yang\n\nDaylight brings Yang; night invites Yin. Rain is Yin; thunder carries Yang. High places lean Yang; deep caves lean Yin.\n\nFire and Wood are of Yang nature. Water and Metal are of Yin."
                ,
                "When Yang rises, the undead weaken. When Yin dominates, the dead grow fierce.\n\nThe four directions hold meaning: Wood gathers East. Fire rises South. Earth rests at Center. Metal dwells West. Water flows North."
                ,
                "Meditation\n\nMeditating where your sect's primary element thrives grants swifter cultivation. If your art is of Fire, seek volcanic lands.\n\nBut if the element that controls yours is too strong, progress slows."
                ,
                "Techniques and Demonic Qi\n\nStrikes grow stronger where their element is rich. A Fire technique in volcanic terrain hits hardest.\n\nDemonic qi aids dark cultivators but weakens the orthodox."
                ,
                "Lands of Power\n\nBlessed Land \u2014 all elements in harmony.\nSpirit Vein \u2014 one element surges past 120.\nForbidden Zone \u2014 overwhelming power.\nDemonic Land \u2014 dark qi over 40.\nDesolate \u2014 all qi drained away."
                ,
                "Holy Lands\n\nFive sacred stones exist, one per element. Placing one locks the chunk's element to maximum, resisting all change.\n\nFormations gain +50% in Holy Lands. Harmonious feng shui boosts formations up to +50%."
                ,
                "Beasts and the Compass\n\nMonsters grow stronger where elements concentrate. Demonic lands spawn corrupted beasts.\n\nRight-click a Feng Shui Compass to read any chunk's elements, balance, harmony, and classification."
                ,
                "Herbs and Elements\n\nGinseng, Blood Root \u2014 Wood.\nDragon Tongue,\nPhoenix Flower \u2014 Fire.\nLingzhi \u2014 Earth.\nFrost Dew \u2014 Metal.\nSpirit Lotus,\nHeavenly Tear \u2014 Water."
                ,
                "The wise geomancer reads the land before building his training ground.\n\nPlant herbs where their element thrives for the best harvest."
        }),

        /**
         * Ten pages: how techniques are learned, the ten technique types, slots and keys,
         * comprehension, domain techniques with three pages of organization domains, and a closing
         * page on choosing a path and switching it with a Crippling Pill.
         */
        TECHNIQUES("Treatise on Martial Arts", "Wandering Sage of Murimcraft", "Understanding techniques, domains, and the martial way", new String[]{
                "Treatise on Martial Arts\nby the Wandering Sage\n\nEvery organization teaches five core techniques. To learn them, read a Technique Book belonging to that sect."
                ,
                "Technique Types\n\nStrike - Single target melee\nAOE - Area melee damage\nRanged - Projectile attack\nR.AOE - Ranged area attack\nBuff - Self enhancement"
                ,
                "Debuff - Enemy weakening\nHeal - Restoration\nMove - Movement skill\nPress - Qi pressure\nDomain - World alteration"
                ,
                "Technique Slots\n\nYou have 5 technique slots, activated with keys 1-5. Open the Introspection screen (I key) to reassign techniques."
                ,
                "Comprehension\n\nEach technique has a comprehension percentage. It grows through:\n- Using it in combat\n- Training while meditating\n- Natural study over time"
                ,
                "Domain Techniques\n\nSlot 5 holds your Domain - a technique that transforms the world around you. Each organization's domain is unique."
                ,
                "Tang Clan - Poison clouds\nWudang/Northern Palace - World freezes\nShaolin/Namgung - Sacred light\nAsura Sword - Hellfire\nIron Demon Fist - Earth shatters"
                ,
                "Eclipse Bow - Lightning rains\nShadow/Qingcheng - Darkness\nKongtong/Fist King - Shockwaves\nPeng Clan - Gales launch foes\nEmei/Diancang - Jade light"
                ,
                "Sword Saint/Moyong - Sword qi\nZhuge Clan - Mechanical traps\nAbyssal Spear - Great flood\nMedicine Immortal - Life and death\nBeggar - Chaos reigns"
                ,
                "Choosing Your Path\n\nOrthodox sects follow righteous martial arts. Demonic sects embrace darker powers.\n\nYour choice determines techniques, passives, and domain. Switching requires a Crippling Pill."
        });

        /**
         * Written into the book as its title and also shown on the book screen. It is not used for
         * the tooltip.
         */
        final String title;
        /**
         * Stored in the book content as the author line; it is separate from the "by ..." line
         * written into each guide's first page.
         */
        final String author;
        /**
         * The one line shown in gray under the item name on hover.
         */
        final String description;
        /**
         * One entry per page, in order, each turned into a literal text component on every use.
         * The array is never changed after construction.
         */
        final String[] pages;

        /**
         * Stores the arguments as given, including the page array reference, so the enum constant
         * and every book built from it read the same array.
         */
        GuideType(String title, String author, String description, String[] pages) {
            this.title = title;
            this.author = author;
            this.description = description;
            this.pages = pages;
        }
    }
}
