/*
 * One book item serves two roles. A stack carrying a book id in the TECHNIQUE_BOOK component is
 * named after that id and lists the matching data-driven book's requirements in its tooltip; on a
 * server use the id goes to TechniqueBooks.read. An instance built with an Organization, on a
 * stack without an id, instead writes that organization into the player's QI_DATA attachment,
 * awards the join advancement and syncs the client. The id wins when both are present.
 */
package com.syrobex.murimcraft.item;

import com.syrobex.murimcraft.advancement.HPAdvancements;
import com.syrobex.murimcraft.cultivation.Organization;
import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.cultivation.TechniqueBooks;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.TechniqueBook;
import com.syrobex.murimcraft.network.QiSyncPayload;
import com.syrobex.murimcraft.registry.HPAttachments;

import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * 秘笈：物品上記著所載秘笈的 id（data-driven，見 {@link TechniqueBook}），右鍵閱讀。
 * An organization's book carries its {@link Organization} instead: reading it joins that organization.
 */
public class TechniqueBookItem extends Item {
    /**
     * Null for plain book instances; fixed per item instance, unlike the book id which lives on
     * each stack.
     */
    private final @Nullable Organization organization;

    public TechniqueBookItem(Properties properties) {
        this(properties, null);
    }

    public TechniqueBookItem(Properties properties, @Nullable Organization organization) {
        super(properties);
        this.organization = organization;
    }

    /** 包一捲秘笈。 */
    public static ItemStack book(Identifier id) {
        // Always the plain TECHNIQUE_BOOK_ITEM, so the stack carries an id but no organization.
        ItemStack stack = new ItemStack(MurimItems.TECHNIQUE_BOOK_ITEM.get());
        stack.set(MurimItems.TECHNIQUE_BOOK.get(), id);
        return stack;
    }

    /** 秘笈名跟著所載 id 走，沒有翻譯時退回 id 路徑。 */
    @Override
    public Component getName(ItemStack stack) {
        Identifier id = stack.get(MurimItems.TECHNIQUE_BOOK.get());
        if (id == null) {
            return super.getName(stack);
        }
        // Example: id murimcraft:x gives the key technique_book.murimcraft.x, with x as the
        // fallback text.
        return Component.translatableWithFallback(
                "technique_book." + id.getNamespace() + "." + id.getPath(), id.getPath());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> out, TooltipFlag flag) {
        Identifier id = stack.get(MurimItems.TECHNIQUE_BOOK.get());
        // With no id or no registries the tooltip adds nothing at all, not even the closing line.
        if (id == null || context.registries() == null) {
            return;
        }
        Optional<TechniqueBook> book = TechniqueBooks.get(context.registries(), id);
        // An id with no matching book in the loaded data gets a single unreadable line.
        if (book.isEmpty()) {
            out.accept(Component.translatable("murimcraft.technique_book.unreadable").withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        TechniqueBook pages = book.get();
        // Lines follow a fixed order: sect seal, technique name, optional path, then the
        // requirements, then the closing line.
        out.accept(Component.translatable("murimcraft.technique_book.tip.seal", sectName(pages.sect()))
                .withStyle(ChatFormatting.GOLD));
        out.accept(TechniqueBooks.name(pages.technique()).withStyle(ChatFormatting.GRAY));
        // The path line is added only when the book has one; its key comes from the path's
        // serialized name.
        pages.path().ifPresent(path -> out.accept(Component.translatable("murimcraft.technique_book.tip.path",
                Component.translatable("murimcraft.technique_book.path." + path.getSerializedName()))
                .withStyle(ChatFormatting.DARK_AQUA)));
        // 列出修習條件。
        TechniqueBook.Teachings ask = pages.teachings();
        out.accept(Component.translatable("murimcraft.technique_book.tip.realm", ask.realm()).withStyle(ChatFormatting.GRAY));
        out.accept(qiLine(ask.qi()).withStyle(ChatFormatting.GRAY));
        // The weapon line names the path by a path.<namespace>.<path> key and adds the required
        // stage.
        ask.weapon().ifPresent(w -> out.accept(Component.translatable("murimcraft.technique_book.tip.weapon",
                Component.translatable("path." + w.path().getNamespace() + "." + w.path().getPath()), w.stage())
                .withStyle(ChatFormatting.GRAY)));
        ask.prerequisite().ifPresent(pre -> out.accept(Component.translatable(
                "murimcraft.technique_book.tip.prerequisite", TechniqueBooks.name(pre.technique()), pre.mastery())
                .withStyle(ChatFormatting.GRAY)));
        // The body section adds up to two lines, poison and physique, each only when set.
        ask.body().ifPresent(body -> {
            body.poison().ifPresent(n -> out.accept(Component.translatable("murimcraft.technique_book.tip.poison", n)
                    .withStyle(ChatFormatting.GRAY)));
            body.physique().ifPresent(path -> out.accept(Component.translatable("murimcraft.technique_book.tip.physique",
                    Component.translatableWithFallback("physique." + path.getNamespace() + "." + path.getPath(),
                            path.getPath())).withStyle(ChatFormatting.GRAY)));
        });
        // Closing line added whenever the book was found.
        out.accept(Component.translatable("murimcraft.technique_book.tip.one").withStyle(ChatFormatting.DARK_GRAY));
    }

    private static MutableComponent qiLine(TechniqueBook.QiNature qi) {
        // Locale.ROOT keeps the lowercased key independent of the default locale.
        Component alignment = Component.translatable("murimcraft.alignment." + qi.alignment().name().toLowerCase(Locale.ROOT));
        // Without an element the line uses the qi_clean key with alignment alone; otherwise the qi
        // key takes alignment and element.
        if (qi.element().isEmpty()) {
            return Component.translatable("murimcraft.technique_book.tip.qi_clean", alignment);
        }
        ElementTable.Element element = qi.element().get();
        Component phase = Component.translatable("element.murimcraft." + element.name().toLowerCase(Locale.ROOT));
        return Component.translatable("murimcraft.technique_book.tip.qi", alignment, phase);
    }

    private static Component sectName(Identifier sect) {
        return Component.translatable("sect." + sect.getNamespace() + "." + sect.getPath());
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        Identifier id = stack.get(MurimItems.TECHNIQUE_BOOK.get());
        // A stack with neither a book id nor an organization passes, so the use falls through to other handlers.
        if (id == null && organization == null) {
            return InteractionResult.PASS;
        }
        // Only a server player triggers reading or joining; the client just returns SUCCESS.
        if (player instanceof ServerPlayer server) {
            // The id is tested first, so a stack with both an id and an organization reads the
            // book.
            if (id != null) {
                TechniqueBooks.read(server, id);
            } else {
                join(server, organization);
            }
        }
        return InteractionResult.SUCCESS;
    }

    /** Joins the reader to the organization, as the legacy system joins one, and syncs the client's copy. */
    private static void join(ServerPlayer player, Organization organization) {
        // The attachment is changed in place, replacing any organization the player had before.
        QiData data = player.getData(HPAttachments.QI_DATA.get());
        data.setOrganization(organization);
        // A literal English message, not a translation key.
        player.sendSystemMessage(Component.literal("You joined " + organization.getDisplayName() + "."));
        HPAdvancements.award(player, HPAdvancements.JOIN_ORGANIZATION);
        // Sent after the change so the client's copy shows the new organization.
        PacketDistributor.sendToPlayer(player, QiSyncPayload.from(player, data));
    }
}
