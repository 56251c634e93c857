/*
 * Builds tab-completion suggestions for the plugin's commands. onTabComplete switches on the
 * lowercased registered command name, then picks candidates from how many arguments have been
 * typed and what the earlier words are. Candidates come from fixed word lists, Towny town and
 * nation names, online player names, and per-nation or per-town data held by the DataManager.
 * Whatever is gathered is then filtered case-insensitively against the word being typed. The
 * helpers at the bottom do the Towny and Bukkit lookups; the player-scoped ones return null when
 * the sender has no resident record, town or nation, and callers then skip those suggestions.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;
import com.palmergames.bukkit.towny.object.Town;
import com.palmergames.bukkit.towny.object.TownyObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Tab-completion handler for all TownyPolitics commands.
 */
public class PoliticsTabCompleter implements TabCompleter {
    /**
     * Source of the plugin's own names offered alongside Towny data: province names, sub-plot ids,
     * party names and backup file names.
     */
    private final DataManager dataManager;

    public PoliticsTabCompleter(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String alias, String[] args) {
        // The registered command name is used rather than the alias, so every alias of a command
        // gets the same suggestions.
        String cmd = command.getName().toLowerCase();
        // Branches only add to this list. Prefix filtering happens once after the switch, and a
        // command name matched by no case gives an empty list.
        List<String> suggestions = new ArrayList<>();

        switch (cmd) {
            case "townrules" -> {
                if (args.length == 1) suggestions.addAll(getTownNames());
            }
            case "nationrules" -> {
                if (args.length == 1) suggestions.addAll(getNationNames());
            }
            case "nationvote" -> {
                if (args.length == 1) suggestions.add("withdraw");
            }
            case "stability" -> {
                if (args.length == 1) suggestions.add("leaderboard");
            }
            case "electionterm" -> {
                if (args.length == 1) suggestions.addAll(List.of("7", "14", "30", "60", "90"));
            }
            case "vassal" -> {
                // subjugate, release, autonomy and cap all take a nation name as the second
                // argument; only autonomy and cap take a third one, a level or a numeric cap.
                if (args.length == 1) suggestions.addAll(List.of(
                        "subjugate", "accept", "release", "revolt", "list", "autonomy", "cap"
                ));
                else if (args.length == 2 && (args[0].equalsIgnoreCase("subjugate") ||
                        args[0].equalsIgnoreCase("release"))) suggestions.addAll(getNationNames());
                else if (args.length == 2 && (args[0].equalsIgnoreCase("autonomy") ||
                        args[0].equalsIgnoreCase("cap"))) suggestions.addAll(getNationNames());
                else if (args.length == 3 && args[0].equalsIgnoreCase("autonomy")) {
                    suggestions.addAll(List.of("AUTONOMOUS", "PROTECTED", "DIRECT"));
                } else if (args.length == 3 && args[0].equalsIgnoreCase("cap")) {
                    suggestions.addAll(List.of("0", "5", "10", "15", "25", "50", "100"));
                }
            }
            case "embargo" -> {
                if (args.length == 1) suggestions.addAll(List.of("add", "remove"));
                else if (args.length == 2) suggestions.addAll(getNationNames());
            }
            case "province" -> {
                if (args.length == 1) {
                    suggestions.addAll(List.of("gui", "create", "tax", "nationtax", "consent"));
                    // Province names come from the sender's own nation, so console senders and
                    // players without a nation get only the fixed subcommands. getPlayerNation is
                    // called twice here, and the first call guards the second against null.
                    if (sender instanceof Player p && getPlayerNation(p) != null)
                        suggestions.addAll(dataManager.getProvinceNames(getPlayerNation(p).getUUID()));
                } else if (args.length == 2 && (args[0].equalsIgnoreCase("tax") ||
                        args[0].equalsIgnoreCase("nationtax"))) {
                    if (sender instanceof Player p && getPlayerNation(p) != null)
                        suggestions.addAll(dataManager.getProvinceNames(getPlayerNation(p).getUUID()));
                } else if (args.length == 3) {
                    // For create, the third argument is an online player, and every argument from
                    // the fourth on is offered town names, so several towns can be named in one
                    // command.
                    if (args[0].equalsIgnoreCase("create")) suggestions.addAll(getOnlinePlayerNames());
                    else if (args[0].equalsIgnoreCase("tax") || args[0].equalsIgnoreCase("nationtax"))
                        suggestions.addAll(List.of("0", "10", "25", "50"));
                } else if (args.length >= 4 && args[0].equalsIgnoreCase("create")) {
                    suggestions.addAll(getTownNames());
                }
            }
            case "treaty" -> {
                if (args.length == 1) suggestions.addAll(List.of("propose", "vote", "accept"));
                else if (args.length == 2 && args[0].equalsIgnoreCase("propose"))
                    suggestions.addAll(getNationNames());
                else if (args.length == 2 && args[0].equalsIgnoreCase("vote"))
                    suggestions.addAll(List.of("yes", "no"));
                else if (args.length == 3 && args[0].equalsIgnoreCase("propose"))
                    suggestions.addAll(List.of("NAP", "CEASEFIRE", "PEACE", "OPEN_BORDERS", "MDT", "ALLIANCE"));
                else if (args.length == 4 && args[0].equalsIgnoreCase("propose"))
                    suggestions.addAll(List.of("7", "14", "30"));
            }
            case "subplot" -> {
                if (args.length == 1) suggestions.addAll(List.of(
                        "pos1", "pos2", "create", "price", "mode", "addrule", "claim", "confirm", "view"
                ));
                else if (args.length == 2 && List.of("price", "mode", "addrule", "claim", "view")
                        .contains(args[0].toLowerCase())) {
                    // Sub-plot ids are scoped to the sender's own town, so a sender outside any
                    // town gets none.
                    if (sender instanceof Player p && getPlayerTown(p) != null)
                        suggestions.addAll(dataManager.getSubPlotIds(getPlayerTown(p).getUUID()));
                } else if (args.length == 3) {
                    if (args[0].equalsIgnoreCase("mode"))
                        suggestions.addAll(List.of("SALE", "RENT"));
                    else if (args[0].equalsIgnoreCase("price"))
                        suggestions.addAll(List.of("100", "500", "1000", "5000"));
                }
            }
            case "chronicle" -> {
                if (args.length == 1) suggestions.addAll(List.of("book", "filter"));
                else if (args.length == 2 && args[0].equalsIgnoreCase("filter"))
                    suggestions.addAll(List.of("all", "nation", "election", "war", "law", "treaty"));
            }
            case "politics" -> {
                // Each branch in this chain tests both the argument count and earlier words, and
                // only the first matching branch adds anything, so the order of the tests matters.
                if (args.length == 1) suggestions.addAll(List.of(
                        "party", "candidate", "cabinet", "legislature", "election", "coalition", "confidence"
                ));
                else if (args.length == 2 && args[0].equalsIgnoreCase("party"))
                    suggestions.addAll(List.of("create", "join", "leave", "dissolve", "list", "seats", "preview"));
                else if (args.length == 3 && args[0].equalsIgnoreCase("party")
                        && List.of("join", "leave", "dissolve", "preview").contains(args[1].toLowerCase())) {
                    // Party names are scoped to the sender's nation; a sender with no nation gets
                    // no party names.
                    if (sender instanceof Player p && getPlayerNation(p) != null)
                        suggestions.addAll(dataManager.getPartyNames(getPlayerNation(p).getUUID()));
                } else if (args.length == 2 && args[0].equalsIgnoreCase("legislature"))
                    suggestions.addAll(List.of("seats", "assign", "propose", "vote", "conclude", "history"));
                else if (args.length == 2 && args[0].equalsIgnoreCase("cabinet")) {
                    // Cabinet completion spans several branches. At two arguments the roles plus
                    // preview are offered. At three, roles follow preview, but online players
                    // follow any other word, because the preview test sits ahead of the general
                    // three-argument cabinet branch; moving it below would offer players after
                    // preview. At four, players follow a previewed role.
                    suggestions.addAll(PoliticalManager.CABINET_ROLES);
                    suggestions.add("preview");
                } else if (args.length == 3 && args[0].equalsIgnoreCase("cabinet")
                        && args[1].equalsIgnoreCase("preview"))
                    suggestions.addAll(PoliticalManager.CABINET_ROLES);
                else if (args.length == 4 && args[0].equalsIgnoreCase("cabinet")
                        && args[1].equalsIgnoreCase("preview"))
                    suggestions.addAll(getOnlinePlayerNames());
                else if (args.length == 2 && args[0].equalsIgnoreCase("election"))
                    suggestions.addAll(List.of("schedule", "cancel", "review"));
                else if (args.length == 3 && args[0].equalsIgnoreCase("election")
                        && args[1].equalsIgnoreCase("schedule"))
                    suggestions.addAll(List.of("1", "6", "12", "24", "48", "168"));
                else if (args.length == 2 && args[0].equalsIgnoreCase("coalition"))
                    suggestions.addAll(List.of("form", "status"));
                else if (args.length >= 3 && args[0].equalsIgnoreCase("coalition")
                        && args[1].equalsIgnoreCase("form")) {
                    // Every argument from the third on after coalition form is offered party
                    // names, so a coalition can list several parties.
                    if (sender instanceof Player p && getPlayerNation(p) != null)
                        suggestions.addAll(dataManager.getPartyNames(getPlayerNation(p).getUUID()));
                }
                else if (args.length == 2 && args[0].equalsIgnoreCase("confidence"))
                    suggestions.addAll(List.of("propose", "vote", "conclude", "status"));
                else if (args.length == 3 && args[0].equalsIgnoreCase("confidence")
                        && args[1].equalsIgnoreCase("vote"))
                    suggestions.addAll(List.of("support", "oppose"));
                else if (args.length == 3 && args[0].equalsIgnoreCase("cabinet"))
                    suggestions.addAll(getOnlinePlayerNames());
                else if (args.length == 3 && args[0].equalsIgnoreCase("legislature")
                        && args[1].equalsIgnoreCase("assign"))
                    suggestions.addAll(List.of("1", "2", "3", "4", "5"));
                else if (args.length == 4 && args[0].equalsIgnoreCase("legislature")
                        && args[1].equalsIgnoreCase("assign"))
                    suggestions.addAll(getOnlinePlayerNames());
                else if (args.length == 2 && args[0].equalsIgnoreCase("candidate"))
                    suggestions.add("withdraw");
            }
            case "congress" -> {
                if (args.length == 1) {
                    suggestions.addAll(List.of("warp", "vote"));
                    // admin is offered only to senders holding townypolitics.admin, and its list
                    // of second-level subcommands is gated the same way.
                    if (sender.hasPermission("townypolitics.admin")) suggestions.add("admin");
                } else if (args.length == 2 && args[0].equalsIgnoreCase("vote"))
                    suggestions.addAll(List.of("aye", "nay"));
                else if (args.length == 2 && args[0].equalsIgnoreCase("admin") && sender.hasPermission("townypolitics.admin"))
                    suggestions.addAll(List.of("pos1", "pos2", "setassembly", "setspawn", "propose",
                            "seteffect", "schedule", "duration", "interval", "end"));
                else if (args.length == 3 && args[0].equalsIgnoreCase("admin")) {
                    // Third-argument values depend on the admin subcommand: effect names for
                    // propose, seteffect and schedule, durations for duration, and day counts for
                    // interval. propose also takes a duration as its fourth argument.
                    String sub = args[1].toLowerCase();
                    if (sub.equals("propose") || sub.equals("seteffect") || sub.equals("schedule"))
                        suggestions.addAll(List.of("FREE_TRADE", "ARMS_CONTROL", "PEACEKEEPING",
                                "AGRICULTURAL_RELIEF", "UPKEEP_REFORM", "NONE"));
                    else if (sub.equals("duration"))
                        suggestions.addAll(List.of("5m", "15m", "30m", "1h", "6h", "12h", "1d", "3d", "5d"));
                    else if (sub.equals("interval"))
                        suggestions.addAll(List.of("1", "7", "14", "30", "90", "365"));
                } else if (args.length == 4 && args[0].equalsIgnoreCase("admin")
                        && args[1].equalsIgnoreCase("propose"))
                    suggestions.addAll(List.of("5m", "15m", "30m", "1h", "12h", "1d", "5d"));
            }
            case "townypolitics" -> {
                // admin is offered to everyone at the first argument, but each deeper level
                // requires townypolitics.admin. For backup restore, only the file names returned
                // by listDataBackups are suggested, not their paths.
                if (args.length == 1) suggestions.addAll(List.of("admin"));
                else if (args.length == 2 && args[0].equalsIgnoreCase("admin")
                        && sender.hasPermission("townypolitics.admin"))
                    suggestions.addAll(List.of("reload", "validate", "migrate", "export", "inspect", "diagnose", "backup"));
                else if (args.length == 3 && args[0].equalsIgnoreCase("admin")
                        && args[1].equalsIgnoreCase("backup") && sender.hasPermission("townypolitics.admin"))
                    suggestions.addAll(List.of("create", "list", "restore"));
                else if (args.length == 4 && args[0].equalsIgnoreCase("admin")
                        && args[1].equalsIgnoreCase("backup") && args[2].equalsIgnoreCase("restore")
                        && sender.hasPermission("townypolitics.admin"))
                    suggestions.addAll(dataManager.listDataBackups().stream().map(File::getName).toList());
            }
        }

        // With no arguments the prefix is empty, so every suggestion passes. Both sides are
        // lowercased, so typing "aut" still matches AUTONOMOUS, which is returned in its original
        // case.
        String last = args.length > 0 ? args[args.length - 1].toLowerCase() : "";
        return suggestions.stream()
                .filter(s -> s.toLowerCase().startsWith(last))
                .collect(Collectors.toList());
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private List<String> getTownNames() {
        // All towns known to Towny are offered, not just the sender's.
        return TownyAPI.getInstance().getTowns().stream().map(TownyObject::getName).collect(Collectors.toList());
    }

    private List<String> getNationNames() {
        return TownyAPI.getInstance().getNations().stream().map(TownyObject::getName).collect(Collectors.toList());
    }

    private List<String> getOnlinePlayerNames() {
        // Only players online at the moment of completion are listed.
        return Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList());
    }

    private Town getPlayerTown(Player p) {
        // Null when Towny has no resident record for the player or when the resident belongs to no
        // town.
        Resident res = TownyAPI.getInstance().getResident(p);
        return res != null ? res.getTownOrNull() : null;
    }

    private Nation getPlayerNation(Player p) {
        // Null when Towny has no resident record for the player or when the resident's town
        // belongs to no nation.
        Resident res = TownyAPI.getInstance().getResident(p);
        return res != null ? res.getNationOrNull() : null;
    }
}
