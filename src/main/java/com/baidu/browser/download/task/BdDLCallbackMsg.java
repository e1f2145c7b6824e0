/*
 * Carries one download event (state, key, url, byte counts, paths, error text, speed and type) to
 * the task center's notifyUI.
 */
package com.baidu.browser.download.task;

public class BdDLCallbackMsg {

	enum State {
		START, PAUSE, CANCEL, SUCCESS, FAIL, RECEIVE, REFRESH
	}

	String mKey;

	State mState;

	String mUrl;

	long mTransferredbytes;

	long mTotalbytes;

	String mSavepath;

	String mFilename;

	String mErrorStr;

	long mSpeed;

	String mType;

	BdDLCallbackMsg() {
	}

	/**
	 * Copies each argument into its field. The shown callers pass an empty error string except for
	 * FAIL, which passes the failure message.
	 */
	BdDLCallbackMsg(State aState, String aKey, String aUrl, long aTransferredbytes,
			long aTotalbytes, String aSavepath, String aFilename, String aErrorStr, long aSpeed, String aType) {
		mKey = aKey;
		mState = aState;
		mUrl = aUrl;
		mTransferredbytes = aTransferredbytes;
		mTotalbytes = aTotalbytes;
		mSavepath = aSavepath;
		mFilename = aFilename;
		mErrorStr = aErrorStr;
		mSpeed = aSpeed;
		mType = aType;
	}

}
