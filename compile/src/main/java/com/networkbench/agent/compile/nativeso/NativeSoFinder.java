/*
 * Scans a directory tree for .so files lying under a "<buildVariant>/obj/" path segment and maps
 * each file's build id to its path. getFiles is the entry point, and the other queries all go
 * through it. Its first match fixes soParentPath, the directory above that file's obj folder, and
 * later calls never reset it. Build ids come from ElfSymbolTool, keyed so that each id appears
 * once.
 */
package com.networkbench.agent.compile.nativeso;

import com.newlens.android.ElfSymbolTool;

import java.io.File;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;

public class NativeSoFinder {
    private String dir;
    /**
     * Starts empty and stays empty until some matching .so file is found, which callers use to
     * tell whether any library exists.
     */
    private String soParentPath;

    private static final String SO_SUFFIX = ".so";
    private static String OBJ_SO_PATH = "obj";//so所在的目录名

    public NativeSoFinder(String dirStr) {
        if (null == dirStr) {
            throw new IllegalArgumentException("error dir should not null");
        }
        dir = dirStr;
        soParentPath = "";
    }

    public String getSoParentPath() {
        return soParentPath;
    }


    /**
     * Walks the whole tree again on every call. With buildVariant "debug",
     * "p/app/debug/obj/local/arm64/libx.so" matches, but "p/app/release/obj/libx.so" and
     * "p/debugger/obj/libx.so" do not, because the variant must be a whole path segment.
     */
    public Collection<File> getFiles(final String buildVariant) {
        File projectRoot = new File(dir);
        String[] extensions = {"so"};
        Collection<File> result = FileUtils.listFiles(projectRoot, extensions, true);
        Collection<File> success = new ArrayList<>();

        for (File value : result) {
            if (value.getName().endsWith(SO_SUFFIX) && value.getPath().contains(File.separator + buildVariant + File.separator + OBJ_SO_PATH + File.separator)) {
                success.add(value);
                settingSoParentPath(value.getPath());
            }
        }

        return success;
    }

    /**
     * The File overload applies the same rule as getFiles and records the parent path as a side
     * effect, while the directory-and-name overload rejects every entry.
     */
    private IOFileFilter setIOFilter(final String buildVariant) {
        return new IOFileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.getName().endsWith(SO_SUFFIX) && file.getPath().contains(File.separator + buildVariant + File.separator + OBJ_SO_PATH + File.separator)) {
                    settingSoParentPath(file.getPath());
                    return true;
                }
                return false;
            }

            @Override
            public boolean accept(File dir, String name) {
                return false;
            }

            @Override
            public FileVisitResult accept(Path path, BasicFileAttributes attributes) {
                return null;
            }
        };
    }

    /**
     * For example, "a/debug/obj/arm64/libx.so" split around "/obj/" gives "a/debug" and
     * "arm64/libx.so", so soParentPath becomes "a/debug". A path holding "/obj/" twice splits into
     * three parts and throws IllegalStateException, which aborts getFiles.
     */
    private void settingSoParentPath(String path) {
        if (soParentPath == null || soParentPath.equals("")) {
            String[] value = path.split(Pattern.quote(File.separator) + OBJ_SO_PATH + Pattern.quote(File.separator));
            if (value.length != 2) {
                throw new IllegalStateException("illstate value len is max 2");
            }
            soParentPath = value[0];
        }

    }


    public String getSoBuildId(String soPath) {
        return ElfSymbolTool.getSoBuildId(soPath);
    }

    /**
     * When two files share a build id, the first one listed keeps its path and the later ones are
     * dropped.
     */
    public final HashMap<String, String> getAllSoBuildId(String buildVariant) {
        HashMap<String, String> result = new HashMap<>();
        for (File file : getFiles(buildVariant)) {
            String buildId = getSoBuildId(file.getAbsolutePath());
            if (!result.containsKey(buildId)) {
                result.put(buildId, file.getAbsolutePath());
            }
        }
        return result;
    }

    /**
     * Keys come out in HashMap iteration order rather than file order, and the caller's
     * joined-string comparison depends on that order.
     */
    public final List<String> getAllSoBuildIdList(String buildVariant) {
        List<String> result = new ArrayList<>();
        HashMap<String, String> map = getAllSoBuildId(buildVariant);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            result.add(entry.getKey());
        }
        return result;
    }

}
