/*
 * Holds all persistent plug-in state in data.yml in the plug-in's data folder. The file is read
 * once in the constructor and kept in memory as a YamlConfiguration; saveData writes it (onDisable,
 * a backup and some callers call it). Nation, town and resident
 * state lives under nations.<uuid>, towns.<uuid> and residents.<uuid>; server-wide records live
 * under server.<kind>.<id>. Ids and names typed by players are stored through key(), which escapes
 * the '.' that Bukkit uses as path separator, and are returned through unkey().
 */
package com.custom.townypolitics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Serves as the plug-in's single store of political, economic and diplomatic state, backed by one
 * in-memory YamlConfiguration that the public getters and setters read and write through private
 * path builders such as nation, town, record and field. The plain set helper only changes memory,
 * while the create, start and conclude style methods also call saveData, so a caller that uses a
 * plain setter must call saveData before the change reaches disk. Readers return a default such as
 * 0, false, null, "" or a fixed word when a path is absent, so missing records read as empty
 * rather than failing. The admin methods validate, migrate, inspect, export, back up and restore
 * the data, and restoreDataBackup replaces the in-memory configuration as a whole.
 */
public class DataManager {
    /**
     * Stamped into a newly created data set and by migrateData; validateData reports a stored
     * data-version above this as too new, and migrateData does nothing once the stored version
     * reaches it.
     */
    private static final int DATA_VERSION = 1;
    /**
     * Cap used by addPlotAuditEntry: once a plot's audit list would grow past this many entries,
     * the oldest entries are dropped from the front.
     */
    private static final int MAX_PLOT_AUDIT_ENTRIES = 100;
    /**
     * Returned by the manifesto readers when nothing is stored, and stored in place of a null
     * manifesto when a candidate registers.
     */
    private static final String NO_MANIFESTO = "No manifesto published.";
    /**
     * Prefix for the World Congress paths; it ends in a dot so a field name can be appended
     * directly, e.g. CONGRESS + "votes" gives server.congress.votes.
     */
    private static final String CONGRESS = "server.congress.";

    /** Field names whose values must be numbers; validateData checks every leaf against these. */
    private static final Set<String> NUMBER_FIELDS = Set.of("data-version", "start-time", "last-time",
            "scheduled-time", "interval-days", "voting-duration-minutes", "session-start", "last-session",
            "last-sub-ideology-switch", "stability-modifier", "legislature-seats", "independent-seats", "seats",
            "bill-counter", "proposed-at", "started-at", "expires-at", "end-time", "pass-threshold", "concluded-at",
            "created-at", "established-at", "listed-at", "sold-at", "built-at", "completed-at", "exiled-at",
            "defection-cooldown", "last-tick", "volume", "last-rent", "price", "sale-price", "rent-price",
            "rent-until", "cost", "amount", "treasury", "tax", "gov-tax", "nation-override-tax", "last-tax-time",
            "specialization-changed", "secession-start", "tribute-cap", "last-tribute-time", "score", "declared-at",
            "count", "global", "duration-ms", "current-contribution", "target-contribution", "stability-impact",
            "success-count", "failure-count", "last-action", "allocated", "spent", "updated-at",
            "min-x", "min-y", "min-z", "max-x", "max-y", "max-z", "x", "y", "z");
    /** Field names whose values must be UUID strings. */
    private static final Set<String> UUID_FIELDS = Set.of("nation", "overlord", "occupier", "declared-by",
            "leader", "proposer", "governor", "owner", "tenant", "rented-to", "builder", "founder", "host-nation",
            "guest-nation", "target-nation", "builder-nation", "seller-uuid", "buyer-uuid", "a", "b");
    /** Field names whose values must be lists of UUID strings. */
    private static final Set<String> UUID_LIST_FIELDS = Set.of("members", "enemies", "embargoes", "towns");

    /**
     * Source of the data folder, the logger and config.yml, whose values act as fallbacks for
     * election and congress intervals, legislature seats and the backup settings.
     */
    private final TownyPolitics plugin;
    /**
     * The live data.yml; saveData replaces it by moving a finished temporary file over it, and
     * restoreDataBackup overwrites it with a backup copy.
     */
    private final File dataFile;
    /**
     * The one live copy of all state; it is not final because restoreDataBackup swaps in the
     * parsed backup.
     */
    private YamlConfiguration data;

    /**
     * Loads data.yml when present; a read or parse failure does not stop startup but leaves the
     * plug-in on empty data. Only the brand-new branch stamps data-version, so after a failed read
     * validateData reports data-version as missing until migrateData runs.
     */
    public DataManager(TownyPolitics plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "data.yml");
        if (dataFile.exists()) {
            try {
                data = read(dataFile);
            } catch (IOException e) {
                // The unreadable file is kept aside, so the first save cannot overwrite it.
                File broken = new File(plugin.getDataFolder(), "data.yml.broken-" + timestamp());
                plugin.getLogger().severe("Could not read data.yml (" + e.getMessage() + "); starting with empty data, the file is kept as " + broken.getName());
                try {
                    // REPLACE_EXISTING covers a broken copy with the same timestamp name; if this
                    // copy fails, startup still continues on empty data, and the next saveData
                    // will replace the unreadable original.
                    Files.copy(dataFile.toPath(), broken.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException copyError) {
                    plugin.getLogger().severe("Could not keep the unreadable data.yml: " + copyError.getMessage());
                }
                data = new YamlConfiguration();
            }
        } else {
            // A missing file is the normal first start; nothing reaches disk until the first
            // saveData.
            data = new YamlConfiguration();
            data.set("data-version", DATA_VERSION);
        }
        // The first season starts when the data is created, not at epoch 0.
        if (!data.isSet("server.season.current")) data.set("server.season.current", "SPRING");
        // These defaults are set only in memory, and isSet keeps values already loaded, so a
        // restart does not reset a running season clock.
        if (!data.isSet("server.season.start-time")) data.set("server.season.start-time", System.currentTimeMillis());
    }

    // ─── Storage helpers ────────────────────────────────────────────

    private static YamlConfiguration read(File file) throws IOException {
        // Malformed YAML is rewrapped as an IOException so that the constructor and
        // restoreDataBackup handle bad syntax and file errors in a single catch.
        YamlConfiguration loaded = new YamlConfiguration();
        try {
            loaded.load(file);
        } catch (InvalidConfigurationException e) {
            throw new IOException("not valid YAML: " + e.getMessage(), e);
        }
        return loaded;
    }

    /** Escapes '.' (the path separator) and '%' so any id can be used as one path segment. */
    private static String key(String raw) {
        // Escapes '%' before '.', so the '%' produced by escaping a dot is not escaped again.
        // Example: "a.b%c" becomes "a.b%25c" and then "a%2Eb%25c", one path segment with no dot.
        return raw.replace("%", "%25").replace(".", "%2E");
    }

    private static String unkey(String stored) {
        // Reverses key in the opposite order, so a literal "%2E" typed by a player survives:
        // key("a%2E") is "a%252E", which holds no "%2E", and the second replace turns it back into
        // "a%2E".
        return stored.replace("%2E", ".").replace("%25", "%");
    }

    /**
     * UUID text holds only hex digits and hyphens, so the UUID overloads skip key(); the String
     * overloads escape because callers pass arbitrary text.
     */
    private static String nation(UUID id) {
        return "nations." + id;
    }

    private static String nation(String id) {
        return "nations." + key(id);
    }

    private static String town(UUID id) {
        return "towns." + id;
    }

    private static String town(String id) {
        return "towns." + key(id);
    }

    private static String resident(String id) {
        return "residents." + key(id);
    }

    /** Path of a server-wide record, e.g. server.alliances.alliance_1a2b3c4d. */
    private static String record(String kind, String id) {
        // Only the id is escaped; kind is used as given, so a kind with a dot, as built by infra
        // and transport, becomes two path levels, e.g. server.infrastructure.RAILWAY.<id>.
        return "server." + kind + "." + key(id);
    }

    private static String field(String kind, String id, String field) {
        // The field is appended unescaped, so a dotted field such as "contributions.<uuid>"
        // reaches a nested value.
        return record(kind, id) + "." + field;
    }

    /**
     * Returns null instead of throwing for null or malformed text, so readers treat a damaged id
     * exactly like an absent one.
     */
    private static UUID parseUuid(String raw) {
        if (raw == null) return null;
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String text(UUID id) {
        return id == null ? null : id.toString();
    }

    /**
     * Null both when the path is absent and when it holds text that is not a UUID.
     */
    private UUID uuid(String path) {
        return parseUuid(data.getString(path));
    }

    /** Sets one value (null removes it) in memory; saveData writes the file. */
    private void set(String path, Object value) {
        // UUIDs are stored as plain strings so parseUuid can read them back; a null value removes
        // the key. Nothing is written to disk here.
        data.set(path, value instanceof UUID id ? id.toString() : value);
    }

    private boolean exists(String path) {
        // True only for a section: a scalar or list stored at the same path counts as absent, so
        // the exists checks only find records that were created as sections.
        return data.isConfigurationSection(path);
    }

    /** A mutable copy of a string list; empty when absent. */
    private List<String> list(String path) {
        // The copy lets callers add or remove entries without touching the stored list until they
        // write it back through set.
        return new ArrayList<>(data.getStringList(path));
    }

    /**
     * Read, modify and write back as a new list; duplicates are not filtered, which is why
     * addEmbargo checks membership first.
     */
    private void append(String path, String value) {
        List<String> values = list(path);
        values.add(value);
        set(path, values);
    }

    /** The child keys of a section, unescaped, in stored order; empty when absent. */
    private List<String> keys(String path) {
        // getKeys(false) yields only direct children; ids come back unescaped, so callers can pass
        // them to methods that escape them again.
        List<String> out = new ArrayList<>();
        ConfigurationSection section = data.getConfigurationSection(path);
        if (section != null) for (String k : section.getKeys(false)) out.add(unkey(k));
        return out;
    }

    /** Ids of the records under path whose field equals value. */
    private List<String> idsWhere(String path, String field, String value) {
        // Linear scan over the records under path; a null value matches nothing, and records
        // without the field are skipped.
        List<String> out = new ArrayList<>();
        for (String id : keys(path)) {
            // The id is escaped again because keys returned it unescaped.
            if (value != null && value.equals(data.getString(path + "." + key(id) + "." + field))) out.add(id);
        }
        return out;
    }

    private Map<UUID, String> uuidStringMap(String path) {
        // Skips keys that are not UUIDs and entries whose getString yields null; the LinkedHashMap
        // keeps the stored order, which getCandidates relies on for registration order.
        Map<UUID, String> out = new LinkedHashMap<>();
        for (String k : keys(path)) {
            UUID id = parseUuid(k);
            String value = data.getString(path + "." + key(k));
            if (id != null && value != null) out.put(id, value);
        }
        return out;
    }

    private Map<UUID, Boolean> uuidBooleanMap(String path) {
        // Keys that are not UUIDs are skipped; a value that is not a boolean reads as false
        // through getBoolean.
        Map<UUID, Boolean> out = new LinkedHashMap<>();
        for (String k : keys(path)) {
            UUID id = parseUuid(k);
            if (id != null) out.put(id, data.getBoolean(path + "." + key(k)));
        }
        return out;
    }

    private static String timestamp() {
        // Millisecond precision keeps backups, exports and broken copies made in the same second
        // apart, and the fixed-width pattern sorts by name in time order.
        return new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
    }

    // ─── Lifecycle and admin ────────────────────────────────────────

    public void saveData() {
        // Written to a temporary file first, so a failed write never leaves a truncated data.yml.
        File temp = new File(dataFile.getPath() + ".tmp");
        // A failure while writing the temporary file leaves data.yml as it was; only a finished
        // file is moved over it. Errors are logged, not thrown, so callers cannot see that a save
        // failed.
        try {
            data.save(temp);
            Files.move(temp.toPath(), dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save data.yml: " + e.getMessage());
        }
    }

    /**
     * Lists the problems found in the stored data: top-level ids that are not UUIDs, fields that
     * should hold a number or a UUID but do not, unknown ideology or season names and a missing or
     * too new data-version. An empty list means the data looks valid.
     */
    public List<String> validateData() {
        List<String> problems = new ArrayList<>();
        // The default of 0 serves only the newer-than test; absence is checked separately with
        // isSet, because a stored 0 and a missing key both read as 0.
        int version = data.getInt("data-version", 0);
        if (!data.isSet("data-version")) problems.add("data-version is missing; run /townypolitics admin migrate.");
        else if (version > DATA_VERSION) problems.add("data-version " + version + " is newer than this plug-in supports (" + DATA_VERSION + ").");
        for (String root : List.of("nations", "towns", "residents")) {
            // A root stored as a scalar or list is reported here, and keys() then yields nothing
            // for it, so no per-id problems follow.
            if (data.isSet(root) && !exists(root)) problems.add(root + " is not a section.");
            for (String id : keys(root)) {
                if (parseUuid(id) == null) problems.add(root + "." + id + " is not a UUID.");
            }
        }
        // getValues(true) walks every nested path; sections are skipped so only leaves are
        // checked, and a leaf's field name is its last path segment, e.g.
        // towns.<uuid>.plots.p1.sale-price is checked as sale-price.
        for (Map.Entry<String, Object> entry : data.getValues(true).entrySet()) {
            Object value = entry.getValue();
            if (value instanceof ConfigurationSection) continue;
            String path = entry.getKey();
            String name = path.substring(path.lastIndexOf('.') + 1);
            // The checks are exclusive and tried in this order, so a name found in NUMBER_FIELDS
            // never gets the UUID test. A number saved as text, such as treasury: '12', loads as a
            // String and is reported.
            if (NUMBER_FIELDS.contains(name) && !(value instanceof Number)) {
                problems.add(path + " is not a number: " + value);
            } else if (UUID_FIELDS.contains(name) && parseUuid(String.valueOf(value)) == null) {
                problems.add(path + " is not a UUID: " + value);
            } else if (UUID_LIST_FIELDS.contains(name)) {
                // Each element is checked on its own, so a list with two bad entries yields two
                // problems.
                if (!(value instanceof List<?> values)) problems.add(path + " is not a list.");
                else for (Object element : values) {
                    if (parseUuid(String.valueOf(element)) == null) problems.add(path + " holds a value that is not a UUID: " + element);
                }
            } else if (name.equals("ideology") && Ideology.fromString(String.valueOf(value)) == Ideology.NONE
                    && !"NONE".equalsIgnoreCase(String.valueOf(value))) {
                problems.add(path + " is not a known ideology: " + value);
            } else if (name.equals("sub-ideology") && SubIdeology.fromString(String.valueOf(value)) == SubIdeology.NONE
                    && !"NONE".equalsIgnoreCase(String.valueOf(value))) {
                problems.add(path + " is not a known sub-ideology: " + value);
            }
        }
        String season = data.getString("server.season.current");
        // Matched as the exact stored text, so a season stored in another letter case is reported.
        if (season != null && !SeasonManager.SEASONS.contains(season)) problems.add("server.season.current is not a known season: " + season);
        return problems;
    }

    /** Brings the stored format up to DATA_VERSION. Version 0 (no stamp) differs only by the stamp. */
    public void migrateData() {
        // Version 0 means no stamp was ever written; stamping and saving is all that moving from 0
        // to 1 needs. Data already at or above DATA_VERSION is neither changed nor saved.
        int version = data.getInt("data-version", 0);
        if (version >= DATA_VERSION) return;
        data.set("data-version", DATA_VERSION);
        saveData();
        plugin.getLogger().info("Migrated data.yml from version " + version + " to " + DATA_VERSION + ".");
    }

    public String inspectData() {
        // Each count is the number of direct children of its section; chronicle entries are
        // counted as list items.
        return "version " + data.getInt("data-version", 0)
                + ", nations " + keys("nations").size()
                + ", towns " + keys("towns").size()
                + ", residents " + keys("residents").size()
                + ", alliances " + keys("server.alliances").size()
                + ", trade blocs " + keys("server.trade-blocs").size()
                + ", trade routes " + keys("server.trade-routes").size()
                + ", treaties " + keys("server.treaties").size()
                + ", market listings " + keys("server.market").size()
                + ", chronicle entries " + getChronicleEntries().size();
    }

    public Optional<File> exportData() {
        // Writes the in-memory state, unsaved changes included, to a timestamped file under
        // exports, not a copy of data.yml.
        File export = new File(new File(plugin.getDataFolder(), "exports"), "data-export-" + timestamp() + ".yml");
        try {
            data.save(export);
            return Optional.of(export);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not export data: " + e.getMessage());
            return Optional.empty();
        }
    }

    /** Copies the freshly saved data.yml into backups and keeps only the newest backups.keep-count. */
    public Optional<File> createDataBackup() {
        // backups.enabled defaults to true, so backups run unless config.yml turns them off.
        if (!plugin.getConfig().getBoolean("backups.enabled", true)) return Optional.empty();
        File folder = new File(plugin.getDataFolder(), "backups");
        File backup = new File(folder, "data-" + timestamp() + ".yml");
        try {
            // Saving first makes the copied data.yml match the in-memory state at the time of the
            // backup.
            saveData();
            Files.createDirectories(folder.toPath());
            Files.copy(dataFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not create a data backup: " + e.getMessage());
            return Optional.empty();
        }
        // At least one backup is kept, so even a keep-count of 0 or less spares the backup just
        // made.
        int keep = Math.max(1, plugin.getConfig().getInt("backups.keep-count", 5));
        List<File> backups = listDataBackups();
        // listDataBackups sorts newest first, so the tail beyond keep holds the oldest: with keep
        // 5 and 7 files it deletes indices 5 and 6; with 3 files subList(3, 3) deletes nothing.
        // Any .yml file in the folder counts.
        for (File old : backups.subList(Math.min(keep, backups.size()), backups.size())) {
            if (!old.delete()) plugin.getLogger().warning("Could not delete old backup " + old.getName());
        }
        return Optional.of(backup);
    }

    /** Backup files, newest first. */
    public List<File> listDataBackups() {
        // listFiles returns null when the backups folder does not exist, which becomes an empty
        // list.
        File[] files = new File(plugin.getDataFolder(), "backups").listFiles(f -> f.isFile() && f.getName().endsWith(".yml"));
        if (files == null) return new ArrayList<>();
        List<File> backups = new ArrayList<>(Arrays.asList(files));
        // reversed applies to the whole comparator, so files come newest first and files with the
        // same time come by name in descending order.
        backups.sort(Comparator.comparingLong(File::lastModified).thenComparing(File::getName).reversed());
        return backups;
    }

    public void restoreDataBackup(String fileName) throws IOException {
        // new File(folder, "../x").getName() is "x", which differs from "../x", so the check below
        // rejects names that would leave the backups folder.
        File backup = new File(new File(plugin.getDataFolder(), "backups"), fileName);
        // Only a plain file name inside the backups folder is accepted, never a path.
        if (fileName.isBlank() || !backup.getName().equals(fileName)) throw new IOException("Invalid backup name: " + fileName);
        if (!backup.isFile()) throw new FileNotFoundException("No backup named " + fileName);
        // Parsed before anything is copied, so a malformed backup throws here and leaves data.yml
        // and the in-memory data untouched.
        YamlConfiguration restored = read(backup);
        // The file is copied before memory is swapped, so the next start reads what is now in
        // memory; unsaved in-memory changes are discarded.
        Files.copy(backup.toPath(), dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        data = restored;
        plugin.getLogger().info("Restored data.yml from backup " + fileName + ".");
    }

    /**
     * The path is used exactly as given, without key(), and the value stays in memory until
     * saveData.
     */
    public void setLong(String path, long value) {
        set(path, value);
    }

    public long getLong(String path, long def) {
        // def is returned when the path is absent.
        return data.getLong(path, def);
    }

    // ─── Ideology ───────────────────────────────────────────────────

    public Ideology getIdeology(UUID nation) {
        // A missing ideology reaches fromString as null.
        return Ideology.fromString(data.getString(nation(nation) + ".ideology"));
    }

    public void setIdeology(UUID nation, Ideology ideology) {
        set(nation(nation) + ".ideology", ideology == null ? null : ideology.name());
    }

    /**
     * A missing value reaches fromString as null, and getGovernmentType falls back to the display
     * name of the result.
     */
    public SubIdeology getSubIdeology(UUID nation) {
        return SubIdeology.fromString(data.getString(nation(nation) + ".sub-ideology"));
    }

    public void setSubIdeology(UUID nation, SubIdeology subIdeology) {
        set(nation(nation) + ".sub-ideology", subIdeology == null ? null : subIdeology.name());
    }

    public long getLastSubIdeologySwitch(UUID nation) {
        // 0 when the nation has never switched.
        return data.getLong(nation(nation) + ".last-sub-ideology-switch");
    }

    public void setLastSubIdeologySwitch(UUID nation, long time) {
        set(nation(nation) + ".last-sub-ideology-switch", time);
    }

    public String getPendingSubIdeologySwitch(UUID nation) {
        // Null when no switch is pending.
        return data.getString(nation(nation) + ".pending-sub-ideology-switch");
    }

    public void setPendingSubIdeologySwitch(UUID nation, String subIdeology) {
        set(nation(nation) + ".pending-sub-ideology-switch", subIdeology);
    }

    public void clearPendingSubIdeologySwitch(UUID nation) {
        set(nation(nation) + ".pending-sub-ideology-switch", null);
    }

    /** Nothing in the plug-in writes a government type, so it falls back to the sub-ideology name. */
    public String getGovernmentType(UUID nation) {
        return data.getString(nation(nation) + ".government-type", getSubIdeology(nation).getDisplayName());
    }

    // ─── Elections ──────────────────────────────────────────────────

    private static String election(UUID nation) {
        // Election state lives in one subsection per nation, beside its other fields.
        return nation(nation) + ".election";
    }

    public boolean isElectionActive(UUID nation) {
        // False when no election was ever started.
        return data.getBoolean(election(nation) + ".active");
    }

    /** Opens voting with empty ballots; candidates stay, since a runoff registers them first. */
    public void startElection(UUID nation) {
        // Written straight to data and saved at the end, so the open election survives a restart.
        data.set(election(nation) + ".active", true);
        data.set(election(nation) + ".start-time", System.currentTimeMillis());
        data.set(election(nation) + ".votes", null);
        data.set(election(nation) + ".ranked-votes", null);
        saveData();
    }

    /** Closes voting and clears this election's candidates and ballots; the interval runs from now. */
    public void endElection(UUID nation) {
        // Resets last-time to now, so getLastElectionTime measures the next interval from the
        // close; candidates are cleared here, not at start.
        data.set(election(nation) + ".active", false);
        data.set(election(nation) + ".last-time", System.currentTimeMillis());
        data.set(election(nation) + ".candidates", null);
        data.set(election(nation) + ".votes", null);
        data.set(election(nation) + ".ranked-votes", null);
        saveData();
    }

    public long getElectionStartTime(UUID nation) {
        return data.getLong(election(nation) + ".start-time");
    }

    public long getLastElectionTime(UUID nation) {
        return data.getLong(election(nation) + ".last-time");
    }

    public int getElectionIntervalDays(UUID nation) {
        // A stored value of 0 or less falls back to elections.default-interval-days, e.g. nothing
        // stored and no config key gives 7.
        int days = data.getInt(election(nation) + ".interval-days");
        return days > 0 ? days : plugin.getConfig().getInt("elections.default-interval-days", 7);
    }

    public boolean hasChangedElectionInterval(UUID nation) {
        return data.getBoolean(election(nation) + ".interval-changed");
    }

    /**
     * Stores the days and raises the interval-changed flag; it does not consult
     * hasChangedElectionInterval itself.
     */
    public void setElectionIntervalDaysOnce(UUID nation, int days) {
        data.set(election(nation) + ".interval-days", days);
        data.set(election(nation) + ".interval-changed", true);
        saveData();
    }

    public long getScheduledElectionTime(UUID nation) {
        // 0 when nothing is scheduled.
        return data.getLong(election(nation) + ".scheduled-time");
    }

    public void setScheduledElectionTime(UUID nation, long time) {
        set(election(nation) + ".scheduled-time", time);
    }

    /** Candidate to manifesto, in registration order. */
    public Map<UUID, String> getCandidates(UUID nation) {
        return uuidStringMap(election(nation) + ".candidates");
    }

    public String getCandidateManifesto(UUID nation, UUID candidate) {
        // The default covers both an unregistered candidate and a registered one whose text is
        // missing.
        return data.getString(election(nation) + ".candidates." + candidate, NO_MANIFESTO);
    }

    public void clearCandidates(UUID nation) {
        set(election(nation) + ".candidates", null);
    }

    public void registerCandidate(UUID nation, UUID candidate, String manifesto) {
        set(election(nation) + ".candidates." + candidate, manifesto == null ? NO_MANIFESTO : manifesto);
    }

    public void withdrawCandidate(UUID nation, UUID candidate) {
        set(election(nation) + ".candidates." + candidate, null);
    }

    /** Voter to ranked ballot, most preferred first. */
    public Map<UUID, List<UUID>> getRankedVotes(UUID nation) {
        // Voters whose key is not a UUID are dropped, and ballot entries that are not UUIDs are
        // dropped, so a ballot can come back shorter than cast or empty.
        Map<UUID, List<UUID>> out = new LinkedHashMap<>();
        for (String voter : keys(election(nation) + ".ranked-votes")) {
            List<UUID> ballot = new ArrayList<>();
            for (String id : data.getStringList(election(nation) + ".ranked-votes." + voter)) {
                UUID candidate = parseUuid(id);
                if (candidate != null) ballot.add(candidate);
            }
            UUID voterId = parseUuid(voter);
            if (voterId != null) out.put(voterId, ballot);
        }
        return out;
    }

    /** Votes per candidate: plain votes plus the first preference of each ranked ballot. Only candidates with a vote appear. */
    public Map<UUID, Integer> getVoteCounts(UUID nation) {
        // Example: plain votes v1 to c1 and v2 to c1 and ranked ballot v3 [c2, c1] give c1 = 2 and
        // c2 = 1; plain-vote candidates are inserted first.
        Map<UUID, Integer> counts = new LinkedHashMap<>();
        for (String candidate : uuidStringMap(election(nation) + ".votes").values()) {
            UUID id = parseUuid(candidate);
            if (id != null) counts.merge(id, 1, Integer::sum);
        }
        for (List<UUID> ballot : getRankedVotes(nation).values()) {
            // Only first preferences count here; later ranks play no part in this tally.
            if (!ballot.isEmpty()) counts.merge(ballot.get(0), 1, Integer::sum);
        }
        return counts;
    }

    /** One vote per voter: a plain vote replaces the voter's earlier plain or ranked vote. */
    public void castVote(UUID nation, UUID voter, UUID candidate) {
        // Clearing the ranked ballot first keeps one ballot per voter; a null candidate removes
        // the plain vote as well, leaving the voter with no vote.
        data.set(election(nation) + ".ranked-votes." + voter, null);
        data.set(election(nation) + ".votes." + voter, text(candidate));
        saveData();
    }

    public void castRankedVote(UUID nation, UUID voter, List<UUID> ballot) {
        // Mirrors castVote: the plain vote is dropped so that only the ranked ballot remains.
        data.set(election(nation) + ".votes." + voter, null);
        // An empty ballot is stored, but getVoteCounts counts nothing for it.
        data.set(election(nation) + ".ranked-votes." + voter, ballot.stream().map(UUID::toString).toList());
        saveData();
    }

    public void withdrawVote(UUID nation, UUID voter) {
        data.set(election(nation) + ".votes." + voter, null);
        data.set(election(nation) + ".ranked-votes." + voter, null);
        saveData();
    }

    // ─── Parties, legislature, cabinet, coalition, confidence ──────

    /** The stored name of a party, matched ignoring case; the name itself when there is none. */
    private String partyName(UUID nation, String name) {
        // Linear case-insensitive scan in stored order, so "reds" resolves to a stored "Reds"; an
        // unknown name comes back as given.
        for (String existing : getPartyNames(nation)) {
            if (existing.equalsIgnoreCase(name)) return existing;
        }
        return name;
    }

    private String party(UUID nation, String name) {
        // The path uses the stored spelling, so case differences in player input reach the same
        // record.
        return nation(nation) + ".parties." + key(partyName(nation, name));
    }

    public boolean partyExists(UUID nation, String name) {
        return exists(party(nation, name));
    }

    public List<String> getPartyNames(UUID nation) {
        return keys(nation(nation) + ".parties");
    }

    public String getPartyForMember(UUID nation, UUID resident) {
        for (String name : getPartyNames(nation)) {
            // Returns the first party in stored order whose member list holds the resident.
            if (data.getStringList(party(nation, name) + ".members").contains(resident.toString())) return name;
        }
        return null;
    }

    /** The leader is stored as leader and as the first member. */
    public void createParty(UUID nation, String name, UUID leader, String manifesto) {
        // createSection replaces any section at that path; because the name resolves ignoring
        // case, creating "REDS" while "Reds" exists resets the "Reds" record under its old
        // spelling.
        ConfigurationSection party = data.createSection(party(nation, name));
        party.set("leader", text(leader));
        // Stored as a mutable list with the leader as first member.
        party.set("members", new ArrayList<>(List.of(leader.toString())));
        party.set("manifesto", manifesto);
        party.set("seats", 0);
        saveData();
    }

    public List<UUID> getPartyMembers(UUID nation, String name) {
        List<UUID> members = new ArrayList<>();
        // Entries that are not UUIDs are skipped.
        for (String id : data.getStringList(party(nation, name) + ".members")) {
            UUID member = parseUuid(id);
            if (member != null) members.add(member);
        }
        return members;
    }

    public void setPartyMembers(UUID nation, String name, List<UUID> members) {
        set(party(nation, name) + ".members", members.stream().map(UUID::toString).toList());
    }

    public UUID getPartyLeader(UUID nation, String name) {
        return uuid(party(nation, name) + ".leader");
    }

    /** Also takes the party out of the coalition. */
    public void deleteParty(UUID nation, String name) {
        List<String> coalition = getCoalition(nation);
        // The stored name is resolved before the party is removed; the coalition list is written
        // back only when a name was taken out.
        if (coalition.removeIf(partyName(nation, name)::equalsIgnoreCase)) data.set(nation(nation) + ".coalition", coalition);
        set(party(nation, name), null);
    }

    public String getPartyManifesto(UUID nation, String name) {
        // The fallback text is returned when no manifesto is stored.
        return data.getString(party(nation, name) + ".manifesto", NO_MANIFESTO);
    }

    public int getPartySeats(UUID nation, String name) {
        return data.getInt(party(nation, name) + ".seats");
    }

    public void setPartySeats(UUID nation, String name, int seats) {
        set(party(nation, name) + ".seats", seats);
    }

    public int getIndependentSeats(UUID nation) {
        return data.getInt(nation(nation) + ".independent-seats");
    }

    public void setIndependentSeats(UUID nation, int seats) {
        set(nation(nation) + ".independent-seats", seats);
    }

    /** Until a nation sizes its legislature, it has politics.max-legislature-seats seats. */
    public int getLegislatureSeats(UUID nation) {
        // Falls back to politics.max-legislature-seats, or 0 when that key is also absent.
        return data.getInt(nation(nation) + ".legislature-seats", plugin.getConfig().getInt("politics.max-legislature-seats", 0));
    }

    public void setLegislatureSeats(UUID nation, int seats) {
        set(nation(nation) + ".legislature-seats", seats);
    }

    public void setLegislator(UUID nation, int seat, UUID member) {
        set(nation(nation) + ".legislators." + seat, text(member));
    }

    /** Stores a new bill with status VOTING and returns its id, e.g. "bill3". */
    public String proposeBill(UUID nation, String title, String text, UUID proposer) {
        // Counts from the stored counter: with the counter at 2 this gives "bill3". The counter
        // only grows here, so numbers of removed bills are not handed out again.
        int number = data.getInt(nation(nation) + ".bill-counter") + 1;
        String id = "bill" + number;
        data.set(nation(nation) + ".bill-counter", number);
        ConfigurationSection bill = data.createSection(nation(nation) + ".bills." + id);
        bill.set("title", title);
        bill.set("text", text);
        bill.set("proposer", text(proposer));
        bill.set("proposed-at", System.currentTimeMillis());
        bill.set("status", "VOTING");
        // An empty votes section exists from the start, so readers find a section before any vote
        // is cast.
        bill.createSection("votes");
        saveData();
        return id;
    }

    /** The live stored section (callers may change it and then call saveData), or null. */
    public ConfigurationSection getBill(UUID nation, String billId) {
        // billId is escaped the same way as everywhere else, so ids with dots reach the same
        // record.
        return data.getConfigurationSection(nation(nation) + ".bills." + key(billId));
    }

    public ConfigurationSection getBills(UUID nation) {
        return data.getConfigurationSection(nation(nation) + ".bills");
    }

    public void castLegislativeVote(UUID nation, String billId, UUID voter, boolean aye) {
        // A vote on an unknown bill is ignored instead of creating a stray bills entry.
        if (getBill(nation, billId) == null) return;
        set(nation(nation) + ".bills." + key(billId) + ".votes." + voter, aye);
    }

    public UUID getCabinetMember(UUID nation, String role) {
        // Null when the role is vacant or holds text that is not a UUID.
        return uuid(nation(nation) + ".cabinet." + key(role));
    }

    public void setCabinetMember(UUID nation, String role, UUID member) {
        set(nation(nation) + ".cabinet." + key(role), text(member));
    }

    public List<String> getCoalition(UUID nation) {
        return list(nation(nation) + ".coalition");
    }

    public void setCoalition(UUID nation, List<String> parties) {
        set(nation(nation) + ".coalition", parties.isEmpty() ? null : new ArrayList<>(parties));
    }

    public String getConfidenceStatus(UUID nation) {
        // NONE when no motion was ever started.
        return data.getString(nation(nation) + ".confidence.status", "NONE");
    }

    public void startConfidenceMotion(UUID nation, UUID proposer) {
        // createSection replaces the whole confidence section, so the previous motion's votes and
        // status are cleared.
        ConfigurationSection motion = data.createSection(nation(nation) + ".confidence");
        motion.set("status", "VOTING");
        motion.set("proposer", text(proposer));
        motion.set("started-at", System.currentTimeMillis());
        saveData();
    }

    public void castConfidenceVote(UUID nation, UUID voter, boolean support) {
        set(nation(nation) + ".confidence.votes." + voter, support);
    }

    public Map<UUID, Boolean> getConfidenceVotes(UUID nation) {
        return uuidBooleanMap(nation(nation) + ".confidence.votes");
    }

    public void concludeConfidenceMotion(UUID nation, boolean passed) {
        set(nation(nation) + ".confidence.status", passed ? "PASSED" : "FAILED");
    }

    // ─── Stability ──────────────────────────────────────────────────

    /** Resident to "APPROVE" or "DISAPPROVE". */
    public Map<UUID, String> getAllCitizenVotes(UUID nation) {
        return uuidStringMap(nation(nation) + ".citizen-votes");
    }

    public String getCitizenVote(UUID nation, UUID resident) {
        // UNDECIDED when the resident has not voted.
        return data.getString(nation(nation) + ".citizen-votes." + resident, "UNDECIDED");
    }

    public void setCitizenVote(UUID nation, UUID resident, boolean approve) {
        set(nation(nation) + ".citizen-votes." + resident, approve ? "APPROVE" : "DISAPPROVE");
    }

    public void clearStabilityVotes(UUID nation) {
        set(nation(nation) + ".citizen-votes", null);
    }

    public double getNationStabilityModifier(String nationUuid) {
        // The nation id is escaped as text; 0 when nothing is stored.
        return data.getDouble(nation(nationUuid) + ".stability-modifier");
    }

    public void addNationStabilityModifier(String nationUuid, double delta) {
        set(nation(nationUuid) + ".stability-modifier", getNationStabilityModifier(nationUuid) + delta);
    }

    // ─── Laws and rules ─────────────────────────────────────────────

    /** NationalLaw names in enactment order. */
    public List<String> getActiveLawNames(UUID nation) {
        return list(nation(nation) + ".laws");
    }

    public void setActiveLawNames(UUID nation, List<String> laws) {
        set(nation(nation) + ".laws", new ArrayList<>(laws));
    }

    private static String rules(String regionType, UUID target) {
        // Only "town", in any case, selects the town record; any other region type, e.g. "region",
        // is stored under the nation with that UUID.
        return ("town".equalsIgnoreCase(regionType) ? town(target) : nation(target)) + ".rules";
    }

    public List<String> getRules(String regionType, UUID target) {
        return list(rules(regionType, target));
    }

    public void addRule(String regionType, UUID target, String rule) {
        append(rules(regionType, target), rule);
    }

    public void removeRule(String regionType, UUID target, int index) {
        List<String> rules = getRules(regionType, target);
        // An index outside the list is ignored; after a removal the later rules move down one
        // index.
        if (index < 0 || index >= rules.size()) return;
        rules.remove(index);
        set(rules(regionType, target), rules);
    }

    // ─── World Congress ─────────────────────────────────────────────

    public String getCongressActiveResolution() {
        // "" when no resolution is active.
        return data.getString(CONGRESS + "active-resolution", "");
    }

    /** The effect on the floor while a session is open, "" otherwise. */
    public String getCongressProposedResolution() {
        return data.getString(CONGRESS + "proposed-resolution", "");
    }

    public void startCongressSession(String effectName) {
        // One timestamp serves both fields, so the session start also becomes the last session
        // time used for scheduling.
        long now = System.currentTimeMillis();
        data.set(CONGRESS + "proposed-resolution", effectName);
        data.set(CONGRESS + "session-start", now);
        data.set(CONGRESS + "last-session", now);
        data.set(CONGRESS + "votes", null);
        saveData();
    }

    /** Makes effectName the active resolution ("" clears it) and closes any open session. */
    public void concludeCongressSession(String effectName) {
        // null or "" removes the key, so getCongressActiveResolution then returns "".
        data.set(CONGRESS + "active-resolution", effectName == null || effectName.isEmpty() ? null : effectName);
        data.set(CONGRESS + "proposed-resolution", null);
        data.set(CONGRESS + "votes", null);
        saveData();
    }

    public long getCongressSessionStart() {
        // 0 when no session was ever started.
        return data.getLong(CONGRESS + "session-start");
    }

    public Map<UUID, Boolean> getCongressVotes() {
        // Keys are voting nation UUIDs.
        return uuidBooleanMap(CONGRESS + "votes");
    }

    public void setCongressVote(UUID nation, boolean aye) {
        set(CONGRESS + "votes." + nation, aye);
    }

    public int getCongressIntervalDays() {
        // A stored value of 0 or less falls back to congress.default-interval-days, or 7.
        int days = data.getInt(CONGRESS + "interval-days");
        return days > 0 ? days : plugin.getConfig().getInt("congress.default-interval-days", 7);
    }

    public void setCongressIntervalDays(int days) {
        set(CONGRESS + "interval-days", days);
    }

    public int getCongressVotingDurationMinutes() {
        // A stored value of 0 or less falls back to congress.default-voting-duration-minutes, or
        // 60.
        int minutes = data.getInt(CONGRESS + "voting-duration-minutes");
        return minutes > 0 ? minutes : plugin.getConfig().getInt("congress.default-voting-duration-minutes", 60);
    }

    public void setCongressVotingDurationMinutes(int minutes) {
        set(CONGRESS + "voting-duration-minutes", minutes);
    }

    public String getCongressScheduledEffect() {
        // "" when no effect is scheduled.
        return data.getString(CONGRESS + "scheduled-effect", "");
    }

    public void setCongressScheduledEffect(String effectName) {
        set(CONGRESS + "scheduled-effect", effectName == null || effectName.isEmpty() ? null : effectName);
    }

    public long getCongressLastSession() {
        return data.getLong(CONGRESS + "last-session");
    }

    public void setCongressLastSession(long time) {
        set(CONGRESS + "last-session", time);
    }

    public void setCongressBounds(String world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        // Replaces any earlier bounds; each min must not exceed its max, or isInsideCongressBounds
        // matches nothing.
        ConfigurationSection bounds = data.createSection(CONGRESS + "bounds");
        bounds.set("world", world);
        bounds.set("min-x", minX);
        bounds.set("min-y", minY);
        bounds.set("min-z", minZ);
        bounds.set("max-x", maxX);
        bounds.set("max-y", maxY);
        bounds.set("max-z", maxZ);
        saveData();
    }

    public boolean hasCongressBounds() {
        // The world field alone marks bounds as set.
        return data.getString(CONGRESS + "bounds.world") != null;
    }

    public boolean isInsideCongressBounds(String world, int x, int y, int z) {
        String b = CONGRESS + "bounds.";
        // Bounds are inclusive on all three axes; without bounds the stored world reads as null
        // and never equals the given world, so the result is false.
        return world != null && world.equals(data.getString(b + "world"))
                && x >= data.getInt(b + "min-x") && x <= data.getInt(b + "max-x")
                && y >= data.getInt(b + "min-y") && y <= data.getInt(b + "max-y")
                && z >= data.getInt(b + "min-z") && z <= data.getInt(b + "max-z");
    }

    public void setCongressWarp(Location location) {
        // A null location or one without a world removes the warp, in memory only.
        if (location == null || location.getWorld() == null) {
            set(CONGRESS + "warp", null);
            return;
        }
        ConfigurationSection warp = data.createSection(CONGRESS + "warp");
        // Only the world name and x, y and z are stored; facing is not kept.
        warp.set("world", location.getWorld().getName());
        warp.set("x", location.getX());
        warp.set("y", location.getY());
        warp.set("z", location.getZ());
        saveData();
    }

    /** Null when no warp is set or its world is not loaded. */
    public Location getCongressWarp() {
        String worldName = data.getString(CONGRESS + "warp.world");
        // Bukkit.getWorld gives null for a world that is not loaded, which makes the result null.
        World world = worldName == null ? null : Bukkit.getWorld(worldName);
        if (world == null) return null;
        return new Location(world, data.getDouble(CONGRESS + "warp.x"), data.getDouble(CONGRESS + "warp.y"), data.getDouble(CONGRESS + "warp.z"));
    }

    // ─── Referendums ────────────────────────────────────────────────

    private static String referendum(UUID nation, String id) {
        // The referendum id is escaped as one path segment.
        return nation(nation) + ".referendums." + key(id);
    }

    public List<String> getReferendumIds(UUID nation) {
        return keys(nation(nation) + ".referendums");
    }

    public boolean referendumExists(UUID nation, String id) {
        return exists(referendum(nation, id));
    }

    public void startReferendum(UUID nation, String id, String question, String type, UUID proposer, long endTime, double passThreshold) {
        // createSection replaces any referendum with the same id, including its votes.
        ConfigurationSection ref = data.createSection(referendum(nation, id));
        ref.set("question", question);
        ref.set("type", type);
        ref.set("proposer", text(proposer));
        ref.set("end-time", endTime);
        ref.set("pass-threshold", passThreshold);
        ref.set("status", "ACTIVE");
        saveData();
    }

    public String getReferendum(UUID nation, String id, String field) {
        // Any field is read as text, e.g. "status" or "question".
        return data.getString(referendum(nation, id) + "." + field);
    }

    public void castReferendumVote(UUID nation, String id, UUID voter, boolean yes) {
        set(referendum(nation, id) + ".votes." + voter, yes);
    }

    public Map<UUID, Boolean> getReferendumVotes(UUID nation, String id) {
        return uuidBooleanMap(referendum(nation, id) + ".votes");
    }

    public void concludeReferendum(UUID nation, String id, boolean passed) {
        // Votes are kept after conclusion, so results can still be read.
        data.set(referendum(nation, id) + ".status", passed ? "PASSED" : "FAILED");
        data.set(referendum(nation, id) + ".concluded-at", System.currentTimeMillis());
        saveData();
    }

    // ─── Announcements and treaties ─────────────────────────────────

    /** Only the latest time is kept per id, so a rescheduled event is announced again. */
    public boolean wasAnnouncementSent(String id, long scheduledAt) {
        String path = "server.announcements." + key(id);
        // isSet is tested first so that a stored time is required: a scheduledAt of 0 does not
        // match an id that was never marked.
        return data.isSet(path) && data.getLong(path) == scheduledAt;
    }

    public void markAnnouncementSent(String id, long scheduledAt) {
        set("server.announcements." + key(id), scheduledAt);
    }

    /** Treaties are stored per unordered pair, so the argument order never matters. */
    private static String treaty(UUID a, UUID b, String type) {
        // Orders the two UUID strings so both argument orders build the same path, e.g. (b...,
        // a...) and (a..., b...) both give a..._b....
        String first = a.toString();
        String second = b.toString();
        String pair = first.compareTo(second) <= 0 ? first + "_" + second : second + "_" + first;
        // The treaty type is escaped; UUIDs need no escaping.
        return "server.treaties." + pair + "." + key(type);
    }

    public void saveTreaty(UUID a, UUID b, String type, long expiresAt) {
        set(treaty(a, b, type), expiresAt);
    }

    public long getTreatyExpiry(UUID a, UUID b, String type) {
        // 0 when no treaty of that type exists.
        return data.getLong(treaty(a, b, type));
    }

    public void removeTreaty(UUID a, UUID b, String type) {
        set(treaty(a, b, type), null);
    }

    public boolean hasActiveTreaty(UUID a, UUID b, String type) {
        // Missing or past-due treaties both read as inactive; an expired entry stays stored until
        // removeTreaty.
        return getTreatyExpiry(a, b, type) > System.currentTimeMillis();
    }

    // ─── Provinces ──────────────────────────────────────────────────

    private static String province(UUID nation, String name) {
        return nation(nation) + ".provinces." + key(name);
    }

    public boolean provinceExists(UUID nation, String name) {
        return exists(province(nation, name));
    }

    public List<String> getProvinceNames(UUID nation) {
        return keys(nation(nation) + ".provinces");
    }

    /** The province whose town list holds the town, or null. */
    public String getTownProvince(UUID nation, UUID town) {
        for (String name : getProvinceNames(nation)) {
            // Returns the first province in stored order whose town list holds the town.
            if (data.getStringList(province(nation, name) + ".towns").contains(town.toString())) return name;
        }
        return null;
    }

    public void saveProvince(UUID nation, String name, UUID governor, List<String> townIds) {
        // Sets two fields without createSection, so the province's treasury, taxes, projects and
        // roles are kept.
        data.set(province(nation, name) + ".governor", text(governor));
        data.set(province(nation, name) + ".towns", new ArrayList<>(townIds));
        saveData();
    }

    public UUID getProvinceGovernor(UUID nation, String name) {
        return uuid(province(nation, name) + ".governor");
    }

    /** A percent locked by the nation leader; -1 means not locked. */
    public double getProvinceNationOverrideTax(UUID nation, String name) {
        // -1 is returned when no override is stored.
        return data.getDouble(province(nation, name) + ".nation-override-tax", -1.0);
    }

    public void setProvinceNationOverrideTax(UUID nation, String name, double percent) {
        set(province(nation, name) + ".nation-override-tax", percent);
    }

    public double getProvinceGovTax(UUID nation, String name) {
        // 0 when no tax is stored.
        return data.getDouble(province(nation, name) + ".gov-tax");
    }

    public void setProvinceGovTax(UUID nation, String name, double percent) {
        set(province(nation, name) + ".gov-tax", percent);
    }

    public List<String> getProvinceTownIds(UUID nation, String name) {
        return list(province(nation, name) + ".towns");
    }

    public void setProvinceTownIds(UUID nation, String name, List<String> townIds) {
        set(province(nation, name) + ".towns", new ArrayList<>(townIds));
    }

    public UUID getProvinceRole(UUID nation, String name, String role) {
        return uuid(province(nation, name) + ".roles." + key(role));
    }

    public void setProvinceRole(UUID nation, String name, String role, UUID resident) {
        set(province(nation, name) + ".roles." + key(role), text(resident));
    }

    public boolean provinceProjectExists(UUID nation, String name, String projectId) {
        return exists(province(nation, name) + ".projects." + key(projectId));
    }

    public void saveProvinceProject(UUID nation, String name, String projectId, String title, String description, double cost, UUID proposer, String status) {
        // createSection replaces any project with the same id.
        ConfigurationSection project = data.createSection(province(nation, name) + ".projects." + key(projectId));
        project.set("title", title);
        project.set("description", description);
        project.set("cost", cost);
        project.set("proposer", text(proposer));
        project.set("status", status);
        saveData();
    }

    public void setProvinceProject(UUID nation, String name, String projectId, String field, String value) {
        set(province(nation, name) + ".projects." + key(projectId) + "." + field, value);
    }

    public double getProvinceTreasury(UUID nation, String name) {
        return data.getDouble(province(nation, name) + ".treasury");
    }

    public void withdrawProvinceTreasury(UUID nation, String name, double amount) {
        set(province(nation, name) + ".treasury", getProvinceTreasury(nation, name) - amount);
    }

    public void depositProvinceTreasury(UUID nation, String name, double amount) {
        set(province(nation, name) + ".treasury", getProvinceTreasury(nation, name) + amount);
    }

    public String getProvinceSpecialization(UUID nation, String name) {
        // NONE when no specialization is set.
        return data.getString(province(nation, name) + ".specialization", "NONE");
    }

    public void setProvinceSpecialization(UUID nation, String name, String specialization) {
        set(province(nation, name) + ".specialization", specialization);
    }

    public long getProvinceSpecializationLastChanged(UUID nation, String name) {
        // 0 when the specialization was never changed.
        return data.getLong(province(nation, name) + ".specialization-changed");
    }

    public void setProvinceSpecializationLastChanged(UUID nation, String name, long time) {
        set(province(nation, name) + ".specialization-changed", time);
    }

    public void setTownPendingProvinceMove(UUID town, String province) {
        set(town(town) + ".pending-province-move", province);
    }

    public void clearTownPendingProvinceMove(UUID town) {
        set(town(town) + ".pending-province-move", null);
    }

    public boolean isProvinceSeceding(UUID nation, String name) {
        // False when the flag was never set.
        return data.getBoolean(province(nation, name) + ".seceding");
    }

    public void setProvinceSeceding(UUID nation, String name, boolean seceding) {
        set(province(nation, name) + ".seceding", seceding);
    }

    public void setProvinceSecessionStart(UUID nation, String name, long time) {
        set(province(nation, name) + ".secession-start", time);
    }

    public long getProvinceLastTaxTime(UUID nation, String name) {
        // 0 when no tax was ever collected.
        return data.getLong(province(nation, name) + ".last-tax-time");
    }

    public void setProvinceLastTaxTime(UUID nation, String name, long time) {
        set(province(nation, name) + ".last-tax-time", time);
    }

    // ─── Vassals, embargoes, tariffs ────────────────────────────────

    public UUID getOverlord(UUID vassal) {
        // Null when the nation has no overlord.
        return uuid(nation(vassal) + ".overlord");
    }

    /** Null makes the nation independent and drops its vassal terms. */
    public void setOverlord(UUID vassal, UUID overlord) {
        data.set(nation(vassal) + ".overlord", text(overlord));
        if (overlord == null) {
            data.set(nation(vassal) + ".vassal-autonomy", null);
            data.set(nation(vassal) + ".tribute-cap", null);
        }
        saveData();
    }

    /** AUTONOMOUS, PROTECTED or DIRECT; PROTECTED until the overlord sets it. */
    public String getVassalAutonomy(UUID vassal) {
        return data.getString(nation(vassal) + ".vassal-autonomy", "PROTECTED");
    }

    public void setVassalAutonomy(UUID vassal, String level) {
        set(nation(vassal) + ".vassal-autonomy", level);
    }

    public double getVassalTributeCapPercent(UUID vassal) {
        // 100 percent when no cap is set.
        return data.getDouble(nation(vassal) + ".tribute-cap", 100.0);
    }

    public void setVassalTributeCapPercent(UUID vassal, double percent) {
        set(nation(vassal) + ".tribute-cap", percent);
    }

    public long getLastTributeTime(UUID vassal) {
        // 0 when no tribute was ever paid.
        return data.getLong(nation(vassal) + ".last-tribute-time");
    }

    public void setLastTributeTime(UUID vassal, long time) {
        set(nation(vassal) + ".last-tribute-time", time);
    }

    public void addEmbargo(UUID nation, UUID target) {
        // The membership check keeps each target in the list at most once.
        if (!isEmbargoedBy(nation, target)) append(nation(nation) + ".embargoes", target.toString());
    }

    public void removeEmbargo(UUID nation, UUID target) {
        List<String> targets = list(nation(nation) + ".embargoes");
        // Removes the first occurrence and writes back only when something was removed.
        if (targets.remove(target.toString())) set(nation(nation) + ".embargoes", targets);
    }

    public boolean isEmbargoedBy(UUID embargoer, UUID target) {
        // Direction matters: this asks whether embargoer lists target, not the reverse.
        return data.getStringList(nation(embargoer) + ".embargoes").contains(target.toString());
    }

    /** The nation's global customs tariff in percent, as set by setGlobalCustomsTariff. */
    public double getTariffRate(UUID nation) {
        return getGlobalCustomsTariff(nation.toString());
    }

    // ─── Sub-plots ──────────────────────────────────────────────────

    private static String subPlot(UUID town, String id) {
        // The sub-plot id is escaped as one path segment.
        return town(town) + ".subplots." + key(id);
    }

    public boolean subPlotExists(UUID town, String id) {
        return exists(subPlot(town, id));
    }

    /** A new sub-plot is for sale at 0 with no tenant and no rules; bounds are inclusive. */
    public void saveSubPlot(UUID town, String id, UUID owner, String world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        // createSection replaces any sub-plot with the same id, dropping its tenant and rules.
        ConfigurationSection plot = data.createSection(subPlot(town, id));
        plot.set("owner", text(owner));
        plot.set("world", world);
        plot.set("min-x", minX);
        plot.set("min-y", minY);
        plot.set("min-z", minZ);
        plot.set("max-x", maxX);
        plot.set("max-y", maxY);
        plot.set("max-z", maxZ);
        plot.set("price", 0.0);
        plot.set("mode", "SALE");
        saveData();
    }

    /** minX, minY, minZ, maxX, maxY, maxZ. */
    public int[] getSubPlotBounds(UUID town, String id) {
        // A missing sub-plot reads as all zeros.
        String p = subPlot(town, id) + ".";
        return new int[] {data.getInt(p + "min-x"), data.getInt(p + "min-y"), data.getInt(p + "min-z"),
                data.getInt(p + "max-x"), data.getInt(p + "max-y"), data.getInt(p + "max-z")};
    }

    /** The id of the town's sub-plot containing the block, or null. */
    public String getSubPlotAt(UUID town, String world, int x, int y, int z) {
        // Linear scan in stored order; plots in other worlds are skipped, and the first match wins
        // when plots overlap.
        for (String id : getSubPlotIds(town)) {
            if (!world.equals(data.getString(subPlot(town, id) + ".world"))) continue;
            int[] b = getSubPlotBounds(town, id);
            // Inclusive on both ends, matching how saveSubPlot describes its bounds.
            if (x >= b[0] && y >= b[1] && z >= b[2] && x <= b[3] && y <= b[4] && z <= b[5]) return id;
        }
        return null;
    }

    public UUID getSubPlotOwner(UUID town, String id) {
        // Null when no owner is stored or the value is not a UUID.
        return uuid(subPlot(town, id) + ".owner");
    }

    public UUID getSubPlotTenant(UUID town, String id) {
        return uuid(subPlot(town, id) + ".tenant");
    }

    public void setSubPlotTenant(UUID town, String id, UUID tenant) {
        set(subPlot(town, id) + ".tenant", text(tenant));
    }

    public double getSubPlotPrice(UUID town, String id) {
        return data.getDouble(subPlot(town, id) + ".price");
    }

    public void setSubPlotPrice(UUID town, String id, double price) {
        set(subPlot(town, id) + ".price", price);
    }

    public String getSubPlotMode(UUID town, String id) {
        // SALE when no mode is stored.
        return data.getString(subPlot(town, id) + ".mode", "SALE");
    }

    public void setSubPlotMode(UUID town, String id, String mode) {
        set(subPlot(town, id) + ".mode", mode);
    }

    public List<String> getSubPlotRules(UUID town, String id) {
        // Empty when no rules are stored.
        return list(subPlot(town, id) + ".rules");
    }

    public void addSubPlotRule(UUID town, String id, String rule) {
        append(subPlot(town, id) + ".rules", rule);
    }

    public List<String> getSubPlotIds(UUID town) {
        return keys(town(town) + ".subplots");
    }

    public long getSubPlotLastRent(UUID town, String id) {
        // 0 when no rent was ever collected.
        return data.getLong(subPlot(town, id) + ".last-rent");
    }

    public void setSubPlotLastRent(UUID town, String id, long time) {
        set(subPlot(town, id) + ".last-rent", time);
    }

    // ─── Townblock plots ────────────────────────────────────────────

    private static String plot(UUID town, String plotId) {
        // Townblock plots live under plots, apart from the sub-plots under subplots.
        return town(town) + ".plots." + key(plotId);
    }

    public void setPlotZone(UUID town, String plotId, String zone) {
        set(plot(town, plotId) + ".zone", zone);
    }

    public String getPlotZone(UUID town, String plotId) {
        // NONE when no zone is set.
        return data.getString(plot(town, plotId) + ".zone", "NONE");
    }

    public void setPlotForSale(UUID town, String plotId, boolean forSale) {
        set(plot(town, plotId) + ".for-sale", forSale);
    }

    public boolean isPlotForSale(UUID town, String plotId) {
        // False when never set.
        return data.getBoolean(plot(town, plotId) + ".for-sale");
    }

    public void setPlotSalePrice(UUID town, String plotId, double price) {
        set(plot(town, plotId) + ".sale-price", price);
    }

    public double getPlotSalePrice(UUID town, String plotId) {
        // 0 when no price is set.
        return data.getDouble(plot(town, plotId) + ".sale-price");
    }

    public void setPlotRentedTo(UUID town, String plotId, UUID tenant) {
        set(plot(town, plotId) + ".rented-to", text(tenant));
    }

    public UUID getPlotRentedTo(UUID town, String plotId) {
        // Null when not rented or when the value is not a UUID.
        return uuid(plot(town, plotId) + ".rented-to");
    }

    public void setPlotRentPrice(UUID town, String plotId, double pricePerDay) {
        set(plot(town, plotId) + ".rent-price", pricePerDay);
    }

    public double getPlotRentPrice(UUID town, String plotId) {
        return data.getDouble(plot(town, plotId) + ".rent-price");
    }

    public void setPlotRentUntil(UUID town, String plotId, long time) {
        set(plot(town, plotId) + ".rent-until", time);
    }

    public long getPlotRentUntil(UUID town, String plotId) {
        // 0 when no rent period is stored.
        return data.getLong(plot(town, plotId) + ".rent-until");
    }

    public List<String> getPlotImprovements(UUID town, String plotId) {
        // Empty when no improvements are stored.
        return list(plot(town, plotId) + ".improvements");
    }

    public void addPlotImprovement(UUID town, String plotId, String improvement) {
        append(plot(town, plotId) + ".improvements", improvement);
    }

    /** Oldest first. */
    public List<String> getPlotAuditLog(UUID town, String plotId) {
        return list(plot(town, plotId) + ".audit");
    }

    /** Appends, keeping only the newest MAX_PLOT_AUDIT_ENTRIES entries. */
    public void addPlotAuditEntry(UUID town, String plotId, String entry) {
        // Example: with 100 entries stored, the new one makes 101 and subList(1, 101) drops the
        // oldest; the copy is needed because subList is only a view.
        List<String> audit = getPlotAuditLog(town, plotId);
        audit.add(entry);
        set(plot(town, plotId) + ".audit", new ArrayList<>(audit.subList(Math.max(0, audit.size() - MAX_PLOT_AUDIT_ENTRIES), audit.size())));
    }

    // ─── Town council and budget ────────────────────────────────────

    /** Role to resident; vacant roles are absent. */
    public Map<String, UUID> getTownCouncil(UUID town) {
        // Roles whose value is missing or not a UUID are left out, so vacancies do not appear.
        Map<String, UUID> council = new LinkedHashMap<>();
        for (String role : keys(town(town) + ".council")) {
            UUID member = uuid(town(town) + ".council." + key(role));
            if (member != null) council.put(role, member);
        }
        return council;
    }

    public void setTownCouncilRole(UUID town, String role, UUID member) {
        set(town(town) + ".council." + key(role), text(member));
    }

    public double getTownBudgetAllocated(UUID town, String category) {
        // The category is escaped; 0 when nothing is allocated.
        return data.getDouble(town(town) + ".budget." + key(category) + ".allocated");
    }

    public void setTownBudgetAllocated(UUID town, String category, double amount) {
        set(town(town) + ".budget." + key(category) + ".allocated", amount);
    }

    public double getTownBudgetSpent(UUID town, String category) {
        return data.getDouble(town(town) + ".budget." + key(category) + ".spent");
    }

    public void addTownBudgetSpent(UUID town, String category, double amount) {
        set(town(town) + ".budget." + key(category) + ".spent", getTownBudgetSpent(town, category) + amount);
    }

    // ─── Martial law, occupation, war ───────────────────────────────

    public boolean isMartialLawActive(UUID nation) {
        // False when martial law was never declared.
        return data.getBoolean(nation(nation) + ".martial-law.active");
    }

    public void setMartialLawActive(UUID nation, boolean active) {
        set(nation(nation) + ".martial-law.active", active);
    }

    public void setMartialLawStart(UUID nation, long time) {
        set(nation(nation) + ".martial-law.start-time", time);
    }

    public void setMartialLawDeclaredBy(UUID nation, UUID resident) {
        set(nation(nation) + ".martial-law.declared-by", text(resident));
    }

    public UUID getMartialLawDeclaredBy(UUID nation) {
        // Null when nothing is stored or the value is not a UUID.
        return uuid(nation(nation) + ".martial-law.declared-by");
    }

    public void setMartialLawExpiresAt(UUID nation, long time) {
        set(nation(nation) + ".martial-law.expires-at", time);
    }

    public long getMartialLawExpiresAt(UUID nation) {
        // 0 when no expiry is stored.
        return data.getLong(nation(nation) + ".martial-law.expires-at");
    }

    public boolean isTerritoryOccupied(UUID nation) {
        // False when never set.
        return data.getBoolean(nation(nation) + ".occupation.occupied");
    }

    public void setTerritoryOccupied(UUID nation, boolean occupied) {
        set(nation(nation) + ".occupation.occupied", occupied);
    }

    public UUID getOccupyingNation(UUID nation) {
        // Null when no occupier is stored.
        return uuid(nation(nation) + ".occupation.occupier");
    }

    public void setOccupyingNation(UUID nation, UUID occupier) {
        set(nation(nation) + ".occupation.occupier", text(occupier));
    }

    public long getOccupationStart(UUID nation) {
        // 0 when no occupation start is stored.
        return data.getLong(nation(nation) + ".occupation.start-time");
    }

    public void setOccupationStart(UUID nation, long time) {
        set(nation(nation) + ".occupation.start-time", time);
    }

    public double getOccupationTax(UUID nation) {
        // 0 when no tax is set.
        return data.getDouble(nation(nation) + ".occupation.tax");
    }

    public void setOccupationTax(UUID nation, double percent) {
        set(nation(nation) + ".occupation.tax", percent);
    }

    /** Enemy nation UUID strings, as a mutable copy. */
    public List<String> getWarEnemies(UUID nation) {
        return list(nation(nation) + ".war.enemies");
    }

    public void setWarEnemies(UUID nation, List<String> enemies) {
        set(nation(nation) + ".war.enemies", new ArrayList<>(enemies));
    }

    public void setWarDeclaredAt(UUID nation, long time) {
        set(nation(nation) + ".war.declared-at", time);
    }

    public long getWarDeclaredAt(UUID nation) {
        // 0 when no war was declared.
        return data.getLong(nation(nation) + ".war.declared-at");
    }

    public void setWarScore(UUID nation, double score) {
        set(nation(nation) + ".war.score", score);
    }

    public double getWarScore(UUID nation) {
        // 0 when no score is stored.
        return data.getDouble(nation(nation) + ".war.score");
    }

    public void addWarScore(UUID nation, double delta) {
        // Read, add and write back through setWarScore, so the change stays in memory until
        // saveData.
        setWarScore(nation, getWarScore(nation) + delta);
    }

    // ─── Trade routes ───────────────────────────────────────────────

    private static String route(UUID a, UUID b, String name) {
        // Unlike treaty, the pair is ordered, so (a, b) and (b, a) are different routes; the whole
        // "a_b:name" id is escaped, dots in the name included.
        return record("trade-routes", a + "_" + b + ":" + name);
    }

    /** Every route the nation is part of, as "<a>_<b>:<name>". */
    public List<String> getTradeRouteIds(UUID nation) {
        List<String> ids = new ArrayList<>();
        // Ids are rebuilt from the stored a, b and name fields rather than from the keys, so they
        // come back in the "a_b:name" form the other route methods build.
        for (String id : keys("server.trade-routes")) {
            String a = data.getString(record("trade-routes", id) + ".a");
            String b = data.getString(record("trade-routes", id) + ".b");
            if (a != null && b != null && (nation.toString().equals(a) || nation.toString().equals(b))) {
                ids.add(a + "_" + b + ":" + data.getString(record("trade-routes", id) + ".name"));
            }
        }
        return ids;
    }

    public void saveTradeRoute(UUID a, UUID b, String name, double volume, long lastTick) {
        // createSection replaces any route with the same id.
        ConfigurationSection route = data.createSection(route(a, b, name));
        route.set("a", a.toString());
        route.set("b", b.toString());
        route.set("name", name);
        route.set("volume", volume);
        route.set("last-tick", lastTick);
        saveData();
    }

    public void removeTradeRoute(UUID a, UUID b, String name) {
        // In memory only; removing a route that does not exist does nothing.
        if (exists(route(a, b, name))) set(route(a, b, name), null);
    }

    public double getTradeRouteVolume(UUID a, UUID b, String name) {
        // 0 when the route does not exist.
        return data.getDouble(route(a, b, name) + ".volume");
    }

    public long getTradeRouteLastTick(UUID a, UUID b, String name) {
        // 0 when the route does not exist.
        return data.getLong(route(a, b, name) + ".last-tick");
    }

    public void setTradeRouteLastTick(UUID a, UUID b, String name, long time) {
        // The existence check keeps a tick update from creating a stray route entry.
        if (exists(route(a, b, name))) set(route(a, b, name) + ".last-tick", time);
    }

    // ─── Season and global event ────────────────────────────────────

    public String getCurrentSeason() {
        // SPRING when nothing is stored, matching the constructor default.
        return data.getString("server.season.current", "SPRING");
    }

    public void setCurrentSeason(String season) {
        set("server.season.current", season);
    }

    public long getSeasonStartTime() {
        // 0 when nothing is stored, though the constructor sets it on load.
        return data.getLong("server.season.start-time");
    }

    public void setSeasonStartTime(long time) {
        set("server.season.start-time", time);
    }

    public String getActiveGlobalEvent() {
        // NONE when no event is active.
        return data.getString("server.global-event.name", "NONE");
    }

    public void setActiveGlobalEvent(String event) {
        set("server.global-event.name", event);
    }

    public long getGlobalEventStartTime() {
        // 0 when no event was started.
        return data.getLong("server.global-event.start-time");
    }

    public void setGlobalEventStartTime(long time) {
        set("server.global-event.start-time", time);
    }

    public long getGlobalEventDurationMs() {
        // 0 when no duration is stored.
        return data.getLong("server.global-event.duration-ms");
    }

    public void setGlobalEventDurationMs(long duration) {
        set("server.global-event.duration-ms", duration);
    }

    // ─── Chronicle ──────────────────────────────────────────────────

    /** Newest first. */
    public List<String> getChronicleEntries() {
        return list("server.chronicle");
    }

    public void addChronicleEntry(String entry, int maxStored) {
        List<String> entries = getChronicleEntries();
        // The newest entry goes to the front and the tail is cut: with maxStored 50 and 50
        // entries, the 51st, the oldest, is dropped; a negative maxStored becomes 0 and empties
        // the chronicle.
        entries.add(0, entry);
        set("server.chronicle", new ArrayList<>(entries.subList(0, Math.min(entries.size(), Math.max(0, maxStored)))));
    }

    // ─── World wonders ──────────────────────────────────────────────

    public boolean worldWonderExists(String id) {
        // The wonder id is escaped as one path segment.
        return exists(record("world-wonders", id));
    }

    public void saveWorldWonder(String id, String name, double targetContribution, double currentContribution, String status, String builderNation) {
        // createSection replaces any wonder with the same id, dropping its per-nation
        // contributions.
        ConfigurationSection wonder = data.createSection(record("world-wonders", id));
        wonder.set("name", name);
        wonder.set("target-contribution", targetContribution);
        wonder.set("current-contribution", currentContribution);
        wonder.set("status", status);
        wonder.set("builder-nation", builderNation);
        saveData();
    }

    public String getWorldWonder(String id, String field) {
        // Any field is read as text, e.g. "status".
        return data.getString(field("world-wonders", id, field));
    }

    public void setWorldWonder(String id, String field, Object value) {
        set(field("world-wonders", id, field), value);
    }

    public void addWorldWonderContribution(String id, UUID nation, double amount) {
        // Contributions are kept per nation: a nation that gave 200 and adds 50 now has 250.
        String path = field("world-wonders", id, "contributions." + nation);
        set(path, data.getDouble(path) + amount);
    }

    public List<String> getWorldWonderIds() {
        // Unescaped ids, in stored order.
        return keys("server.world-wonders");
    }

    // ─── Embassies ──────────────────────────────────────────────────

    public List<String> getEmbassyIds() {
        return keys("server.embassies");
    }

    public void saveEmbassy(String id, String hostNation, String guestNation, String name, String status, long establishedAt) {
        // createSection replaces any embassy with the same id.
        ConfigurationSection embassy = data.createSection(record("embassies", id));
        embassy.set("host-nation", hostNation);
        embassy.set("guest-nation", guestNation);
        embassy.set("name", name);
        embassy.set("status", status);
        embassy.set("established-at", establishedAt);
        saveData();
    }

    public boolean embassyExists(String id) {
        return exists(record("embassies", id));
    }

    public String getEmbassy(String id, String field) {
        return data.getString(field("embassies", id, field));
    }

    public void setEmbassy(String id, String field, String value) {
        set(field("embassies", id, field), value);
    }

    /** Embassies where the nation is host or guest. */
    public List<String> getEmbassiesForNation(String nationUuid) {
        // Host matches come first; guest matches are added only if not already present, so an
        // embassy where the nation is both host and guest appears once.
        List<String> ids = idsWhere("server.embassies", "host-nation", nationUuid);
        for (String id : idsWhere("server.embassies", "guest-nation", nationUuid)) {
            if (!ids.contains(id)) ids.add(id);
        }
        return ids;
    }

    // ─── Spies ──────────────────────────────────────────────────────

    /** All of the nation's spies, whatever their status. */
    public List<String> getSpiesForNation(String nationUuid) {
        // Matches the spy's nation field against the given UUID text.
        return idsWhere("server.spies", "nation", nationUuid);
    }

    public void saveSpy(String id, String name, String nationUuid, String rank, String status, int successCount, int failureCount) {
        // createSection replaces any spy with the same id.
        ConfigurationSection spy = data.createSection(record("spies", id));
        spy.set("name", name);
        spy.set("nation", nationUuid);
        spy.set("rank", rank);
        spy.set("status", status);
        spy.set("success-count", successCount);
        spy.set("failure-count", failureCount);
        saveData();
    }

    public boolean spyExists(String id) {
        return exists(record("spies", id));
    }

    public String getSpy(String id, String field) {
        return data.getString(field("spies", id, field));
    }

    public void setSpy(String id, String field, String value) {
        set(field("spies", id, field), value);
    }

    public int getSpyInt(String id, String field) {
        // 0 when the field is missing.
        return data.getInt(field("spies", id, field));
    }

    public void setSpyInt(String id, String field, int value) {
        set(field("spies", id, field), value);
    }

    public long getSpyLastAction(String id) {
        // 0 when the spy has never acted.
        return data.getLong(field("spies", id, "last-action"));
    }

    public void setSpyLastAction(String id, long time) {
        set(field("spies", id, "last-action"), time);
    }

    // ─── Market ─────────────────────────────────────────────────────

    /** All listings, sold ones included, in listing order. */
    public List<String> getMarketListingIds() {
        return keys("server.market");
    }

    public void saveMarketListing(String id, String sellerUuid, String sellerName, String item, int amount, double price, long listedAt) {
        // Each new listing starts with sold false; a sale changes the field through
        // setMarketListing, and the listing stays listed.
        ConfigurationSection listing = data.createSection(record("market", id));
        listing.set("seller-uuid", sellerUuid);
        listing.set("seller-name", sellerName);
        listing.set("item", item);
        listing.set("amount", amount);
        listing.set("price", price);
        listing.set("listed-at", listedAt);
        listing.set("sold", false);
        saveData();
    }

    public boolean marketListingExists(String id) {
        return exists(record("market", id));
    }

    public String getMarketListing(String id, String field) {
        return data.getString(field("market", id, field));
    }

    public double getMarketListingDouble(String id, String field) {
        // 0 when the field is missing.
        return data.getDouble(field("market", id, field));
    }

    public int getMarketListingInt(String id, String field) {
        return data.getInt(field("market", id, field));
    }

    public void setMarketListing(String id, String field, Object value) {
        set(field("market", id, field), value);
    }

    public void removeMarketListing(String id) {
        set(record("market", id), null);
    }

    // ─── Infrastructure and transport ───────────────────────────────

    /** Types are stored upper case, so "railway" and "RAILWAY" are the same. */
    private static String infra(String type) {
        // Locale.ROOT keeps the upper-casing the same under any default locale.
        return "infrastructure." + type.toUpperCase(Locale.ROOT);
    }

    public boolean infrastructureExists(String type, String id) {
        // The dotted kind makes the record path server.infrastructure.<TYPE>.<id>.
        return exists(record(infra(type), id));
    }

    public void saveInfrastructure(String type, String id, String name, String builderUuid, String status, double cost) {
        // createSection replaces any record with the same type and id.
        ConfigurationSection infra = data.createSection(record(infra(type), id));
        infra.set("name", name);
        infra.set("builder", builderUuid);
        infra.set("status", status);
        infra.set("cost", cost);
        saveData();
    }

    public String getInfrastructure(String type, String id, String field) {
        return data.getString(field(infra(type), id, field));
    }

    public double getInfrastructureDouble(String type, String id, String field) {
        // 0 when the field is missing.
        return data.getDouble(field(infra(type), id, field));
    }

    public void setInfrastructure(String type, String id, String field, String value) {
        set(field(infra(type), id, field), value);
    }

    public List<String> getInfrastructureIds(String type) {
        // Same path as record builds, without an id.
        return keys("server." + infra(type));
    }

    /** Records sit at server.transport.<TYPE>.<id>, where TransportManager also writes coordinates. */
    private static String transport(String type) {
        return "transport." + type.toUpperCase(Locale.ROOT);
    }

    public boolean transportExists(String type, String id) {
        return exists(record(transport(type), id));
    }

    public void saveTransport(String type, String id, String name, String ownerUuid, String status, double cost) {
        // createSection replaces any record with the same type and id, coordinates included.
        ConfigurationSection transport = data.createSection(record(transport(type), id));
        transport.set("name", name);
        transport.set("owner", ownerUuid);
        transport.set("status", status);
        transport.set("cost", cost);
        saveData();
    }

    public String getTransport(String type, String id, String field) {
        return data.getString(field(transport(type), id, field));
    }

    public double getTransportDouble(String type, String id, String field) {
        // 0 when the field is missing.
        return data.getDouble(field(transport(type), id, field));
    }

    public List<String> getTransportIds(String type) {
        // Ids of one transport type only.
        return keys("server." + transport(type));
    }

    // ─── Capital projects ───────────────────────────────────────────

    private static String capitalProject(String nationUuid, String projectId) {
        // Capital projects are kept per nation; the project id is escaped.
        return nation(nationUuid) + ".capital-projects." + key(projectId);
    }

    public boolean capitalProjectExists(String nationUuid, String projectId) {
        return exists(capitalProject(nationUuid, projectId));
    }

    public void saveCapitalProject(String nationUuid, String projectId, String name, double targetContribution, double currentContribution, String status, String builderUuid) {
        // createSection replaces any project with the same id, dropping its contributions.
        ConfigurationSection project = data.createSection(capitalProject(nationUuid, projectId));
        project.set("name", name);
        project.set("target-contribution", targetContribution);
        project.set("current-contribution", currentContribution);
        project.set("status", status);
        project.set("builder", builderUuid);
        saveData();
    }

    public String getCapitalProject(String nationUuid, String projectId, String field) {
        return data.getString(capitalProject(nationUuid, projectId) + "." + field);
    }

    public void setCapitalProject(String nationUuid, String projectId, String field, Object value) {
        set(capitalProject(nationUuid, projectId) + "." + field, value);
    }

    public double getCapitalProjectDouble(String nationUuid, String projectId, String field) {
        // 0 when the field is missing.
        return data.getDouble(capitalProject(nationUuid, projectId) + "." + field);
    }

    public void setCapitalProjectDouble(String nationUuid, String projectId, String field, double value) {
        set(capitalProject(nationUuid, projectId) + "." + field, value);
    }

    public void addCapitalProjectContribution(String nationUuid, String projectId, String contributorUuid, double amount) {
        // The contributor id is escaped; a contribution of 30 on top of 70 stores 100.
        String path = capitalProject(nationUuid, projectId) + ".contributions." + key(contributorUuid);
        set(path, data.getDouble(path) + amount);
    }

    public List<String> getCapitalProjectIds(String nationUuid) {
        // Unescaped project ids in stored order.
        return keys(nation(nationUuid) + ".capital-projects");
    }

    // ─── Alliances and trade blocs ──────────────────────────────────

    private void saveUnion(String kind, String id, String name, String founderUuid, List<String> members, String status, long createdAt) {
        // Shared by alliances and trade blocs; createSection replaces any union of that kind with
        // the same id, and the members list is copied.
        ConfigurationSection union = data.createSection(record(kind, id));
        union.set("name", name);
        union.set("founder", founderUuid);
        union.set("members", new ArrayList<>(members));
        union.set("status", status);
        union.set("created-at", createdAt);
        saveData();
    }

    /** Ids of the unions of this kind that list the nation as a member and are not DISSOLVED. */
    private List<String> unionsForNation(String kind, String nationUuid) {
        List<String> ids = new ArrayList<>();
        for (String id : keys("server." + kind)) {
            // A missing status does not count as dissolved, so such a union is still returned when
            // it lists the nation.
            if (!"DISSOLVED".equalsIgnoreCase(data.getString(field(kind, id, "status")))
                    && data.getStringList(field(kind, id, "members")).contains(nationUuid)) ids.add(id);
        }
        return ids;
    }

    public void saveAlliance(String id, String name, String founderUuid, List<String> members, String status, long createdAt) {
        saveUnion("alliances", id, name, founderUuid, members, status, createdAt);
    }

    public boolean allianceExists(String id) {
        return exists(record("alliances", id));
    }

    public String getAlliance(String id, String field) {
        return data.getString(field("alliances", id, field));
    }

    public void setAlliance(String id, String field, String value) {
        set(field("alliances", id, field), value);
    }

    public List<String> getAllianceStringList(String id, String field) {
        return list(field("alliances", id, field));
    }

    public void setAllianceStringList(String id, String field, List<String> values) {
        set(field("alliances", id, field), new ArrayList<>(values));
    }

    public long getAllianceLong(String id, String field) {
        // 0 when the field is missing.
        return data.getLong(field("alliances", id, field));
    }

    public List<String> getAllianceIds() {
        return keys("server.alliances");
    }

    public List<String> getAlliancesForNation(String nationUuid) {
        return unionsForNation("alliances", nationUuid);
    }

    public void saveTradeBloc(String id, String name, String founderUuid, List<String> members, String status, long createdAt) {
        saveUnion("trade-blocs", id, name, founderUuid, members, status, createdAt);
    }

    public boolean tradeBlocExists(String id) {
        return exists(record("trade-blocs", id));
    }

    public String getTradeBloc(String id, String field) {
        return data.getString(field("trade-blocs", id, field));
    }

    public void setTradeBloc(String id, String field, String value) {
        set(field("trade-blocs", id, field), value);
    }

    public List<String> getTradeBlocStringList(String id, String field) {
        return list(field("trade-blocs", id, field));
    }

    public void setTradeBlocStringList(String id, String field, List<String> values) {
        set(field("trade-blocs", id, field), new ArrayList<>(values));
    }

    public long getTradeBlocLong(String id, String field) {
        // 0 when the field is missing.
        return data.getLong(field("trade-blocs", id, field));
    }

    public List<String> getTradeBlocIds() {
        return keys("server.trade-blocs");
    }

    public List<String> getTradeBlocsForNation(String nationUuid) {
        return unionsForNation("trade-blocs", nationUuid);
    }

    // ─── Conscription ───────────────────────────────────────────────

    private static String conscription(String nationUuid) {
        // Conscription is kept per nation in a single section.
        return nation(nationUuid) + ".conscription";
    }

    public void setConscription(String nationUuid, boolean active, int count, long startedAt, long expiresAt) {
        // createSection replaces the nation's earlier mobilization in full.
        ConfigurationSection draft = data.createSection(conscription(nationUuid));
        draft.set("active", active);
        draft.set("count", count);
        draft.set("started-at", startedAt);
        draft.set("expires-at", expiresAt);
        saveData();
    }

    /** A mobilization ends by itself once its expiry has passed. */
    public boolean isConscriptionActive(String nationUuid) {
        long expiresAt = getConscriptionExpiresAt(nationUuid);
        // An expiry of 0 or less means no end: active with expiresAt 0 stays true, while active
        // with an expiry already past reads false without being cleared.
        return data.getBoolean(conscription(nationUuid) + ".active") && (expiresAt <= 0 || System.currentTimeMillis() < expiresAt);
    }

    public int getConscriptCount(String nationUuid) {
        // 0 when no mobilization is stored.
        return data.getInt(conscription(nationUuid) + ".count");
    }

    public long getConscriptionStartedAt(String nationUuid) {
        return data.getLong(conscription(nationUuid) + ".started-at");
    }

    public long getConscriptionExpiresAt(String nationUuid) {
        return data.getLong(conscription(nationUuid) + ".expires-at");
    }

    // ─── Customs ────────────────────────────────────────────────────

    private static String customs(String importerUuid) {
        // Customs are kept per importing nation.
        return nation(importerUuid) + ".customs";
    }

    public void setCustomsTariff(String importerUuid, String exporterUuid, double rate) {
        set(customs(importerUuid) + ".tariffs." + key(exporterUuid), rate);
    }

    public double getCustomsTariff(String importerUuid, String exporterUuid) {
        // 0 when no nation-specific tariff is set.
        return data.getDouble(customs(importerUuid) + ".tariffs." + key(exporterUuid));
    }

    public void removeCustomsTariff(String importerUuid, String exporterUuid) {
        set(customs(importerUuid) + ".tariffs." + key(exporterUuid), null);
    }

    /** Exporters with a nation-specific tariff. */
    public List<String> getCustomsTariffTargets(String importerUuid) {
        return keys(customs(importerUuid) + ".tariffs");
    }

    public void setGlobalCustomsTariff(String importerUuid, double rate) {
        set(customs(importerUuid) + ".global", rate);
    }

    public double getGlobalCustomsTariff(String importerUuid) {
        // 0 when no global tariff is set.
        return data.getDouble(customs(importerUuid) + ".global");
    }

    // ─── Propaganda and scandals ────────────────────────────────────

    public void savePropaganda(String id, String nationUuid, String targetUuid, String type, String status, long startedAt, long expiresAt) {
        // createSection replaces any campaign with the same id.
        ConfigurationSection campaign = data.createSection(record("propaganda", id));
        campaign.set("nation", nationUuid);
        campaign.set("target-nation", targetUuid);
        campaign.set("type", type);
        campaign.set("status", status);
        campaign.set("started-at", startedAt);
        campaign.set("expires-at", expiresAt);
        saveData();
    }

    public boolean propagandaExists(String id) {
        return exists(record("propaganda", id));
    }

    public String getPropaganda(String id, String field) {
        return data.getString(field("propaganda", id, field));
    }

    public void setPropaganda(String id, String field, String value) {
        set(field("propaganda", id, field), value);
    }

    public long getPropagandaLong(String id, String field) {
        // 0 when the field is missing.
        return data.getLong(field("propaganda", id, field));
    }

    public List<String> getPropagandaIds() {
        return keys("server.propaganda");
    }

    /** Campaigns this nation launched. */
    public List<String> getPropagandaForNation(String nationUuid) {
        // Matches the campaign's nation field, not its target.
        return idsWhere("server.propaganda", "nation", nationUuid);
    }

    public void saveScandal(String id, String nationUuid, String targetUuid, String type, String status, long startedAt, long expiresAt, double stabilityImpact) {
        // createSection replaces any scandal with the same id.
        ConfigurationSection scandal = data.createSection(record("scandals", id));
        scandal.set("nation", nationUuid);
        scandal.set("target-nation", targetUuid);
        scandal.set("type", type);
        scandal.set("status", status);
        scandal.set("started-at", startedAt);
        scandal.set("expires-at", expiresAt);
        scandal.set("stability-impact", stabilityImpact);
        saveData();
    }

    public boolean scandalExists(String id) {
        return exists(record("scandals", id));
    }

    public String getScandal(String id, String field) {
        return data.getString(field("scandals", id, field));
    }

    public void setScandal(String id, String field, String value) {
        set(field("scandals", id, field), value);
    }

    public double getScandalDouble(String id, String field) {
        // 0 when the field is missing.
        return data.getDouble(field("scandals", id, field));
    }

    public long getScandalLong(String id, String field) {
        return data.getLong(field("scandals", id, field));
    }

    public List<String> getScandalIds() {
        return keys("server.scandals");
    }

    /** Scandals this nation uncovered. */
    public List<String> getScandalsForNation(String nationUuid) {
        // Matches the scandal's nation field, not its target.
        return idsWhere("server.scandals", "nation", nationUuid);
    }

    // ─── Zoning ─────────────────────────────────────────────────────

    private static String zone(String townUuid, String zoneType) {
        // Zoning is kept per town with one subsection per zone type; the zone type is escaped.
        return town(townUuid) + ".zoning." + key(zoneType);
    }

    /** Sets one restriction of a zone and keeps the zone's other restrictions. */
    public void saveZoningLaw(String townUuid, String zoneType, String restriction, String value, String townName, long updatedAt) {
        // Only this restriction changes; the town name and update time are written too, so the
        // record names the town it belongs to.
        data.set(zone(townUuid, zoneType) + "." + key(restriction), value);
        data.set(town(townUuid) + ".name", townName);
        data.set(town(townUuid) + ".zoning-updated-at", updatedAt);
        saveData();
    }

    public boolean zoningLawExists(String townUuid, String zoneType) {
        // True once the zone has at least one restriction stored.
        return exists(zone(townUuid, zoneType));
    }

    public void removeZoningLaw(String townUuid, String zoneType) {
        set(zone(townUuid, zoneType), null);
    }

    public String getZoningLaw(String townUuid, String zoneType, String restriction) {
        // Null when the restriction is not set.
        return data.getString(zone(townUuid, zoneType) + "." + key(restriction));
    }

    public List<String> getZoningLawZoneTypes(String townUuid) {
        // Unescaped zone types in stored order.
        return keys(town(townUuid) + ".zoning");
    }

    // ─── Exile and defection ────────────────────────────────────────

    private static String exile(String residentUuid) {
        // The exile record sits under the resident, beside the defection cooldown.
        return resident(residentUuid) + ".exile";
    }

    /** Exiling writes the record; lifting it (exiled false) removes the record. */
    public void setExiled(String residentUuid, boolean exiled, String exilingNationUuid, long exiledAt, long expiresAt) {
        if (!exiled) {
            set(exile(residentUuid), null);
            return;
        }
        // createSection replaces any earlier exile of the resident.
        ConfigurationSection entry = data.createSection(exile(residentUuid));
        entry.set("exiled", true);
        entry.set("nation", exilingNationUuid);
        entry.set("exiled-at", exiledAt);
        entry.set("expires-at", expiresAt);
        saveData();
    }

    /** An exile ends by itself once its expiry has passed. */
    public boolean isExiled(String residentUuid) {
        long expiresAt = getExileExpiresAt(residentUuid);
        // All three must hold: the flag, an exiling nation, and either no expiry (0 or less) or an
        // expiry still in the future; an expired record stays stored but reads as not exiled.
        return data.getBoolean(exile(residentUuid) + ".exiled") && getExilingNation(residentUuid) != null
                && (expiresAt <= 0 || System.currentTimeMillis() < expiresAt);
    }

    public String getExilingNation(String residentUuid) {
        return data.getString(exile(residentUuid) + ".nation");
    }

    public long getExiledAt(String residentUuid) {
        // 0 when the resident is not exiled.
        return data.getLong(exile(residentUuid) + ".exiled-at");
    }

    public long getExileExpiresAt(String residentUuid) {
        return data.getLong(exile(residentUuid) + ".expires-at");
    }

    public long getDefectionCooldown(String residentUuid) {
        // 0 when no cooldown is stored.
        return data.getLong(resident(residentUuid) + ".defection-cooldown");
    }

    public void setDefectionCooldown(String residentUuid, long until) {
        set(resident(residentUuid) + ".defection-cooldown", until);
    }

    // ─── Holidays ───────────────────────────────────────────────────

    public void saveHoliday(String id, String nationUuid, String type, String status, long startedAt, long expiresAt) {
        // createSection replaces any holiday with the same id.
        ConfigurationSection holiday = data.createSection(record("holidays", id));
        holiday.set("nation", nationUuid);
        holiday.set("type", type);
        holiday.set("status", status);
        holiday.set("started-at", startedAt);
        holiday.set("expires-at", expiresAt);
        saveData();
    }

    public String getHoliday(String id, String field) {
        return data.getString(field("holidays", id, field));
    }

    public void setHoliday(String id, String field, String value) {
        set(field("holidays", id, field), value);
    }

    public long getHolidayLong(String id, String field) {
        // 0 when the field is missing.
        return data.getLong(field("holidays", id, field));
    }

    public List<String> getHolidaysForNation(String nationUuid) {
        // Returns every stored holiday of the nation, whatever its status.
        return idsWhere("server.holidays", "nation", nationUuid);
    }

    // ─── National monuments ─────────────────────────────────────────

    public void saveNationalMonument(String id, String nationUuid, String type, String location, long builtAt) {
        // createSection replaces any monument with the same id; the location is kept as a single
        // text value.
        ConfigurationSection monument = data.createSection(record("monuments", id));
        monument.set("nation", nationUuid);
        monument.set("type", type);
        monument.set("location", location);
        monument.set("built-at", builtAt);
        saveData();
    }

    public boolean nationalMonumentExists(String id) {
        return exists(record("monuments", id));
    }

    public String getNationalMonument(String id, String field) {
        return data.getString(field("monuments", id, field));
    }

    public long getNationalMonumentLong(String id, String field) {
        // 0 when the field is missing.
        return data.getLong(field("monuments", id, field));
    }

    public void removeNationalMonument(String id) {
        set(record("monuments", id), null);
    }

    public List<String> getNationalMonumentsForNation(String nationUuid) {
        // Matches the monument's nation field against the given UUID text.
        return idsWhere("server.monuments", "nation", nationUuid);
    }
}
