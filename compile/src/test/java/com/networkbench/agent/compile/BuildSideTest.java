package com.networkbench.agent.compile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

import stubs.upload.MappingUploadServer;

/** The build-side steps, each run from the rewriter's start in a project folder made for it. */
public class BuildSideTest {
    private static final String APP = "com/example/app/Fixtures$";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File project;
    private File input;

    @Before
    public void setUp() throws Exception {
        project = tmp.newFolder("project");
        input = tmp.newFolder("classes");
        File fixtures = new File(getClass().getResource("/com/example/app").toURI());
        for (File f : fixtures.listFiles()) {
            File target = new File(input, "com/example/app/" + f.getName());
            target.getParentFile().mkdirs();
            Files.copy(f.toPath(), target.toPath());
        }
    }

    @Test
    public void settingsSwitchInstrumentationOffAndNameClasses() throws Exception {
        settings("instrument=false");
        start();
        assertArrayEquals(in("Click"), out("Click"));

        settings("noInstrumentedClasses=" + APP + "Click\napplicationName=" + APP + "ExampleApp\nasyncMonitor=false");
        start();
        assertArrayEquals(in("Click"), out("Click"));
        assertTrue(methods("ExampleApp").contains("onCreate"));
        assertTrue(node(out("Task")).fields.isEmpty());

        new File(project, "tingyun.properties").delete();
        start();
        assertFalse(methods("ExampleApp").contains("onCreate"));
        assertFalse(node(out("Task")).fields.isEmpty());
        assertFalse(java.util.Arrays.equals(in("Click"), out("Click")));
    }

    @Test
    public void manifestActivitiesGetTheActivityHooks() throws Exception {
        write("app/src/main/AndroidManifest.xml", manifest("com.example.app", ".Fixtures$MainActivity"));
        write("libs/com.android.support/AndroidManifest.xml", manifest("com.example.app", "Fixtures$Click"));
        start();
        assertTrue(methods("MainActivity").contains("onResume"));
        assertFalse(methods("Click").contains("onResume"));
    }

    @Test
    public void newestMappingIsTaggedOnceAndPosted() throws Exception {
        File received = tmp.newFolder("received");
        MappingUploadServer server = new MappingUploadServer(0, received);
        server.start();
        try {
            File old = write("build/old/mapping.txt", "a.B -> c:\n");
            File newest = write("build/outputs/mapping/release/mapping.txt", "com.example.Main -> a:\n");
            old.setLastModified(newest.lastModified() - 60000);
            settings("appKey=app1\nauthKey=auth1\nshortVersion=1.2\nuploadAddress=127.0.0.1:" + server.getPort());
            start("-DNewlens.BuildId=42");
            start("-DNewlens.BuildId=42");

            String mapping = read(new File(received, "app1/mapping.txt"));
            assertEquals("com.example.Main -> a:\n\n#TY_BUILD_ID=42", mapping);
            assertEquals(mapping, read(newest));
            assertEquals("a.B -> c:\n", read(old));
            Properties fields = new Properties();
            fields.load(new java.io.StringReader(read(new File(received, "app1/fields.properties"))));
            assertEquals("1.2", fields.getProperty("shortVersion"));
            assertEquals("auth1", fields.getProperty("authKey"));

            settings("uploadAddress=127.0.0.1:" + server.getPort());
            new File(received, "app1/mapping.txt").delete();
            assertTrue(start("-DNewlens.BuildId=43").contains("Send mapping.txt file failed"));
            assertFalse(new File(received, "app1/mapping.txt").exists());

            HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            failing.createContext("/", exchange -> {
                exchange.getRequestBody().readAllBytes();
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
            });
            failing.start();
            settings("appKey=app1\nuploadAddress=127.0.0.1:" + failing.getAddress().getPort());
            assertTrue(start("-DNewlens.BuildId=43").contains("received status 503"));
            failing.stop(0);
        } finally {
            server.stop();
        }
    }

    @Test
    public void nativeSymbolsAreRecordedOnlyWhenBuildIdsChange() throws Exception {
        File so = new File(project, "app/build/release/obj/arm64-v8a/libdemo.so");
        so.getParentFile().mkdirs();
        Files.write(so.toPath(), elfWithBuildId(new byte[] {1, 2, 3, (byte) 0xab}));
        File record = new File(project, "tingyun/symbols.txt");

        start();
        assertTrue(read(record).startsWith("010203ab " + so.getPath()));
        record.delete();
        start();
        assertFalse(record.exists());

        Files.write(so.toPath(), elfWithBuildId(new byte[] {9, 9}));
        start();
        assertTrue(read(record).startsWith("0909 "));
    }

    /** Runs the start as the README does, in the project folder; gives what it printed. */
    private String start(String... jvmArgs) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-cp");
        command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        command.addAll(List.of(jvmArgs));
        command.addAll(List.of(NBSRewriteMain.class.getName(), new File(project, "out").getPath(), input.getPath()));
        Process process = new ProcessBuilder(command).directory(project).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    private void settings(String text) throws Exception {
        write("tingyun.properties", text);
    }

    private File write(String path, String text) throws Exception {
        File file = new File(project, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String manifest(String pkg, String activity) {
        return "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg + "\">"
                + "<application><activity android:name=\"" + activity + "\"/></application></manifest>";
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private byte[] in(String name) throws Exception {
        return Files.readAllBytes(new File(input, APP + name + ".class").toPath());
    }

    private byte[] out(String name) throws Exception {
        return Files.readAllBytes(new File(project, "out/" + APP + name + ".class").toPath());
    }

    private List<String> methods(String name) throws Exception {
        List<String> names = new ArrayList<>();
        node(out(name)).methods.forEach(m -> names.add(m.name));
        return names;
    }

    private static ClassNode node(byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        return node;
    }

    /** A 64-bit little-endian ELF file whose one section is a GNU build-id note. */
    private static byte[] elfWithBuildId(byte[] id) {
        int noteSize = 16 + id.length;
        int shoff = (64 + noteSize + 7) & ~7;
        ByteBuffer elf = ByteBuffer.allocate(shoff + 2 * 64).order(ByteOrder.LITTLE_ENDIAN);
        elf.put(new byte[] {0x7F, 'E', 'L', 'F', 2, 1, 1});
        elf.putLong(0x28, shoff).putShort(0x3A, (short) 64).putShort(0x3C, (short) 2);
        elf.putInt(64, 4).putInt(68, id.length).putInt(72, 3).put(76, (byte) 'G').put(77, (byte) 'N').put(78, (byte) 'U');
        elf.position(80);
        elf.put(id);
        int note = shoff + 64;
        elf.putInt(note + 4, 7).putLong(note + 0x18, 64).putLong(note + 0x20, noteSize);
        return elf.array();
    }
}
