/*
 * Holds a parsed heap analysis and turns it into JSON for reporting. The analysis is held in
 * public fields: running info, per-class instance counts, GC reference paths and leak objects.
 * getLeakReferenceChain emits one object per GC path with a leak class, a GC root label and a
 * reference text, which constructReference builds by walking each path from its end back to its
 * start. getBigObjectReference reads runningInfo.heapMetaData as a numeric threshold and hands
 * this parser to BigObjectReferenceBuilder. setSearchReference indexes gcPaths by leak object id
 * into a private map, so it must run after gcPaths is set.
 */
package com.networkbench.agent.impl.crash.oom;

import com.networkbench.agent.impl.util.Logger;
import com.networkbench.agent.impl.util.StringUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class OOMJsonParser {
    private static final String TAG = "NBSAgent.OOMJsonParser";
    private static final String GC_ROOT_TIP = "GC Root: ";

    public RunningInfo runningInfo;

    public List<OOMClassInfo> classInfos;

    public List<OOMGCPath> gcPaths;

    public List<OOMLeakObject> leakObjects;

    public static class RunningInfo {
        public String heapMetaData;
    }

    public static class OOMLeakObject {
        public String objectId;
        public String className;
        public String size;
        public String extDetail;
    }

    public static class OOMClassInfo {
        public String className;
        public String instanceCount;
    }

    public static class OOMGCPath {
        public String gcRoot;
        public String leakReason;
        public String leakObjectId;
        public int instanceCount;
        public String signature;
        public List<OOMSinglePath> path;
        public List<OOMSinglePath> selfTracePath;
    }

    public static class OOMSinglePath {
        public String declaredClass;
        public String reference;
        public String referenceType;
        public String referenceId;
        public int shallowSize;
        public int retainedObjectCount;
        public int retainedHeapByteSize;
        /**
         * Each instance starts with its own empty set, and a HashSet keeps a repeated child id
         * only once.
         */
        public Set<String> childIds = new HashSet<>();
    }

    /**
     * Filled only by setSearchReference; if two GC paths share a leakObjectId, the later one in
     * gcPaths replaces the earlier.
     */
    private Map<String, OOMGCPath> searchReference = new HashMap<>(); //搜索GC Path上的id用


    /**
     * A null or empty gcPaths gives an empty array. Paths whose path list is null or empty are
     * skipped, so the array can be shorter than gcPaths. Any exception is logged and the entries
     * built so far are returned.
     */
    public JsonArray getLeakReferenceChain() {
        JsonArray chain = new JsonArray();
        try {
            if (gcPaths == null || gcPaths.size() <= 0) {
                return chain;
            }
            for (OOMGCPath gcPath : gcPaths) {
                if (gcPath.path == null || gcPath.path.size() <= 0) {
                    continue;
                }
                JsonObject jsonContent = new JsonObject();
                String[] result = constructReference(gcPath);
                String ref = result[0];
                String leakClass = result[1];
                jsonContent.add("leakClass", new JsonPrimitive(leakClass));
                // A null gcRoot becomes an empty suffix, so the value is just the "GC Root: "
                // prefix.
                jsonContent.add("gcRoot", new JsonPrimitive(GC_ROOT_TIP + getStringValue(gcPath.gcRoot)));
                jsonContent.add("ref", new JsonPrimitive(ref));
                chain.add(jsonContent);
            }
        } catch (Throwable t) {
            Logger.error(TAG, "error getReferenceChain", t);
        }

        return chain;
    }

    /**
     * Starts with the first non-empty selfTracePath reference, then walks path from last to first,
     * each reference followed by "\n\t". Self trace S with path [A, B] gives "S\n\tB\n\tA\n\t".
     * A null selfTracePath adds no self trace.
     */
    private String[] constructReference(OOMGCPath gcPath) {
        StringBuilder refBuilder = new StringBuilder();
        if (gcPath.selfTracePath != null) {
            for (OOMSinglePath selfTrace : gcPath.selfTracePath) {
                if (!StringUtils.isEmpty(selfTrace.reference)) {
                    refBuilder.append(selfTrace.reference).append("\n\t");
                    break;
                }
            }
        }
        // Stays empty if no entry passes isRealLeakClassName; otherwise it holds the first passing
        // entry met while walking backwards, which is the passing entry with the highest index in
        // path.
        String leakClass = "";
        gcPath.path.listIterator();
        ListIterator<OOMSinglePath> listIter = gcPath.path.listIterator();
        //使iterator移动至list尾部
        while (listIter.hasNext()) {
            listIter.next();
        }
        // An entry with an empty reference adds no text but can still supply leakClass, since the
        // two checks are independent.
        while (listIter.hasPrevious()) {
            OOMSinglePath singlePath = listIter.previous();
            if (!StringUtils.isEmpty(singlePath.reference)) {
                refBuilder.append(singlePath.reference).append("\n\t");
            }

            if (leakClass.equals("") && isRealLeakClassName(singlePath.declaredClass, singlePath.reference)) {
                leakClass = singlePath.declaredClass;
            }
        }

        return new String[]{refBuilder.toString(), leakClass};
    }

    /**
     * Rejects entries whose class or reference is empty, and entries that are array or ArrayList
     * storage (java.lang.Object[], java.util.ArrayList, ArrayList.elementData). Such container
     * entries therefore never become the reported leak class.
     */
    private boolean isRealLeakClassName(String declaredClass, String reference) {
        if (StringUtils.isEmpty(declaredClass) || StringUtils.isEmpty(reference)) {
            return false;
        }
        if (declaredClass.equals("java.lang.Object[]") || declaredClass.equals("java.util.ArrayList")) {
            return false;
        }
        if (reference.equals("java.util.ArrayList.elementData") || reference.equals("java.lang.Object[]")) {
            return false;
        }
        return true;
    }

    //构建大数据链
    public JsonArray getBigObjectReference() {
        JsonArray res = new JsonArray();
        try {
            // heapMetaData must hold a plain decimal long. A null runningInfo, or a null or
            // non-numeric value, throws; the exception is logged and an empty array is returned.
            long bigThreshold = Long.valueOf(runningInfo.heapMetaData);
            BigObjectReferenceBuilder referenceBuilder = new BigObjectReferenceBuilder(bigThreshold, this);
            return referenceBuilder.build();
        } catch (Throwable t) {
            Logger.error(TAG, "error getBigDataReference", t);
        }
        return res;
    }

    private String getStringValue(String val) {
        if (val == null) {
            return "";
        }
        return val;
    }

    /**
     * Does nothing when gcPaths is null or empty. Existing map entries are never cleared, so a
     * repeated call only overwrites matching ids.
     */
    public void setSearchReference() {
        if (gcPaths == null || gcPaths.size() <= 0) {
            return;
        }
        for (OOMGCPath gcPath : gcPaths) {
            searchReference.put(gcPath.leakObjectId, gcPath);
        }
    }
}
