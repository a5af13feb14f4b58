/*
 * Reads build settings from a .properties file in the project root, finds and merges the app's
 * AndroidManifest.xml files, and stamps and uploads the newest mapping.txt. One shared instance,
 * made by getInstance, holds the paths and keys. The setters and fetchConfiguration fill them, and
 * getProjectRoot caches the root on first use, so the plugin root, apk build dir and package name
 * should be set before initConfig or findAndSendMapFile runs. initConfig writes its results into
 * static fields of NBSStubPreMain. findAndSendMapFile reads the upload settings, appends a
 * build-id line to the chosen mapping file and posts it as a multipart form.
 */
package com.networkbench.agent.compile.utils;

import com.networkbench.agent.compile.NBSStubPreMain;
import com.networkbench.agent.compile.log.Log;
import com.networkbench.agent.compile.log.NBSSystemErrLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class Proguard {
    private final Log log;
    /**
     * Cached root directory, null until the first getProjectRoot call. After that call it never
     * changes, so later setProjectRootFromGradlePlugin calls no longer affect it.
     */
    private String projectRoot;
    private String projectRootFromGradlePlugin;
    private String authKey = null;
    private String appKey = null;
    private String shortVersion = null;
    /**
     * Set from the mapping_file_auto_upload key by fetchConfiguration; findAndSendMapFile uploads
     * only when it is true.
     */
    private boolean uploadingEnabled = false;
    private static Proguard _instance = null;

    /**
     * Overwritten by initConfig from the instrument key; true until then.
     */
    public  boolean isInstrumentation =true;

    /**
     * Null until initConfig runs; afterwards a list, empty when no classes are configured.
     */
    public List<String> noInstrumentationClass;
    public  boolean asyncMonitor=true;

    /**
     * Directory that findAndroidManifest searches instead of the project root when it does not lie
     * under that root.
     */
    private String apkBuildDir = null;

    /**
     * Passed to ParseManifest for each manifest; stays "" unless a non-null name is set.
     */
    private String packageName = "";


    /**
     * Prefix of the line appended as the mapping file's last line; the same prefix is checked so a
     * stamped file is not stamped twice.
     */
    public static final String TY_BUILD_ID="#TY_BUILD_ID=";
    private String buildId;

    /**
     * Only chooses the word shown in the log message when no upload address is configured.
     */
    private static final boolean BUSINESS = true;


    /**
     * Read from the uploadAddress key; when null, sendMapping returns false without making any
     * request.
     */
    private String uploadAddress;

    public void setBuildId(String buildId) {
        this.buildId = buildId;
    }

    /**
     * Lazily creates the one shared instance. The log is used only on the first call, and a null
     * log is replaced by a stderr log built from NBSStubPreMain.logOptions; later calls return the
     * same object and ignore their argument.
     */
    public static Proguard getInstance(Log log) {
        if (log == null) {
            log = new NBSSystemErrLog(NBSStubPreMain.logOptions);
        }

        if (_instance == null) {
            _instance = new Proguard(log);
        }

        return _instance;
    }

    private Proguard(Log log) {
        this.log = log;
    }

    public void setShortVersion(String shortVersion) {
        log._debug("setShortVersion is:" + shortVersion);
        // Null or "" leaves any earlier short version in place, so fetchConfiguration cannot clear
        // a value set by a caller.
        if(shortVersion == null || shortVersion.equals("")){
            log._debug("not set short version because is empty");
            return;
        }
        this.shortVersion = shortVersion;
    }

    public void setPackageName(String packageName) {
        log._debug("setPackageName is:" + packageName);
        // Null is ignored so the field never becomes null; "" is still accepted.
        if(packageName == null){

            return;
        }
        this.packageName = packageName;
    }

    public void setApkBuildDir(String apkBuildDir) {
        log._debug("setApkBuildDir is:" + apkBuildDir);
        if(apkBuildDir == null){
            return;
        }
        this.apkBuildDir = apkBuildDir;
    }

    public void setProjectRootFromGradlePlugin(String projectRootFromGradlePlugin) {
        this.projectRootFromGradlePlugin = projectRootFromGradlePlugin;
    }

    /**
     * Each step reads the properties file through getProjectRoot, which fixes the root on first
     * use. Application names are added into the shared set NBSStubPreMain.applicationName, and the
     * merged manifest result, or null, replaces NBSStubPreMain.app.
     */
    public void initConfig(){
        this.isInstrumentation = isInstrumentationEnabled();
        this.noInstrumentationClass = getNoInstrumentedClasses();
        getApplicationName(NBSStubPreMain.applicationName);
        NBSStubPreMain.app = findAndroidManifest();
    }

    /**
     * Returns the optional userProjectRoot value, or null when the file or the key is missing or
     * cannot be read.
     */
    public String getUserProjectRoot(){
        String  userProjectRoot = null;
        try {
            Reader propsReader = new BufferedReader(
                    new FileReader(getProjectRoot() + File.separator + "tingyun.properties"));
            Properties tingyunProp = new Properties();
            tingyunProp.load(propsReader);
            userProjectRoot = tingyunProp.getProperty("userProjectRoot",
                    null);
            propsReader.close();
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        }
        return userProjectRoot;
    }

    /**
     * Picks a search root, walks it recursively for every AndroidManifest.xml, parses each into a
     * fresh App and merges it into the shared App.getInstance(). Returns that shared App if it
     * ends up with at least one activity, else null.
     */
    public App findAndroidManifest(){

        String userProjectRoot = getUserProjectRoot();
        String projectRootPath = getProjectRoot();

        String finalProjectRoot = null;
        File projectRoot;

        // A non-empty userProjectRoot from the properties wins over the detected project root.
        if (userProjectRoot != null && userProjectRoot.length() >0 ) {
            finalProjectRoot = userProjectRoot;
        } else if (projectRootPath != null && projectRootPath.length() > 0) {
            finalProjectRoot = projectRootPath;
        }

        // Example: root /w/proj with apkBuildDir /w/proj/app/build stays /w/proj, while
        // apkBuildDir /tmp/out moves the search to /tmp/out. A null on either side counts as
        // contained, so the root is kept.
        if (!isSubPath(finalProjectRoot,apkBuildDir)) {
            finalProjectRoot = apkBuildDir;
        }
        log._debug("finalProjectRoot is:" + finalProjectRoot);
        if (null != finalProjectRoot && finalProjectRoot.length()>0) {
            projectRoot = new File(finalProjectRoot);

            // A path that is missing or names a plain file yields null before any search.
            if(!projectRoot.isDirectory()){
                return null;
            }

            IOFileFilter fileFilter = FileFilterUtils.nameFileFilter("AndroidManifest.xml");
            // Searches all subdirectories. If nothing is found, the loop is skipped and only an
            // earlier non-empty merge can be returned.
            @SuppressWarnings("unchecked") Collection<File> files = FileUtils.listFiles(projectRoot, fileFilter,TrueFileFilter.INSTANCE);

            if (files.isEmpty()) {
                log._info("find AndroidManifest.xml failed!");
            }


            // fileNum counts every file, skipped ones included, so the early return below fires
            // only when the last file in the collection parses.
            int fileCount = files.size();
            int fileNum = 0;
            log.debug("manifest files size :" + fileCount);
            for (File file : files) {
                fileNum ++;
                String fileName = file.getName();
                String filePath = file.getAbsolutePath();
                log.debug("filename:" + fileName + ", filePath:" + filePath);

                // Manifests on support-library or stamp paths are skipped and not merged.
                if(filePath.contains("com.android.support")){
                    log.debug("manifest belong to android.support package, ignore this");
                    continue;
                }

                if(filePath.contains("stamp_android_manifest")){
                    log.debug("manifest belong to stamp_android_manifest, ignore this");
                    continue;
                }


                try {
                    App app = new App();

                    try{
                        log._debug("parse manifest file:" + filePath + ", packageName:" + packageName);
                        new ParseManifest(file,app, packageName);
                        String result = app.toString();
                        log.debug("manifest :" + result);
                    }catch (Throwable e){
                        log.debug("parse manifest occur an error:\n " + e.toString());

                        continue;
                    }

                    App.getInstance().mergeApp(app);

                    if(app.getActivityList() != null && app.getActivityList().size() > 0){
                        log.debug("current manifest activity : " + app.getActivityList() + ", filePath:" + filePath);
                    }


                    // After merging the last file, returns the shared App even if it has no
                    // activities.
                    if(fileNum >= fileCount) {
                        log._debug("all manifest activity is : " + App.getInstance().getActivityList());
                        return App.getInstance();
                    }

                }catch (Exception ex){

                }

            }


            // Reached when the last file was skipped or failed. The shared App is returned only if
            // some merge, in this call or an earlier one, gave it activities.
            if(App.getInstance().getActivityList() != null &&
                    App.getInstance().getActivityList().size() > 0){

                log._debug("all manifest activity : " + App.getInstance().getActivityList());
                return App.getInstance();
            }
        }
        return null;
    }


    /**
     * Compares normalized paths by name elements without touching the disk, so "a/./b" counts as
     * under "a". Returns true when either path is null.
     */
    private boolean isSubPath(String parentPath, String childPath) {
        if (parentPath != null && childPath != null) {

            Path parent = Paths.get(parentPath);
            Path child = Paths.get(childPath);


            Path normalizedParent = parent.normalize();
            Path normalizedChild = child.normalize();


            return normalizedChild.startsWith(normalizedParent);
        } else {
            return true;
        }
    }

    /**
     * Runs only with a non-empty project root and a properties file that has appKey. Picks the
     * most recently modified mapping.txt under the root, stamps it with the build id from a system
     * property, and uploads it when auto upload is on.
     */
    public void findAndSendMapFile() {

        String projectRootPath = getProjectRoot();
        File projectRoot;
        if (null != projectRootPath && projectRootPath.length()>0) {
            // Must run first, because it loads appKey, authKey, uploadAddress, shortVersion and
            // uploadingEnabled, which sendMapping uses.
            if (!fetchConfiguration()) {
                return;
            }

            projectRoot = new File(projectRootPath);
            log.info("to find mapping.txt in :"+projectRootPath);

            IOFileFilter fileFilter = FileFilterUtils.nameFileFilter("mapping.txt");
            @SuppressWarnings("unchecked") Collection<File> files = FileUtils.listFiles(projectRoot, fileFilter,TrueFileFilter.INSTANCE);

            if (files.isEmpty()) {
                log.info("Send mapping.txt file failed, not find mapping.txt files in " + projectRoot );
                return;
            }

            File lastEditFile = null;

            // Starts at 0, so a file whose lastModified is 0 (time unknown) is never chosen. If
            // every file is like that, lastEditFile stays null and nothing is done.
            long lastEditTime=0;

            for (File file : files) {
                long lastModified = file.lastModified();
                if (lastModified>lastEditTime){
                    lastEditTime=lastModified;
                    lastEditFile=file;
                }
            }
            if (lastEditFile==null){
                return;
            }
            log.info("lastEditFile path: "+lastEditFile.getPath());
            // Without the build-id system property the file is neither stamped nor uploaded.
            if (System.getProperty("Newlens.BuildId")==null){
                return;
            }
            log.info("Found mapping.txt: "+lastEditFile.getPath());
            // Only the prefix of the last line is checked, so repeated builds add no further
            // stamp. A file ending in "#TY_BUILD_ID=42" is left as is even if the property now
            // holds another id.
            if (!isMappingContainFlagLastLine(lastEditFile,TY_BUILD_ID)){
                FileWriter fileWriter = null;
                try {
                    // Append mode keeps the existing mapping content, and the leading "\n" puts
                    // the stamp on its own line.
                    fileWriter = new FileWriter(lastEditFile, true);
                    fileWriter.write("\n" + TY_BUILD_ID + System.getProperty("Newlens.BuildId"));
                    fileWriter.close();
                }catch (FileNotFoundException e) {
                    log.error("Send mapping.txt file failed, FileNotFoundException e:" + e.getMessage());
                }catch (IOException e){
                    log.error("Send mapping.txt file failed, IOException e:" + e.getMessage());
                }
            }
            // The file is uploaded even when the stamp could not be written.
            if (uploadingEnabled){
                sendMapping(lastEditFile);
            }
        }

    }
    /**
     * Any failure while reading counts as not stamped, so a stamp may then be appended.
     */
    private boolean isMappingContainFlagLastLine(File file,String flagTag) {
        boolean result=false;
        try{
            String lastLine = getLastLineFromFile(file);
            if (lastLine!=null && lastLine.startsWith(flagTag)){
                result=true;
            }
        }catch (Exception e){

        }
        return result;
    }
    /**
     * Reads line by line and keeps only the last line. Returns "" for an empty file, and after a
     * read error the last line read before it.
     */
    public String getLastLineFromFile(File file) {
        FileReader fileReader=null;
        BufferedReader bufferedReader =null;
        String result = "";
        try {
            fileReader = new FileReader(file);
            bufferedReader = new BufferedReader(fileReader);
            String currentLine = "";
            while((currentLine=bufferedReader.readLine())!=null) {
                result = currentLine;
            }
        } catch (Exception e) {
        } finally {
            try {
                if(fileReader!=null) {
                    fileReader.close();
                }
                if(bufferedReader!=null) {
                    bufferedReader.close();
                }
            } catch(Exception e) {
            }
        }

        return result;
    }

    /**
     * The first call fixes the root: the gradle plugin root if it is set and non-empty, else the
     * JVM working directory. Later calls return the cached value.
     */
    private String getProjectRoot(){
        if (projectRoot==null){
            projectRoot = System.getProperty("user.dir");
            log._info("project root :" + projectRoot + ", gradle plugin root:" + projectRootFromGradlePlugin);

            if(null != projectRootFromGradlePlugin && !projectRootFromGradlePlugin.equals("")){
                projectRoot = projectRootFromGradlePlugin;
            }
        }
        return projectRoot;
    }

    /**
     * True unless the webview key is present with a value other than the exact text "true". A
     * missing or unreadable file also gives true.
     */
    public boolean ifInstrumentWebview(){
        boolean instrument=true;
        try {
            Reader propsReader = new BufferedReader(
                    new FileReader(getProjectRoot() + File.separator + "tingyun.properties"));
            Properties tingyunProp = new Properties();
            tingyunProp.load(propsReader);
            instrument = tingyunProp.getProperty("webview", "true").equals("true");
            propsReader.close();
        } catch (FileNotFoundException e) {
            return instrument;
        } catch (IOException e) {
            return instrument;
        }
        log._info("webview:" + instrument);
        return instrument;
    }

    /**
     * The default is a string, so any default other than "true" yields false when the key or the
     * file is missing.
     */
    public boolean getConfigureBooleanValue(String key, String defaultValue) {
        boolean configured = false;
        try {
            Reader propsReader = new BufferedReader(
                    new FileReader(getProjectRoot() + File.separator + "tingyun.properties"));
            Properties tingyunProp = new Properties();
            tingyunProp.load(propsReader);
            // A missing or unreadable file gives defaultValue. Only the exact text "true" counts as
            // true.
            configured = tingyunProp.getProperty(key, defaultValue).equals("true");
            propsReader.close();
        } catch (FileNotFoundException e) {
            return "true".equals(defaultValue);
        } catch (IOException e) {
            return "true".equals(defaultValue);
        }
        return configured;
    }

    /**
     * Loads the upload settings into fields. Returns false, with an error log, when the file
     * cannot be read or has no appKey. Auto upload defaults to on, and only the exact text "true"
     * keeps it on.
     */
    protected boolean fetchConfiguration() {
        try {
            Reader propsReader = new BufferedReader(
                    new FileReader(getProjectRoot() + File.separator + "tingyun.properties"));
            Properties tingyunProp = new Properties();
            tingyunProp.load(propsReader);
            this.authKey = tingyunProp.getProperty("authKey");
            this.appKey = tingyunProp.getProperty("appKey");
            this.uploadingEnabled = tingyunProp.getProperty("mapping_file_auto_upload", "true").equals("true");
            this.uploadAddress=tingyunProp.getProperty("uploadAddress");

            String shortVersionProp = tingyunProp.getProperty("shortVersion");

            log._debug("prop shortVersion is:" + shortVersionProp);

            // Goes through the setter, so an empty or missing shortVersion keeps any value set
            // earlier.
            setShortVersion(shortVersionProp);

            if (appKey == null || appKey == null) {
                log.error("Send mapping.txt file failed, this.appKey == null || this.appKey == null");
                propsReader.close();
                return false;
            }
            propsReader.close();
            return true;
        } catch (FileNotFoundException e) {
            log.error("Send mapping.txt file failed FileNotFoundException, Please check your tingyun.properties file, and send it manually");
            return false;
        } catch (IOException e) {
            log.error("Send mapping.txt file failed IOException, Please check your tingyun.properties file, and send it manually");
            return false;
        }
    }

    /**
     * Posts the file as a multipart form and returns true only for a response status below 400. A
     * missing upload address, an error status or any IOException gives false.
     */
    protected boolean sendMapping(File mapping)  {
            boolean sendResult = false;
        try {
            String host = null;
            if(uploadAddress==null){
                log._info("stop sendMapping because this Version is " +(BUSINESS?"BUSINESS":"LITE")+", need configure tingyun.properties -->need uploadAddress configuration ");
                return sendResult;
            }
            host=uploadAddress;
            if (!uploadAddress.startsWith("http")){
                host = "http://" + uploadAddress;
            }

            URL url;
            // With a non-empty authKey both keys go into the path; otherwise only appKey goes in,
            // under a different path.
            if(null != authKey && !authKey.equals("")){
                url = new URL(host + "/symbol/authKey/" + authKey+"/appKey/"+appKey);
            }else{
                url = new URL(host + "/app-api/symbol/appKey/" + appKey);
            }

            // keep the auth key out of the logs
            String loggedUrl = (null != authKey && !authKey.equals(""))
                    ? url.toString().replace(authKey, "******") : url.toString();
            log.debug("send mapping to:"+loggedUrl);
            logDebug("send mapping to:"+loggedUrl);

            HttpMultiPart httpMultiPart = new HttpMultiPart(url.toString(), "utf-8");

            // The shortVersion form field is sent only when a non-empty value was set.
            if(null != shortVersion){
                httpMultiPart.addFormField("shortVersion", shortVersion);
            }

            httpMultiPart.addFilePart("mapping", "mapping.txt", mapping);

            HttpURLConnection connection = httpMultiPart.finish();

            int responseCode = connection.getResponseCode();
            logDebug("send mapping responseCode is " + responseCode);
            // A success body is read in full and logged. For 400 and above the error stream is
            // read instead.
            if (responseCode < 400) {
                BufferedReader br = new BufferedReader(new InputStreamReader((connection.getInputStream())));

                StringBuilder sb=new StringBuilder();
                String output;
                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }
                log._info("Successfully sent mapping.txt.");
                log._info("send mapping responseCode is " + responseCode);
                log._info(sb.toString());
                logDebug(sb.toString());
                sendResult = true;
            } else if (responseCode == 400) {
                InputStream inputStream = connection.getErrorStream();
                String response = convertStreamToString(inputStream);
                log.error("Unable to send your ProGuard mapping.txt to Tingyun as the params are incorrect: " + response);
                log.error("To de-obfuscate your builds, you'll need to upload your mapping.txt manually.");
                logDebug("Unable to send your ProGuard mapping.txt to Tingyun as the params are incorrect: " + response);
                logDebug("To de-obfuscate your builds, you'll need to upload your mapping.txt manually.");
            } else if (responseCode > 400) {
                InputStream inputStream = connection.getErrorStream();
                String response = convertStreamToString(inputStream);
                log.error("Unable to send your ProGuard mapping.txt to Tingyun - received status " + responseCode + ": " + response);
                log.error("To de-obfuscate your builds, you'll need to upload your mapping.txt manually.");
                logDebug("Unable to send your ProGuard mapping.txt to Tingyun - received status " + responseCode + ": " + response);
                logDebug("To de-obfuscate your builds, you'll need to upload your mapping.txt manually.");
            }

            // Skipped when an IOException is thrown above.
            connection.disconnect();
        } catch (IOException e) {
            log.error("Encountered an error while uploading your ProGuard mapping to Tingyun", e);
            log.error("To de-obfuscate your builds, you'll need to upload your mapping.txt manually.");
        }

        return sendResult;
    }

    /**
     * Reads the whole stream, adding "\n" after each line, and closes the stream. A missing stream
     * (an error status with no body) reads as "".
     */
    private static String convertStreamToString(InputStream is) {
        if (is == null) {
            return "";
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        return sb.toString();
    }
    /**
     * Writes straight to standard output with a fixed prefix, whatever level the log is set to.
     */
    private void logDebug(String message){
        System.out.println("[tingyun.info] "+ message);
    }

    /**
     * Reads the comma-separated noInstrumentedClasses key. Example: " a.B, ,c.D" becomes
     * "a.B,,c.D" once spaces are removed, then ["a.B","c.D"] once empty entries are dropped. A
     * missing file or key gives an empty list, never null.
     */
    public  List<String> getNoInstrumentedClasses(){
        List<String> classes = null;
        String noInstrumentedClasses=null;
        try {
            Reader propsReader = new BufferedReader(
                    new FileReader(getProjectRoot() + File.separator + "tingyun.properties"));
            Properties tingyunProp = new Properties();
            tingyunProp.load(propsReader);
            noInstrumentedClasses = tingyunProp.getProperty("noInstrumentedClasses", "");
            propsReader.close();
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        }
        if (noInstrumentedClasses == null || noInstrumentedClasses.length() == 0) {
            classes = new ArrayList<>();
        }else {
            // Removes every space character, even inside entries; trim then strips only other
            // leading or trailing whitespace.
            noInstrumentedClasses=noInstrumentedClasses.replaceAll(" ","").trim();
                String[] split = noInstrumentedClasses.split(",");
                if (split==null){
                    classes = new ArrayList<>();
                }
                classes = new ArrayList<>(Arrays.asList(split));
                // Uses the iterator's remove so empty entries can be dropped while walking the
                // list.
                ListIterator<String> stringListIterator = classes.listIterator();
                while (stringListIterator.hasNext()){
                    String s = stringListIterator.next();
                    if (s==null || s.equals("")){
                        stringListIterator.remove();
                    }
                }
        }
        log._info("noInstrumentedClasses is :" + classes);
        return classes;
    }

    /**
     * Defaults to true. A non-empty instrument value is parsed with Boolean.valueOf, so "TRUE"
     * gives true and any other text, such as "yes", gives false.
     */
    public  boolean isInstrumentationEnabled(){
        boolean  isInstrument =true;
        try {
            Reader propsReader = new BufferedReader(
                    new FileReader(getProjectRoot() + File.separator + "tingyun.properties"));
            Properties tingyunProp = new Properties();
            tingyunProp.load(propsReader);
            String status = tingyunProp.getProperty("instrument", "");
            propsReader.close();

            if (!(status == null || status.length() == 0)) {
                isInstrument = Boolean.valueOf(status);
            }
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        }

        log.info("isInstrumentationEnabled = "+isInstrument);
        return isInstrument;

    }
    /**
     * Adds each comma-separated name from applicationName into the caller's set, skipping empty
     * parts. Names are not trimmed, so "a, b" adds "a" and " b". A missing file or key leaves the
     * set unchanged.
     */
    public  void getApplicationName(Set<String>appName){
        try {
            Reader propsReader = new BufferedReader(
                    new FileReader(getProjectRoot() + File.separator + "tingyun.properties"));
            Properties tingyunProp = new Properties();
            tingyunProp.load(propsReader);
            String name = tingyunProp.getProperty("applicationName", "");


               String[] result=name.split(",");
               for (String str:result){
                   if (str!=null && !str.isEmpty() && ! appName.contains(str)){
                       appName.add(str);
                   }
               }

         propsReader.close();

        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        }

    }

}
