/*
 * Keeps the server's event chronicle. logEvent stamps each headline as "[time] [category]
 * headline", stores it through DataManager under a configured cap, and forwards it to the Discord
 * bridge when one is enabled. Readers take the stored lines back, keep those whose bracketed
 * category fits a filter such as war or law, and cap the count. giveNewspaperBook turns up to 30
 * of them into written-book pages and gives the player either the whole book or one numbered page.
 */
package com.custom.townypolitics;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

public class ChronicleManager {

    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private final DiscordBridge discordBridge;
    /**
     * Month abbreviation, day and 24-hour time with no year, formatted in the default locale.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("MMM dd, HH:mm");

    public ChronicleManager(TownyPolitics plugin, DataManager dataManager, DiscordBridge discordBridge) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.discordBridge = discordBridge;
    }

    public void logEvent(String category, String headline) {
        String timestamp = LocalDateTime.now().format(FORMATTER);
        String entry = "[" + timestamp + "] [" + category + "] " + headline;
        
        // The cap is read from config on every call and defaults to 100; how older entries are
        // dropped is left to DataManager.
        dataManager.addChronicleEntry(entry, plugin.getConfig().getInt("chronicle.max-stored-entries", 100));
        
        // The null check lets this manager run when no Discord bridge was built.
        if (discordBridge != null && discordBridge.isEnabled()) {
            discordBridge.onChronicleEvent(category, headline);
        }
    }

    public List<String> getRecentEntries(int limit) {
        return getRecentEntries(limit, "all");
    }

    /**
     * Filtering happens before the limit, so limit counts matching entries only, taken in the
     * order DataManager returns them. A negative limit becomes 0 and yields the placeholder. The
     * result is never empty: both no-data cases return a one-line notice instead.
     */
    public List<String> getRecentEntries(int limit, String filter) {
        List<String> all = dataManager.getChronicleEntries();
        if (all.isEmpty()) {
            return List.of("No historical events recorded yet.");
        }
        // A null filter means all, and lowercasing with the root locale makes "WAR" behave like
        // "war".
        String normalized = filter == null ? "all" : filter.toLowerCase(java.util.Locale.ROOT);
        List<String> filtered = all.stream()
                .filter(entry -> matchesFilter(entry, normalized))
                .limit(Math.max(0, limit))
                .toList();
        return filtered.isEmpty()
                ? List.of("No " + normalized + " events recorded yet.")
                : filtered;
    }

    /**
     * The filter must already be lowercase, because both the all check and the switch compare
     * exactly. Any unknown filter matches nothing.
     */
    public static boolean matchesFilter(String entry, String filter) {
        if (filter.equals("all")) {
            return true;
        }

        // The category is the text between the first "] [" and the next ']', so "[ts] [Civil War]
        // Rebels rise" gives "Civil War". Without that marker the category is empty and matches no
        // filter.
        int categoryStart = entry.indexOf("] [");
        int categoryEnd = categoryStart < 0 ? -1 : entry.indexOf(']', categoryStart + 3);
        String category = categoryEnd < 0 ? "" : entry.substring(categoryStart + 3, categoryEnd);

        return switch (filter) {
            // Civil War counts under both nation and war.
            case "nation" -> List.of( "founding", "fall", "empire", "collapse", "nation", "government", "politics", "ideology", "province", "civil war")
                    .contains(category.toLowerCase(java.util.Locale.ROOT));
            case "election" -> category.equalsIgnoreCase("election");
            case "war" -> category.equalsIgnoreCase("war") || category.equalsIgnoreCase("civil war");
            case "law" -> category.equalsIgnoreCase("law") || category.equalsIgnoreCase("legislature");
            case "treaty" -> category.equalsIgnoreCase("treaty");
            default -> false;
        };
    }

    /**
     * Order matters: a Civil War entry matches war before nation, so it is tagged war. Entries
     * that fit no filter are tagged all.
     */
    public static String filterForEntry(String entry) {
        for (String filter : List.of("election", "war", "law", "treaty", "nation")) {
            if (matchesFilter(entry, filter)) {
                return filter;
            }
        }
        return "all";
    }

    public void giveNewspaperBook(Player player, Integer page) {
        // getRecentEntries returns a notice line when there is nothing to show, so the book then
        // carries that notice as its only entry.
        List<String> entries = getRecentEntries(30);
        List<String> pages = buildBookPages(entries);
        
        if (pages.isEmpty()) {
            player.sendMessage("§cNo historical events recorded yet.");
            return;
        }

        // If specific page requested, give that page
        if (page != null) {
            // page is 1-based. It is turned into a list index and rejected outside
            // 1..pages.size().
            int pageIndex = page - 1;
            if (pageIndex < 0 || pageIndex >= pages.size()) {
                player.sendMessage("§cInvalid page. The chronicle has " + pages.size() + " pages (1-" + pages.size() + ").");
                return;
            }
            giveBookPage(player, pages.get(pageIndex), page, pages.size());
        } else {
            // Give full book
            giveFullBook(player, pages);
        }
    }

    /**
     * Pages are budgeted by a line count, not by text length. The header counts 3 lines and each
     * entry 3 (its line plus a blank), and a page is closed once the count reaches 11 before the
     * next entry. So page one holds the header and 3 entries, later pages hold 4, and 30 entries
     * fill 8 pages (3 + 6×4 + 3).
     */
    private List<String> buildBookPages(List<String> entries) {
        List<String> pages = new ArrayList<>();
        StringBuilder currentPage = new StringBuilder("§l§nTHE WORLD CHRONICLE§r\n§8Latest Server Headlines\n\n");
        int linesOnPage = 3;

        for (String entry : entries) {
            if (linesOnPage >= 11) {
                pages.add(currentPage.toString());
                currentPage = new StringBuilder();
                linesOnPage = 0;
            }
            currentPage.append("§0• ").append(entry).append("\n\n");
            linesOnPage += 3;
        }

        // The builder is only replaced just before an entry is appended, so the last page is never
        // empty.
        if (!currentPage.isEmpty()) {
            pages.add(currentPage.toString());
        }

        return pages;
    }

    private void giveBookPage(Player player, String pageContent, int pageNum, int totalPages) {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();

        meta.setTitle("The World Chronicle");
        meta.setAuthor("TownyPolitics Press");
        // A single page gets a footer naming its position, for example Page 2 of 8.
        meta.pages(List.of(Component.text(pageContent + "\n§8Page " + pageNum + " of " + totalPages)));

        book.setItemMeta(meta);
        player.getInventory().addItem(book);
        player.sendMessage("§a[Chronicle] Page §e" + pageNum + "§a of §e" + totalPages + "§a received!");
    }

    private void giveFullBook(Player player, List<String> pages) {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();

        meta.setTitle("The World Chronicle");
        meta.setAuthor("TownyPolitics Press");
        
        List<Component> components = new ArrayList<>();
        for (String page : pages) {
            components.add(Component.text(page));
        }
        meta.pages(components);

        book.setItemMeta(meta);
        player.getInventory().addItem(book);
        player.sendMessage("§a[Chronicle] You received a fresh copy of §eThe World Chronicle§a!");
    }
}
