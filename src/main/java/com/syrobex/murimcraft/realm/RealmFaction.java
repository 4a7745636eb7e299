package com.syrobex.murimcraft.realm;

/** One faction's rules, the source of its settlement sites and the vocabulary for naming its holdings. */
public record RealmFaction(String id, RealmRules rules, SettlementSource sites, HoldingNames.Vocabulary names) {}
