/*
 * Checks a loaded configuration section against range and ordering rules and returns readable
 * error messages, which stay empty when every rule holds. Each rule is tested independently, so
 * all failures are reported together. Every missing key falls back to a default, -1 or 0, that
 * fails its own rule, so an absent value is reported as an error.
 */
package com.custom.townypolitics;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

public final class ConfigurationValidator {
    private ConfigurationValidator() {
    }

    public static List<String> validate(ConfigurationSection config) {
        List<String> errors = new ArrayList<>();

        int minDays = config.getInt("elections.min-allowed-days", -1);
        int maxDays = config.getInt("elections.max-allowed-days", -1);
        int defaultDays = config.getInt("elections.default-interval-days", -1);
        // For example, min 1, default 7 and max 30 pass, while a default of 40 fails.
        if (minDays < 1 || maxDays < minDays || defaultDays < minDays || defaultDays > maxDays) {
            errors.add("elections interval values must satisfy 1 <= min <= default <= max.");
        }

        if (config.getLong("elections.voting-duration-hours", 0) <= 0) {
            errors.add("elections.voting-duration-hours must be positive.");
        }

        if (config.getInt("elections.minimum-residents", 0) < 1) {
            errors.add("elections.minimum-residents must be at least 1.");
        }

        double warning = config.getDouble("stability.warning-threshold", -1);
        double critical = config.getDouble("stability.critical-threshold", -1);
        double civilWar = config.getDouble("stability.civil-war-threshold", -1);
        // Equal thresholds are allowed; warning 50, critical 30 and civil-war 10 pass, but
        // critical 60 would fail.
        if (!isPercent(warning) || !isPercent(critical) || !isPercent(civilWar)
                || warning < critical || critical < civilWar) {
            errors.add("stability thresholds must be ordered warning >= critical >= civil-war within 0..100.");
        }

        if (config.getInt("politics.max-candidates-per-election", 0) < 1) {
            errors.add("politics.max-candidates-per-election must be at least 1.");
        }

        if (config.getInt("politics.max-parties-per-nation", 0) < 1) {
            errors.add("politics.max-parties-per-nation must be at least 1.");
        }

        int maxSeats = config.getInt("politics.max-legislature-seats", 0);
        // Unlike the other counts, seats also have an upper bound of 50.
        if (maxSeats < 1 || maxSeats > 50) {
            errors.add("politics.max-legislature-seats must be between 1 and 50.");
        }

        if (config.getInt("politics.max-manifesto-length", 0) < 1) {
            errors.add("politics.max-manifesto-length must be at least 1.");
        }

        if (config.getInt("backups.keep-count", 0) < 1) {
            errors.add("backups.keep-count must be at least 1.");
        }

        if (!isPercent(config.getDouble("provinces.max-tax-percent", -1))) {
            errors.add("provinces.max-tax-percent must be between 0 and 100.");
        }

        if (!isPercent(config.getDouble("vassalage.daily-tribute-percent", -1))) {
            errors.add("vassalage.daily-tribute-percent must be between 0 and 100.");
        }

        // A failure of either value produces one combined message.
        if (config.getInt("congress.default-interval-days", 0) < 1
                || config.getInt("congress.default-voting-duration-minutes", 0) < 1) {
            errors.add("congress default interval and voting duration must be positive.");
        }
        return errors;
    }

    private static boolean isPercent(double value) {
        // Double.isFinite rejects NaN and infinities, and both endpoints, 0 and 100, are accepted.
        return Double.isFinite(value) && value >= 0 && value <= 100;
    }
}
