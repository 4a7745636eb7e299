// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** /place structure|template id x y z: lays a structure out at the chunk of the position, or a template at it. */
public final class PlaceCommand {
    private PlaceCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Registers only the structure and template forms, while the game's /place also has
        // feature and jigsaw forms.
        dispatcher.register(Commands.literal("place").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("structure").then(at(PlaceCommand::structure)))
                .then(Commands.literal("template").then(at(PlaceCommand::template))));
    }

    private interface Placer {
        int place(CommandSourceStack source, Identifier id, BlockPos pos);
    }

    private static com.mojang.brigadier.builder.RequiredArgumentBuilder<CommandSourceStack, Identifier> at(Placer placer) {
        // Coordinates are plain integers here, unlike the game's block position argument, which
        // also takes relative ~ and local ^ coordinates.
        return Commands.argument("id", IdentifierArgument.id())
                .then(Commands.argument("x", IntegerArgumentType.integer())
                        .then(Commands.argument("y", IntegerArgumentType.integer())
                                .then(Commands.argument("z", IntegerArgumentType.integer())
                                        .executes(c -> placer.place(c.getSource(), IdentifierArgument.getId(c, "id"), pos(c))))));
    }

    private static BlockPos pos(CommandContext<CommandSourceStack> c) {
        return new BlockPos(IntegerArgumentType.getInteger(c, "x"), IntegerArgumentType.getInteger(c, "y"),
                IntegerArgumentType.getInteger(c, "z"));
    }

    private static int structure(CommandSourceStack source, Identifier id, BlockPos pos) {
        ServerLevel level = source.getLevel();
        Holder<Structure> holder = source.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                .get(ResourceKey.create(Registries.STRUCTURE, id)).orElse(null);
        if (holder == null) {
            source.sendFailure(Component.translatable("commands.place.structure.invalid", id.toString()));
            return 0;
        }
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        StructureStart start = holder.value().generate(holder, level.dimension(), source.registryAccess(), generator,
                generator.getBiomeSource(), level.getChunkSource().randomState(), level.getStructureManager(),
                level.getSeed(), new ChunkPos(pos), 0, level, biome -> true);
        if (!start.isValid()) {
            source.sendFailure(Component.translatable("commands.place.structure.failed"));
            return 0;
        }
        BoundingBox box = start.getBoundingBox();
        // Places every chunk the box touches without first checking that they are loaded, a check
        // the game's command makes.
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                ChunkPos chunk = new ChunkPos(cx, cz);
                start.placeInChunk(level, level.structureManager(), generator, level.getRandom(),
                        new BoundingBox(chunk.getMinBlockX(), level.getMinY(), chunk.getMinBlockZ(),
                                chunk.getMaxBlockX(), level.getMaxY(), chunk.getMaxBlockZ()), chunk);
            }
        }
        source.sendSuccess(() -> Component.translatable("commands.place.structure.success", id.toString(),
                pos.getX(), pos.getY(), pos.getZ()), true);
        return 1;
    }

    private static int template(CommandSourceStack source, Identifier id, BlockPos pos) {
        ServerLevel level = source.getLevel();
        StructureTemplate template = level.getStructureManager().get(id).orElse(null);
        if (template == null) {
            source.sendFailure(Component.translatable("commands.place.template.invalid", id.toString()));
            return 0;
        }
        // Default settings always, while the game's template form also takes an optional rotation,
        // mirror, integrity and seed.
        if (!template.placeInWorld(level, pos, pos, new StructurePlaceSettings(), level.getRandom(), 2)) {
            source.sendFailure(Component.translatable("commands.place.template.failed"));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("commands.place.template.success", id.toString(),
                pos.getX(), pos.getY(), pos.getZ()), true);
        return 1;
    }
}
