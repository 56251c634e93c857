package com.custom.townypolitics;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import standin.Console;

/**
 * The built plug-in jar on the stand-in server, as the README starts it: console lines in, what
 * players and the console would see out.
 */
final class TestServer implements AutoCloseable {
    /** Two towns with their mayors, two nations and money, the start most tests need. */
    static final String[] WORLD = {
        "town Alpha alice", "town Beta bob", "nation Northland Alpha", "nation Southland Beta",
        "claim Alpha world 0 0", "claim Beta world 10 10",
        "money alice 10000", "money bob 10000", "money nation:Northland 100000", "money nation:Southland 100000",
        "money town:Alpha 10000", "money town:Beta 10000",
    };

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final Path dataFolder;
    private Console console;
    private int mark;
    /** Whether run() returns the lines posted to Discord too. */
    boolean showDiscord;

    TestServer(Path dataFolder) {
        this.dataFolder = dataFolder;
        start();
    }

    /** Starts (or starts again) the server on the same data folder; run() then returns what it printed. */
    void start() {
        try {
            console = new Console(new File(System.getProperty("plugin.jar")), dataFolder.toFile(),
                    new PrintStream(bytes, true, StandardCharsets.UTF_8));
            console.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs console lines; returns what they printed. After each line it waits for the work the
     * line started on the common pool (DiscordBridge posts there), so output keeps its order.
     */
    String run(String... lines) {
        for (String line : lines) {
            console.run(line);
            ForkJoinPool.commonPool().awaitQuiescence(5, TimeUnit.SECONDS);
        }
        return output();
    }

    /** The world most tests need, then the lines. */
    String runInWorld(String... lines) {
        run(WORLD);
        return run(lines);
    }

    Console console() { return console; }

    /** Asserts that the output holds each of the texts. */
    static void has(String out, String... texts) {
        for (String text : texts) assertTrue(out.contains(text), "missing «" + text + "» in:\n" + out);
    }

    /** Asserts that the output matches each regex somewhere (for times left, which shrink as the run goes on). */
    static void hasMatch(String out, String... regexes) {
        for (String regex : regexes) assertTrue(Pattern.compile(regex).matcher(out).find(), "no «" + regex + "» in:\n" + out);
    }

    /** Rewrites a file of the data folder (a regex replacement), as an admin would while the server is stopped. */
    void edit(String file, String regex, String replacement) {
        try {
            Path path = dataFolder.resolve(file);
            Files.writeString(path, Files.readString(path).replaceAll(regex, replacement));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String output() {
        String all = bytes.toString(StandardCharsets.UTF_8);
        String out = all.substring(mark);
        mark = all.length();
        // Chronicle headlines also go to Discord; only the Discord tests read those lines.
        return showDiscord ? out : out.replaceAll("(?m)^\\[discord [^\n]*\n", "");
    }

    /** Stops the server, as "stop" does; returns what that printed. */
    String stop() {
        try {
            console.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return output();
    }

    @Override
    public void close() {
        if (console.getPlugin().isEnabled()) stop();
    }
}
