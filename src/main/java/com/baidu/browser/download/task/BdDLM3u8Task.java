package com.baidu.browser.download.task;

import android.content.ContentValues;
import android.util.Log;

import com.baidu.browser.download.BdDLUtils;
import com.baidu.browser.download.asynchttpclient.android.http.BinaryHttpResponseHandler;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BdDLM3u8Task extends BdDLTask {

	/**
	 * The resolved url of the segment in flight; together with mCreatedtime it forms the request
	 * key that stop() cancels.
	 */
	private String mCurrentUrl;

	private String mCurrentFilename;

	/**
	 * Parsed playlist entries; index mCompleteparts is the next one to fetch.
	 */
	private List<M3u8info> mM3u8List;

	private int mTotalparts;

	private int mCompleteparts;

	private long mTotalseconds;

	private long mCompleteseconds;

	BinaryTaskHandler mTaskHandler;

	BdDLM3u8Task(BdDLinfo aInfo) {
		super(aInfo);
		init();
	}

	private void init() {
		mTaskHandler = new BinaryTaskHandler();
		mTaskHandler.setBufSize(16 * 1024);//设置拉流百保存内存大小

		//解析文件内容
		mM3u8List = new ArrayList<M3u8info>();
		// The list is never null here, so only an empty parse result leads to FAIL.
		BdDLUtils.parseM3u8File(mInfo.mSavepath + mInfo.mFilename, mM3u8List);
		if (mM3u8List != null && mM3u8List.size() != 0) {
			mTotalparts = 0;
			mTotalseconds = 0;
			mCompleteparts = 0;
			mCompleteseconds = 0;
			mInfo.mTransferredbytes = 0;
			for (M3u8info info : mM3u8List) {
				mTotalparts++;
				mTotalseconds += info.second;
				if (info.url.startsWith("file://")) {
					mCompleteparts++;
					mCompleteseconds += info.second;
					mInfo.mTransferredbytes += BdDLUtils.getFileLength(info.url);
				}
			}
			if (mCompleteparts >= mTotalparts) {
				mInfo.mStatus = BdDLinfo.Status.SUCCESS;
				return;
			}
		} else {
			mInfo.mStatus = BdDLinfo.Status.FAIL;
			return;
		}
	}

	@Override
	void start() {
		// 开始或继续下载
		try {
			// An index past the list end throws, and the catch sends it to onFailure.
			mCurrentUrl = mM3u8List.get(mCompleteparts).url;
			generateUrl();
			String filename = makeFileName();
			mCurrentFilename = mInfo.mSavepath + filename;
			HashMap<String, String> map = new HashMap<String, String>();
			// The first argument (url plus creation time) is the same key that stop() passes to
			// cancelRequests, so the two must stay in step.
			BdDLTaskcenter.getInstance(null).getHttpclient().get(mCurrentUrl + mInfo.mCreatedtime,
					mCurrentUrl, map, null, mTaskHandler);
		} catch (Exception e) {
			mTaskHandler.onFailure(new Throwable(e));
		}
	}

	/**
	 * For example, mFilename "movie.m3u8" with mCompleteparts 3 gives "movie-3.ts", and "movie"
	 * with no dot gives "movie-3.ts" as well.
	 */
	private String makeFileName() {
		String filename = mInfo.mFilename;
		int position = filename.lastIndexOf(".");
		if (position >= 0) {
			filename = filename.substring(0, position);
		}
		filename += "-" + mCompleteparts + ".ts";
		return filename;
	}

	@Override
	void pause() {
		// 手动停止
		mInfo.mStatus = BdDLinfo.Status.PAUSED;
		mInfo.mSpeed = 0;
		stop();
	}

	@Override
	void cancel(boolean aIsdelfile, boolean aIsnotifyUI) {
		// 手动清除
		mInfo.mStatus = BdDLinfo.Status.CANCEL;
		stop();
		if (aIsdelfile) {
			// the part of the segment in progress; the task center deletes the rest
			BdDLUtils.deleteFile(mCurrentFilename);
		}
		if (aIsnotifyUI && mInfo.isQuiet != 1) {
			BdDLCallbackMsg msg = new BdDLCallbackMsg(BdDLCallbackMsg.State.CANCEL, mInfo.mKey,
					mInfo.mUrl,
					mInfo.mTransferredbytes, mInfo.mTotalbytes, mInfo.mSavepath,
					mInfo.mFilename, "", mInfo.mSpeed, mInfo.mType);
			BdDLTaskcenter.getInstance(null).notifyUI(msg);
		}
	}

	@Override
	void stop() {
		// 停止
		BdDLTaskcenter.getInstance(null).getHttpclient()
				.cancelRequests(mCurrentUrl + mInfo.mCreatedtime, true, mTaskHandler);
	}

	private class BinaryTaskHandler extends BinaryHttpResponseHandler {

		@Override
		public void onStart() {
			// Segments cannot resume mid-file, so any partial file is removed and the per-segment
			// speed counters restart.
			BdDLUtils.deleteFile(mCurrentFilename);
			mStarttime = System.currentTimeMillis();
			mBytesThistime = 0;
			if (mInfo.isQuiet != 1) {
				BdDLCallbackMsg msg = new BdDLCallbackMsg(BdDLCallbackMsg.State.START,
						mInfo.mKey, mInfo.mUrl, mInfo.mTransferredbytes,
						mInfo.mTotalbytes, mInfo.mSavepath, mInfo.mFilename, "", mInfo.mSpeed,
						mInfo.mType);
				BdDLTaskcenter.getInstance(null).notifyUI(msg);
			}
		}

		@Override
		public void onFileLengthRec(long filelength) {
			Log.d("soar", "onFilelengthRec " + mCurrentFilename);
			Log.d("soar", "total length: " + filelength);
			// Compares the new segment's length plus the space already claimed for this key
			// against free SD card storage.
			if (filelength + BdDLTaskcenter.getInstance(null).getOccupiedMemorySize(mInfo.mKey) > BdDLUtils
					.getSDCardStorage()) {
				// 空间不足，停止下载
				stop();
				onFailure(new Throwable("sd卡空间不足"));
				return;
			}
			// Extrapolates from bytes per second of media. For example, 20 s done plus a 10 s
			// segment gives 30 s; with 2,000,000 bytes done plus 1,000,000 arriving and 120 s in
			// total, mTotalbytes becomes 3,000,000 × 120 / 30 = 12,000,000.
			long currentTotal = mCompleteseconds + mM3u8List.get(mCompleteparts).second;
			long currentTransfer = mInfo.mTransferredbytes + filelength;
			if (currentTotal > 0) {
				mInfo.mTotalbytes = (long) (1.0f * currentTransfer * mTotalseconds / currentTotal);
			}
		}

		@Override
		public void onDownload(byte[] binaryData, int dataSize, long filepos) {
			// The stream opens lazily on the first chunk, and exit() clears it for the next
			// segment.
			if (mOut == null) {
				// 创建
				try {
					mOut = new FileOutputStream(mCurrentFilename);
				} catch (FileNotFoundException e) {
					stop();
					onFailure(new Throwable("创建输出流失败"));
					return;
				}
			}
			//全部写入文件
			try {
				mOut.write(binaryData, 0, dataSize);
			} catch (IOException e) {
				stop();
				onFailure(new Throwable("写文件失败"));
				return;
			}

			// 其他处理
			mInfo.mTransferredbytes += dataSize;
			mBytesThistime += dataSize;
			long currenttime = System.currentTimeMillis();
			if (currenttime > mStarttime) {//可能出现系统时间修改导致为负数情况
				// Measures bytes since onStart of this segment per second; for example, 500,000
				// bytes over 2,000 ms gives 250,000.
				mInfo.mSpeed = (mBytesThistime * 1000 / (currenttime - mStarttime));
			}
			if (mInfo.mTotalbytes < mInfo.mTransferredbytes) {
				mInfo.mTotalbytes = mInfo.mTransferredbytes * 2;//当前时间块结束之前要保证总大小比已收大，以免进度条策略生效
			}
			// mLastRefreshTime throttles UI messages to at most one per second.
			if (mInfo.isQuiet != 1 && currenttime - mLastRefreshTime >= 1000) {//1秒刷新一次
				mLastRefreshTime = currenttime;
				BdDLCallbackMsg msg = new BdDLCallbackMsg(BdDLCallbackMsg.State.RECEIVE,
						mInfo.mKey, mInfo.mUrl, mInfo.mTransferredbytes,
						mInfo.mTotalbytes, mInfo.mSavepath, mInfo.mFilename, "", mInfo.mSpeed,
						mInfo.mType);
				BdDLTaskcenter.getInstance(null).notifyUI(msg);
				BdDLTaskcenter.getInstance(null).sendUpdateProgressMessage();
			}
		}

		@Override
		public void onSuccess(byte[] binaryData) {
			// Closes the segment file before the playlist is rewritten.
			exit();
			// Replacing the remote url with the local path persists progress, which is what init()
			// counts on the next run.
			boolean isok = BdDLUtils.replaceFileContent(mInfo.mSavepath + mInfo.mFilename,
					mM3u8List.get(mCompleteparts).url, "file://" + mCurrentFilename);
			if (!isok) {
				onFailure(new Throwable("写文件失败"));
				return;
			}
			// The last index is mTotalparts - 1.
			if (mCompleteparts >= mTotalparts - 1) {//完成
				mInfo.mStatus = BdDLinfo.Status.SUCCESS;
				mInfo.mCompletetime = System.currentTimeMillis();
				// Math.max(1, ...) keeps the divisor from being zero.
				mInfo.mSpeed = (mInfo.mTotalbytes * 1000 / Math.max(1, mInfo.mCompletetime - mStarttime));
				if (mInfo.isQuiet != 1) {
					// 数据库处理
					ContentValues values = new ContentValues();
					values.put("status", BdDLUtils.status2int(mInfo.mStatus));
					values.put("completetime", mInfo.mCompletetime);
					BdDLTaskcenter.getInstance(null).getDBManager()
							.update(values, new String[] { mInfo.mKey });
					BdDLCallbackMsg msg = new BdDLCallbackMsg(BdDLCallbackMsg.State.SUCCESS,
							mInfo.mKey, mInfo.mUrl, mInfo.mTransferredbytes,
							mInfo.mTotalbytes, mInfo.mSavepath, mInfo.mFilename, "",
							mInfo.mSpeed, mInfo.mType);
					BdDLTaskcenter.getInstance(null).notifyUI(msg);
				} else {//不需要通知UI模块，说明是后台下载，直接从数据库删除
					BdDLTaskcenter.getInstance(null).getDBManager()
							.delete(new String[] { mInfo.mKey });
				}
			} else {//进入下一片段
				// Re-estimates from the finished segments only. For example, 6,000,000 bytes over
				// 30 of 120 s gives 24,000,000.
				mCompleteseconds += mM3u8List.get(mCompleteparts).second;
				mInfo.mTotalbytes = (long) (1.0f * mInfo.mTransferredbytes * mTotalseconds / mCompleteseconds);
				// 数据库处理
				ContentValues values = new ContentValues();
				values.put("total", mInfo.mTotalbytes);
				values.put("current", mInfo.mTransferredbytes);

				BdDLTaskcenter.getInstance(null).getDBManager()
						.update(values, new String[] { mInfo.mKey });

				if (mInfo.isQuiet != 1) {
					BdDLCallbackMsg msg = new BdDLCallbackMsg(BdDLCallbackMsg.State.RECEIVE,
							mInfo.mKey, mInfo.mUrl, mInfo.mTransferredbytes,
							mInfo.mTotalbytes, mInfo.mSavepath, mInfo.mFilename, "",
							mInfo.mSpeed, mInfo.mType);
					BdDLTaskcenter.getInstance(null).notifyUI(msg);
				}
				// Incremented after the message so start() fetches the next entry.
				mCompleteparts++;
				// A pause or cancel between segments changes the status and ends the chain here.
				if (mInfo.mStatus == BdDLinfo.Status.RUNNING) {
					start();
				}
			}
		}

		@Override
		public void onFailure(Throwable error) {
			exit();
			mInfo.mStatus = BdDLinfo.Status.FAIL;
			mInfo.mCompletetime = System.currentTimeMillis();
			mInfo.mSpeed = (mInfo.mTotalbytes * 1000 / Math.max(1, mInfo.mCompletetime - mStarttime));
			BdDLUtils.deleteFile(mCurrentFilename);
			if (mInfo.isQuiet != 1) {
				// 数据库处理
				ContentValues values = new ContentValues();
				values.put("status", BdDLUtils.status2int(mInfo.mStatus));
				values.put("completetime", mInfo.mCompletetime);
				BdDLTaskcenter.getInstance(null).getDBManager()
						.update(values, new String[] { mInfo.mKey });
				BdDLCallbackMsg msg = new BdDLCallbackMsg(BdDLCallbackMsg.State.FAIL,
						mInfo.mKey, mInfo.mUrl, mInfo.mTransferredbytes,
						mInfo.mTotalbytes, mInfo.mSavepath, mInfo.mFilename,
						error.getMessage(),
						mInfo.mSpeed, mInfo.mType);
				BdDLTaskcenter.getInstance(null).notifyUI(msg);
			} else {//不需要通知UI模块，说明是后台下载，直接从数据库删除
				BdDLTaskcenter.getInstance(null).getDBManager()
						.delete(new String[] { mInfo.mKey });
			}
		}

		@Override
		public void onPaused(int statusCode) {
			exit();
			// A CANCEL or FAIL status posts no pause message.
			if (mInfo.mStatus == BdDLinfo.Status.PAUSED
					|| mInfo.mStatus == BdDLinfo.Status.READY) {
				if (mInfo.isQuiet != 1) {
					BdDLCallbackMsg msg = new BdDLCallbackMsg(BdDLCallbackMsg.State.PAUSE,
							mInfo.mKey, mInfo.mUrl, mInfo.mTransferredbytes,
							mInfo.mTotalbytes, mInfo.mSavepath, mInfo.mFilename, "",
							mInfo.mSpeed, mInfo.mType);
					BdDLTaskcenter.getInstance(null).notifyUI(msg);
				}
			}
		}

		@Override
		public void onContinueDownload(int isSupport) {
			//不支持
		}

	}

	/**
	 * mOut may be null when no chunk arrived; the resulting exception is caught, and mOut is reset
	 * either way.
	 */
	private void exit() {
		try {
			mOut.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mOut = null;
	}

	/**
	 * The playlist url that relative entries are resolved against; it must be set before start()
	 * reaches such an entry.
	 */
	public void setHost(String aHost) {
		mHostUrl = aHost;
	}

	private void generateUrl() {
		if (mCurrentUrl.startsWith("http://") || mCurrentUrl.startsWith("https://")) {
			return;
		}
		if (!mCurrentUrl.contains("/")) {
			//相对路径
			String relateUrl = mCurrentUrl;
			String rootUrl = mHostUrl;
			int pos = rootUrl.lastIndexOf("/");
			if (pos < 0) {
				return;
			}
			rootUrl = rootUrl.substring(0, pos);
			if (relateUrl.startsWith("/")) {
				mCurrentUrl = rootUrl + relateUrl;
			} else {
				mCurrentUrl = rootUrl + "/" + relateUrl;
			}
		} else {
			//只有域名
			URI uri = URI.create(mHostUrl);
			String rootUrl = uri.getAuthority();
			if (rootUrl != null) {
				if (mCurrentUrl.startsWith("/")) {
					mCurrentUrl = "http://" + rootUrl + mCurrentUrl;
				} else {
					mCurrentUrl = "http://" + rootUrl + "/" + mCurrentUrl;
				}
			}

		}

	}

}
