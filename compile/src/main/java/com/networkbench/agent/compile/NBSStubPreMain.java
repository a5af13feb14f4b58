/*
 * Holds global rewriter settings: the ASM API level, log options with debug on, a set of
 * application names and a version string. It also holds InvocationDispatcher, which turns one
 * class's bytes into a ClassData. The dispatcher first scans the class header into its context
 * with a prefilter. It then picks a visitor by the class name and runs the reader again through
 * that visitor into a ClassWriter. The static fields are mutable and shared; for example,
 * logOptions is read each time an NBSPrimaryClassVisitor is built.
 */
package com.networkbench.agent.compile;

import com.networkbench.agent.compile.adapter.NBSAnnotations;
import com.networkbench.agent.compile.adapter.NBSAppAgentClassVisitor;
import com.networkbench.agent.compile.adapter.NBSContextInitializationClassVisitor;
import com.networkbench.agent.compile.adapter.NBSPrefilterClassVisitor;
import com.networkbench.agent.compile.adapter.methodmonitor.FieldCell;
import com.networkbench.agent.compile.adapter.methodmonitor.MethodCells;
import com.networkbench.agent.compile.adapter.methodmonitor.MethodMonitorHelper;
import com.networkbench.agent.compile.compile.NBSClassRemapperConfig;
import com.networkbench.agent.compile.compile.NBSInstrumentationContext;
import com.networkbench.agent.compile.log.Log;
import com.networkbench.agent.compile.replace.ClassData;
import com.networkbench.agent.compile.utils.App;
import com.networkbench.agent.compile.utils.IgnoreClassConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

public class NBSStubPreMain {

    private static final String NBSREWRITEVERSION = "2.17.7";

    public static final int ASM_VERSION = Opcodes.ASM9;

    public static App app= null;

    /**
     * A plain HashSet, so concurrent calls to addApplicationName are not synchronized.
     */
    public static Set<String> applicationName =  new HashSet<>() ;;

    public static Map<String, String> logOptions = new HashMap<>();
    static {
        logOptions.put("debug", "1");
    }

    /**
     * Null or empty names are ignored, and a name already present is not added again.
     */
    public static void addApplicationName(String name) {
        if(name == null || name.isEmpty()) {
            return;
        }
        if(!applicationName.contains(name)) {
            applicationName.add(name);
        }
    }


    /**
     * This class does all the work of instrumenting classes.
     */
    public static class InvocationDispatcher  {

        private final Log log;
        private final NBSInstrumentationContext context;

        public InvocationDispatcher(Log log) throws FileNotFoundException, IOException,
                ClassNotFoundException, URISyntaxException {
            this.log = log;
            // A single context is reused for every class, so each call resets it and the method is
            // synchronized.
            this.context=new NBSInstrumentationContext(new NBSClassRemapperConfig(log),log);
        }

        /**
         * Inspects and possibly modifies the given byte[] of class data.
         *
         * @param originalClassBytes java class bytes.
         * @return A ClassData structure containing the result, or null if the class is skipped.
         */
        public synchronized ClassData visitClassBytes(byte[] originalClassBytes) {
            // Placeholder that stays in place if reading fails before the prefilter has set a
            // name.
            String className = "an unknown class";

            try {
                ClassReader cr = new ClassReader(originalClassBytes);
                // Passing the reader lets ASM copy unchanged parts directly. COMPUTE_MAXS
                // recomputes max stack and locals but not frames.
                ClassWriter cw =new ClassWriter(cr,ClassWriter.COMPUTE_MAXS);
                ClassVisitor cv = null;
                // This clears the previous class's name and tags before the prefilter fills them
                // again.
                context.reset();
                // A cheap first pass that reads only headers and annotations, skipping method
                // bodies, debug info and frames.
                cr.accept(new NBSPrefilterClassVisitor(context, log),
                        ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG
                        | ClassReader.SKIP_FRAMES );

                className = context.getClassName();
                if (!context.hasTag(NBSAnnotations.INSTRUMENTED)) {
                    if (className == null) {
                        return null;
                    }else if(className.startsWith("com/networkbench/agent/impl")){
                        cv=new NBSAppAgentClassVisitor(cw,context,log);
                    }else if(IgnoreClassConfig.isIgnoreClass(className)){
                        return null;
                    }

                    if (cv == null) {
                        cv = new NBSPrimaryClassVisitor(cw);
                    }

                    if (cv != null) {
                        // Wrapped outermost, so it receives each event before the chosen visitor.
                        cv = new NBSContextInitializationClassVisitor(cv,context);
                        cr.accept(cv, ClassReader.SKIP_FRAMES | ClassReader.EXPAND_FRAMES);
                    }

                } else {
                    log.warning(MessageFormat.format("[{0}] class is already instrumented! skipping ...",
                            context.getFriendlyClassName()));
                    return new ClassData(originalClassBytes, false);
                }

                // The result is built from the rewritten bytes and the state the context holds
                // after the second pass.
                return context.newClassData(cw.toByteArray());
            } catch (NBSSkipException e){
                e.printStackTrace();
                return null;
            } catch (HaltBuildException e){
                e.printStackTrace();
                throw e;
            }  catch (Throwable th) {
                th.printStackTrace();
                log.error(th.getMessage(), th);
            }
            return new ClassData(originalClassBytes, false);
        }

        /**
         * The superclass is checked first, then the interfaces in list order. For example, with
         * super "A" absent and interfaces ["I","J"] both present, I's cell is returned. Null when
         * nothing matches.
         */
        private FieldCell getValidFieldCell(Map<String, FieldCell> infos, String superName,
                                            List<String> interfaces) {
            if (superName != null) {
                if (infos.containsKey(superName)) {
                    return infos.get(superName);
                }
            }

            if (interfaces != null && interfaces.size() > 0) {
                for (String temp : interfaces) {
                    if (infos.containsKey(temp)) {
                        return infos.get(temp);
                    }
                }
            }

            return null;
        }

        /**
         * The maps are merged in order, so on a duplicate key the fragment entry replaces the
         * activity entry, which replaces the application entry.
         */
        private Map<String,MethodCells> shouldChangeFinalMethods() {
            Map<String, MethodCells> shouldChangeFinalTag = new HashMap<>();
            shouldChangeFinalTag.putAll(MethodMonitorHelper.applicationMethodMustExist);
            shouldChangeFinalTag.putAll(MethodMonitorHelper.activityMethodMustExist);
            shouldChangeFinalTag.putAll(MethodMonitorHelper.fragmentMethodMustExist);
            return shouldChangeFinalTag;
        }
    }


    /**
     * 获取Jar包路径
     * @return absolute path of the agent jar
     * @throws URISyntaxException uri
     */
    private static String getAgentJarPath() throws URISyntaxException {
        // Resolves the code source location of this class to an absolute file path.
        return new File((NBSStubPreMain.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()))
                .getAbsolutePath();
    }



    public static String findPathJar(Class<?> context) throws IllegalStateException {
        URL location;

        // For example, com.x.Foo becomes "/com/x/Foo.class".
        String classResource = '/' + context.getName().replace(".", "/") + ".class";
        location = context.getResource(classResource);

        String jarPath = location.getPath();
        // For a jar URL path such as "file:/p/a.jar!/com/x/Foo.class", this returns "/p/a.jar". A
        // path without "!" makes lastIndexOf return -1, and substring then throws.
        return jarPath.substring("file:".length(), jarPath.lastIndexOf("!"));
    }

    public static String getVersion(){
        return NBSREWRITEVERSION;
    }



}
