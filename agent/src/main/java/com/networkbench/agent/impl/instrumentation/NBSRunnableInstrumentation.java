package com.networkbench.agent.impl.instrumentation;

import com.networkbench.agent.impl.util.ReflectionUtils;

/**
 * Run hooks the rewriter puts around run, call, handleMessage and doInBackground.
 */
public class NBSRunnableInstrumentation {
    public static void preRunMethod(Object obj) {
        NBSRunnableInspect inspect = inspectOf(obj);
        if (inspect != null) {
            inspect.begin(obj);
        }
    }

    public static void sufRunMethod(Object obj) {
        NBSRunnableInspect inspect = inspectOf(obj);
        if (inspect != null) {
            inspect.end();
        }
    }

    private static NBSRunnableInspect inspectOf(Object obj) {
        try {
            Object handler = ReflectionUtils.getFieldObject(obj, "nbsHandler");
            return handler instanceof NBSRunnableInspect ? (NBSRunnableInspect) handler : null;
        } catch (Exception e) {
            // objects of classes without the field get the generic hooks too
            return null;
        }
    }
}
