/*
 * Reads every YAML file in the "merchants" folder into a map of merchants. Each entry is keyed by
 * its lower-cased name and holds a display name and the trade recipes built from its "Trades"
 * list. load must run before search or getMap can return anything. It clears the map first, so a
 * reload drops merchants whose files are gone. Searcher.open builds a new Bukkit merchant from the
 * stored recipes on each call.
 */
package com.lorvelio.servernpc.merchant;

import com.lorvelio.servernpc.managers.AbstractFolderConfig;
import com.lorvelio.servernpc.utils.Console;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantRecipe;

/**
 * The merchants, one YAML file each in the "merchants" folder: a "Name" and its "Trades", each a
 * "Result" item, its "Ingredients" and its "Max Uses".
 */
public class MerchantConfig extends AbstractFolderConfig {

    /**
     * LinkedHashMap keeps the order in which the files were listed for getMap. Keys are
     * lower-cased names, so search ignores case.
     */
    private final Map<String, Searcher> merchants = new LinkedHashMap<>();

    public MerchantConfig() {
        super("merchants");
    }

    public void load() {
        merchants.clear();
        for (File file : getFiles()) {
            YamlConfiguration configuration = YamlConfiguration.loadConfiguration(file);
            // With no "Name" key, the file name without ".yml" is used; for example, armorer.yml
            // gives "armorer".
            String name = configuration.getString("Name", file.getName().replace(".yml", ""));
            List<MerchantRecipe> trades = new ArrayList<>();
            for (Object trade : configuration.getList("Trades", new ArrayList<>())) {
                Map<?, ?> map = (Map<?, ?>) trade;
                // A missing "Max Uses" falls back to 10 uses. Any numeric YAML value is accepted
                // through Number.intValue.
                Object maxUses = map.get("Max Uses");
                MerchantRecipe recipe = new MerchantRecipe((ItemStack) map.get("Result"), maxUses == null ? 10 : ((Number) maxUses).intValue());
                for (Object ingredient : (List<?>) map.get("Ingredients")) {
                    recipe.addIngredient((ItemStack) ingredient);
                }
                trades.add(recipe);
            }
            // A later file whose name differs only in case replaces the earlier entry under the
            // same key.
            merchants.put(name.toLowerCase(), new Searcher(name, trades));
        }
        Console.debug("Loaded " + merchants.size() + " merchant(s).");
    }

    public Collection<Searcher> getMap() {
        return merchants.values();
    }

    /**
     * The merchant of that name, whatever its case, or null.
     */
    public Searcher search(String name) {
        return merchants.get(name.toLowerCase());
    }

    @Getter
    @AllArgsConstructor
    public static class Searcher {

        private final String name;
        private final List<MerchantRecipe> trades;

        public void open(Player player) {
            Merchant merchant = Bukkit.createMerchant(name);
            merchant.setRecipes(trades);
            player.openMerchant(merchant, true);
        }
    }
}
