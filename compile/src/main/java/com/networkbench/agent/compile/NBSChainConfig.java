/*
 * Chooses which must-exist method map applies to the class the instrumentation context currently
 * describes, and hands it with the original visitor to a new NBSClassNodeHelper.
 * createClassNodeHelper reads the class name from the context, so the context must already hold
 * the current class.
 */
package com.networkbench.agent.compile;

import com.networkbench.agent.compile.adapter.NBSClassNodeHelper;
import com.networkbench.agent.compile.adapter.methodmonitor.MethodCells;
import com.networkbench.agent.compile.adapter.methodmonitor.MethodMonitorHelper;
import com.networkbench.agent.compile.compile.NBSInstrumentationContext;
import com.networkbench.agent.compile.log.Log;

import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.ClassVisitor;

public class NBSChainConfig {
    private static NBSChainConfig instance = null;

    protected final NBSInstrumentationContext context;
    protected final Log log;
    protected final ClassVisitor originClassVisitor;




    /**
     * Builds a fresh config from the arguments whenever the static instance is null; otherwise
     * returns the stored instance and ignores the arguments.
     */
    public static NBSChainConfig configChainInstance(NBSInstrumentationContext context,Log log,ClassVisitor originClassVisitor){
        if(instance == null){
            return new NBSChainConfig(context,log,originClassVisitor);
        }
        return instance;
    }

    public static NBSChainConfig getInstance(){
        return instance;
    }

    private NBSChainConfig(NBSInstrumentationContext context,Log log,ClassVisitor originClassVisitor){
        this.context=context;
        this.log=log;
        this.originClassVisitor=originClassVisitor;
    }




    /**
     * Application classes take precedence over activities. Any other class gets an empty map, so
     * no methods are required to exist.
     */
    public ClassVisitor createClassNodeHelper() {
         Map<String, MethodCells> infos = new HashMap<>();
        if (NBSStubPreMain.applicationName == null) {
            log.debug("NBSStubPreMain.applicationName == null");
        }
         // This is exact set membership against the internal, slash-separated name recorded in
         // visit, so the names must use the same form.
         if (NBSStubPreMain.applicationName != null && NBSStubPreMain.applicationName.contains(context.getClassName() ) ) {
            infos.putAll(MethodMonitorHelper.applicationMethodMustExist);

        } else if (NBSStubPreMain.app != null && NBSStubPreMain.app.getActivityList().contains(context.getClassName())) {
            infos.putAll(MethodMonitorHelper.activityMethodMustExist);
        }


        // The chosen map, possibly empty, and the original visitor both go to the helper.
        return new NBSClassNodeHelper(context, infos, originClassVisitor, log);
    }
}
