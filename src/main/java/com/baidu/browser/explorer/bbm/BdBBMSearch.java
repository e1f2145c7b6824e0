/*
 * Builds search URLs from a configuration string whose fields are separated by "|||": host, tn,
 * size, OS name, page type and ctv. parse splits the string, stores the fields and precomputes a
 * pu value from the device ID, screen metrics and build info. getSearchUrl and getSearchParams
 * then combine the host, the raw tn text, a URL-encoded pu with a csrc entry, and the fixed from
 * value. Both public builders call checkBBMSearch first, which runs parse when no host is stored
 * yet. The screen and device strings are computed once per instance and kept in mCua and mCut.
 */
package com.baidu.browser.explorer.bbm;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.baidu.android.common.util.CommonParam;

import java.net.URLEncoder;

/**
 * BrowserServer透传过来的字符串：
 * 字符串是由三个竖线(|||)分隔开来的
 * 顺序是：url|||tn|||sz|||osname|||bd_page_type|||ctv
 * 顺序不能变，否则程序解析错误。
 */
public class BdBBMSearch {
    private static final boolean DEBUG = false;
    private static final String LOG_TAG = BdBBMSearch.class.getSimpleName();

    public static final String CHARSET_NAME = "UTF-8";

    // csrc
    public static final String CSRC_BOX = "app_box_txt";

    private String mCuid;// 计算cuid，使用百度cuid的计算方法
    private String mHost; // 透传过来的搜索的url
    private String mTn;
    private String mSz; // 透传过来的搜索入口的宽高参数
    private String mOsname; // 透传过来的搜索入口的操作系统参数--sdk版本
    /**
     * Built once in parse without csrc; getSearchParams adds csrc and URL-encodes it on each call.
     */
    private String mPu; // 拼装好的pu参数
    private String mCua;// agent信息 ( 屏幕可用宽度_屏幕可用高度_浏览器名称_浏览器版本号_分辨率 )
    private String mCut; // 设备型号，构成（设备型号_OS版本_api版本_系统制造商）
    private String mCtv; // 是不是Pad，0|1|2，0：非pad，1：正常pad，2：大大屏
    private String mFrom; // 大搜索的from参数

    /**
     * A null aUrl throws NullPointerException, and fewer than six fields throws
     * IllegalArgumentException; extra fields are ignored. Because String.split drops trailing
     * empty strings, "h|||t|||s|||o|||p|||" yields five fields and is rejected.
     */
    public void parse(Context aContext, String aUrl, boolean aIsWorkspace)
            throws NullPointerException, IllegalArgumentException {
        if (aUrl == null) {
            throw new NullPointerException("aUrl");
        }

        // The pipes are escaped because "|" means alternation in a regular expression.
        String[] paramsArray = aUrl.split("\\|\\|\\|");
        if (paramsArray.length < PARAM_COUNT) {
            throw new IllegalArgumentException("parse url:" + aUrl);
        }

        mCuid = CommonParam.getCUID(aContext);
        mHost = paramsArray[PARAM_HOST];
        mTn = paramsArray[PARAM_TN];
        mSz = paramsArray[PARAM_SZ];
        mOsname = paramsArray[PARAM_OSNAME];
        mCtv = paramsArray[PARAM_CTV];
        // Fixed value used both as cfrom inside pu and as the from query parameter.
        mFrom = "1002264t";
        // Needs mCuid to be set first, because getPu reads it directly.
        mPu = getPu(aContext, mOsname, mSz, mCtv, mFrom);
    }

    /**
     * 拼装搜索url，查询词需追加在末尾
     * 
     * @return 以"&word="结尾的搜索url
     */
    public String getSearchUrl(Context aContext, String aWord) {
        checkBBMSearch(aContext, aWord);

        StringBuffer sb = new StringBuffer();
        sb.append(mHost);

        String params = getSearchParams(aContext, aWord, CSRC_BOX);
        if (!TextUtils.isEmpty(params)) {
            // The separator depends on whether the host already has a query string.
            if (mHost.indexOf("?") < 0) {
                sb.append("?" + params);
            } else {
                sb.append("&" + params);
            }
        }
        // The word parameter is left empty and last, so the caller appends the encoded query.
        // Example with host "h": h?<tn>&pu=<pu>&from=1002264t&word=.
        sb.append("&word=");

        return sb.toString();
    }

    private void checkBBMSearch(Context aContext, String aWord) {
        // Parses lazily. The string passed as aWord is given to parse, so the same format rules
        // and exceptions apply to it.
        if (mHost == null) {
            boolean isWorkspace = false;
            parse(aContext, aWord, isWorkspace);
        }
    }

    public String getSearchParams(Context aContext, String aWord, String csrc) {
        checkBBMSearch(aContext, aWord);

        StringBuffer sb = new StringBuffer();
        // mTn is appended exactly as received, with no key or encoding added.
        sb.append(mTn);

        // Recomputed from the cached mPu on every call, so each csrc value gets its own encoded
        // pu.
        String pu = getPu(aContext, mPu, csrc);
        if (!TextUtils.isEmpty(pu)) {
            sb.append("&pu=" + pu);
        }

        sb.append("&from=" + mFrom);
        return sb.toString();
    }

    /**
     * Example before encoding:
     * cuid@<enc>,<sz>,<osname>,cua@<enc>,cut@<enc>,<ctv>,cfrom@1002264t,cen@cuid_cua_cut. sz,
     * osname and ctv are appended exactly as received, and empty items are skipped.
     */
    private String getPu(Context aContext, String osName, String sz,
            String ctv, String from) {
        StringBuffer sb = new StringBuffer();
        // Each item is joined with a comma, and an item is skipped when its encoding comes back
        // empty.
        String paramStr = getPuEncodeParam("cuid", mCuid);
        if (!TextUtils.isEmpty(paramStr)) {
            sb.append(paramStr);
        }

        if (!TextUtils.isEmpty(sz)) {
            sb.append("," + sz);
        }

        if (!TextUtils.isEmpty(osName)) {
            sb.append("," + osName);
        }

        // Computed on first use and then reused by later parse calls on the same instance.
        if (mCua == null) {
            mCua = getUA(aContext);
        }

        String cuaStr = getPuEncodeParam("cua", mCua);
        if (!TextUtils.isEmpty(cuaStr)) {
            sb.append("," + cuaStr);
        }

        if (mCut == null) {
            mCut = getDeviceInfo();
        }

        String cutStr = getPuEncodeParam("cut", mCut);
        if (!TextUtils.isEmpty(cutStr)) {
            sb.append("," + cutStr);
        }

        if (!TextUtils.isEmpty(ctv)) {
            sb.append("," + ctv);
        }

        // cfrom and cen are only URL-encoded, not Base64-encoded; cen names the items that are
        // Base64-encoded.
        paramStr = getPuParam("cfrom", from);
        if (!TextUtils.isEmpty(paramStr)) {
            sb.append("," + paramStr);
        }

        paramStr = getPuParam("cen", "cuid_cua_cut");
        if (!TextUtils.isEmpty(paramStr)) {
            sb.append("," + paramStr);
        }
        return sb.toString();
    }

    /**
     * 大搜索参数中对应的pu字符串的格式：
     * pu=Z4KztJuqzZmrlaekzZmrlqyYyZmmtKexyZmmt7qk
     * ,sz@480_800,osname@Android,
     * cua@480_854_android_4.5.0.0_3逗号分隔多项参数，第一个参数是名称，@分隔名称和值（参数可按任意顺序排列
     * 参数的值为字符串，不需要加引号）1_800_android_1280.0.0_2,
     * cut@HUAWEI-H30-T10-2.3.6-15-HUAWEI-H30-T10,
     * ctv@2,cfrom@1002261l,cen@cuid_cua
     * 业务名@业务名
     * ,sz@480_800,osname@Android,cua@原始的agent信息,cut@设备型号,ctv
     * @是否是Pad,cfrom@换量渠道,cen@功能（表示有cuid，cua参数）
     */
    private String getPu(Context aContext, String pu, String csrc) {
        try {
            // A null pu makes the StringBuffer constructor throw, so the method returns "" and
            // getSearchParams leaves pu out.
            StringBuffer sb = new StringBuffer(pu);

            String paramStr = getPuParam("csrc", csrc);
            if (!TextUtils.isEmpty(paramStr)) {
                sb.append("," + paramStr);
            }
            // The whole string is URL-encoded again, so commas become %2C, "@" becomes %40, and
            // already-encoded parts are encoded twice ("%3D" becomes "%253D").
            return URLEncoder.encode(sb.toString(),
                    BdBBMSearch.CHARSET_NAME);

        } catch (Exception e) {
            return "";
        }
    }

    private String getPuParam(String paramKey, String paramVal) {
        // A null paramVal makes URLEncoder throw, so the method returns "" and the caller skips
        // the item.
        try {
            String encodeVal = URLEncoder.encode(paramVal,
                    BdBBMSearch.CHARSET_NAME);
            StringBuffer sb = new StringBuffer();
            sb.append(paramKey);
            sb.append("@");
            sb.append(encodeVal);
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * encrpyBas64 + urlEncode
     * 
     * @param paramKey 参数名
     * @param paramVal 参数值
     * @return 参数名@编码后的值，编码失败时为空串
     */
    private String getPuEncodeParam(String paramKey, String paramVal) {
        try {
            String encodeVal = BdEncryptor.encrypBase64WithURLEncode(paramVal);
            // Returns "" so the caller drops the item instead of sending a bare "key@".
            if (TextUtils.isEmpty(encodeVal)) {
                return "";
            }
            StringBuffer sb = new StringBuffer();
            sb.append(paramKey);
            sb.append("@");
            sb.append(encodeVal);
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public String getUA(Context aContext) {
        DisplayMetrics dm = aContext.getResources().getDisplayMetrics();
        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;
        int densityDpi = dm.densityDpi;
        String brand = "android";
        String version = "4.5.0.0";
        StringBuffer buffer = new StringBuffer();
        buffer.append(widthPixels);
        buffer.append("_");
        buffer.append(heightPixels);
        buffer.append("_");
        buffer.append(brand);
        buffer.append("_");
        buffer.append(version);
        buffer.append("_");
        buffer.append(densityDpi);
        return buffer.toString();
    }

    public String getDeviceInfo() {
        String model = Build.MODEL;
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        String manufact = Build.MANUFACTURER;
        // Underscores in the model and manufacturer become hyphens so that "_" stays only a field
        // separator; the release string is not changed.
        model = model.replace("_", "-");
        manufact = manufact.replace("_", "-");
        StringBuffer buffer = new StringBuffer();
        buffer.append(model);
        buffer.append("_");
        buffer.append(release);
        buffer.append("_");
        buffer.append(sdkVersion);
        buffer.append("_");
        buffer.append(manufact);

        String ret = buffer.toString();
        // Example: model "A B_C", release "9", SDK 28, manufacturer "X" gives "A-B-C_9_28_X".
        ret = ret.replace(" ", "-"); // 空格替换为-

        return ret;
    }

    /**
     * These are positions in the split configuration string, so their order must match the order
     * the sender uses.
     */
    private static final int PARAM_HOST = 0;
    private static final int PARAM_TN = 1;
    private static final int PARAM_SZ = 2;
    private static final int PARAM_OSNAME = 3;
    private static final int PARAM_BD_PAGE_TYPE = 4;
    private static final int PARAM_CTV = 5;
    /**
     * This is a minimum field count checked in parse.
     */
    private static final int PARAM_COUNT = 6; // 应该有的参数个数
}
