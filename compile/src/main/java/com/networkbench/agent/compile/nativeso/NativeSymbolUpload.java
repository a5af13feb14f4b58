/*
 * Runs native symbol handling for one build variant as a chain of early exits. It stops if the
 * ElfSymbolTool class cannot be loaded, if the current .so build ids equal the logged ones, or if
 * a required directory path is empty. Otherwise it passes the paths to
 * ElfSymbolTool.parseArgsMultiSo. On a true result it records the new ids, so the next run with
 * unchanged libraries returns early.
 */
package com.networkbench.agent.compile.nativeso;

import com.newlens.android.ElfSymbolTool;

import java.io.File;

public class NativeSymbolUpload {
    private NativeSoFinder nativeSoFinder;
    private NativeUploadLogManager nativeUploadLogManager;
    private String buildVariant;

    public NativeSymbolUpload(String projectDir, String buildVariant) {
        nativeSoFinder = new NativeSoFinder(projectDir);
        nativeUploadLogManager = new NativeUploadLogManager();
        this.buildVariant = buildVariant;
    }

    private boolean isUploadSuccess() {
        return nativeUploadLogManager.isAllSymbolUpload(nativeSoFinder.getAllSoBuildIdList(buildVariant));
    }

    /**
     * Catching Throwable means a missing class or a failed class initialisation both yield false,
     * with the cause printed to standard error.
     */
    private boolean isElfClassExist() {
        boolean elfClassIsExist = false;
        try {
            Class.forName("com.newlens.android.ElfSymbolTool");
            elfClassIsExist = true;
        } catch (Throwable e) {
            System.err.println("isElfClassExist error: " + e);
        }
        return elfClassIsExist;
    }

    /**
     * Order matters. isUploadSuccess lists the .so files, which fills the parent path that
     * isValidPath checks. It also sets the id string written below.
     */
    public void upload() {
        if (!isElfClassExist()) {
            return;
        }
        if (isUploadSuccess()) {
            return;
        }
        if (!isValidPath()) {
            return;
        }
        if (ElfSymbolTool.parseArgsMultiSo(formatArgs())) {
            // Ids are recorded only when the tool reports success, so a failed run leaves the old
            // log in place and the next run tries again.
            nativeUploadLogManager.writeSoBuildId(nativeUploadLogManager.getNewBuildId());
        }
    }

    /**
     * getLogParentPath returns a concatenated, non-empty string, so in practice the result rests
     * on whether a matching .so file set the parent path.
     */
    private boolean isValidPath() {
        if (nativeSoFinder.getSoParentPath() == null || nativeSoFinder.getSoParentPath().equals("")) {
            return false;
        }
        if (nativeUploadLogManager.getLogParentPath() == null || nativeUploadLogManager.getLogParentPath().equals("")) {
            return false;
        }
        return true;
    }


    /**
     * 格式化配置文件路径
     */
    private String formatConfigureFilePath() {
        return System.getProperty("user.dir") + File.separator + "tingyun.properties";
    }

    /**
     * Pairs the -s, -i and -o flags with the properties file path, the .so parent directory and
     * the log directory, then ends with a bare -u.
     */
    private String[] formatArgs() {
        return new String[]{"-s", formatConfigureFilePath(), "-i", nativeSoFinder.getSoParentPath(), "-o",
                nativeUploadLogManager.getLogParentPath(), "-u"};
    }


}
