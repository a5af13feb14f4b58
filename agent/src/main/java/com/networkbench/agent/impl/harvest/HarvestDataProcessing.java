/*
 * Builds the text payload for one harvest upload and drains stored leftovers within size limits.
 * processingBatchData reads each collector in a fixed order, appends its formatted text and then
 * resets it, so each call consumes what it read. processingOldBatchData reads a DataStore, takes
 * the longest entries first until MAX_LENGTH is reached, and deletes each entry it takes.
 * sendSaveCustomData merges saved and cached custom crash entries, converts them to a JsonArray
 * within the length left by the caller, removes the keys it took, and wraps the array in a
 * CrashPackager.
 */
package com.networkbench.agent.impl.harvest;

import androidx.annotation.VisibleForTesting;

import com.networkbench.agent.impl.crash.data.CrashDataHolder;
import com.networkbench.agent.impl.crash.data.CrashPackager;
import com.networkbench.agent.impl.crash.data.CustomCrashStore;
import com.networkbench.agent.impl.log.ClientLog;
import com.networkbench.agent.impl.data.type.SessionData;
import com.networkbench.agent.impl.module.ModuleDataManager;
import com.networkbench.agent.impl.session.SpanFormat;
import com.networkbench.agent.impl.store.DataStore;
import com.networkbench.agent.impl.util.AgentManager;
import com.networkbench.agent.impl.util.CodecUtil;
import com.networkbench.agent.impl.util.Logger;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HarvestDataProcessing {

    private static final String TAG = "NBSAgent.HarvestDataProcessing";
    /**
     * Character limit used by processingOldBatchData; the caller's num counts against it, so a
     * call with num 2400 has 100000 characters left.
     */
    public static final int MAX_LENGTH = 100 * 1024;

    /**
     * 获取有效数据
     */
    public static String processingBatchData(HarvestData harvestData) {
        try {
            if(harvestData == null){
               return "";
            }
            StringBuilder dataBuilder = new StringBuilder();
            // Each source below follows the same steps: format, turn a null result into an empty
            // string, append, then reset, so the collector is cleared only after its text is in
            // the builder.
            SpanFormat sessionData = SessionData.getSessionData();
            String sessionString = sessionData.formatInfo();
            sessionString = (sessionString == null) ? "" : sessionString;
            dataBuilder.append(sessionString);
            sessionData.reset();

            //crash 数据
            SpanFormat crashData = CrashDataHolder.getCrashData();
            String crashString = crashData.formatInfo();
            crashString = (crashString == null) ? "" : crashString;
            dataBuilder.append(crashString);
            crashData.reset();

            // NBSSpanMetrics
            SpanFormat nbsSpanMetricsDatas = HarvestData.getSpanDatas();
            String nbsSpanMetricsString = nbsSpanMetricsDatas.formatInfo();
            nbsSpanMetricsString = (nbsSpanMetricsString == null) ? "" : nbsSpanMetricsString;
            dataBuilder.append(nbsSpanMetricsString);
            nbsSpanMetricsDatas.reset();

            //点击事件数据
            SpanFormat nbsEventActions = harvestData.getNbsEventActions();
            String actionString = nbsEventActions.formatInfo();
            actionString = (actionString == null) ? "" : actionString;
            dataBuilder.append(actionString);
            nbsEventActions.reset();

            //首次启动数据
            SpanFormat appStart = HarvestData.getAppStartDatas();
            String appstartString = appStart.formatInfo();
            appstartString = (appstartString == null) ? "" : appstartString;
            dataBuilder.append(appstartString);
            appStart.reset();

            //页面数据
            SpanFormat pageMetricData = HarvestData.successPageDatas;
            String pageMetricString = pageMetricData.formatInfo();
            pageMetricString = (pageMetricString == null) ? "" : pageMetricString;
            dataBuilder.append(pageMetricString);
            pageMetricData.reset();

            SpanFormat pluginData = HarvestData.getPluginData();
            String pluginString = pluginData.formatInfo();
            pluginString = (pluginString == null) ? "" : pluginString;
            dataBuilder.append(pluginString);
            pluginData.reset();

            // Module payloads are appended exactly as ModuleDataManager returns them for these
            // fixed module keys, without the null guard the SpanFormat sources get.
            String hybird = ModuleDataManager.getInstance().getModuleData("nbs_module_coulometry");
            dataBuilder.append(hybird);

            String fps = ModuleDataManager.getInstance().getModuleData("nbs_module_fps");
            dataBuilder.append(fps);

            String cpu = ModuleDataManager.getInstance().getModuleData("nbs_module_cpu");
            dataBuilder.append(cpu);

            String customEvents = HarvestData.getCustomEvents();
            dataBuilder.append(customEvents);
            // Custom events are cleared on the static collection directly, after their text has
            // been appended.
            HarvestData.customEvents.clear();
            // The network branch depends on how much text is already gathered. With five
            // characters or fewer (for example 0 when every source above was empty),
            // formatInfoNoCheck is used. Otherwise the checked formatInfo is used and a null
            // result becomes an empty string. Both branches reset the network metrics afterwards.
            if(dataBuilder.length() <= 5){
                //网络数据
                dataBuilder.append(harvestData.getNetworkPerfMetrics().formatInfoNoCheck());
                harvestData.getNetworkPerfMetrics().reset();
            }else{
                SpanFormat networkData = harvestData.getNetworkPerfMetrics();
                String networkString = networkData.formatInfo();
                networkString = (networkString == null) ? "" : networkString;
                dataBuilder.append(networkString);
                networkData.reset();
            }
            return dataBuilder.toString();
        } catch (Throwable e) {
            // Any failure is logged and the method returns an empty payload.
            Logger.error(TAG, "processingBatchData error processing :", e);
        }
        return "";
    }

    /**
     * Drains entries from the DataStore at filePath, counting num characters as already used.
     * Returns an empty string when num is already at MAX_LENGTH or the store is empty. The limit
     * is checked before each entry is taken, so the last entry can go past it: with num 100000 and
     * a 5000-character entry, the total reaches 105000. Every entry taken is removed from the
     * store, and when needFormat is set each value is passed through formatValue for this path.
     */
    public static String processingOldBatchData(String filePath, int num, boolean needFormat) {
        if (num >= MAX_LENGTH) {
            return "";
        }

        DataStore packager = new DataStore(AgentManager.getInstance().getContext(), filePath);
        Map<String, String> maps = packager.getAll();
        if (maps.size() <= 0) {
            return "";
        }

        List<Map.Entry<String, String>> entryList = new ArrayList<Map.Entry<String, String>>(maps.entrySet());
        // longest values first
        Collections.sort(entryList, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> lhs, Map.Entry<String, String> rhs) {
                try {
                    // Passing rhs before lhs gives descending order of value length.
                    return Integer.compare(rhs.getValue().length(), lhs.getValue().length());
                } catch (Throwable e) {
                    // Nothing to do
                }
                return -1;
            }
        });

        Iterator<Map.Entry<String, String>> iterator = entryList.iterator();
        ClientLog.log("processingOldBatchData  : " + maps.size());
        StringBuilder dataBuilder = new StringBuilder();

        // sendLength counts characters of decoded and formatted text, not encoded bytes.
        for (int sendLength = num; iterator.hasNext() && (sendLength < MAX_LENGTH); ) {
            Map.Entry<String, String> entry = iterator.next();
            String data = CodecUtil.decode(entry.getValue());
            if (needFormat) {
                data = formatValue(data, filePath);
            }
            dataBuilder.append(data);
            // The key from getAll is decoded before it is passed to remove, in the same way the
            // value was decoded.
            packager.remove(CodecUtil.decode(entry.getKey()));
            sendLength += data.length();
        }
        return dataBuilder.toString();
    }

    /**
     * Picks a tag prefix and a trailing newline from the store path. Transaction-span data passes
     * through unchanged, and page data is tagged by its JSON type. An unknown path returns an
     * empty string, so that entry adds nothing to the payload, yet the caller still removes it
     * from the store.
     */
    private static String formatValue(String data, String filePath) {
        if (filePath.equals(ConfigurationName.PLUGIN_DATA_STORE_PATH)) {
            return "task" + data + "\n";
        } else if (filePath.equals(ConfigurationName.ACTION_DATA_STORE_PATH)) {
            return "network" + data + "\n";
        } else if (filePath.equals(ConfigurationName.TRANSACTIONSPAN_DATA_PATH)) {
            return data;
        } else if (filePath.equals(ConfigurationName.PAGE_DATA_STORE_PATH)) {
            return formatPageData(data);
        } else if (filePath.equals(ConfigurationName.APPHOTSTART_DATA_STORE_PATH)) {
            return "hotStart" + data + "\n";
        }
        return "";
    }

    @VisibleForTesting
    public  static  String  formatPageData(String data){
        try {
            JSONObject json = new JSONObject(data);
            String type  = json.getString("type");
            if(type.equals("pageMetrics")){
                return  "page"+data +"\n";
            }else if(type.equals("appStarts")){
                return  "appStart"+data+"\n";
            }else if(type.equals("userActions")){
                return "userAction" + data+"\n";
            }
        }catch (Throwable t){

        }
        return "";
    }

    /**
     * 读取自定义的crash数据
     */
    public static String sendSaveCustomData(int crashSendLength, long appendingDataSize) {
        try {
            if (crashSendLength > appendingDataSize) {
                return "";
            }
            if (CustomCrashStore.getSavedCount() <= 0 && CustomCrashStore.getCachedCount() <= 0) {// 没有自定义crash数据,无需读取
                return "";
            }
            Map<String, ?> hMap = mergeFetchAllByMap();
            JsonArray jsonArray = convertMapToJsonArray(hMap, appendingDataSize - crashSendLength);
            // Counters are cleared only when every fetched entry was taken; entries left in the
            // store keep them set for the next call.
            if (jsonArray.size() >= hMap.size()) {
                CustomCrashStore.clearSavedCount();
                CustomCrashStore.clearCachedCount();
            }

            if (jsonArray.size() <= 0) {
                return "";
            }
            CrashPackager crashPackager = new CrashPackager(jsonArray);
            return crashPackager.formatInfo();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * map合并
     */
    private static Map<String, ?> mergeFetchAllByMap() {
        Map<String, ?> sMap = CustomCrashStore.fetchSavedData();
        Map<String, ?> hMap = CustomCrashStore.fetchCachedData();

        Map<String, Object> resultHashMap = new HashMap<String, Object>();
        if (sMap != null) {
            resultHashMap.putAll(sMap);
        }
        if (hMap != null) {
            resultHashMap.putAll(hMap);
        }
        return resultHashMap;
    }

    /**
     * Parses each map value as JSON, adds it to the array and records its key. The length check
     * runs after each add, so the entry that crosses canSendLength is kept. With a limit of 4000
     * and the array at 3900 characters, a 300-character entry is added to make about 4200, and
     * then the loop stops. HashMap iteration order decides which entries are taken first. A null
     * map returns an empty array and removes nothing.
     */
    private static JsonArray convertMapToJsonArray(Map<String, ?> map, long canSendLength) {

        JsonArray jsonArray = new JsonArray();
        List<String> rid = new ArrayList<String>();
        JsonParser mJsonParser = new JsonParser();
        if (map == null) {
            return jsonArray;
        }

        try {
            for (String r : map.keySet()) {
                // String.valueOf turns a null value into the text null, which the parser reads as
                // JSON null.
                String value = String.valueOf(map.get(r));
                rid.add(r);
                jsonArray.add(mJsonParser.parse(value));
                if (jsonArray.toString().length() > canSendLength) {
                    break;
                }
            }
        } catch (Throwable e) {
            ClientLog.log("sendSaveCustomData  convertMapToJsonArray has error : " + e.getMessage());
        }
        // Keys are removed after the loop. If parsing throws, the entries parsed so far are
        // returned and removed, and so is the one that failed to parse.
        CustomCrashStore.removeByKeys(rid);
        return jsonArray;
    }

}
