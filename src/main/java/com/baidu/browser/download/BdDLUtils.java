/*
 * Static helpers for a download manager. They choose a file name for a download from a
 * Content-Disposition header or from the URL, keep names unique in a save folder while unfinished
 * downloads carry the ".dltmp" suffix, and strip that suffix when a download completes. Other
 * helpers store task status as integers and read it back, measure free external storage, read M3U8
 * playlists into segment records, rewrite text in a file, and format sizes and dates. The rest
 * append lines to a log file on external storage and ask the media scanner to index a file. Every
 * method is static and works only on its arguments and the file system.
 */
package com.baidu.browser.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.browser.download.m3u8parser.Element;
import com.baidu.browser.download.m3u8parser.ParseException;
import com.baidu.browser.download.m3u8parser.Playlist;
import com.baidu.browser.download.task.BdDLinfo;
import com.baidu.browser.download.task.M3u8info;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BdDLUtils {

    private static final String TAG = "soar";
    private static final String DEFAULT_FILENAME = "downloadfile";
    /**
     * Matches a header such as attachment; filename="a.txt". Group 1 captures an optional opening
     * quote, and the backreference \1 requires the same quote at the end, so group 2 holds the
     * bare name. The pattern is anchored at $, so any parameter after the name prevents a match.
     */
    private static final Pattern CONTENT_DISPOSITION_PATTERN = Pattern.compile(
            "attachment;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$",
            Pattern.CASE_INSENSITIVE);
    /**
     * Applies the same rule to inline; headers and is tried only when the attachment form fails to
     * match.
     */
    private static final Pattern CONTENT_DISPOSITION_PATTERN_2 = Pattern.compile(
            "inline;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$",
            Pattern.CASE_INSENSITIVE);
    public static final String ACTION_OPENFILE = "com.baidu.browser.download.utils.open";

    private static final String TIME_SEPERATOR = "-";

    // file size
    private static final String B = "B";
    private static final String KB = "KB";
    private static final String MB = "MB";
    private static final String GB = "GB";
    private static final String TB = "TB";
    private static final String PB = "PB";

    /**
     * Unit labels, indexed by how many times formatFilesize divided the size by 1024.
     */
    private static String[] mDiscriptor = new String[]{B, KB, MB, GB, TB, PB};

    public static final String OLD_SUFFIX = ".tmp";

    /**
     * Marks files that are still downloading. addSuffix, removeSuffix, the unique-name helpers and
     * hasExtension all depend on this exact string.
     */
    public static final String SUFFIX = ".dltmp";

    public static final String FILEPREFIX = "file://";

    public static final String HTTPPREFIX = "http://";

    /**
     * User-facing result messages returned by renameTo: file already exists, rename failed,
     * success, and file name empty.
     */
    public static final String FILE_EXISTS = "文件已存在";
    public static final String RENAME_FAIL = "重命名失败";
    public static final String SUCCESS = "成功";
    public static final String NAME_BLANK = "文件名为空，请重试";

    private BdDLUtils() {

    }

    public static boolean deleteFile(String aPath) {
        // A null or empty path returns false before the file system is touched.
        if (TextUtils.isEmpty(aPath)) {
            return false;
        }

        return deleteFile(new File(aPath));
    }

    /**
     * 递归删除文件。
     * 
     * @param aFile
     *            要删除的文件或path。
     * @return 删除成功则返回true，失败则返回false。
     */
    public static boolean deleteFile(File aFile) {
        if (aFile == null || !aFile.exists()) {
            return false;
        }

        // Deletes depth first with an explicit stack instead of recursion. A non-empty directory
        // is pushed back beneath its children, so it is popped again only after they are gone, and
        // by then it is empty. Example: for folder d holding a.txt, pop d, push d and a.txt, pop
        // a.txt and delete it, then pop d, find it empty and delete it. The first failed delete
        // returns false and leaves the rest in place.
        Stack<File> fileStacks = new Stack<File>();
        fileStacks.push(aFile);
        while (fileStacks.size() > 0) {
            File currentFile = null;
            try {
                currentFile = fileStacks.pop();
            } catch (Exception e) {
                return false;
            }
            if (currentFile == null) {
                continue;
            }

            if (currentFile.isDirectory()) {
                // listFiles returns null on an I/O error. That case is handled like an empty
                // folder, and a delete is attempted.
                File[] files = currentFile.listFiles();
                if (files != null && files.length > 0) {
                    fileStacks.push(currentFile);
                    for (File child : files) {
                        fileStacks.push(child);
                    }
                } else {
                    boolean success = currentFile.delete();
                    if (!success) {
                        return false;
                    }
                }
            } else {
                boolean success = currentFile.delete();
                if (!success) {
                    return false;
                }
            }
        }
        return true;

    }

    public static String addSuffix(String aName) {
        // Idempotent: a name that already ends in .dltmp, and an empty name, come back unchanged.
        if (!TextUtils.isEmpty(aName) && !aName.endsWith(SUFFIX)) {
            return aName + SUFFIX;
        }
        return aName;
    }

    public static void removeSuffix(String aPath, String aName) {
        // aPath is joined directly to aName, so it must already end with a separator. Example:
        // "/sd/x/" plus "a.mp3.dltmp" is renamed to "/sd/x/a.mp3".
        String fullname = aPath + aName;
        if (TextUtils.isEmpty(fullname)) {
            return;
        }
        File file = new File(fullname);
        if (file.exists() && aName.endsWith(SUFFIX)) {
            int index = aName.lastIndexOf(SUFFIX);
            // index > 0 stops a name made only of ".dltmp" from being renamed to the folder path
            // itself.
            if (index > 0) {
                String newName = aName.substring(0, index);
                file.renameTo(new File(aPath + newName));
            }
        } else {
            Log.d(TAG, aPath + " do not exist or end with .tmp");
        }
    }

    public static long getFileLength(String aPath) {
        long length = 0;

        if (aPath.startsWith(FILEPREFIX)) {
            aPath = aPath.substring(FILEPREFIX.length());
        }

        if (TextUtils.isEmpty(aPath)) {
            return 0;
        }
        File file = new File(aPath);

        if (file.exists()) {
            length = file.length();
        }

        return length;
    }

    public static String getFilenameFromURL(String aUrl) {
        String name = null;

        if (TextUtils.isEmpty(aUrl)) {
            return null;
        }
        String decodedUrl = Uri.decode(aUrl);
        if (TextUtils.isEmpty(decodedUrl)) {
            return null;
        }

        String extension = null;
        int ext = decodedUrl.lastIndexOf(".");
        // Accepts a final dot followed by at most three characters: ".mp3" gives 4 < 5, but
        // ".html" gives 5 and is rejected.
        if (ext != -1 && decodedUrl.length() - ext < 5) {
            extension = decodedUrl.substring(ext);
        }

        int query = decodedUrl.indexOf("?");
        if (query > 0) {
            decodedUrl = decodedUrl.substring(0, query);
        }
        query = decodedUrl.indexOf("#");
        if (query > 0) {
            decodedUrl = decodedUrl.substring(0, query);
        }

        if (!decodedUrl.endsWith("/")) {
            int index = decodedUrl.lastIndexOf("/") + 1;
            if (index > 0) {
                name = decodedUrl.substring(index);
            }
        }

        if (!TextUtils.isEmpty(extension) && !TextUtils.isEmpty(name) && !name.contains(".")) {
            name += extension;
        }

        return name;
    }

    /**
     * Returns the header's file name re-decoded from its raw bytes. A missing or empty match is
     * returned as it is, and an unsupported charset gives null.
     */
    private static String decodeContentdisposition(String aContentdisposition) {
        String name = parseContentDisposition(aContentdisposition);
        if (TextUtils.isEmpty(name)) {
            return name;
        }

        try {
            // The header's characters are its bytes read as ISO-8859-1, so re-encoding them gives
            // the raw bytes, which are decoded with the first charset whose check accepts them.
            byte[] bytesname = name.getBytes("ISO-8859-1");
            if (isUTF8(bytesname, bytesname.length)) {
                return new String(bytesname, "utf-8");
            } else if (isGBK(bytesname)) {
                return new String(bytesname, "GBK");
            }
            return new String(bytesname, "gb2312");
        } catch (UnsupportedEncodingException e) {

        }
        return null;
    }

    private static String parseContentDisposition(String aContentdisposition) {
        // Any exception yields null, so getFilename falls back to the URL. This includes the
        // NullPointerException that Pattern.matcher throws for a null header.
        try {
            Matcher m = CONTENT_DISPOSITION_PATTERN.matcher(aContentdisposition);
            if (m.find()) {
                return m.group(2);
            } else {
                m = CONTENT_DISPOSITION_PATTERN_2.matcher(aContentdisposition);
                if (m.find()) {
                    return m.group(2);
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each byte below 0x80 stands alone. A lead byte in 0xC0..0xFD must be followed by 1 to 5
     * bytes in 0x80..0xBF, and the count comes from its high bits. Example: E4 B8 AD has lead -28,
     * which fails the tests for > -4, > -8 and > -16 but passes > -32, so it needs 2 continuation
     * bytes. A stray continuation byte fails. aMaxCount limits how many characters are checked,
     * and the caller passes the byte length.
     */
    private static boolean isUTF8(byte[] aBytes, int aMaxCount) {

        boolean ret = true;

        int lLen = aBytes.length;
        int lCharCount = 0;

        for (int i = 0; i < lLen && lCharCount < aMaxCount; lCharCount++) {
            byte lByte = aBytes[i++];
            if (lByte < 0) {
                // lead byte must lie in 0xC0..0xFD (signed -64..-3)
                if ((lByte >= -64) && (lByte <= -3)) {
                    // number of continuation bytes following the lead byte
                    int lCount = lByte > -4 ? 5 : lByte > -8 ? 4 : lByte > -16 ? 3 : lByte > -32 ? 2 : 1;
                    // A sequence cut off by the end of the array fails the check.
                    if (i + lCount > lLen) {
                        ret = false;
                        break;
                    }
                    for (int j = 0; j < lCount; j++) {
                        // continuation bytes must lie in 0x80..0xBF
                        if (aBytes[i] >= -64) {
                            return false;
                        }
                        i++;
                    }
                } else {
                    ret = false;
                    break;
                }
            } else {
                continue;
            }
        }
        return ret;
    }

    /**
     * Accepts any bytes, so a name that fails the UTF-8 check is decoded as GBK.
     */
    private static boolean isGBK(byte[] bytesname) {
        return true;
    }

    public static String getFilename(String aContentdisposition, String aUrl) {
        // Tries the header first, then the URL, then "downloadfile". Each candidate passes through
        // stripDirectories before use.
        String filename = stripDirectories(decodeContentdisposition(aContentdisposition));
        if (TextUtils.isEmpty(filename)) {
            filename = stripDirectories(getFilenameFromURL(aUrl));
        }
        if (TextUtils.isEmpty(filename)) {
            filename = DEFAULT_FILENAME;
        }
        return filename;
    }

    /**
     * Keeps only the text after the last '/' or '\\', so "../../x.apk" becomes "x.apk". "." and
     * ".." become null, and a name that ends in a separator becomes "". Either result makes
     * getFilename fall back to the next source.
     */
    private static String stripDirectories(String aName) {
        if (aName == null) {
            return null;
        }
        int sep = Math.max(aName.lastIndexOf('/'), aName.lastIndexOf('\\'));
        String name = aName.substring(sep + 1);
        if (".".equals(name) || "..".equals(name)) {
            return null;
        }
        return name;
    }

    /**
     * These integers are the stored form of a status, and int2status must stay its exact inverse.
     * Both map unknown values to READY (3). A null status makes the enum switch throw
     * NullPointerException.
     */
    public static int status2int(BdDLinfo.Status aStatus) {
        int ret;
        switch (aStatus) {
            case AUTOPAUSE:
                ret = 7;
                break;
            case CANCEL:
                ret = 6;
                break;
            case FAIL:
                ret = 5;
                break;
            case PAUSED:
                ret = 2;
                break;
            case READY:
                ret = 3;
                break;
            case RUNNING:
                ret = 1;
                break;
            case SUCCESS:
                ret = 4;
                break;
            default:
                ret = 3;
                break;
        }
        return ret;
    }

    public static BdDLinfo.Status int2status(int aInt) {
        BdDLinfo.Status ret;

        switch (aInt) {
            case 1:
                ret = BdDLinfo.Status.RUNNING;
                break;
            case 2:
                ret = BdDLinfo.Status.PAUSED;
                break;
            case 3:
                ret = BdDLinfo.Status.READY;
                break;
            case 4:
                ret = BdDLinfo.Status.SUCCESS;
                break;
            case 5:
                ret = BdDLinfo.Status.FAIL;
                break;
            case 6:
                ret = BdDLinfo.Status.CANCEL;
                break;
            case 7:
                ret = BdDLinfo.Status.AUTOPAUSE;
                break;
            default:
                ret = BdDLinfo.Status.READY;
                break;
        }
        return ret;
    }

    public static long getSDCardStorage() {
        File file = Environment.getExternalStorageDirectory();
        StatFs sf = new StatFs(file.getPath());
        // Both values are held as long before they are multiplied, so large cards do not overflow
        // int. Free bytes = block size × available blocks.
        long blocksize = sf.getBlockSize();
        long freeblocks = sf.getAvailableBlocks();

        return blocksize * freeblocks;
    }

    /**
     * Appends one M3u8info per playlist element to the caller's list, holding the percent-decoded
     * URL, the playlist path and the duration. Elements are added only after Playlist.parse
     * returns, so a missing file or a parse failure is logged and leaves the list as it was passed
     * in.
     */
    public static void parseM3u8File(String aPath, List<M3u8info> aList) {
        Playlist playlist;
        try {
            playlist = Playlist.parse(new FileInputStream(aPath));
            List<Element> elements = playlist.getElements();
            for (Element element : elements) {
                M3u8info newinfo = new M3u8info();
                URI uri = element.getURI();
                try {
                    newinfo.url = URLDecoder.decode(uri.toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    newinfo.url = "";
                }
                newinfo.path = aPath;
                newinfo.second = element.getDuration();
                aList.add(newinfo);
            }
        } catch (FileNotFoundException e) {
            Log.d("m3u8", "m3u8文件不存在");
            aList = null;
        } catch (ParseException e) {
            Log.d("m3u8", "m3u8解析失败");
            aList = null;
        }
    }

    /**
     * A playlist counts as valid when it parses into at least one element.
     */
    public static boolean isValidM3U8File(String aPath) {
        List<M3u8info> list = new ArrayList<M3u8info>();
        parseM3u8File(aPath, list);
        if (list != null && list.size() > 0) {
            return true;
        }

        return false;
    }

    /**
     * 修改文件里所有匹配oldContent串的内容为newContent串。
     * 
     * @param aFullPathName
     *            文件所在路径。
     * @param oldContent
     *            要替换的旧内容。
     * @param newContent
     *            新内容。
     * @return true表示修改成功，false表示修改失败。
     */
    public static boolean replaceFileContent(String aFullPathName, String oldContent,
            String newContent) {
        // check params
        if (TextUtils.isEmpty(aFullPathName) || TextUtils.isEmpty(oldContent)
                || TextUtils.isEmpty(newContent)) {
            return false;
        }

        String tmpString;
        try {
            StringBuilder str = new StringBuilder();

            // Reads the whole file into memory before rewriting it. Lines are rejoined with the
            // platform separator, so every line, including the last, ends with that separator, and
            // "\r\n" endings become the platform's own.
            FileReader reader = new FileReader(aFullPathName);
            BufferedReader buffReader = new BufferedReader(reader);

            // replace content line by line
            while ((tmpString = buffReader.readLine()) != null) {
                // if old content is contained
                if (tmpString.contains(oldContent)) {
                    tmpString = tmpString.replace(oldContent, newContent);
                }

                str.append(tmpString);
                str.append(System.getProperty("line.separator"));
            }

            buffReader.close();
            reader.close();

            // write to file
            PrintWriter printWriter = new PrintWriter(aFullPathName);
            printWriter.write(str.toString().toCharArray());
            printWriter.flush();
            printWriter.close();
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    /**
     * When storage is mounted, returns the external storage path plus "/bddownloads/", with a
     * trailing slash. Otherwise returns null.
     */
    public static String getDefaultSavepath(String aType) {
        String path = null;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            StringBuilder pathBuilder = new StringBuilder();
            pathBuilder.append(Environment.getExternalStorageDirectory().getPath());
            pathBuilder.append("/bddownloads/");
            path = pathBuilder.toString();
        }

        return path;
    }

    public static void makeDirs(String aSavepath) {
        if (TextUtils.isEmpty(aSavepath)) {
            return;
        }

        File file = new File(aSavepath);
        if (!file.exists()) {
            // Creates the folder together with any missing parents.
            file.mkdirs();
        }
    }

    public static String getSDcardRoot() {
        // When storage is not mounted, returns a message saying the SD card does not exist instead
        // of a path.
        String root = "SD卡不存在";

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            root = Environment.getExternalStorageDirectory().getPath();
        }

        return root;
    }

    /**
     * Takes the text after the last dot: "a.tar.gz" gives "gz" and ".bashrc" gives "bashrc". A
     * trailing dot or no dot gives null.
     */
    public static String getExtension(String aFilename) {
        String extension = null;

        if (TextUtils.isEmpty(aFilename)) {
            return null;
        }

        int dotindex = aFilename.lastIndexOf(".");
        if (dotindex >= 0 && dotindex < aFilename.length() - 1) {
            extension = aFilename.substring(dotindex + 1);
        }

        return extension;
    }

    /**
     * Divides by 1024 while the value is at least 1000, so the printed number stays below 1000.
     * Example: 1536000 becomes 1500, then 1.46, shown as "1.46MB". String.format uses the default
     * locale, so the decimal mark may be a comma.
     */
    public static String formatFilesize(long aFilesize) {
        if (aFilesize <= 0) {
            return "0" + B;
        }

        float size = aFilesize;
        int index = 0;
        for (index = 0; size >= 1000 && index <= mDiscriptor.length - 1; index++) {
            size = size / 1024;
        }

        return String.format("%.2f", size) + mDiscriptor[index];
    }

    /**
     * Tries the name, then "name(1).ext", "name(2).ext" and so on, until neither the file nor its
     * .dltmp twin exists, so both finished and unfinished downloads block a name. Creates aPath
     * first. Example: if "a.mp3" exists, the result is "a(1).mp3".
     */
    public static String getUniqueFilename(String aPath, String aFilename) {
        BdDLUtils.makeDirs(aPath);

        File file = new File(aPath + File.separator + aFilename);
        File suffixfile = new File(aPath + File.separator + aFilename + SUFFIX);
        int index = 1;
        String newName = aFilename;
        while (file.exists() || suffixfile.exists()) {
            newName = makeUniqueFilename(aFilename, index);
            file = new File(aPath + File.separator + newName);
            suffixfile = new File(aPath + File.separator + newName + SUFFIX);
            ++index;
        }
        // reset index in while loop
        index = 1;

        return newName;
    }

    /**
     * Names without the suffix are returned unchanged. Otherwise it numbers before the real
     * extension: "a.mp3.dltmp" becomes "a(1).mp3.dltmp". Only the suffixed file is checked, and
     * aPath must end with a separator because it is joined directly.
     */
    public static String getUniqueFilenameWithSuffix(String aPath, String aFilenameWithSuffix) {
        if (!aFilenameWithSuffix.endsWith(SUFFIX)) {
            return aFilenameWithSuffix;
        }

        String newName = aFilenameWithSuffix;
        String name = "";
        String realsuffix = "";
        int index = newName.lastIndexOf(SUFFIX);
        String realname = newName.substring(0, index);
        int index2 = realname.lastIndexOf(".");
        if (index2 >= 0) { // filename with .ext
            name = realname.substring(0, index2);
            realsuffix = realname.substring(index2);
        } else { // filename without .ext
            name = realname;
        }

        int num = 1;
        while (new File(aPath + newName).exists()) {
            newName = name + "(" + num + ")" + realsuffix + SUFFIX;
            ++num;
        }
        // reset num in while loop
        num = 1;

        return newName;
    }

    /**
     * Inserts "(n)" before the last dot, or appends it when there is no dot. Examples: "a.b.c"
     * with 2 gives "a.b(2).c", and ".x" with 1 gives "(1).x".
     */
    private static String makeUniqueFilename(String aFilename, int aIndex) {
        String newFilename = aFilename;

        if (TextUtils.isEmpty(aFilename)) {
            return aFilename;
        }

        int dotindex = aFilename.lastIndexOf(".");
        if (dotindex < 0 || dotindex > aFilename.length() - 1) {
            newFilename += "(" + aIndex + ")";
            return newFilename;
        }

        String format = aFilename.substring(dotindex + 1);
        String main = aFilename.substring(0, dotindex);
        main += "(" + aIndex + ")";
        newFilename = main + "." + format;

        return newFilename;
    }

    public static String renameTo(String aPath, String aOldName, String aNewName) {
        String result = SUCCESS;

        // A trailing "/" is dropped so the separator is not doubled. The method never overwrites
        // an existing target and returns one of the message constants.
        if (aPath.endsWith("/")) {
            aPath = aPath.substring(0, aPath.length() - 1);
        }
        File oldFile = new File(aPath + File.separator + aOldName);
        File newFile = new File(aPath + File.separator + aNewName);

        if (TextUtils.isEmpty(aNewName)) {
            return NAME_BLANK;
        }

        if (!newFile.exists()) {
            boolean renameOK = oldFile.renameTo(newFile);
            if (!renameOK) {
                result = RENAME_FAIL;
            }
        } else {
            result = FILE_EXISTS;
        }

        return result;
    }

    /**
     * Calendar.MONTH counts from 0, hence the +1. The fields are not zero-padded, so March 7
     * prints as "-3-7".
     */
    public static String formatTime(long aMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(aMillis);

        return calendar.get(Calendar.YEAR) + TIME_SEPERATOR + (calendar.get(Calendar.MONTH) + 1)
                    + TIME_SEPERATOR + calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Ignores a trailing .dltmp, then treats any dot as an extension, including a leading one.
     * Example: "a.dltmp" becomes "a" and returns false. A null name throws.
     */
    public static boolean hasExtension(String filename) {
        if (filename.endsWith(SUFFIX)) {
            int index = filename.lastIndexOf(SUFFIX);
            if (index >= 0) {
                filename = filename.substring(0, index);
            }
        }
        int index = filename.lastIndexOf(".");
        return (index >= 0);
    }

    /**
     * Adds unpadded 24-hour hour, minute and second to the formatTime layout.
     */
    private static String formatdetailTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        return calendar.get(Calendar.YEAR) + TIME_SEPERATOR + (calendar.get(Calendar.MONTH) + 1)
                    + TIME_SEPERATOR + calendar.get(Calendar.DAY_OF_MONTH) + " "
                    + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE)
                    + ":" + calendar.get(Calendar.SECOND);
    }

    /**
     * Appends one timestamped line to kernel.log in a fixed folder on external storage and creates
     * the folder first. Nothing happens when storage is not mounted, and any error is swallowed.
     * The text is encoded with the platform default charset.
     */
    public static void printKernellog(String content) {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            try {
                StringBuilder pathBuilder = new StringBuilder();
                pathBuilder.append(Environment.getExternalStorageDirectory().getPath());
                pathBuilder.append("/baidu/flyflow/");
                File file = new File(pathBuilder.toString());
                file.mkdirs();

                pathBuilder.append("kernel.log");
                FileOutputStream out = new FileOutputStream(pathBuilder.toString(), true);

                content = formatdetailTime(System.currentTimeMillis()) + " " + content + "\r\n";
                byte[] bytes = content.getBytes();

                out.write(bytes);
                out.close();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Logs at most the first four frames, each as its own log line.
     */
    public static void printStackTrace(StackTraceElement[] stackTraceElements) {
        if (stackTraceElements != null) {
            for (int i = 0; i < stackTraceElements.length && i < 4; ++i) {
                printKernellog(stackTraceElements[i].toString());
            }
        }

    }

    /**
     * Broadcasts the media-scanner intent with the file's file: URI so the system indexes it. A
     * null file or context does nothing.
     */
    public static void requestScanFile(Context aContext, File aFile) {
        if (aFile == null) {
            return;
        }
        
        if (aContext == null) {
            return;
        }
        
        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        intent.setData(Uri.fromFile(aFile));
        aContext.sendBroadcast(intent);
    }
}
