/*
 * Stateless helpers that read or change a player's recipe knowledge through the QiData it is
 * given, working either across a whole recipe-book category or across everything known. Unlocking
 * and the per-category queries walk the category's id list and ask QiData about each id. The
 * global count and the sorted listing read the known-recipe map directly, counting only entries
 * whose value is true. formatRecipeId is a separate string helper that turns an underscore id into
 * spaced, capitalised words.
 */
package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.item.RecipeBookItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Utilities for learning recipes in bulk from a {@link RecipeBookItem.RecipeCategory}.
 * All mutation happens through {@link QiData}.
 */
public final class RecipeKnowledgeManager {

    private RecipeKnowledgeManager() {}

    /**
     * categorySize counts every id in the category, including ones already known; if learnRecipe
     * returns true for 3 of 5 ids, newCount() is 3 and categorySize is 5.
     */
    public record UnlockResult(List<String> newlyUnlocked, int categorySize) {
        public int newCount() { return newlyUnlocked.size(); }
        public boolean unlockedAnything() { return !newlyUnlocked.isEmpty(); }
    }

    /**
     * Try to learn every recipe id in the given category. Returns which ones were
     * unlocked this time (skips ones already known).
     */
    public static UnlockResult unlockCategory(QiData data, RecipeBookItem.RecipeCategory category) {
        List<String> newly = new ArrayList<>();
        for (String id : category.recipeIds()) {
            // Only ids for which learnRecipe reports a change are collected, so calling this twice
            // on the same category gives an empty list the second time if nothing was forgotten in
            // between.
            if (data.learnRecipe(id)) newly.add(id);
        }
        return new UnlockResult(newly, category.recipeIds().size());
    }

    public static boolean knows(QiData data, String recipeId) {
        return data.knowsRecipe(recipeId);
    }

    public static int getKnownCount(QiData data) {
        int n = 0;
        // Map entries stored with false are skipped, so the count can be smaller than the map's
        // size.
        for (boolean b : data.getKnownRecipes().values()) if (b) n++;
        return n;
    }

    public static int getKnownCount(QiData data, RecipeBookItem.RecipeCategory category) {
        int n = 0;
        // Counts by walking the category's list, so an id listed twice in a category is counted
        // twice.
        for (String id : category.recipeIds()) if (data.knowsRecipe(id)) n++;
        return n;
    }

    public static List<String> getKnownRecipes(QiData data, RecipeBookItem.RecipeCategory category) {
        List<String> out = new ArrayList<>();
        for (String id : category.recipeIds()) if (data.knowsRecipe(id)) out.add(id);
        return out;
    }

    public static List<String> getUnknownRecipes(QiData data, RecipeBookItem.RecipeCategory category) {
        List<String> out = new ArrayList<>();
        for (String id : category.recipeIds()) if (!data.knowsRecipe(id)) out.add(id);
        return out;
    }

    /** Wipe the player's entire recipe memory. */
    public static void forgetAll(QiData data) {
        // Clears the map returned by getKnownRecipes, removing true and false entries alike.
        data.getKnownRecipes().clear();
    }

    /** Pretty-print: "iron_torso_polution" -> "Iron Torso Polution" */
    public static String formatRecipeId(String raw) {
        // Empty pieces from doubled or leading underscores are skipped, so "qi__gathering" becomes
        // "Qi Gathering"; only each word's first character is uppercased and the rest is kept as
        // is.
        String[] parts = raw.split("_");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) continue;
            if (!sb.isEmpty()) sb.append(' ');
            sb.append(Character.toUpperCase(p.charAt(0)));
            if (p.length() > 1) sb.append(p.substring(1));
        }
        // If no non-empty piece exists, as with "" or "___", the raw input is returned unchanged.
        return sb.isEmpty() ? raw : sb.toString();
    }

    /** Get all known recipe ids, sorted. */
    public static List<String> getAllKnownRecipeIds(QiData data) {
        // Keeps only entries whose value is true and sorts the ids lexicographically;
        // Stream.toList returns an unmodifiable list.
        return data.getKnownRecipes().entrySet().stream()
                .filter(Map.Entry::getValue)
                .map(Map.Entry::getKey)
                .sorted()
                .toList();
    }
}
