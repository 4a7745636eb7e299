package com.syrobex.murimcraft.village.network;

/** Decides how much a shipment carries. */
public final class ShipmentPolicy {
	private ShipmentPolicy() {
	}

	/**
	 * The stock above the reserve, limited to the demand left after the target stock
	 * and what is already promised, and to the capacity. Never negative.
	 */
	public static int quantity(int available, int reserve, int targetStock, int demand, int alreadyPromised, int capacity) {
		// Negative reserves, targets, promises and capacity count as zero; long arithmetic keeps
		// the subtractions from overflowing. With 50 available, reserve 10, demand 30, target 5,
		// promised 10 and capacity 64 it ships min(40, 15, 64) = 15.
		long surplus = Math.max(0L, (long) available - Math.max(0, reserve));
		long shortage = Math.max(0L, (long) demand - Math.max(0, targetStock) - Math.max(0, alreadyPromised));
		return (int) Math.min(Math.min(surplus, shortage), Math.max(0, capacity));
	}
}
