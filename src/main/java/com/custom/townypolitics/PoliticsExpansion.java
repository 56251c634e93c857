/*
 * Exposes the plugin's political state to PlaceholderAPI under the "townypolitics" identifier, so
 * that text such as %townypolitics_stability% is filled from the manager objects passed in at
 * construction. onRequest first resolves the requesting player's Towny resident, town and nation,
 * any of which may be null. It then checks the params in a fixed order: global congress keys, then
 * the prefixed groups (propaganda_, scandal_, holiday_, exile_, zoning_), then the Discord flag,
 * and last the keys that need a resident. Returning null for an unrecognised key leaves
 * PlaceholderAPI's placeholder text unreplaced, while the other fallbacks return text such as
 * "None" or "N/A".
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;
import com.palmergames.bukkit.towny.object.Town;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

public class PoliticsExpansion extends PlaceholderExpansion {

    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private final StabilityManager stabilityManager;
    private final CongressManager congressManager;
    private final PropagandaManager propagandaManager;
    private final ScandalManager scandalManager;
    private final ZoningManager zoningManager;
    private final ExileManager exileManager;
    private final HolidayManager holidayManager;
    private final DiscordBridge discordBridge;

    public PoliticsExpansion(TownyPolitics plugin,
                             DataManager dataManager,
                             StabilityManager stabilityManager,
                             CongressManager congressManager,
                             PropagandaManager propagandaManager,
                             ScandalManager scandalManager,
                             ZoningManager zoningManager,
                             ExileManager exileManager,
                             HolidayManager holidayManager,
                             DiscordBridge discordBridge) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.stabilityManager = stabilityManager;
        this.congressManager = congressManager;
        this.propagandaManager = propagandaManager;
        this.scandalManager = scandalManager;
        this.zoningManager = zoningManager;
        this.exileManager = exileManager;
        this.holidayManager = holidayManager;
        this.discordBridge = discordBridge;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "townypolitics";
    }

    @Override
    public @NotNull String getAuthor() {
        return String.join(", ", plugin.getPluginMeta().getAuthors());
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        Resident res = null;
        Town town = null;
        Nation nation = null;

        // A null player or an unregistered resident leaves all three lookups null, and each group
        // below chooses its own fallback for that case.
        if (player != null) {
            res = TownyAPI.getInstance().getResident(player.getUniqueId());
            if (res != null) {
                town = res.getTownOrNull();
                nation = res.getNationOrNull();
            }
        }

        // Global Congress Placeholders
        if (params.equalsIgnoreCase("congress_resolution")) {
            CongressManager.ResolutionEffect active = congressManager.getActiveResolution();
            return active != null && active != CongressManager.ResolutionEffect.NONE ? active.getDisplayName() : "None";
        }
        if (params.equalsIgnoreCase("congress_proposed")) {
            CongressManager.ResolutionEffect prop = congressManager.getProposedResolution();
            return prop != null && prop != CongressManager.ResolutionEffect.NONE ? prop.getDisplayName() : "None";
        }

        // Propaganda Placeholders
        if (params.startsWith("propaganda_")) {
            if (nation == null) return "None";
            String sub = params.substring("propaganda_".length());
            return switch (sub.toLowerCase()) {
                case "active_count" -> String.valueOf(propagandaManager.countActiveCampaigns(nation));
                // The net impact has one decimal place, so a nation targeted by one
                // REDUCE_STABILITY and one INTERFERE_ELECTION campaign reads "-15.0".
                case "stability_impact" -> String.format("%.1f", propagandaManager.getStabilityImpact(nation.getUUID().toString()));
                case "election_interfered" -> String.valueOf(propagandaManager.isElectionInterfered(nation.getUUID().toString()));
                default -> null;
            };
        }

        // Scandal Placeholders
        if (params.startsWith("scandal_")) {
            if (nation == null) return "None";
            String sub = params.substring("scandal_".length());
            return switch (sub.toLowerCase()) {
                // This reads 1 whenever the scandal stability impact is non-zero and 0 otherwise.
                case "active_count" -> String.valueOf(scandalManager.getStabilityImpact(nation.getUUID().toString()) != 0 ? 1 : 0);
                case "stability_impact" -> String.format("%.1f", scandalManager.getStabilityImpact(nation.getUUID().toString()));
                default -> null;
            };
        }

        // Holiday Placeholders
        if (params.startsWith("holiday_")) {
            if (nation == null) return "None";
            String sub = params.substring("holiday_".length());
            return switch (sub.toLowerCase()) {
                // A running holiday's status text names its type.
                case "active" -> holidayManager.holidayStatus(nation).contains("Type: ") ? "Yes" : "No";
                case "type" -> {
                    String hStatus = holidayManager.holidayStatus(nation);
                    if (hStatus.contains("Type: ")) {
                        int idx = hStatus.indexOf("Type: ");
                        if (idx >= 0) {
                            // The offset 6 is the length of "Type: ", so the value is the text
                            // after that label up to the end of its line, trimmed.
                            yield hStatus.substring(idx + 6, hStatus.indexOf('\n', idx)).trim();
                        }
                    }
                    yield "None";
                }
                case "stability_boost" -> String.format("%.1f", holidayManager.getStabilityBoost(nation.getUUID().toString()));
                // The reduction is a fraction scaled to a whole percent, so 0.25 becomes "25%".
                case "upkeep_reduction" -> String.format("%.0f%%", holidayManager.getUpkeepReduction(nation.getUUID().toString()) * 100);
                case "count_this_term" -> {
                    String list = holidayManager.listHolidays(nation);
                    // One line of the listing is subtracted before counting, so a listing of three
                    // lines gives 2.
                    yield String.valueOf(list.split("\n").length - 1);
                }
                default -> null;
            };
        }

        // Exile Placeholders
        if (params.startsWith("exile_")) {
            // Exile status is keyed by the player's own UUID, so it needs only a player and works
            // even when Towny has no resident for them.
            if (player == null) return "N/A";
            String sub = params.substring("exile_".length());
            return switch (sub.toLowerCase()) {
                case "is_exiled" -> String.valueOf(exileManager.isExiled(player.getUniqueId().toString()));
                case "can_defect" -> String.valueOf(exileManager.canDefect(player.getUniqueId().toString()));
                default -> null;
            };
        }

        // Zoning Placeholders
        if (params.startsWith("zoning_")) {
            if (town == null) return "None";
            String sub = params.substring("zoning_".length());
            if (sub.startsWith("has_")) {
                // The zone name is uppercased with the root locale, so zoning_has_residential
                // queries "RESIDENTIAL".
                String zone = sub.substring("has_".length()).toUpperCase(Locale.ROOT);
                return String.valueOf(zoningManager.hasZoningLaw(town.getUUID().toString(), zone));
            }
            if (sub.startsWith("get_")) {
                String rest = sub.substring("get_".length());
                // With a limit of 2, only the first underscore splits the zone from the setting,
                // so zoning_get_commercial_max_height asks for zone "COMMERCIAL" and setting
                // "MAX_HEIGHT".
                String[] parts = rest.split("_", 2);
                if (parts.length == 2) {
                    return zoningManager.getZoningValue(town.getUUID().toString(), parts[0].toUpperCase(Locale.ROOT), parts[1].toUpperCase(Locale.ROOT));
                }
            }
            // A zoning key without has_ or get_, or a get_ key with no underscore after the zone,
            // returns null.
            return null;
        }

        // Discord Bridge Placeholders
        if (params.equalsIgnoreCase("discord_bridge_enabled")) {
            // A null bridge reads "false" instead of failing.
            return String.valueOf(discordBridge != null && discordBridge.isEnabled());
        }

        // Every key below needs a resident, so without one the placeholder becomes an empty string
        // rather than staying unreplaced.
        if (player == null || res == null) {
            return ""; // Some placeholders require a player
        }

        switch (params.toLowerCase()) {
            case "ideology":
                return nation != null ? dataManager.getIdeology(nation.getUUID()).getDisplayName() : "None";
            case "sub_ideology":
                return nation != null ? dataManager.getSubIdeology(nation.getUUID()).getDisplayName() : "None";
            case "wing":
                return nation != null ? dataManager.getIdeology(nation.getUUID()).getWing().getDisplayName() : "None";
            case "stability":
                // Stability gets one decimal place and a percent sign, so 72.345 reads "72.3%".
                return nation != null ? String.format("%.1f%%", stabilityManager.getNationStability(nation)) : "N/A";
            case "deposit_tax":
                // The tax value is printed as it stands with a percent sign and is not multiplied
                // by 100, unlike upkeep_reduction.
                return nation != null ? String.format("%.0f%%", stabilityManager.getEffectiveDepositTax(nation)) : "0%";
            case "province":
                // A province is reported only when the resident has both a town and a nation; a
                // town with no stored province reads "Unassigned".
                if (nation != null && town != null) {
                    String p = dataManager.getTownProvince(nation.getUUID(), town.getUUID());
                    return p != null ? p : "Unassigned";
                }
                return "None";
            case "laws":
                if (nation == null) return "None";
                List<String> laws = dataManager.getActiveLawNames(nation.getUUID());
                return laws.isEmpty() ? "None" : String.join(", ", laws);
            case "overlord":
                // A missing nation, no recorded overlord, or an overlord UUID that Towny cannot
                // resolve all read "Independent".
                if (nation == null) return "Independent";
                UUID ovId = dataManager.getOverlord(nation.getUUID());
                Nation ov = ovId != null ? TownyAPI.getInstance().getNation(ovId) : null;
                return ov != null ? ov.getName() : "Independent";
            default:
                return null;
        }
    }
}
