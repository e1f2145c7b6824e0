/*
 * Constant defaults for the browser frame: version and channel strings, update, statistics, search
 * and suggest endpoints, URL-matching regular expressions and JavaScript snippets that are run in
 * pages. BdParseUrlsHander.loadPreference falls back to these when nothing is saved, and server
 * updates can replace most of them.
 */
package com.baidu.browser.explorer.frame;

public final class BdExplorerConfig {
    public static final String SDK_VERSION = "4.5.0.0";
    public static final String CHANNEL = "1002264t";
    /**
     * Default fingerprint, used until an update reply supplies one and it is saved.
     */
    public static final String FINGERPRINT="dataver=3";
    private static final boolean IS_SHAHE = false;
    protected static final String UPDATE_SERVER_URl = "http://uil.cbs.baidu.com/udata/getmultidata";
    protected static final String DEFAULT_STATICS_URL = "http://r2.mo.baidu.com/stat/rec.php";
    protected static final String DEFAULT_SEARCH_PARAM_URL = "http://m.baidu.com/s|||tn=bmbadr|||sz@1320_480|||osname@baidubrowser|||bd_page_type=1|||ctv@1";
    /**
     * Built once when the class loads, with SDK_VERSION and CHANNEL spliced in; the trailing word=
     * parameter is left empty so a query can be appended.
     */
    protected static final String DEFAULT_SEARCH_URL = "http://m.baidu.com/"
            + "s?tn=bmbadr"
            + "&pu=%2Csz%401320_480%2Cosname%40baidubrowser%2Ccua%40768_1184_android_" + SDK_VERSION
            + "_320%2Ccut%40Nexus-4_4.2.2_17_LGE%2Cctv%402%2Ccfrom%401002264t%2Ccen%40cuid_cua_cut"
            + "%2Ccsrc%40app_box_txt&from=" + CHANNEL + "&word=";
    protected static final String DEFAULT_SUGGEST_URL = "http://uil.cbs.baidu.com/sug/rich?wiseonly=1&wd=";

    protected static final String NOVEL_PATTERN = "^.*baidu.com.*appui=alaxs.*$";

    /**
     * When the page has any video element, writes a marker message through console.debug. If debug
     * is missing, it first deletes window.console to reach the underlying console object, then
     * restores the original.
     */
    protected static final String FIND_VIDEO_JS ="javascript:isFoundVideo(); function isFoundVideo(){    var video = document.getElementsByTagName(\"video\");    if (video != null && video.length > 0) {      var console = window.console;      if(console){       \tif(!console.debug){      \t  var temp = window.console;     \t  delete window.console;     \t  console = window.console;     \t  window.console = temp;      \t}         console.debug(\"Explorer_JSI-isFoundVideo:true\");      }    }  }";

    /**
     * Gives every element with the classes button-general marginTop9 a click handler that raises
     * window.prompt with a marker string.
     */
    protected static final String CLICK_WISE_VIDEO_JS ="javascript:onClickWiseVideoButton(); function onClickWiseVideoButton(){    var videoButtons = document.getElementsByClassName(\"button-general marginTop9\");    if (videoButtons != null){    \t\tfor (var i = 0; i < videoButtons.length; i++) {    \t\t  videoButtons[i].onclick=function (){             window.prompt(\"Explorer_JSI-onClickWiseVideoButton\");           }    \t\t}     }   }";

    public static final String SPECEIL_VIDEO_WEB_PATTERN = "^http://m.pptv.com/.*$";
    public static final String BAIDU_SEARCH_PATTERN =
            "^http://m.baidu.com/.*app_box_txt.*$|^http://wap.baidu.com/s.*$";

    private BdExplorerConfig() {
    }
}
