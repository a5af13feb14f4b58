/*
 * Runs the rewriter as a command: main loads the settings once, streams every input file through
 * write into the output folder, and starts the two uploads only after all inputs are written. One
 * Proguard instance and one InvocationDispatcher serve every class of every input, and write reads
 * the instrumentation flag from that Proguard object for each file.
 */
package com.networkbench.agent.compile;

import com.networkbench.agent.compile.log.Log;
import com.networkbench.agent.compile.log.NBSSystemErrLog;
import com.networkbench.agent.compile.nativeso.NativeSymbolUpload;
import com.networkbench.agent.compile.replace.ClassData;
import com.networkbench.agent.compile.utils.PropConfig;
import com.networkbench.agent.compile.utils.Proguard;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The build host's part: applies the project's settings file from the working directory,
 * rewrites every class of the input folders or jars into the output folder (other files are
 * copied), then uploads the mapping file and native symbols.
 * Usage: NBSRewriteMain OUTPUT_DIR INPUT... ; -Dnbs.variant=release names the native build variant.
 */
public class NBSRewriteMain {

    public static void main(String[] args) throws Exception {
        // Fewer than two arguments means there is no input at all; the process prints the usage
        // and exits with status 2.
        if (args.length < 2) {
            System.err.println("usage: NBSRewriteMain OUTPUT_DIR INPUT_DIR_OR_JAR...");
            System.exit(2);
        }
        Log log = new NBSSystemErrLog(NBSStubPreMain.logOptions);
        String projectDir = System.getProperty("user.dir");
        Proguard proguard = Proguard.getInstance(log);
        // initConfig runs before asyncMonitor is assigned, and both happen before any file is
        // written, so every class is rewritten under the same settings.
        proguard.initConfig();
        // The settings file is looked up in the working directory, e.g.
        // /work/app/tingyun.properties when the command runs from /work/app.
        proguard.asyncMonitor = new PropConfig(projectDir + File.separator + "tingyun.properties").getAsyncMonitor();

        NBSStubPreMain.InvocationDispatcher dispatcher = new NBSStubPreMain.InvocationDispatcher(log);
        Path out = new File(args[0]).toPath();
        for (int i = 1; i < args.length; i++) {
            File input = new File(args[i]);
            if (input.isDirectory()) {
                try (Stream<Path> walk = Files.walk(input.toPath())) {
                    for (Path file : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
                        // Relativizing keeps the folder layout: input/a/B.class lands at
                        // OUTPUT_DIR/a/B.class.
                        write(out.resolve(input.toPath().relativize(file).toString()), Files.readAllBytes(file),
                                dispatcher, proguard.isInstrumentation);
                    }
                }
            } else {
                try (JarFile jar = new JarFile(input)) {
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        JarEntry entry = e.nextElement();
                        // Directory entries and all META-INF entries, such as the manifest and
                        // signature files, are not copied.
                        if (!entry.isDirectory() && !entry.getName().startsWith("META-INF/")) {
                            try (InputStream in = jar.getInputStream(entry)) {
                                // Entry names become paths under the output folder; if two inputs
                                // hold the same path, the later one overwrites the earlier,
                                // because Files.write truncates an existing file.
                                write(out.resolve(entry.getName()), in.readAllBytes(), dispatcher, proguard.isInstrumentation);
                            }
                        }
                    }
                }
            }
        }

        // The uploads start only once every input has been written.
        proguard.findAndSendMapFile();
        // Without -Dnbs.variant, the native variant is release.
        new NativeSymbolUpload(projectDir, System.getProperty("nbs.variant", "release")).upload();
    }

    /** Class files go through the dispatcher unless instrumentation is off; a null result keeps the input. */
    static void write(Path target, byte[] bytes, NBSStubPreMain.InvocationDispatcher dispatcher,
                      boolean instrument) throws IOException {
        // Only names ending in .class go to the dispatcher; every other file, and every class when
        // instrumentation is off, is written byte for byte.
        if (instrument && target.toString().endsWith(".class")) {
            ClassData data = dispatcher.visitClassBytes(bytes);
            if (data != null) {
                bytes = data.getClassBytes();
            }
        }
        // Parent folders are created as needed, so nested package paths need no setup.
        Files.createDirectories(target.getParent());
        Files.write(target, bytes);
    }
}
