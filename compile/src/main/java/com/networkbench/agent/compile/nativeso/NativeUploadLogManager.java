/*
 * Keeps the last recorded set of .so build ids in a log file under the working directory and
 * compares it with a fresh set. isAllSymbolUpload joins both sets into comma-terminated strings
 * and compares them. It also stores the fresh string in newBuildId for writeSoBuildId to persist
 * later. Reads and writes go through the Util file-property helpers on the buildId key.
 */
package com.networkbench.agent.compile.nativeso;

import com.networkbench.agent.compile.utils.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NativeUploadLogManager {
    /**
     * Loaded from the log once, on the first getSoBuildId call, and then cached, so writeSoBuildId
     * does not refresh it.
     */
    private List<String> soBuildId;
    private static String dirName = "tingyun";
    private static String fileName = "TyUploadLog.txt";
    private static String buildPropName = "buildId";
    private static String splitFlag = ",";
    private String newBuildId = "";

    public List<String> getSoBuildId() {
        if (soBuildId == null) {
            getLogFileBuildId();
        }
        return soBuildId;
    }

    public String getNewBuildId() {
        return newBuildId;
    }

    public void writeSoBuildId(String newbuilds) {
        if (newbuilds == null) {
            return;
        }
        Util.setFileProperty(getUploadLog().getAbsolutePath(), buildPropName, newbuilds);
    }

    public boolean isAllSymbolUpload(List<String> buildId) {
        if (buildId == null) {
            throw new RuntimeException("error sobuildId is null");
        }
        newBuildId = combineBuildIds(buildId);
        // Example: ids [a, b] join to "a,b,". A stored "a,b," splits back to [a, b], because split
        // drops the trailing empty piece, so the two match. Order counts: [b, a] gives "b,a," and
        // fails. An empty list joins to "", which equals an empty log.
        if (combineBuildIds(getSoBuildId()).equals(newBuildId)) {
            return true;
        }

        return false;
    }

    private String combineBuildIds(List<String> builds) {
        if (builds == null) {
            throw new IllegalArgumentException("builds is null");
        }
        StringBuilder sb = new StringBuilder();
        for (String value : builds) {
            sb.append(value).append(splitFlag);
        }

        return sb.toString();

    }

    private void getLogFileBuildId() {
        soBuildId = new ArrayList<>();
        String[] value = getBuildArr();

        if (value != null) {
            for (String id : value) {
                soBuildId.add(id);
            }
        }
    }

    private String[] getBuildArr() {
        String buildProp = getBuildIdProp();
        // An absent or empty property yields null, which getLogFileBuildId turns into an empty
        // list.
        return (buildProp != null && !buildProp.equals("")) ? buildProp.split(splitFlag) : null;
    }

    private String getBuildIdProp() {
        return Util.getFileProperty(getUploadLog().getAbsolutePath(), buildPropName);
    }

    /**
     * Creates the parent directory and an empty file when either is missing. Any IOException is
     * not reported, and the File is returned either way.
     */
    public File getUploadLog() {
        File file = new File(getLogFilePath());
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
        } catch (IOException e) {
        }
        return file;
    }

    private String getLogFilePath() {
        return System.getProperty("user.dir") + File.separator + dirName + File.separator + fileName;
    }

    public String getLogParentPath() {
        return System.getProperty("user.dir") + File.separator + dirName;
    }

}
