/*
 * Attaches an NBSRunnableHandler to an object by writing it reflectively into the object's field
 * named by HANDLER_FIELD_NAME. This happens only while the UI module is enabled and the trace
 * adapter has a current unit on the calling thread. instrument first runs canInstrument, then
 * rejects objects whose runtime class is exactly android.os.Handler, then calls setNbsHandler.
 * Each step logs and returns on a miss instead of throwing.
 */
package com.networkbench.agent.impl.asyncaction;

import android.os.Handler;

import com.networkbench.agent.impl.AgentCore;
import com.networkbench.agent.impl.logging.Logger;
import com.networkbench.agent.impl.logging.LoggerFactory;
import com.networkbench.agent.impl.util.StackTraceUtil;

import java.lang.reflect.Field;

public class HandlerInstrumenter {

    private static final Logger LOG = LoggerFactory.getLogger();
    private static final String HANDLER_FIELD_NAME = "nbsHandler";
    private static final String HANDLE_MESSAGE_METHOD = "handleMessage";

    /**
     * Objects that are not Handlers skip the class check and go straight to the field write. A
     * Handler subclass passes, because only the exact class name is rejected.
     */
    public <T> void instrument(T instrumentObj) throws Exception {
        if (canInstrument()) {
            LOG.debug("invoke source: " + StackTraceUtil.getStackTrace(6));
            LOG.debug("configInstrumentHandler to instrumentObj:" + instrumentObj.getClass().getName());
            if (instrumentObj instanceof Handler) {
                //if not rewrite handlemessage, just skip
                if (isPlainHandler(instrumentObj)) {
                    LOG.warning("handler not rewrite handleMessage, skip");
                    return;
                }
            }
            setNbsHandler(instrumentObj, new NBSRunnableHandler(getAdapter()));
        }
    }

    private <T> boolean isPlainHandler(T instrumentObj) {
        return instrumentObj.getClass().getName().equals(Handler.class.getName());
    }

    private boolean canInstrument() {
        if (!AgentCore.getInstance().isUiModuleEnabled()) {
            LOG.debug("ui is closed");
            return false;
        }

        TraceEngineAdapter engineAdapter = getAdapter();
        if (engineAdapter == null || engineAdapter.getCurrentUnit() == null) {
            LOG.warning("traceEngine or currentContextTrace is null, skip async hook");
            return false;
        }
        return true;
    }

    protected TraceEngineAdapter getAdapter() {
        return TraceEngineAdapter.getInstance();
    }

    /**
     * getField finds only public fields, including inherited ones, while getDeclaredField finds
     * fields of any access declared on the runtime class itself. If both fail, the exception is
     * caught and logged and the object is left unchanged.
     */
    private <T> void setNbsHandler(T instance, NBSRunnableHandler nbsHandler) {
        try {
            Field field = null;
            try {
                field = instance.getClass().getField(HANDLER_FIELD_NAME);
            } catch (Exception e) {
                LOG.warning("getField nbsHandler failed" + e);
            }
            if (null == field) {
                field = instance.getClass().getDeclaredField(HANDLER_FIELD_NAME);
            }
            field.setAccessible(true);
            field.set(instance, nbsHandler);
        } catch (Exception ex) {
            LOG.error("set nbsHandler failed", ex);
        }
    }
}
