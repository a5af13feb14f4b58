package com.networkbench.agent.compile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the build-side steps rest on. */
public class SettingsRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void propertyParsing() throws Exception {
        File file = tmp.newFile("tingyun.properties");
        Files.writeString(file.toPath(), "asyncMonitor=TRUE\nnoInstrumentedClasses= a/B , c/D\napplicationName=x, y\n");
        PropConfig config = new PropConfig(file.getPath());
        assertTrue(config.getAsyncMonitor());
        assertEquals(List.of("a/B", "c/D"), config.getNoInstrumentedClasses());
        assertEquals(Set.of("x", " y"), config.getApplicationName());

        Files.writeString(file.toPath(), "asyncMonitor=yes\n");
        assertFalse(new PropConfig(file.getPath()).getAsyncMonitor());
        assertTrue(new PropConfig(new File(tmp.getRoot(), "missing").getPath()).getAsyncMonitor());
    }

    @Test
    public void activityNamesResolveAgainstThePackage() {
        assertEquals("com.a.Main", ParseManifest.fullName("com.a", ".Main"));
        assertEquals("com.a.Main", ParseManifest.fullName("com.a", "Main"));
        assertEquals("org.b.Main", ParseManifest.fullName("com.a", "org.b.Main"));
    }

    @Test
    public void lastLineOfTheMapping() throws Exception {
        File mapping = tmp.newFile("mapping.txt");
        Files.writeString(mapping.toPath(), "a -> b:\n#TY_BUILD_ID=7");
        assertEquals("#TY_BUILD_ID=7", Proguard.getInstance(null).getLastLineFromFile(mapping));
        Files.writeString(mapping.toPath(), "a -> b:\n");
        assertEquals("a -> b:", Proguard.getInstance(null).getLastLineFromFile(mapping));
        assertEquals("", Proguard.getInstance(null).getLastLineFromFile(new File(tmp.getRoot(), "none")));
    }
}
