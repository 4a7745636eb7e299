// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.transfer.transaction;

/** A transaction that transfers take part in; the stand-in applies every transfer at once (null is accepted). */
public interface TransactionContext {
}
