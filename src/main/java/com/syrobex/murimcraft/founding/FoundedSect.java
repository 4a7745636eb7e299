/*
 * Models a founded sect as a tree of immutable records: a Charter, People and a Seat under one id,
 * each with its own codec that the top-level CODEC composes. Compact constructors copy incoming
 * lists and mask colours, so every instance, decoded or built in code, holds unmodifiable lists.
 * Changes go through with* methods that build new records; withMember rebuilds People around an
 * updated roster and hands it to withPeople.
 */
package com.syrobex.murimcraft.founding;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;

/**
 * A founded sect: its id, charter, people and seat.
 *
 * Immutable: every with* method returns the next revision.
 */
public record FoundedSect(
	Identifier id, Charter charter, People people, Seat seat)
{
	/** The kinds of organisation a charter can found. */
	public enum Kind
	{
		SECT,
		CLAN,
		CULT;

		public static final Codec<Kind> CODEC =
			com.syrobex.murimcraft.data.DataCodecs.enumCodec(Kind.class);
	}

	/**
	 * The charter: the kind, the name, the motto, the surname, the
	 * banner colours, base and pattern, and the names of the ranks.
	 * Colours are kept to 24-bit RGB.
	 */
	public record Charter(
		Kind kind, String name, String motto, String surname,
		int colourA, int colourB, int bannerBase, String bannerPattern,
		java.util.List<String> ranks)
	{
		/**
		 * Only kind and name are required; every other field falls back to its default when
		 * absent, so a sparse charter still decodes. A banner_base outside 0 to 15 fails decoding.
		 */
		public static final Codec<Charter> CODEC =
			RecordCodecBuilder.create(i -> i.group(
					Kind.CODEC.fieldOf("kind").forGetter(Charter::kind),
					Codec.STRING.fieldOf("name").forGetter(Charter::name),
					Codec.STRING.optionalFieldOf("motto", "")
						.forGetter(Charter::motto),
					Codec.STRING.optionalFieldOf("surname", "")
						.forGetter(Charter::surname),
					Codec.INT.optionalFieldOf("colour_a", 0x8E1E1E)
						.forGetter(Charter::colourA),
					Codec.INT.optionalFieldOf("colour_b", 0xF2E6C8)
						.forGetter(Charter::colourB),
					Codec.intRange(0, 15)
						.optionalFieldOf("banner_base", 0)
						.forGetter(Charter::bannerBase),
					Codec.STRING.optionalFieldOf("banner_pattern", "none")
						.forGetter(Charter::bannerPattern),
					Codec.STRING.listOf()
						.optionalFieldOf("ranks", java.util.List.of())
						.forGetter(Charter::ranks))
				.apply(i, Charter::new));

		/**
		 * Runs for decoded and hand-built charters alike: copying ranks detaches it from the
		 * caller's list and makes it unmodifiable, and masking drops alpha or sign bits, so
		 * 0xFF8E1E1E becomes 0x8E1E1E and -1 becomes 0xFFFFFF.
		 */
		public Charter
		{
			ranks = java.util.List.copyOf(ranks);
			colourA &= 0xFFFFFF;
			colourB &= 0xFFFFFF;
		}
	}

	/**
	 * A named disciple of the sect, its kind, and whether it is
	 * present.
	 */
	public record Disciple(java.util.UUID id, String name, String kind,
		boolean present)
	{
		/**
		 * Id and name are required; a missing kind reads as an empty string and a missing present
		 * flag as false.
		 */
		public static final Codec<Disciple> CODEC =
			RecordCodecBuilder.create(i -> i.group(
					net.minecraft.core.UUIDUtil.CODEC.fieldOf("id")
						.forGetter(Disciple::id),
					Codec.STRING.fieldOf("name")
						.forGetter(Disciple::name),
					Codec.STRING
						.optionalFieldOf("kind", "")
						.forGetter(Disciple::kind),
					Codec.BOOL
						.optionalFieldOf("present", false)
						.forGetter(Disciple::present))
				.apply(i, Disciple::new));

		public Disciple withPresent(boolean present)
		{
			return new Disciple(id, name, kind, present);
		}
	}

	/**
	 * A roster line: RANK is an index into the charter's ranks, MERIT
	 * the member's merit points.
	 */
	public record Member(
		java.util.UUID id, String name, int rank, int merit)
	{
		/**
		 * Only the id is required, so a bare id decodes as rank 0 with no merit, which points at
		 * the first entry of the charter's ranks.
		 */
		public static final Codec<Member> CODEC =
			RecordCodecBuilder.create(i -> i.group(
					net.minecraft.core.UUIDUtil.CODEC.fieldOf("id")
						.forGetter(Member::id),
					Codec.STRING.optionalFieldOf("name", "")
						.forGetter(Member::name),
					Codec.INT.optionalFieldOf("rank", 0)
						.forGetter(Member::rank),
					Codec.INT.optionalFieldOf("merit", 0)
						.forGetter(Member::merit))
				.apply(i, Member::new));

		/**
		 * Returns a copy with only the rank changed; nothing here checks the value against the
		 * charter's ranks list.
		 */
		public Member withRank(int rank)
		{
			return new Member(id, name, rank, merit);
		}

		public Member withMerit(int merit)
		{
			return new Member(id, name, rank, merit);
		}
	}

	/**
	 * The sect's people: the founder, the members, the NPC count, the
	 * named disciples, open invites and join requests, and the
	 * reputation.
	 */
	public record People(
		java.util.UUID founder, String founderName,
		java.util.List<Member> members, int npcCount,
		java.util.List<Disciple> named, java.util.List<java.util.UUID> invites,
		java.util.List<java.util.UUID> requests, int reputation)
	{
		/**
		 * The stored key for npcCount is npc, not npc_count; only the founder is required and
		 * every list defaults to empty.
		 */
		public static final Codec<People> CODEC =
			RecordCodecBuilder.create(i -> i.group(
					net.minecraft.core.UUIDUtil.CODEC.fieldOf("founder")
						.forGetter(People::founder),
					Codec.STRING.optionalFieldOf("founder_name", "")
						.forGetter(People::founderName),
					Member.CODEC.listOf().optionalFieldOf("members", java.util.List.of())
						.forGetter(People::members),
					Codec.INT.optionalFieldOf("npc", 0)
						.forGetter(People::npcCount),
					Disciple.CODEC.listOf()
						.optionalFieldOf("named", java.util.List.of())
						.forGetter(People::named),
					net.minecraft.core.UUIDUtil.CODEC.listOf()
						.optionalFieldOf("invites", java.util.List.of())
						.forGetter(People::invites),
					net.minecraft.core.UUIDUtil.CODEC.listOf()
						.optionalFieldOf("requests", java.util.List.of())
						.forGetter(People::requests),
					Codec.INT.optionalFieldOf("reputation", 0)
						.forGetter(People::reputation))
				.apply(i, People::new));

		/**
		 * Copies each list so a People revision can't be altered through a list it was built from;
		 * a null list or null element throws here.
		 */
		public People
		{
			members = java.util.List.copyOf(members);
			named = java.util.List.copyOf(named);
			invites = java.util.List.copyOf(invites);
			requests = java.util.List.copyOf(requests);
		}

		/**
		 * Builds a fresh mutable list of the named disciples' names in roster order; changing it
		 * doesn't touch the sect.
		 */
		public java.util.List<String> names()
		{
			java.util.List<String> names =
				new java.util.ArrayList<>();

			for (Disciple d : named)
				names.add(d.name());
			return names;
		}
	}

	/**
	 * A position in a dimension, tagged with its kind.
	 */
	public record Place(String dimension, int x, int y, int z, String kind)
	{
		/**
		 * All five fields are required, unlike the seat's optional lists.
		 */
		public static final Codec<Place> CODEC =
			RecordCodecBuilder.create(i -> i.group(
					Codec.STRING.fieldOf("dimension").forGetter(Place::dimension),
					Codec.INT.fieldOf("x").forGetter(Place::x),
					Codec.INT.fieldOf("y").forGetter(Place::y),
					Codec.INT.fieldOf("z").forGetter(Place::z),
					Codec.STRING.fieldOf("kind").forGetter(Place::kind))
				.apply(i, Place::new));

		/**
		 * Exact match on dimension key and block coordinates; kind plays no part.
		 */
		public boolean at(String dimension, int x, int y, int z)
		{
			return this.dimension.equals(dimension)
				&& this.x == x && this.y == y && this.z == z;
		}
	}

	/**
	 * The sect's seat: its anchor position, whether it is placed, the
	 * places in it and the library. An unplaced seat is at no position.
	 */
	public record Seat(
		boolean placed, String dimension, int x, int y, int z,
		java.util.List<Place> places, java.util.List<Identifier> library)
	{
		/**
		 * A seat with no placed field decodes as placed; the coordinates are still required even
		 * when placed is false.
		 */
		public static final Codec<Seat> CODEC =
			RecordCodecBuilder.create(i -> i.group(
					Codec.BOOL.optionalFieldOf("placed", true)
						.forGetter(Seat::placed),
					Codec.STRING.fieldOf("dimension").forGetter(Seat::dimension),
					Codec.INT.fieldOf("x").forGetter(Seat::x),
					Codec.INT.fieldOf("y").forGetter(Seat::y),
					Codec.INT.fieldOf("z").forGetter(Seat::z),
					Place.CODEC.listOf()
						.optionalFieldOf("places", java.util.List.of())
						.forGetter(Seat::places),
					Identifier.CODEC.listOf()
						.optionalFieldOf("library", java.util.List.of())
						.forGetter(Seat::library))
				.apply(i, Seat::new));

		public Seat
		{
			places = java.util.List.copyOf(places);
			library = java.util.List.copyOf(library);
		}

		/**
		 * Unlike Place.at, an unplaced seat never matches, whatever coordinates it still holds.
		 */
		public boolean at(String dimension, int x, int y, int z)
		{
			return placed && this.dimension.equals(dimension)
				&& this.x == x && this.y == y && this.z == z;
		}
	}

	public static final Codec<FoundedSect> CODEC =
		RecordCodecBuilder.create(i -> i.group(
				Identifier.CODEC.fieldOf("id").forGetter(FoundedSect::id),
				Charter.CODEC.fieldOf("charter").forGetter(FoundedSect::charter),
				People.CODEC.fieldOf("people").forGetter(FoundedSect::people),
				Seat.CODEC.fieldOf("seat").forGetter(FoundedSect::seat))
			.apply(i, FoundedSect::new));

	public String name()
	{
		return charter.name();
	}

	public Kind kind()
	{
		return charter.kind();
	}

	/**
	 * Scans the roster in order and returns the first member with this id, or null when there is
	 * none; the founder is found only if also listed among members.
	 */
	public Member member(java.util.UUID id)
	{
		for (Member m : people.members)
		{
			if (m.id().equals(id))
				return m;
		}

		return null;
	}

	/**
	 * Compares against the stored founder id alone, independent of whether the founder appears in
	 * the member roster.
	 */
	public boolean founder(java.util.UUID id)
	{
		return people.founder.equals(id);
	}

	public FoundedSect withPeople(People people)
	{
		return new FoundedSect(id, charter, people, seat);
	}

	public FoundedSect withSeat(Seat seat)
	{
		return new FoundedSect(id, charter, people, seat);
	}

	/**
	 * Replaces each roster entry whose id matches next, keeping its position, or appends next at
	 * the end when none matches: for members [A, B] and an updated B the result is [A, B'], for a
	 * new C it is [A, B, C]. All other People fields carry over unchanged.
	 */
	public FoundedSect withMember(Member next)
	{
		java.util.List<Member> members =
			new java.util.ArrayList<>();
		boolean found = false;

		for (Member m : people.members)
		{
			if (m.id().equals(next.id()))
			{
				members.add(next);
				found = true;
			}
			else
			{
				members.add(m);
			}
		}

		if (!found)
			members.add(next);
		return withPeople(new People(people.founder,
			people.founderName, members, people.npcCount,
			people.named, people.invites, people.requests,
			people.reputation));
	}
}
