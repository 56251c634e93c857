// Stand-in for Bukkit's BookMeta: title, author and pages of a written book.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

public class BookMeta extends ItemMeta {
    private String title;
    private String author;
    private final List<Component> pages = new ArrayList<>();

    public String getTitle() { return title; }
    /**
     * Always true with no length check; Bukkit refuses titles over 32 characters.
     */
    public boolean setTitle(String title) { this.title = title; return true; }
    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }
    public List<Component> pages() { return new ArrayList<>(pages); }

    public BookMeta pages(List<? extends Component> pages) {
        this.pages.clear();
        this.pages.addAll(pages);
        return this;
    }
}
