// Stand-in for the Bukkit API of a 1.20.6 server: a trading window's offers.
package org.bukkit.inventory;

import java.util.List;

public interface Merchant {

    List<MerchantRecipe> getRecipes();

    void setRecipes(List<MerchantRecipe> recipes);
}
