/*
 * Carries one viewer's snapshot of the war state between the two sides of a network connection as
 * a single custom payload. The record holds header fields such as the viewer, permissions and
 * tuning numbers, plus eleven lists of nested line records. Each nested record has its own
 * hand-written codec, and the top-level write and read walk the header and then the lists in one
 * fixed order. Writer and reader must visit every field in exactly the same sequence, because
 * nothing on the wire names the fields. Signed numbers go through the zigzag helpers at the bottom
 * of the file, and every list and string has a size bound.
 */
package com.syrobex.murimcraft.war;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The war intelligence payload: units, wars, players, log, map cells, truces, caravans,
 * factions, spies, battles and orders as seen by one viewer.
 *
 * <p>Every codec is written and read by hand, field by field, with zigzag varints for numbers.
 */
public record WarIntelSync(long minute, String viewer, boolean admin, boolean canCommand,
                           int battleSize, int tickMinutes, int incomePerCell,
                           List<UnitLine> units, List<WarDetail> wars, List<PlayerLine> players,
                           List<LogLine> log, List<CellLine> cells, List<TruceLine> truces,
                           List<CaravanLine> caravans, List<FactionLine> factions,
                           List<SpyLine> spies, List<BattleLine> battles, List<OrderLine> orders)
      implements CustomPacketPayload {

   /**
    * The payload's type id is "murimcraft:war_intel", and type() returns it. The receiving side
    * matches incoming payloads on this id, so both sides must register the same id with
    * STREAM_CODEC.
    */
   public static final Type<WarIntelSync> TYPE =
         new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "war_intel"));

   /**
    * Maximum list sizes used by both write and read. ByteBufCodecs.list fails when encoding a
    * longer list and rejects a longer count when decoding, so a sender must trim its lists to
    * these sizes first. Truces, caravans, spies, battles and orders use literal bounds inside
    * write and read instead of constants.
    */
   static final int MAX_UNITS = 64;
   static final int MAX_WARS = 16;
   static final int MAX_PLAYERS = 64;
   static final int MAX_LOG = 96;
   static final int MAX_CELLS = 1024;
   static final int MAX_FACTIONS = 32;

   /** Length bound for sect and war ids. */
   private static final StreamCodec<ByteBuf, String> ID = ByteBufCodecs.stringUtf8(96);
   /** Length bound for short keys and names. */
   private static final StreamCodec<ByteBuf, String> WORD = ByteBufCodecs.stringUtf8(96);
   /** Length bound for free text. */
   private static final StreamCodec<ByteBuf, String> TEXT = ByteBufCodecs.stringUtf8(256);

   /** What a unit line could not see. */
   public static final int UNKNOWN = -1;

   /**
    * Connects the hand-written static write and read methods into one codec. Any field added to
    * the record must be added to both methods at the same position.
    */
   public static final StreamCodec<ByteBuf, WarIntelSync> STREAM_CODEC =
         StreamCodec.of(WarIntelSync::write, WarIntelSync::read);

   /**
    * Each list is replaced by an immutable copy, so later changes to the caller's lists do not
    * reach the payload. List.copyOf throws on a null list or a null element, so every list
    * argument must be non-null, even an empty one.
    */
   public WarIntelSync {
      units = List.copyOf(units);
      wars = List.copyOf(wars);
      players = List.copyOf(players);
      log = List.copyOf(log);
      cells = List.copyOf(cells);
      truces = List.copyOf(truces);
      caravans = List.copyOf(caravans);
      factions = List.copyOf(factions);
      spies = List.copyOf(spies);
      battles = List.copyOf(battles);
      orders = List.copyOf(orders);
   }

   /** Builds the payload without orders. */
   public WarIntelSync(long minute, String viewer, boolean admin, boolean canCommand,
                       int battleSize, int tickMinutes, int incomePerCell, List<UnitLine> units,
                       List<WarDetail> wars, List<PlayerLine> players, List<LogLine> log,
                       List<CellLine> cells, List<TruceLine> truces, List<CaravanLine> caravans,
                       List<FactionLine> factions, List<SpyLine> spies,
                       List<BattleLine> battles) {
      // The shorter constructors below each pass an empty list for the trailing lists they leave
      // out. An empty list costs one byte on the wire, since it is written as a zero count.
      this(minute, viewer, admin, canCommand, battleSize, tickMinutes, incomePerCell, units,
            wars, players, log, cells, truces, caravans, factions, spies, battles, List.of());
   }

   /** Builds the payload without battles or orders. */
   public WarIntelSync(long minute, String viewer, boolean admin, boolean canCommand,
                       int battleSize, int tickMinutes, int incomePerCell, List<UnitLine> units,
                       List<WarDetail> wars, List<PlayerLine> players, List<LogLine> log,
                       List<CellLine> cells, List<TruceLine> truces, List<CaravanLine> caravans,
                       List<FactionLine> factions, List<SpyLine> spies) {
      this(minute, viewer, admin, canCommand, battleSize, tickMinutes, incomePerCell, units,
            wars, players, log, cells, truces, caravans, factions, spies, List.of());
   }

   /** Builds the payload without spies, battles or orders. */
   public WarIntelSync(long minute, String viewer, boolean admin, boolean canCommand,
                       int battleSize, int tickMinutes, int incomePerCell, List<UnitLine> units,
                       List<WarDetail> wars, List<PlayerLine> players, List<LogLine> log,
                       List<CellLine> cells, List<TruceLine> truces, List<CaravanLine> caravans,
                       List<FactionLine> factions) {
      this(minute, viewer, admin, canCommand, battleSize, tickMinutes, incomePerCell, units,
            wars, players, log, cells, truces, caravans, factions, List.of());
   }

   /** The order line for the given unit index, or null if there is none. */
   public OrderLine orderOf(int index) {
      for (OrderLine o : orders) {
         if (o.index == index) {
            return o;
         }
      }
      return null;
   }

   /**
    * The write order here is the wire format. The minute goes through zz before VAR_LONG, and the
    * three ints go through zig, so negative values stay short; for example, -1 becomes 1 and takes
    * one byte.
    */
   private static void write(ByteBuf buf, WarIntelSync s) {
      ByteBufCodecs.VAR_LONG.encode(buf, zz(s.minute));
      ID.encode(buf, s.viewer);
      buf.writeBoolean(s.admin); buf.writeBoolean(s.canCommand);
      zig(buf, s.battleSize); zig(buf, s.tickMinutes); zig(buf, s.incomePerCell);
      // Lists are written in a fixed order, from units through orders. Each is prefixed by its
      // count and bounded as noted above.
      UnitLine.CODEC.apply(ByteBufCodecs.list(MAX_UNITS)).encode(buf, s.units);
      WarDetail.CODEC.apply(ByteBufCodecs.list(MAX_WARS)).encode(buf, s.wars);
      PlayerLine.CODEC.apply(ByteBufCodecs.list(MAX_PLAYERS)).encode(buf, s.players);
      LogLine.CODEC.apply(ByteBufCodecs.list(MAX_LOG)).encode(buf, s.log);
      CellLine.CODEC.apply(ByteBufCodecs.list(MAX_CELLS)).encode(buf, s.cells);
      TruceLine.CODEC.apply(ByteBufCodecs.list(64)).encode(buf, s.truces);
      CaravanLine.CODEC.apply(ByteBufCodecs.list(64)).encode(buf, s.caravans);
      FactionLine.CODEC.apply(ByteBufCodecs.list(MAX_FACTIONS)).encode(buf, s.factions);
      SpyLine.CODEC.apply(ByteBufCodecs.list(32)).encode(buf, s.spies);
      BattleLine.CODEC.apply(ByteBufCodecs.list(64)).encode(buf, s.battles);
      OrderLine.CODEC.apply(ByteBufCodecs.list(64)).encode(buf, s.orders);
   }

   /**
    * Mirrors write step by step. The header fields are read into locals first so that their order
    * is explicit. The eleven list decodes are then passed straight into the constructor; they read
    * the buffer in the same order because Java evaluates arguments left to right.
    */
   private static WarIntelSync read(ByteBuf buf) {
      long minute = lz(buf);
      String viewer = ID.decode(buf);
      boolean admin = buf.readBoolean(); boolean command = buf.readBoolean();
      int battle = zag(buf); int tick = zag(buf); int income = zag(buf);
      // Decoding goes through the canonical constructor, so the decoded lists are copied into
      // immutable lists like any caller-built payload.
      return new WarIntelSync(minute, viewer, admin, command, battle, tick, income,
            UnitLine.CODEC.apply(ByteBufCodecs.list(MAX_UNITS)).decode(buf),
            WarDetail.CODEC.apply(ByteBufCodecs.list(MAX_WARS)).decode(buf),
            PlayerLine.CODEC.apply(ByteBufCodecs.list(MAX_PLAYERS)).decode(buf),
            LogLine.CODEC.apply(ByteBufCodecs.list(MAX_LOG)).decode(buf),
            CellLine.CODEC.apply(ByteBufCodecs.list(MAX_CELLS)).decode(buf),
            TruceLine.CODEC.apply(ByteBufCodecs.list(64)).decode(buf),
            CaravanLine.CODEC.apply(ByteBufCodecs.list(64)).decode(buf),
            FactionLine.CODEC.apply(ByteBufCodecs.list(MAX_FACTIONS)).decode(buf),
            SpyLine.CODEC.apply(ByteBufCodecs.list(32)).decode(buf),
            BattleLine.CODEC.apply(ByteBufCodecs.list(64)).decode(buf),
            OrderLine.CODEC.apply(ByteBufCodecs.list(64)).decode(buf));
   }

   /** One step of an order given to a unit: who gave it, their rank, when, and the step. */
   public record OrderLine(int index, String by, int rank, int minute, String step, boolean plan) {
      /**
       * The index is written as a plain VAR_INT, not zigzag, while rank and minute use zig. The
       * decode lambda must keep the same per-field choice and order: index, by, rank, minute,
       * step, plan.
       */
      static final StreamCodec<ByteBuf, OrderLine> CODEC = StreamCodec.of(
            (buf, o) -> { ByteBufCodecs.VAR_INT.encode(buf, o.index); TEXT.encode(buf, o.by);
               zig(buf, o.rank); zig(buf, o.minute); TEXT.encode(buf, o.step);
               buf.writeBoolean(o.plan); },
            buf -> new OrderLine(ByteBufCodecs.VAR_INT.decode(buf), TEXT.decode(buf), zag(buf),
                  zag(buf), TEXT.decode(buf), buf.readBoolean()));
   }

   /** A battle: where, who against whom, their troops, and for how long. */
   public record BattleLine(int x, int z, String sect, String foe, int troops, int foeTroops,
                            boolean live, int minutes) {
      /**
       * Coordinates, troop counts and minutes all use zigzag. The two sect ids use the
       * 96-character ID codec. The live flag sits between foeTroops and minutes on the wire.
       */
      static final StreamCodec<ByteBuf, BattleLine> CODEC = StreamCodec.of(
            (buf, b) -> { zig(buf, b.x); zig(buf, b.z); ID.encode(buf, b.sect); ID.encode(buf, b.foe);
               zig(buf, b.troops); zig(buf, b.foeTroops); buf.writeBoolean(b.live);
               zig(buf, b.minutes); },
            buf -> new BattleLine(zag(buf), zag(buf), ID.decode(buf), ID.decode(buf), zag(buf),
                  zag(buf), buf.readBoolean(), zag(buf)));
   }

   /**
    * A spy placed by a sect at cell x, z, with a cover figure, a risk figure and the keyed factors
    * that make up that risk. The riskWhy list is copied into an immutable list by the compact
    * constructor.
    */
   public record SpyLine(String sect, int x, int z, int cover, int risk, List<Factor> riskWhy) {
      /**
       * The factor list is written last, after the four zigzag ints. It is bounded to 24 entries
       * by Factor.LIST.
       */
      static final StreamCodec<ByteBuf, SpyLine> CODEC = StreamCodec.of(
            (buf, l) -> { ID.encode(buf, l.sect); zig(buf, l.x); zig(buf, l.z);
               zig(buf, l.cover); zig(buf, l.risk); Factor.LIST.encode(buf, l.riskWhy); },
            buf -> new SpyLine(ID.decode(buf), zag(buf), zag(buf), zag(buf), zag(buf),
                  Factor.LIST.decode(buf)));
      public SpyLine { riskWhy = List.copyOf(riskWhy); }
   }

   /** A keyed contribution to a figure. */
   public record Factor(String key, int value) {
      /**
       * A factor is a short key bounded by WORD, followed by a zigzag value. For example, a value
       * of -3 goes on the wire as 5.
       */
      static final StreamCodec<ByteBuf, Factor> CODEC = StreamCodec.of(
            (buf, f) -> { WORD.encode(buf, f.key); zig(buf, f.value); },
            buf -> new Factor(WORD.decode(buf), zag(buf)));
      /**
       * A shared codec for every factor list in this file, bounded to 24 entries. Both the spy and
       * the unit and faction breakdowns go through it.
       */
      static final StreamCodec<ByteBuf, List<Factor>> LIST = CODEC.apply(ByteBufCodecs.list(24));

      /**
       * Converts WarSim factors one by one, keeping their order, into this wire form. No length is
       * checked here, so a list longer than 24 is accepted now and only fails when the payload is
       * encoded.
       */
      public static List<Factor> of(List<com.syrobex.murimcraft.war.WarSim.Factor> factors) {
         List<Factor> out = new ArrayList<>(factors.size());
         for (com.syrobex.murimcraft.war.WarSim.Factor f : factors) {
            out.add(new Factor(f.key(), f.value()));
         }
         return out;
      }
   }

   /**
    * Simulation detail of a unit. {@link #UNKNOWN} marks a figure that is not known; the
    * type and loss lists are indexed by {@link UnitType} ordinal.
    */
   public record UnitSim(List<Integer> types, List<Integer> lost, int quality, int fatigue,
                         int power, boolean routed, boolean cut, String terrain, String doctrine,
                         int establishment, int raised, int deserted, int momentum,
                         String leader, String rank, String trait,
                         int leaderRealm, boolean leaderAlive,
                         int vacancy, int fallen, String lastFallen,
                         int lastLost, int lastKilled, int contact,
                         List<Factor> morale, List<Factor> supply, List<Factor> powerWhy,
                         List<Factor> fatigueWhy, List<Factor> exhaustion) {

      /**
       * The placeholder used when a unit line has no simulation detail. Most numbers are UNKNOWN,
       * but momentum is 0, and leaderAlive, routed and cut are false, so readers cannot tell these
       * fields were unseen from their values alone.
       */
      public static final UnitSim NONE = new UnitSim(List.of(), List.of(), UNKNOWN, UNKNOWN,
            UNKNOWN, false, false, "", "", UNKNOWN, UNKNOWN,
            UNKNOWN, 0, "", "", "", UNKNOWN, false, UNKNOWN, UNKNOWN, "",
            UNKNOWN, UNKNOWN, UNKNOWN,
            List.of(), List.of(), List.of(), List.of(), List.of());

      /**
       * These copies make the seven lists immutable and reject nulls, the same way the outer
       * payload does.
       */
      public UnitSim {
         types = List.copyOf(types);
         lost = List.copyOf(lost);
         morale = List.copyOf(morale); supply = List.copyOf(supply);
         powerWhy = List.copyOf(powerWhy); fatigueWhy = List.copyOf(fatigueWhy);
         exhaustion = List.copyOf(exhaustion);
      }

      /** Only the seen per-type totals; everything else unknown. */
      public static UnitSim seen(int[] totals) {
         // Copies the given totals in array order, so position i holds the total for the UnitType
         // with ordinal i. The lost list is empty, so lost(type) returns UNKNOWN for every type.
         List<Integer> types = new ArrayList<>();
         for (int n : totals) {
            types.add(n);
         }
         return new UnitSim(types, List.of(), UNKNOWN, UNKNOWN, UNKNOWN, false, false,
               "", "", UNKNOWN, UNKNOWN,
               UNKNOWN, 0, "", "", "", UNKNOWN, false,
               UNKNOWN, UNKNOWN, "", UNKNOWN, UNKNOWN,
               UNKNOWN, List.of(), List.of(), List.of(), List.of(), List.of());
      }

      /**
       * Falls back to UNKNOWN when the list is shorter than the type's ordinal requires. For
       * example, with types [5, 0, 2], asking for ordinal 3 gives -1, and asking for ordinal 2
       * gives 2. The lost method below uses the same rule on the loss list.
       */
      public int type(UnitType type) {
         return type.ordinal() < types.size() ? types.get(type.ordinal()) : UNKNOWN;
      }

      public int lost(UnitType type) {
         return type.ordinal() < lost.size() ? lost.get(type.ordinal()) : UNKNOWN;
      }

      /** Per-type counts, at most one per unit type. */
      private static final StreamCodec<ByteBuf, List<Integer>> INTS =
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(UnitType.COUNT));
      /**
       * The counts in INTS use an unsigned VAR_INT and allow at most UnitType.COUNT entries. Every
       * other number in UnitSim goes through zig.
       */
      static final StreamCodec<ByteBuf, UnitSim> CODEC = StreamCodec.of(UnitSim::write, UnitSim::read);

      private static void write(ByteBuf buf, UnitSim u) {
         INTS.encode(buf, u.types); INTS.encode(buf, u.lost);
         // The small arrays only serve to loop over several fields at once. The order of their
         // elements is part of the wire format and must match the sequence of zag calls in read.
         for (int v : new int[]{u.quality, u.fatigue, u.power}) zig(buf, v);
         buf.writeBoolean(u.routed); buf.writeBoolean(u.cut);
         WORD.encode(buf, u.terrain); WORD.encode(buf, u.doctrine);
         for (int v : new int[]{u.establishment, u.raised, u.deserted, u.momentum}) zig(buf, v);
         // The leader name and the last fallen name use the 256-character TEXT bound. Rank, trait,
         // terrain and doctrine use the 96-character WORD bound.
         TEXT.encode(buf, u.leader); WORD.encode(buf, u.rank); WORD.encode(buf, u.trait);
         zig(buf, u.leaderRealm); buf.writeBoolean(u.leaderAlive);
         for (int v : new int[]{u.vacancy, u.fallen}) zig(buf, v);
         TEXT.encode(buf, u.lastFallen);
         for (int v : new int[]{u.lastLost, u.lastKilled, u.contact}) zig(buf, v);
         // The five factor breakdowns come last, in the order morale, supply, powerWhy,
         // fatigueWhy, exhaustion.
         Factor.LIST.encode(buf, u.morale); Factor.LIST.encode(buf, u.supply);
         Factor.LIST.encode(buf, u.powerWhy); Factor.LIST.encode(buf, u.fatigueWhy);
         Factor.LIST.encode(buf, u.exhaustion);
      }

      /**
       * Fields are read into locals in write's order. The five factor lists are decoded inline as
       * the final constructor arguments, which Java evaluates left to right. That keeps them in
       * the morale through exhaustion order.
       */
      private static UnitSim read(ByteBuf buf) {
         List<Integer> types = INTS.decode(buf); List<Integer> lost = INTS.decode(buf);
         int quality = zag(buf); int fatigue = zag(buf); int power = zag(buf);
         boolean routed = buf.readBoolean(); boolean cut = buf.readBoolean();
         String terrain = WORD.decode(buf); String doctrine = WORD.decode(buf);
         int est = zag(buf); int raised = zag(buf); int deserted = zag(buf);
         int momentum = zag(buf); String leader = TEXT.decode(buf); String rank = WORD.decode(buf);
         String trait = WORD.decode(buf); int realm = zag(buf); boolean alive = buf.readBoolean();
         int vacancy = zag(buf); int fallen = zag(buf); String lastFallen = TEXT.decode(buf);
         int lastLost = zag(buf); int lastKilled = zag(buf); int contact = zag(buf);
         return new UnitSim(types, lost, quality, fatigue, power, routed, cut, terrain, doctrine,
               est, raised, deserted, momentum, leader, rank, trait, realm, alive,
               vacancy, fallen, lastFallen, lastLost, lastKilled, contact, Factor.LIST.decode(buf),
               Factor.LIST.decode(buf), Factor.LIST.decode(buf), Factor.LIST.decode(buf),
               Factor.LIST.decode(buf));
      }
   }

   /** A faction's ledger: treasury and food, their flows with reasons, and hours left. */
   public record FactionLine(String sect, boolean known, String doctrine,
                             long treasury, long food, int income, int upkeep,
                             int foodIn, int foodOut, boolean bankrupt, boolean starving,
                             int hoursLeft, int foodHoursLeft, List<Factor> incomeWhy,
                             List<Factor> upkeepWhy, List<Factor> foodInWhy,
                             List<Factor> foodOutWhy) {
      /**
       * Treasury and food are longs, written as zigzag VAR_LONGs through zz. They are read back
       * with lz, which undoes both steps. The four flow ints and the two hour counts use zig.
       */
      static final StreamCodec<ByteBuf, FactionLine> CODEC = StreamCodec.of(
            (buf, f) -> { ID.encode(buf, f.sect); buf.writeBoolean(f.known); WORD.encode(buf, f.doctrine);
               ByteBufCodecs.VAR_LONG.encode(buf, zz(f.treasury));
               ByteBufCodecs.VAR_LONG.encode(buf, zz(f.food));
               for (int v : new int[]{f.income, f.upkeep, f.foodIn, f.foodOut}) zig(buf, v);
               buf.writeBoolean(f.bankrupt); buf.writeBoolean(f.starving);
               zig(buf, f.hoursLeft); zig(buf, f.foodHoursLeft);
               Factor.LIST.encode(buf, f.incomeWhy); Factor.LIST.encode(buf, f.upkeepWhy);
               Factor.LIST.encode(buf, f.foodInWhy); Factor.LIST.encode(buf, f.foodOutWhy); },
            buf -> new FactionLine(ID.decode(buf), buf.readBoolean(), WORD.decode(buf),
                  lz(buf), lz(buf),
                  zag(buf), zag(buf), zag(buf), zag(buf), buf.readBoolean(),
                  buf.readBoolean(), zag(buf), zag(buf), Factor.LIST.decode(buf),
                  Factor.LIST.decode(buf), Factor.LIST.decode(buf), Factor.LIST.decode(buf)));
      /**
       * The four factor breakdowns are copied into immutable lists, so a decoded or built line
       * cannot be changed afterwards.
       */
      public FactionLine {
         incomeWhy = List.copyOf(incomeWhy); upkeepWhy = List.copyOf(upkeepWhy);
         foodInWhy = List.copyOf(foodInWhy); foodOutWhy = List.copyOf(foodOutWhy);
      }
   }

   /** A caravan: its kind, owner, cargo, route progress and position. */
   public record CaravanLine(String kind, String faction,
                             boolean known, int cargo, int leg, int legs, boolean nether,
                             int x, int z, boolean embodied, boolean alerted) {
      /**
       * The kind uses WORD and the owning faction uses ID. Cargo, leg and legs go through zig
       * together, and the nether flag sits between legs and the coordinates.
       */
      static final StreamCodec<ByteBuf, CaravanLine> CODEC = StreamCodec.of(
            (buf, c) -> { WORD.encode(buf, c.kind); ID.encode(buf, c.faction); buf.writeBoolean(c.known);
               for (int v : new int[]{c.cargo, c.leg, c.legs}) zig(buf, v);
               buf.writeBoolean(c.nether); zig(buf, c.x); zig(buf, c.z);
               buf.writeBoolean(c.embodied); buf.writeBoolean(c.alerted); },
            buf -> new CaravanLine(WORD.decode(buf), ID.decode(buf), buf.readBoolean(),
                  zag(buf), zag(buf), zag(buf), buf.readBoolean(),
                  zag(buf), zag(buf), buf.readBoolean(), buf.readBoolean()));
   }

   /** A unit on the war map with its strength, order and simulation detail. */
   public record UnitLine(int index, String warId, String sect, boolean commander, boolean known,
                          int troops, int pool, int living, int morale,
                          int supply, int x, int z, String order, int targetX, int targetZ,
                          int eta, int casualties, int kills, boolean present, UnitSim sim) {

      /** A unit line without simulation detail. */
      public UnitLine(int index, String warId, String sect, boolean commander, boolean known,
                      int troops, int pool, int living, int morale, int supply,
                      int x, int z, String order, int targetX, int targetZ, int eta,
                      int casualties, int kills, boolean present) {
         // Fills the simulation detail with the shared UnitSim.NONE, so sim is never null when
         // this constructor is used. The NONE line still costs its full encoded size on the wire.
         this(index, warId, sect, commander, known, troops, pool, living, morale, supply,
               x, z, order, targetX, targetZ, eta, casualties,
               kills, present, UnitSim.NONE);
      }

      /**
       * The nested UnitSim is written inside each unit line. A list of 64 units therefore also
       * carries up to 64 full simulation records.
       */
      static final StreamCodec<ByteBuf, UnitLine> CODEC = StreamCodec.of(UnitLine::write, UnitLine::read);

      /**
       * The index is an unsigned VAR_INT. The seven strength and position figures, and later the
       * five target, eta and tally figures, go through zig. The order string sits between the two
       * groups.
       */
      private static void write(ByteBuf buf, UnitLine u) {
         ByteBufCodecs.VAR_INT.encode(buf, u.index);
         ID.encode(buf, u.warId); ID.encode(buf, u.sect);
         buf.writeBoolean(u.commander); buf.writeBoolean(u.known);
         for (int v : new int[]{u.troops, u.pool, u.living, u.morale, u.supply, u.x, u.z}) zig(buf, v);
         WORD.encode(buf, u.order);
         for (int v : new int[]{u.targetX, u.targetZ, u.eta, u.casualties, u.kills}) zig(buf, v);
         buf.writeBoolean(u.present); UnitSim.CODEC.encode(buf, u.sim);
      }

      /**
       * Reads in write's order. The nested UnitSim is decoded last, as the final constructor
       * argument, after the present flag.
       */
      private static UnitLine read(ByteBuf buf) {
         int index = ByteBufCodecs.VAR_INT.decode(buf);
         String war = ID.decode(buf); String sect = ID.decode(buf);
         boolean commander = buf.readBoolean(); boolean known = buf.readBoolean();
         int troops = zag(buf); int pool = zag(buf); int living = zag(buf);
         int morale = zag(buf); int supply = zag(buf); int x = zag(buf); int z = zag(buf);
         String order = WORD.decode(buf); int tx = zag(buf); int tz = zag(buf);
         int eta = zag(buf); int casualties = zag(buf); int kills = zag(buf);
         boolean present = buf.readBoolean();
         return new UnitLine(index, war, sect, commander, known, troops,
               pool, living, morale, supply, x, z, order, tx, tz, eta,
               casualties, kills, present, UnitSim.CODEC.decode(buf));
      }
   }

   /** One named part of a war score, with its value and cap. */
   public record Part(String name, long value, long cap) {
      /**
       * Value and cap are written as zz then VAR_LONG. On reading, uz is applied to the raw
       * VAR_LONG, which is the same thing lz does.
       */
      static final StreamCodec<ByteBuf, Part> CODEC = StreamCodec.of(
            (buf, p) -> { WORD.encode(buf, p.name); ByteBufCodecs.VAR_LONG.encode(buf, zz(p.value));
               ByteBufCodecs.VAR_LONG.encode(buf, zz(p.cap)); },
            buf -> new Part(WORD.decode(buf), uz(ByteBufCodecs.VAR_LONG.decode(buf)),
                  uz(ByteBufCodecs.VAR_LONG.decode(buf))));
   }

   /** A peace term: its kind, its cost, and what blocks it. */
   public record Term(String kind, long cost, String blocker) {
      /**
       * The blocker string uses WORD, so a blocker longer than 96 characters cannot be encoded.
       */
      static final StreamCodec<ByteBuf, Term> CODEC = StreamCodec.of(
            (buf, t) -> { WORD.encode(buf, t.kind); ByteBufCodecs.VAR_LONG.encode(buf, zz(t.cost));
               WORD.encode(buf, t.blocker); },
            buf -> new Term(WORD.decode(buf), uz(ByteBufCodecs.VAR_LONG.decode(buf)), WORD.decode(buf)));
   }

   /**
    * The full detail of one war: its id and the two sides, its type strings, score and score
    * parts, exhaustion figures and limits, goal and power figures, the destruction verdict, truce
    * figures, peace terms and the enlisted counts per side. The parts and terms lists are copied
    * into immutable lists.
    */
   public record WarDetail(String id, String attacker, String defender, String size, String casus,
                           String end, String peaceNote, long score, long scoreMax,
                           int elapsed, boolean goalHeld, List<Part> parts,
                           long attackerExhaustion, long defenderExhaustion, int exhaustionCap,
                           int exhaustionAfter, int exhaustionPerHour,
                           int minHours, int maxHours,
                           int goalSites, String minRank, boolean destructionAllowed,
                           long goalPerHour,
                           long goalCap, long attackerPower, long defenderPower,
                           String destruction, int truceLeft,
                           long whitePeace, long exhaustionWeightMilli,
                           long acceptanceMargin, int truceHours, List<Term> terms,
                           int attackerEnlisted, int defenderEnlisted) {
      /**
       * Copies parts and terms, which also rejects null lists or elements.
       */
      public WarDetail { parts = List.copyOf(parts); terms = List.copyOf(terms); }
      static final StreamCodec<ByteBuf, WarDetail> CODEC = StreamCodec.of(WarDetail::write, WarDetail::read);

      /**
       * Long figures go through zz and VAR_LONG, int figures through zig. The parts and terms
       * lists are each bounded to 8 entries.
       */
      private static void write(ByteBuf buf, WarDetail w) {
         ID.encode(buf, w.id); ID.encode(buf, w.attacker); ID.encode(buf, w.defender);
         WORD.encode(buf, w.size); WORD.encode(buf, w.casus); WORD.encode(buf, w.end);
         TEXT.encode(buf, w.peaceNote);
         for (long v : new long[]{w.score, w.scoreMax}) ByteBufCodecs.VAR_LONG.encode(buf, zz(v));
         zig(buf, w.elapsed); buf.writeBoolean(w.goalHeld);
         Part.CODEC.apply(ByteBufCodecs.list(8)).encode(buf, w.parts);
         for (long v : new long[]{w.attackerExhaustion, w.defenderExhaustion})
            ByteBufCodecs.VAR_LONG.encode(buf, zz(v));
         // These six ints are written in one run. read takes them back into cap, after, perHour,
         // minH, maxH and sites, in that order.
         for (int v : new int[]{w.exhaustionCap, w.exhaustionAfter, w.exhaustionPerHour,
               w.minHours, w.maxHours, w.goalSites}) zig(buf, v);
         WORD.encode(buf, w.minRank); buf.writeBoolean(w.destructionAllowed);
         for (long v : new long[]{w.goalPerHour, w.goalCap, w.attackerPower, w.defenderPower})
            ByteBufCodecs.VAR_LONG.encode(buf, zz(v));
         TEXT.encode(buf, w.destruction); zig(buf, w.truceLeft);
         // The three peace-acceptance longs are followed by truceHours. read decodes them as
         // white, weight and margin, in that order.
         for (long v : new long[]{w.whitePeace, w.exhaustionWeightMilli, w.acceptanceMargin})
            ByteBufCodecs.VAR_LONG.encode(buf, zz(v));
         zig(buf, w.truceHours);
         Term.CODEC.apply(ByteBufCodecs.list(8)).encode(buf, w.terms);
         zig(buf, w.attackerEnlisted); zig(buf, w.defenderEnlisted);
      }

      /**
       * Decodes in write's order into locals, then builds the record. The destruction text is read
       * into a local called verdict and passed into the destruction component.
       */
      private static WarDetail read(ByteBuf buf) {
         String id = ID.decode(buf); String attacker = ID.decode(buf); String defender = ID.decode(buf);
         String size = WORD.decode(buf); String casus = WORD.decode(buf); String end = WORD.decode(buf);
         String note = TEXT.decode(buf); long score = lz(buf); long scoreMax = lz(buf);
         int elapsed = zag(buf); boolean held = buf.readBoolean();
         List<Part> parts = Part.CODEC.apply(ByteBufCodecs.list(8)).decode(buf);
         long ax = lz(buf); long dx = lz(buf);
         int cap = zag(buf); int after = zag(buf); int perHour = zag(buf);
         int minH = zag(buf); int maxH = zag(buf); int sites = zag(buf);
         String rank = WORD.decode(buf); boolean destroy = buf.readBoolean();
         long goalHour = lz(buf); long goalCap = lz(buf); long ap = lz(buf); long dp = lz(buf);
         String verdict = TEXT.decode(buf); int truce = zag(buf);
         long white = lz(buf); long weight = lz(buf); long margin = lz(buf); int truceHours = zag(buf);
         List<Term> terms = Term.CODEC.apply(ByteBufCodecs.list(8)).decode(buf);
         int ae = zag(buf); int de = zag(buf);
         return new WarDetail(id, attacker, defender, size, casus, end, note, score, scoreMax, elapsed,
               held, parts, ax, dx, cap, after, perHour,
               minH, maxH, sites, rank, destroy, goalHour, goalCap, ap, dp, verdict, truce, white,
               weight, margin, truceHours, terms, ae, de);
      }
   }

   /**
    * A player as listed to the viewer: name, sect, rank, ladder, online and enlisted flags, and a
    * kill and death tally. The name uses the 96-character WORD bound.
    */
   public record PlayerLine(String name, String sect, String rank, String ladder,
                            boolean online, boolean enlisted, int kills, int deaths) {
      /**
       * The tallies are written last as zigzag ints, after the two flags.
       */
      static final StreamCodec<ByteBuf, PlayerLine> CODEC = StreamCodec.of(
            (buf, p) -> { WORD.encode(buf, p.name); ID.encode(buf, p.sect); WORD.encode(buf, p.rank);
               WORD.encode(buf, p.ladder); buf.writeBoolean(p.online); buf.writeBoolean(p.enlisted);
               zig(buf, p.kills); zig(buf, p.deaths); },
            buf -> new PlayerLine(WORD.decode(buf), ID.decode(buf), WORD.decode(buf),
                  WORD.decode(buf), buf.readBoolean(), buf.readBoolean(),
                  zag(buf), zag(buf)));
   }

   /** One war log entry; {@code kind} classifies the row. */
   public record LogLine(long minute, int warMinute, String kind, String warId,
                         String actor, String enemy, String detail, long milli,
                         int x, int z, int a, int b) {
      /**
       * The absolute minute and milli use zz with VAR_LONG. The war-relative minute, the
       * coordinates and the two generic numbers a and b use zig. The detail text can hold up to
       * 256 characters.
       */
      static final StreamCodec<ByteBuf, LogLine> CODEC = StreamCodec.of(
            (buf, l) -> { ByteBufCodecs.VAR_LONG.encode(buf, zz(l.minute));
               zig(buf, l.warMinute); WORD.encode(buf, l.kind); ID.encode(buf, l.warId);
               ID.encode(buf, l.actor); ID.encode(buf, l.enemy); TEXT.encode(buf, l.detail);
               ByteBufCodecs.VAR_LONG.encode(buf, zz(l.milli));
               for (int v : new int[]{l.x, l.z, l.a, l.b}) zig(buf, v); },
            buf -> new LogLine(lz(buf), zag(buf), WORD.decode(buf), ID.decode(buf),
                  ID.decode(buf), ID.decode(buf), TEXT.decode(buf), lz(buf),
                  zag(buf), zag(buf), zag(buf), zag(buf)));
   }

   /**
    * One map cell at x, z, with a label, an owner sect, and contested and front flags. A payload
    * carries at most 1024 of these.
    */
   public record CellLine(int x, int z, String label, String owner, boolean contested, boolean front) {
      /**
       * The coordinates come first as zigzag ints. The two flags come last, contested before
       * front.
       */
      static final StreamCodec<ByteBuf, CellLine> CODEC = StreamCodec.of(
            (buf, c) -> { zig(buf, c.x); zig(buf, c.z); WORD.encode(buf, c.label); ID.encode(buf, c.owner);
               buf.writeBoolean(c.contested); buf.writeBoolean(c.front); },
            buf -> new CellLine(zag(buf), zag(buf), WORD.decode(buf), ID.decode(buf),
                  buf.readBoolean(), buf.readBoolean()));
   }

   /** A truce between two sects and the minutes it has left. */
   public record TruceLine(String a, String b, int minutes) {
      /**
       * The two sects are written as ids, in a then b order, and the remaining minutes as a zigzag
       * int.
       */
      static final StreamCodec<ByteBuf, TruceLine> CODEC = StreamCodec.of(
            (buf, t) -> { ID.encode(buf, t.a); ID.encode(buf, t.b); zig(buf, t.minutes); },
            buf -> new TruceLine(ID.decode(buf), ID.decode(buf), zag(buf)));
   }

   // Zigzag-encoded varints, so small negative numbers stay short on the wire.
   private static void zig(ByteBuf buf, int v) { ByteBufCodecs.VAR_INT.encode(buf, (v << 1) ^ (v >> 31)); }
   /**
    * Reverses zig: shift right without sign, then flip all bits when the low bit was set. For
    * example, 3 becomes 1 ^ -1 = -2, and 4 becomes 2.
    */
   private static int zag(ByteBuf buf) { int n = ByteBufCodecs.VAR_INT.decode(buf); return (n >>> 1) ^ -(n & 1); }
   /**
    * The long form of zig: the arithmetic shift by 63 gives all ones for a negative value. For
    * example, -1 becomes 1, and 5 becomes 10.
    */
   private static long zz(long v) { return (v << 1) ^ (v >> 63); }
   /**
    * Reverses zz. The mask uses 1L so that the negation happens in long width.
    */
   private static long uz(long n) { return (n >>> 1) ^ -(n & 1L); }
   /**
    * Reads a VAR_LONG and undoes the zigzag. Every field written as zz followed by VAR_LONG must
    * be read back through this.
    */
   private static long lz(ByteBuf buf) { return uz(ByteBufCodecs.VAR_LONG.decode(buf)); }

   /**
    * Returns the fixed TYPE, which is what links this payload to the codec registered for it.
    */
   @Override
   public Type<WarIntelSync> type() {
      return TYPE;
   }
}
