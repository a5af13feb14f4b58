/*
 * Decides whether a class is left out of instrumentation. A null name is excluded outright.
 * Otherwise the name is put in slash form and tested against a fixed list of package and class
 * prefixes. Only if none of those matches is it tested against the noInstrumentationClass prefixes
 * read from Proguard.getInstance(null).
 */
package com.networkbench.agent.compile.utils;

public class IgnoreClassConfig {

    // 判断类是否不需要插桩，类名可用"."或"/"分隔
    public static boolean isIgnoreClass(String className) {
        if (className == null) {
            return true;
        }

        // For example, "android.support.v4.app.Fragment" becomes "android/support/v4/app/Fragment"
        // and matches the "android/support/" prefix.
        className = className.replace(".", "/");
        // The tests are plain startsWith, so a prefix without a trailing slash, such as
        // "androidx", also matches any name that merely begins with those characters.
        if (className.startsWith("com/dangdang/thirdpart/weibo")
                || className.startsWith("com/marsor/common/utils")
                || className.startsWith("com/icbc/sqllite")
                || className.startsWith("android/arch/lifecycle/ReportFragment")
                || className.startsWith("com/bumptech/glide/manager/SupportRequestManagerFragment")
                || className.startsWith("com/bumptech/glide/manager/RequestManagerFragment")
                || className.startsWith("com/bugtags")
                || className.startsWith("io/bugtags")
                || className.startsWith("androidx")
                || className.startsWith("com/microquation/linkedme")
                || className.startsWith("com/alibaba/security")
                || className.startsWith("com/igexin")
                || className.startsWith("com/tencent/android/tpush")
                || className.startsWith("com/tencent/bigdata")
                || className.startsWith("com/yunos/tvbuyview")
                || className.startsWith("com/alipay/mobile/common/transport/http")
                || className.startsWith("com/tencent/qapmsdk")
                || className.startsWith("com/bangcle/safekb")
                || className.startsWith("com/tencent/tinker")
                || className.startsWith("com/networkbench/nbslens")
                || className.startsWith("im/zego/zegodocs/layout")
                || className.startsWith("com/dynatrace")
                || className.startsWith("android/support/")
                || className.startsWith("org/bouncycastle/")|| className.startsWith("com/google/gson")
                || isNotInstrument(className)
        ) {
            return true;
        }
        return false;
    }

    /**
     * Configured entries are compared as given against the slash-form name, so only
     * slash-separated entries can match a class inside a package. A null or empty list excludes
     * nothing.
     */
    private static boolean isNotInstrument(String className) {
        if (Proguard.getInstance(null).noInstrumentationClass != null && Proguard.getInstance(null).noInstrumentationClass.size() > 0) {
            for (String string : Proguard.getInstance(null).noInstrumentationClass) {
                if (className.startsWith(string)) {
                    return true;
                }
            }
        }
        return false;
    }
}
