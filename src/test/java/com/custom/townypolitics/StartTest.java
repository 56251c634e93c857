package com.custom.townypolitics;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path dir;

    @Test
    void startsAndSavesDataOnStop() {
        try (TestServer server = new TestServer(dir)) {
            String out = server.run();
            assertTrue(out.contains("TownyPolitics v1.14.0 enabled successfully!"), out);
            assertTrue(out.contains("Done: TownyPolitics is enabled"), out);
            server.stop();
            assertTrue(dir.resolve("data.yml").toFile().exists());
        }
    }
}
