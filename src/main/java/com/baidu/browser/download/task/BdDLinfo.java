/*
 * Holds the mutable state of one download: status, URL, file name and path, byte counts, priority,
 * timestamps and the attribute string that BdDLRunningList and BdDLWaitingList use as their map
 * key. The first constructor fills fixed defaults and derives mKey from the URL plus creation
 * time. The copy constructor carries most fields into a new info but restarts completion time.
 * compareTo orders infos by completion time, then priority, then creation time.
 */
package com.baidu.browser.download.task;

/**
 * Every BdDLTask stores its related information in BdDLinfo
 */
public class BdDLinfo implements Comparable<BdDLinfo>{
    public enum Status {RUNNING, PAUSED, READY, SUCCESS, FAIL, CANCEL, AUTOPAUSE};
    
    /**
     * latest time when download service received data
     */
    public long mLastReceiveTime = 0;
    
    /**
     * status and last status
     */
    public Status mStatus;
    /**
     * Neither constructor sets this, so it stays null until assigned elsewhere.
     */
    public Status mLastStatus;
    
    /**
     * basic task info
     */
    public String mKey;
    public String mUrl;
    public String mFilename;
    public String mSavepath;
    public long mTransferredbytes;
    public long mTotalbytes;
    public long mSpeed;
    String mMimetype;
    public int mPriority;
    public String mType;
    public long mCreatedtime;
    public long mCompletetime;
    /**
     * The first constructor sets this to the creation time; the copy constructor leaves it 0.
     */
    long mDatabaseID;
    public int isManual;
    /**
     * BdDLRunningList.getRunningTaskInfoByAttribute skips infos whose value is 1.
     */
    public int isQuiet;
    public String mReferer;
    public String mDownloadStyle;
    /**
     * Defaults to "normal", which BdDLRunningList caps at three running tasks.
     */
    public String mAttribute;
    
    public BdDLinfo(String aUrl, String aFilename, String aSavepath, long aTransferredbytes, long aTotalbytes,
                    long aSpeed, String aMimetype, int aPriority, String aType) {
        
        mKey = null;
        mLastReceiveTime = 0;
        mUrl = null;
        mFilename = null;
        mSavepath = null;
        
        mTransferredbytes = 0;
        mTotalbytes = 0;
        mSpeed = 0;
        mPriority = 3;
        mType = "normal";
        
        mUrl = aUrl;
        mFilename = aFilename;
        mSavepath =  aSavepath;
        mTransferredbytes = aTransferredbytes;
        mTotalbytes = aTotalbytes;
        mSpeed = aSpeed;
        mMimetype = aMimetype;
        mPriority = aPriority;
        mType = aType;
        
        mCreatedtime = System.currentTimeMillis();
        mCompletetime = 0;
        mDatabaseID = mCreatedtime;
        mStatus = Status.READY;
        isManual = 0;
        mDownloadStyle = "http";
        mReferer = "";
        mAttribute = "normal";
    
        // Example: URL u created at time 1000 gives key "u1000"; two infos for the same URL made
        // in the same millisecond get equal keys.
        mKey = this.mUrl + this.mCreatedtime;
    }

    /**
     * mCompletetime restarts at 0, while mLastStatus, mLastReceiveTime and mDatabaseID are not
     * copied and keep their defaults.
     */
    public BdDLinfo(BdDLinfo oldInfo) {
        this.mKey = oldInfo.mKey;
        this.mUrl = oldInfo.mUrl;
        this.mFilename = oldInfo.mFilename;
        this.mSavepath = oldInfo.mSavepath;
        this.mTransferredbytes = oldInfo.mTransferredbytes;
        this.mTotalbytes = oldInfo.mTotalbytes;
        this.mSpeed = oldInfo.mSpeed;
        this.mMimetype = oldInfo.mMimetype;
        this.mPriority = oldInfo.mPriority;
        this.mType = oldInfo.mType;
        this.mCreatedtime = oldInfo.mCreatedtime;
        this.mCompletetime = 0;
        this.mStatus = oldInfo.mStatus;
        this.isManual = oldInfo.isManual;
        this.isQuiet = oldInfo.isQuiet;
        this.mDownloadStyle = oldInfo.mDownloadStyle;
        this.mAttribute = oldInfo.mAttribute;
        this.mReferer = oldInfo.mReferer;
    }
    
    
    /**
     * Example: two unfinished infos (both mCompletetime 0) with priorities 5 and 3 give ret = 3 -
     * 5 = -2, so the priority-5 info sorts first; a later completion time always outranks
     * priority, and older creation wins last.
     */
    @Override
    public int compareTo(BdDLinfo another) {
        long ret = 0;
        
        if (this.mCompletetime != another.mCompletetime) {
            ret = another.mCompletetime - this.mCompletetime; 
        } else if (this.mPriority != another.mPriority) {
            ret = another.mPriority - this.mPriority;
        } else {
            ret = this.mCreatedtime - another.mCreatedtime;
        }
        // Collapsing the long difference to -1 or 1 avoids truncating it through an int cast;
        // equal values end up as 1.
        if (ret < 0) {
            return -1;
        }
        return 1;
    }

    /**
     * mLastReceiveTime, mReferer and mAttribute are left out of the text.
     */
    @Override
    public String toString() {
        return "BdDLinfo{" +
                "mStatus=" + mStatus + "mLastStatus=" + mLastStatus +
                ", mKey='" + mKey + '\'' +
                ", mUrl='" + mUrl + '\'' +
                ", mFilename='" + mFilename + '\'' +
                ", mSavepath='" + mSavepath + '\'' +
                ", mTransferredbytes=" + mTransferredbytes +
                ", mTotalbytes=" + mTotalbytes +
                ", mSpeed=" + mSpeed +
                ", mMimetype='" + mMimetype + '\'' +
                ", mPriority=" + mPriority +
                ", mType='" + mType + '\'' +
                ", mCreatedtime=" + mCreatedtime +
                ", mCompletetime=" + mCompletetime +
                ", mDatabaseID=" + mDatabaseID +
                ", isManual=" + isManual +
                ", isQuiet=" + isQuiet +
                ", mDownloadStyle='" + mDownloadStyle + '\'' +
                '}';
    }

    
}
