// Stand-in for SiegeWar's SiegeWarAPI: the siege on a town, if any.
package com.gmail.goosius.siegewar;

import com.gmail.goosius.siegewar.objects.Siege;
import com.palmergames.bukkit.towny.object.Town;

public final class SiegeWarAPI {
    private SiegeWarAPI() { }

    public static boolean hasSiege(Town town) { return getSiege(town) != null; }

    public static Siege getSiege(Town town) { return SiegeWar.getInstance().getSiege(town); }
}
