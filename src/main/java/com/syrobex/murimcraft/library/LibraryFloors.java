package com.syrobex.murimcraft.library;

import com.syrobex.murimcraft.data.TechniqueBook;

/**
 * Library floors by realm, the badge each floor asks for, and what its books
 * cost.
 */
public final class LibraryFloors {
  private LibraryFloors() {}

  /**
   * The four steps of the ladder, lowest first. Which one you HOLD is decided
   * by your realm; which one a shelf is KEPT behind is decided by its floor.
   */
  public enum Badge {
    IRON,
    BRONZE,
    JADE,
    /** The highest badge. Nobody is asked for more. */
    SEAL
  }

  /** Which floor a realm can read from. */
  public static int floor(int realm) {
    // Realms 1-2 read floor 1, 3-4 floor 2, 5-6 floor 3, and 7 or above floor 4. Zero and negative
    // realms fall to floor 1.
    if (realm <= 2) return 1;
    if (realm <= 4) return 2;
    if (realm <= 6) return 3;
    return 4;
  }

  /** The badge a floor asks for. */
  public static Badge asked(int floor) {
    return switch (floor) {
      case 1 -> Badge.IRON;
      case 2 -> Badge.BRONZE;
      case 3 -> Badge.JADE;
      // Any floor other than 1, 2 or 3, including 0 and negatives, asks for SEAL.
      default -> Badge.SEAL;
    };
  }

  /** The badge a realm holds. */
  public static Badge held(int realm) {
    // These thresholds match floor(), so a realm always holds exactly the badge its own floor asks
    // for.
    if (realm >= 7) return Badge.SEAL;
    if (realm >= 5) return Badge.JADE;
    if (realm >= 3) return Badge.BRONZE;
    return Badge.IRON;
  }

  /** Whether the held badge clears a shelf's door. */
  public static boolean admits(Badge held, int floor) {
    // Depends on the order of the Badge constants: reordering the enum changes who gets in.
    return held.ordinal() >= asked(floor).ordinal();
  }

  /**
   * The default price of a rung by floor. This is what a {@link TechniqueBook}
   * costs when it does not name its own {@linkplain TechniqueBook#merit() merit}.
   */
  public static int price(int floor) {
    return switch (floor) {
      case 1 -> 40;
      case 2 -> 120;
      case 3 -> 400;
      default -> 1200;
    };
  }

  /** The book's own merit price, or the default for its realm's floor. */
  public static int price(TechniqueBook book) {
    // orElse evaluates the default even when the book names its own merit. That costs nothing
    // here, because it is arithmetic only.
    return book.merit().orElse(price(floor(book.teachings().realm())));
  }
}
