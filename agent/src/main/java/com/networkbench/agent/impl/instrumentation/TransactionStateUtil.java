/*
 * Fills a TransactionState with what an HTTP exchange reveals, for both HttpURLConnection and
 * Apache HttpClient requests. On the request side the URI is split at its first '?', the base URL
 * and query are stored along with the active network carrier, and configured parameters and
 * headers are copied into a filter string. Request entities are then wrapped in
 * TransactionRequestEntity. On the response side the status code, the application-id header and
 * the byte count are stored and the response entity is wrapped, while exceptions map to numeric
 * status and error codes. Parameter filtering runs only while NBSAppAgent.apmIsRunning, and a
 * status of 400 or more can produce an HttpError report when the transaction has a trace.
 */
package com.networkbench.agent.impl.instrumentation;

import android.text.TextUtils;

import com.networkbench.agent.impl.NBSAgent;
import com.networkbench.agent.impl.NBSAppAgent;
import com.networkbench.agent.impl.data.HttpError;
import com.networkbench.agent.impl.data.Trace;
import com.networkbench.agent.impl.data.UrlParamConfig;
import com.networkbench.agent.impl.instrumentation.entity.ContentBufferingEntity;
import com.networkbench.agent.impl.instrumentation.entity.TransactionRequestEntity;
import com.networkbench.agent.impl.instrumentation.entity.TransactionResponseEntity;
import com.networkbench.agent.impl.instrumentation.stream.ContentBufferingInputStream;
import com.networkbench.agent.impl.logging.AgentLog;
import com.networkbench.agent.impl.logging.AgentLogManager;
import com.networkbench.agent.impl.util.HeaderUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.params.HttpParams;

/**
 * Every method is static and keeps no per-transaction state of its own, so all results land in the
 * TransactionState passed by the caller.
 */
public class TransactionStateUtil {

    private static final AgentLog logger = AgentLogManager.getAgentLog();
    /**
     * Key under which the received byte count is added to the custom parameters of an HttpError
     * report.
     */
    private static final String contentLengthHeader = "Content-Length";
    private static final String contentTypeHeader = "Content-Type";

    /**
     * recordUrl must run first, because filterUrlParams reads the base URL and query string that
     * it stores on d.
     */
    public static void captureConnection(TransactionState d, HttpURLConnection uc) {
        recordUrl(d, uc);
        filterUrlParams(d);
    }


    public static void recordUrl(TransactionState d, HttpURLConnection uc) {
        String url = uc.getURL().toString();
        String params = null;
        if (url.contains("?")) {
            // indexOf finds the first '?', so a later '?' stays inside params: "x?b?c" gives url
            // "x" and params "b?c".
            int nLocationPos = url.indexOf("?");
            params = url.substring(nLocationPos + 1);
            url = url.substring(0, nLocationPos);
        }

        d.setUrl(url);
        d.setUrlParams(params);
        d.setCarrier(NBSAgent.getActiveNetworkCarrier());
    }

    private static void filterUrlParams(TransactionState d) {
        if (!NBSAppAgent.apmIsRunning) {
            return;
        }

        String url = d.getUrl();

        String urlParams = d.getUrlParams();


        ArrayList<UrlParamConfig.UrlParamRule> list = NBSAgent.getInstance().getConfiguration().getUrlParamConfig().getRules();

        if (list != null) {

            StringBuilder filterParams = new StringBuilder();
            if (urlParams != null) {
                String paramArray[] = urlParams.split("&");
                for (String str : paramArray) {
                    if (str != null) {
                        // Pairs that do not split into exactly two parts are skipped: "flag" has
                        // no '=', "a=" loses its empty trailing part and gives length 1, and
                        // "a=b=c" gives length 3.
                        String name_value[] = str.split("=");
                        if (name_value != null && name_value.length == 2) {
                            for (UrlParamConfig.UrlParamRule urlParam : list) {
                                if (urlParam.url.equals(url) && null != urlParam.urlParams) {
                                    String matchParams[] = urlParam.urlParams.split(",");
                                    for (String matchParam : matchParams) {
                                        if (matchParam.equals(name_value[0])) {
                                            String filterUrlParam = name_value[1];
                                            filterParams.append(matchParam).append("=").append(filterUrlParam);
                                            filterParams.append("&");
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }

            // Drops the trailing '&'. When nothing matched, setFilterParams is not called, so any
            // earlier filter value on d stays.
            if (filterParams.length() > 0) {
                filterParams.setLength(filterParams.length() - 1);
                d.setFilterParams(filterParams.toString());
            }
        }
    }


    /**
     * Stores the application-id header, the declared length and the status of an HttpURLConnection
     * response.
     */
    public static void recordConnectionResponse(TransactionState d, HttpURLConnection uc) {

        String appDataHeader = uc.getHeaderField("X-Newlens-Application-Id");
        if (appDataHeader != null && !"".equals(appDataHeader)) {
            d.setAppData(appDataHeader);
        }

        int contentLength = uc.getContentLength();
        // getContentLength returns -1 when the length is unknown, and in that case bytesReceived
        // is left untouched.
        if (contentLength >= 0) {
            d.setBytesReceived(contentLength);
        }

        // Any failure of getResponseCode is logged rather than thrown, and the status is then
        // recorded as 0.
        int statusCode = 0;
        try {
            statusCode = uc.getResponseCode();
        } catch (IOException e) {
            logger.error("Failed to retrieve response code due to an I/O exception", e);
        } catch (NullPointerException e) {
            logger.error("Failed to retrieve response code due to underlying (Harmony?) NPE", e);
        } catch (Exception e) {
            logger.debug("unknown host exception");
        }

        d.setStatusCode(statusCode);

    }


    /**
     * Splits the request-line URI the same way recordUrl does. Without a request line the URL
     * stays null, so the failure is logged and the request is returned before the parameters,
     * carrier and entity are recorded.
     */
    public static HttpRequest instrumentRequest(TransactionState d, HttpHost host, HttpRequest request) {
        String url = null;
        String params = null;
        RequestLine requestLine = request.getRequestLine();
        if (null != requestLine) {
            url = requestLine.getUri();
            if (url.contains("?")) {
                int nLocationPos = url.indexOf("?");
                params = url.substring(nLocationPos + 1);
                url = url.substring(0, nLocationPos);
            }
        }
        d.setUrl(url);
        d.setUrlParams(params);

        if (d.getUrl() == null) {
            // The exception is thrown and caught at once only so that the log entry carries a
            // stack trace.
            try {
                throw new Exception("TransactionData constructor was not provided with a valid URL or host");
            } catch (Exception e) {
                AgentLogManager.getAgentLog().error(MessageFormat.format(
                        "TransactionStateUtil.inspectAndInstrument(...) for {0} could not determine request URL [host={1}, requestLine={2}]",
                        request.getClass().getCanonicalName(), host, requestLine), e);
                return request;
            }
        }
        // Runs before wrapRequestEntity, and receives the query string as its postParams argument.
        recordRequestParams(d, request, params);

        d.setCarrier(NBSAgent.getActiveNetworkCarrier());
        wrapRequestEntity(d, request);

        return request;
    }

    /**
     * For each rule matching d's URL: for an HttpGet, the names in urlParams are looked up in
     * request.getParams() (the HttpParams object, not the query string); for an HttpPost, the
     * names in postParams are looked up the same way; then the headers named in the rule are
     * added. After that, for an HttpPost only, pairs from the postParams argument are added too.
     */
    private static void recordRequestParams(TransactionState d, HttpRequest request, String postParams) {
        if (!NBSAppAgent.apmIsRunning) {
            return;
        }
        StringBuilder filterParams = new StringBuilder();
        StringBuilder filterPostParams = new StringBuilder();
        ArrayList<UrlParamConfig.UrlParamRule> list = NBSAgent.getInstance().getConfiguration().getUrlParamConfig().getRules();

        if (list == null) {
            logger.info("url params is null");
            return;
        }
        if (list != null) {
            for (UrlParamConfig.UrlParamRule urlParam : list) {
                if (urlParam.url.equals(d.getUrl())) {
                    if (request instanceof HttpGet && null != request.getParams()) {
                        if (null == urlParam.urlParams) {

                        } else {
                            HttpParams params = request.getParams();
                            String keys[] = urlParam.urlParams.split(",");

                            for (String key : keys) {
                                String value = (String) params.getParameter(key);
                                if (value != null) {
                                    filterParams.append(key).append("=").append(value);
                                    filterParams.append("&");
                                }
                            }
                        }
                    } else if (request instanceof HttpPost && null != request.getParams() && null != urlParam.postParams) {

                        HttpParams params = request.getParams();
                        String[] postParamArr = urlParam.postParams.split(",");
                        if (params != null) {
                            for (String key : postParamArr) {
                                String value = (String) params.getParameter(key);
                                if (value != null) {
                                    filterParams.append(key).append("=").append(value);
                                    filterParams.append("&");
                                }
                            }
                        }
                    }

                    // Header names are compared case-sensitively, and each matching header
                    // instance is appended, so a repeated header yields several entries.
                    if (!TextUtils.isEmpty(urlParam.headers)) {
                        for (String headerFiled : urlParam.headers.split(",")) {
                            for (Header header : request.getAllHeaders()) {
                                if (header.getName().equals(headerFiled)) {
                                    filterParams.append(headerFiled).append("=").append(header.getValue());
                                    filterParams.append("&");
                                }
                            }
                        }
                    }

                }
            }

            if (filterParams.length() > 0) {
                filterParams.setLength(filterParams.length() - 1);
            }

            // Example: for a matching rule with urlParams "a", HttpParams holding no "a" and query
            // "a=1&b=2", this loop yields "a=1" while filterParams stays empty, so the stored
            // result is "a=1".
            if (postParams != null && request instanceof HttpPost) {
                String[] postParamsStr = postParams.split("&");

                for (String str : postParamsStr) {
                    if (str != null) {
                        String name_value[] = str.split("=");
                        if (name_value != null && name_value.length == 2) {
                            // Names already captured from HttpParams or headers are not added a
                            // second time from the query.
                            if (filterParams.indexOf(name_value[0] + "=") >= 0) {
                                continue;
                            }
                            for (UrlParamConfig.UrlParamRule urlParam : list) {
                                if (urlParam.url.equals(d.getUrl()) && null != urlParam.urlParams) {
                                    String postParamName[] = urlParam.urlParams.split(",");
                                    for (String paramName : postParamName) {
                                        if (paramName.equals(name_value[0])) {
                                            String postParamValue = name_value[1];
                                            filterPostParams.append(paramName).append("=").append(postParamValue);
                                            filterPostParams.append("&");
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }

            if (filterPostParams.length() > 0) {
                filterPostParams.setLength(filterPostParams.length() - 1);
            }

            if (filterPostParams.length() > 0) {
                // The '&' separator is added only when the first part is non-empty, so neither
                // half can produce a leading '&'.
                filterParams.append(filterParams.length() > 0 ? "&" : "").append(filterPostParams);
            }

            // Left unset when nothing matched, so an earlier value on d is kept.
            if (filterParams.length() > 0) {
                d.setFilterParams(filterParams.toString());
            }

        }
    }

    /**
     * When there is no request line, the whole getURI() string becomes the URL without splitting,
     * so params stays null. Unlike instrumentRequest, this continues even if the URL ends up null.
     */
    public static HttpUriRequest instrumentUriRequest(TransactionState d, HttpUriRequest request) {
        String url = null;
        String params = null;
        RequestLine requestLine = request.getRequestLine();
        // instrument the request
        if (null != requestLine) {

            url = requestLine.getUri();
            if (url.contains("?")) {
                int nLocationPos = url.indexOf("?");
                params = url.substring(nLocationPos + 1);
                url = url.substring(0, nLocationPos);
            }
        } else {
            url = request.getURI().toString();
        }
        d.setUrl(url);
        d.setUrlParams(params);

        d.setCarrier(NBSAgent.getActiveNetworkCarrier());
        recordRequestParams(d, request, params);
        wrapRequestEntity(d, request);

        return request;
    }

    /**
     * Only entity-enclosing requests with a non-null entity are changed: the entity is replaced by
     * a TransactionRequestEntity that holds the original entity and d.
     */
    private static void wrapRequestEntity(TransactionState d, HttpRequest request) {
        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) request;
            if (entityRequest.getEntity() != null) {
                entityRequest.setEntity(new TransactionRequestEntity(entityRequest.getEntity(), d));
            }
        }
    }


    /**
     * Example: "Content-Length: 512" stores 512 bytes and wraps the entity with that length. A
     * value such as "abc" throws NumberFormatException, which is logged, and then the entity is
     * left unwrapped and bytesReceived unchanged.
     */
    public static HttpResponse instrumentResponse(TransactionState d, HttpResponse response) {
        int  status = response.getStatusLine().getStatusCode();
        d.setStatusCode(status);

        Header[] appDataHeader = response.getHeaders("X-Newlens-Application-Id");
        // Only the first application-id header is used, and an empty value is ignored.
        if (appDataHeader != null && appDataHeader.length > 0) {
            if (!"".equals(appDataHeader[0].getValue()))
            {
                d.setAppData(appDataHeader[0].getValue());
            }
        }

        Header[] contentLengthHeaders = response.getHeaders("Content-Length");
        long contentLength = -1;

        if (contentLengthHeaders != null && contentLengthHeaders.length > 0) {
            try {
                contentLength = Long.parseLong(contentLengthHeaders[0].getValue());
                d.setBytesReceived(contentLength);
                response.setEntity(new TransactionResponseEntity(response, d, contentLength));
            } catch (NumberFormatException e) {
                logger.warning("Failed to parse content length: " + e.toString());
            }
        }else{
            // Without a Content-Length header an existing entity is wrapped with length -1.
            if(response.getEntity()!=null)
                response.setEntity(new TransactionResponseEntity(response, d, contentLength));
            else{
                // no entity to wrap: record an empty body
                d.setBytesReceived(0);
                // recordErrorBody reports anything only when d has a trace and the status is 400
                // or more.
                TransactionStateUtil.recordErrorBody(d,response);
            }
        }
        return response;

    }


    /**
     * Records the status with zero bytes received and returns the same code, so callers can use it
     * inline.
     */
    public static int recordStatusCode(TransactionState d, int statusCode) {
        d.setStatusCode(statusCode);

        long contentLength = 0;


        d.setBytesReceived(contentLength);
        return statusCode;
    }

    /**
     * Each appended frame ends with a newline, and the loop stops once the count reaches
     * NBSAgent.getStackTraceLimit(). Because the limit is checked after appending, a limit of 0 or
     * 1 still yields one frame. Example: a limit of 3 with 10 frames gives 3 lines.
     */
    public static String getStackTraceString() {
        StringBuilder stackTraceBuffer = new StringBuilder();
        int count = 0;
        StackTraceElement stackTrace[] = Thread.currentThread().getStackTrace();
        for (int i = 0; i < stackTrace.length; i++) {
            stackTraceBuffer.append(stackTrace[i].toString());
            if (i <= stackTrace.length - 1) {
                stackTraceBuffer.append("\n");
            }
            count++;
            if (count >= NBSAgent.getStackTraceLimit())
                break;
        }
        return stackTraceBuffer.toString();
    }

    /**
     * The first matching type wins, and the error code and status are set to the same number.
     * HttpResponseException is a subclass of ClientProtocolException in HttpClient, so it must be
     * tested first: it keeps its own status code and would otherwise get 904. Unmatched exceptions
     * get error code -1 and leave the status unchanged.
     */
    public static void recordException(TransactionState d, Exception exception) {
        getStackTraceString();
        if (exception instanceof UnknownHostException) {
            d.setErrorCode(901, exception.toString());
            d.setStatusCode(901);
        } else if (exception instanceof SocketTimeoutException || exception instanceof ConnectTimeoutException) {
            d.setErrorCode(903, exception.toString());
            d.setStatusCode(903);
        } else if (exception instanceof ConnectException) {
            d.setErrorCode(902, exception.toString());
            d.setStatusCode(902);
        } else if (exception instanceof MalformedURLException) {
            d.setErrorCode(900, exception.toString());
            d.setStatusCode(900);
        } else if (exception instanceof SSLException) {
            d.setErrorCode(902, exception.toString());
            d.setStatusCode(902);
        } else if (exception instanceof HttpResponseException) {
            d.setStatusCode(((HttpResponseException) exception).getStatusCode());
        } else if (exception instanceof ClientProtocolException) {
            d.setErrorCode(904, exception.toString());
            d.setStatusCode(904);
        } else if (exception instanceof AuthenticationException) {
            d.setErrorCode(907, exception.toString());
            d.setStatusCode(907);
        } else {
            d.setErrorCode(-1, exception.toString());
        }
    }

    /**
     * Does nothing without a trace. For a status of 400 or more, it sends NBSAgent an HttpError
     * that carries the trace's id, times and name, the buffered body text, the response headers
     * and the extra info.
     */
    private static void recordErrorBody(TransactionState d, HttpResponse response) {
        Trace currentTrace = d.getTrace();

        if (currentTrace == null) {
            return;
        }

        if (d.getStatusCode() >= 400) {
            StringBuilder bodyBuffer = new StringBuilder();
            try {

                // Replaces the response's entity with a ContentBufferingEntity around it, so later
                // readers of the response go through that wrapper.
                if (response.getEntity() != null && !(response.getEntity() instanceof TransactionRequestEntity)) {
                    response.setEntity(new ContentBufferingEntity(response.getEntity()));
                }

                // Body text is used only when the content stream is a ContentBufferingInputStream.
                // Otherwise, or without an entity, the error is still reported with an empty body.
                InputStream is = response.getEntity() == null ? null : response.getEntity().getContent();
                if (is instanceof ContentBufferingInputStream) {
                    String nonNullBody = ((ContentBufferingInputStream) is).getBufferAsString();
                    bodyBuffer.append(nonNullBody);
                } else {
                    logger.debug("Unable to wrap content stream for entity");
                }
            } catch (IllegalStateException e) {
                logger.debug(e.toString());
            } catch (IOException e) {
                logger.debug(e.toString());
            }

            // The byte count is stored under the "Content-Length" key, replacing any header entry
            // with that exact key.
            Map customParams = HeaderUtils.getResponseHeaders(response);
            customParams.put(contentLengthHeader, d.getBytesReceived());

            String extraInfo = "";
            // A null extra info is sent as an empty string.
            if (d.getExtraInfo() != null) {
                extraInfo = d.getExtraInfo();
            }

            NBSAgent.addHttpError(new HttpError(currentTrace.getTraceId(), currentTrace.getStartTime(), currentTrace.getEndTime(),
                    currentTrace.getName(), bodyBuffer.toString(), "", customParams, extraInfo));
        }

        if (!NBSAgent.checkTrace(currentTrace)) {
            return;
        }
    }

}
