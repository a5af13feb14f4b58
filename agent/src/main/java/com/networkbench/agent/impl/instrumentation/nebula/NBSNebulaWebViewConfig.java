/*
 * Hooks monitoring into an H5 page container's web view when both the HTTP and WebView switches
 * are on. It registers two JavaScript interfaces on the page's web view and replaces its chrome
 * and view clients with wrappers. Wrappers around the clients passed by the caller are preferred;
 * otherwise the page's own clients are wrapped. Errors are logged and never thrown to the caller.
 */
package com.networkbench.agent.impl.instrumentation.nebula;

import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.nebula.webview.APWebChromeClient;
import com.alipay.mobile.nebula.webview.APWebViewClient;
import com.alipay.mobile.nebulacore.core.H5PageImpl;
import com.alipay.mobile.nebulacore.web.H5WebChromeClient;
import com.alipay.mobile.nebulacore.web.H5WebViewClient;
import com.networkbench.agent.impl.harvest.Harvest;
import com.networkbench.agent.impl.instrumentation.NBSJSBridgeDom;
import com.networkbench.agent.impl.util.Logger;
import com.networkbench.agent.impl.webview.nebula.WebChromeClientWrapper;
import com.networkbench.agent.impl.webview.nebula.WebViewClientWrapper;

public class NBSNebulaWebViewConfig {
    private static final String TAG = "NBSAgent.NBSNebulaWebViewConfig";

    public static void configWebView(H5Page h5page, APWebViewClient webViewClient, APWebChromeClient webChromeClient) {
        try {
            if (!Harvest.isHttp_network_enabled() || !Harvest.isWebView_enabled()) {
                Logger.debug(TAG, "webview switch is close, skip");
                return;
            }

            // Only H5PageImpl exposes the web view and its clients, so any other page type is left
            // untouched.
            if (h5page instanceof H5PageImpl) {
                H5PageImpl h5Page=(H5PageImpl)h5page;
                H5WebChromeClient mSystemWebChromeClient=h5Page.getWebChromeClient();
                H5WebViewClient mSystemWebViewClient=h5Page.getWebViewClient();

                // Both of the page's own clients must exist even when the caller supplies both
                // replacements, because the fallback wrappers are built first.
                if (mSystemWebChromeClient == null || mSystemWebViewClient == null) {
                    return;
                }
                WebChromeClientWrapper newWebChromeClient = new WebChromeClientWrapper(mSystemWebChromeClient);
                WebViewClientWrapper newWebViewClient = new WebViewClientWrapper(mSystemWebViewClient);
                try {
                    NBSNebulaJsBridge nbsWebViewBridgeInternal = new NBSNebulaJsBridge();
                    // The JavaScript side reaches the bridges by these names: "nbsJsBridge" and
                    // "nbsDOMChanged".
                    h5Page.getWebView().addJavascriptInterface(nbsWebViewBridgeInternal, "nbsJsBridge");


                    NBSJSBridgeDom nbsjsBridgeDom = new NBSJSBridgeDom();
                    h5Page.getWebView().addJavascriptInterface(nbsjsBridgeDom, "nbsDOMChanged");
                    if (webChromeClient != null) {
                        h5Page.getWebView().setWebChromeClient(new WebChromeClientWrapper(webChromeClient));
                    } else {
                        h5Page.getWebView().setWebChromeClient(newWebChromeClient);
                    }
                    if (webViewClient != null) {
                        h5Page.getWebView().setWebViewClient(new WebViewClientWrapper(webViewClient));
                    } else {
                        h5Page.getWebView().setWebViewClient(newWebViewClient);
                    }

                } catch (Throwable e) {
                    Logger.error(TAG, "config error", e);
                }
            }
        } catch (Throwable e) {
            Logger.error(TAG, "error config H5Page", e);
        }
    }

}
