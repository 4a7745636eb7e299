/*
 * Carries the armies a player can command and the outcome of their last command from server to
 * client as a custom network payload. The static write and read methods walk the fields in one
 * fixed order, and Army.write and Army.read nest inside them the same way. A field added to one
 * side must be added at the same position on the other. The army list is capped at MAX_ARMIES.
 * Each army's strings are capped at 256 characters, and its plan at eight steps.
 */
package com.syrobex.murimcraft.war;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server-to-client view of the commandable armies and the last command's outcome. */
public record CommandView(List<CommandView.Army> armies, String selected, boolean ack, boolean rejected,
		Component text) implements CustomPacketPayload {

	public static final CustomPacketPayload.Type<CommandView> TYPE =
			new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("murimcraft", "war_command_view"));

	public static final int MAX_ARMIES = 32;

	@Override
	public CustomPacketPayload.Type<CommandView> type() {
		return TYPE;
	}

	public CommandView {
		// List.copyOf gives an unmodifiable list and throws on a null list or null entries, so
		// callers cannot change the view after it is built.
		armies = List.copyOf(armies);
	}

	/** One army as the client sees it. */
	public record Army(String key, String label, int troops, String stance, String formation, boolean volleys,
			String why, String bound, List<Integer> plan, int planIndex,
			boolean commanded, boolean may, String refusal) {

		private static final StreamCodec<ByteBuf, String> TEXT = ByteBufCodecs.stringUtf8(256);
		/**
		 * A plan longer than eight steps fails to encode or decode.
		 */
		private static final StreamCodec<ByteBuf, List<Integer>> STEPS = ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(8));

		public Army {
			plan = List.copyOf(plan);
		}

		/**
		 * The field order here must match read exactly, because nothing on the wire marks where
		 * one field ends.
		 */
		static void write(ByteBuf b, Army a) {
			TEXT.encode(b, a.key);
			TEXT.encode(b, a.label);
			ByteBufCodecs.VAR_INT.encode(b, a.troops);
			TEXT.encode(b, a.stance);
			TEXT.encode(b, a.formation);
			b.writeBoolean(a.volleys);
			TEXT.encode(b, a.why);
			TEXT.encode(b, a.bound);
			STEPS.encode(b, a.plan);
			ByteBufCodecs.VAR_INT.encode(b, a.planIndex);
			b.writeBoolean(a.commanded);
			b.writeBoolean(a.may);
			TEXT.encode(b, a.refusal);
		}

		static Army read(ByteBuf b) {
			String key = TEXT.decode(b);
			String label = TEXT.decode(b);
			int troops = ByteBufCodecs.VAR_INT.decode(b);
			String stance = TEXT.decode(b);
			String formation = TEXT.decode(b);
			boolean volleys = b.readBoolean();
			String why = TEXT.decode(b);
			String bound = TEXT.decode(b);
			List<Integer> plan = STEPS.decode(b);
			int planIndex = ByteBufCodecs.VAR_INT.decode(b);
			boolean commanded = b.readBoolean();
			boolean may = b.readBoolean();
			String refusal = TEXT.decode(b);
			return new Army(key, label, troops, stance, formation, volleys, why, bound, plan, planIndex,
					commanded, may, refusal);
		}
	}

	public static final StreamCodec<RegistryFriendlyByteBuf, CommandView> STREAM_CODEC =
			StreamCodec.of(CommandView::write, CommandView::read);

	private static void write(RegistryFriendlyByteBuf buf, CommandView v) {
		// Armies past the 32nd are dropped without notice. For example, 40 armies send a count of
		// 32 and only the first 32 entries.
		int n = Math.min(MAX_ARMIES, v.armies.size());
		ByteBufCodecs.VAR_INT.encode(buf, n);
		for (int i = 0; i < n; i++) {
			Army.write(buf, v.armies.get(i));
		}
		// The selected key allows only 160 characters, fewer than the 256 allowed for an army's
		// own key.
		ByteBufCodecs.stringUtf8(160).encode(buf, v.selected);
		buf.writeBoolean(v.ack);
		buf.writeBoolean(v.rejected);
		// The component codec needs registry access, which is why the payload codec takes a
		// RegistryFriendlyByteBuf.
		ComponentSerialization.STREAM_CODEC.encode(buf, v.text);
	}

	private static CommandView read(RegistryFriendlyByteBuf buf) {
		int n = Math.min(MAX_ARMIES, ByteBufCodecs.VAR_INT.decode(buf));
		List<Army> armies = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			armies.add(Army.read(buf));
		}
		String selected = ByteBufCodecs.stringUtf8(160).decode(buf);
		boolean ack = buf.readBoolean();
		boolean rejected = buf.readBoolean();
		Component text = ComponentSerialization.STREAM_CODEC.decode(buf);
		return new CommandView(armies, selected, ack, rejected, text);
	}

	/** The army with the given key, or null. */
	public Army army(String key) {
		for (Army a : armies) {
			// With duplicate keys, the first match in list order is returned.
			if (a.key.equals(key)) return a;
		}
		return null;
	}
}
