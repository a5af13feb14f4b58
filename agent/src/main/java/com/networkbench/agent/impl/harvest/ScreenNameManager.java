/*
 * Keeps the current screen state in static fields: the activity name, the fragment name and the
 * current page id-and-name pair. The name setters store null as an empty string, and
 * getCurrentScreenName returns the fragment name unless it is empty, in which case it returns the
 * activity name. The page pair is replaced whole by either setCurrentPageIdAndName overload.
 */
package com.networkbench.agent.impl.harvest;

import com.networkbench.agent.impl.util.StringUtils;

public class ScreenNameManager {

    private static String currentActivityName = "";

    private static String currentFragmentName = "";


    public static final String getCurrentScreenName() {

        if (StringUtils.isEmpty(currentFragmentName)) {
            return currentActivityName;
        }

        return currentFragmentName;
    }

    public static String getCurrentActivityName() {
        return currentActivityName;
    }

    public static String getCurrentFragmentName() {
        return currentFragmentName;
    }

    public static void setCurrentActivityName(String activityName) {
        currentActivityName = activityName == null ? "" : activityName;
    }

    public static void setCurrentFragmentName(String fragmentName) {
        currentFragmentName = fragmentName == null ? "" : fragmentName;
    }

    private static PageIdAndName pageIdAndName;

    public static void setCurrentPageIdAndName(String currentActivityName, String uuid) {
        pageIdAndName = new PageIdAndName(currentActivityName, uuid);
    }

    /**
     * Needs a pair already set through setCurrentPageIdAndName. It changes the name on that shared
     * object, so a holder of the object from getPageIdAndNames sees the new name.
     */
    public static void setPageIdAndNameOfName(String name) {
        pageIdAndName.pageName = name;
    }

    public static PageIdAndName getPageIdAndNames() {
        return pageIdAndName;
    }

    public static void clearCurrentFragmentName() {
        currentFragmentName = "";
    }

    /**
     * Mutable holder. isToggle starts false, is not changed anywhere in this class, and toString
     * leaves it out.
     */
    public static class PageIdAndName {

        public String pageName;
        public String pageId;
        public boolean isToggle;


        @Override
        public String toString() {
            return "PageIdAndName{" +
                    "pageId='" + pageId + '\'' +
                    ", pageName='" + pageName + '\'' +
                    '}';
        }

        public PageIdAndName(String currentActivityName, String uuid) {
            // String.valueOf stores a null name as the text null.
            this.pageName = String.valueOf(currentActivityName);
            this.pageId = uuid;
            isToggle = false;

        }


    }

    public static void setCurrentPageIdAndName(PageIdAndName idAndName) {
        pageIdAndName = idAndName;
    }


}
