package com.newlens.android;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the outside native symbol tool. It reads the GNU build id of an ELF file for real;
 * in place of an upload, parseArgsMultiSo records each .so with its build id in the -o folder.
 */
public class ElfSymbolTool {

    private static final int SHT_NOTE = 7;
    private static final int NT_GNU_BUILD_ID = 3;
    public static final String RECORD_FILE = "symbols.txt";

    /** The build id as lower-case hex, or "" when the file is no ELF file or has none. */
    public static String getSoBuildId(String soPath) {
        try {
            ByteBuffer elf = ByteBuffer.wrap(Files.readAllBytes(new File(soPath).toPath()));
            if (elf.limit() < 64 || elf.getInt(0) != 0x7F454C46) {
                return "";
            }
            boolean is64 = elf.get(4) == 2;
            elf.order(elf.get(5) == 2 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            long shoff = is64 ? elf.getLong(0x28) : elf.getInt(0x20) & 0xFFFFFFFFL;
            int shentsize = elf.getShort(is64 ? 0x3A : 0x2E) & 0xFFFF;
            int shnum = elf.getShort(is64 ? 0x3C : 0x30) & 0xFFFF;
            for (int i = 0; i < shnum; i++) {
                int sh = (int) (shoff + (long) i * shentsize);
                if (elf.getInt(sh + 4) != SHT_NOTE) {
                    continue;
                }
                long offset = is64 ? elf.getLong(sh + 0x18) : elf.getInt(sh + 0x10) & 0xFFFFFFFFL;
                long size = is64 ? elf.getLong(sh + 0x20) : elf.getInt(sh + 0x14) & 0xFFFFFFFFL;
                String id = findBuildId(elf, (int) offset, (int) (offset + size));
                if (id != null) {
                    return id;
                }
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("getSoBuildId failed for " + soPath + ": " + e);
        }
        return "";
    }

    private static String findBuildId(ByteBuffer elf, int pos, int end) {
        while (pos + 12 <= end) {
            int namesz = elf.getInt(pos);
            int descsz = elf.getInt(pos + 4);
            int type = elf.getInt(pos + 8);
            int name = pos + 12;
            int desc = name + align4(namesz);
            if (type == NT_GNU_BUILD_ID && namesz == 4
                    && new String(elf.array(), name, 3, StandardCharsets.US_ASCII).equals("GNU")) {
                StringBuilder hex = new StringBuilder();
                for (int i = 0; i < descsz; i++) {
                    hex.append(String.format("%02x", elf.get(desc + i)));
                }
                return hex.toString();
            }
            pos = desc + align4(descsz);
        }
        return null;
    }

    private static int align4(int n) {
        return (n + 3) & ~3;
    }

    /**
     * Takes "-s settings -i soFolder -o outFolder -u". Records a line "buildId path" for each .so
     * under the -i folder in the -o folder's record file. False when an argument is missing.
     */
    public static boolean parseArgsMultiSo(String[] args) {
        String in = null;
        String out = null;
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("-i")) {
                in = args[i + 1];
            } else if (args[i].equals("-o")) {
                out = args[i + 1];
            }
        }
        if (in == null || out == null) {
            return false;
        }
        try (Stream<java.nio.file.Path> files = Files.walk(new File(in).toPath())) {
            List<String> lines = new ArrayList<>();
            for (java.nio.file.Path so : files.filter(p -> p.toString().endsWith(".so")).sorted()
                    .collect(Collectors.toList())) {
                lines.add(getSoBuildId(so.toString()) + " " + so);
            }
            new File(out).mkdirs();
            Files.write(new File(out, RECORD_FILE).toPath(), lines);
            return true;
        } catch (IOException e) {
            System.err.println("parseArgsMultiSo failed: " + e);
            return false;
        }
    }
}
