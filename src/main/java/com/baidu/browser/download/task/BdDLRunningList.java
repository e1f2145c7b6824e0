package com.baidu.browser.download.task;

import com.baidu.browser.download.task.BdDLinfo.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manage current running tasks
 * Every attribute has corresponding MaxRunningNum
 * When a task is finished, pause or failed, we will scan the running list, 
 * assign free space for attributes according to their MaxRunningNum.
 *
 */
public class BdDLRunningList {
    /**
     * Caps on concurrent downloads per attribute. The constructor registers them under "normal",
     * "video", "novel" and "vplugin".
     */
    private static final int NORMAL_MAX_DOWNLOAD_COUNT = 3;
    private static final int VIDEO_MAX_DOWNLOAD_COUNT = 2;
    private static final int NOVEL_MAX_DOWNLOAD_COUNT = 2;
    private static final int V_PLUGIN_MAX_DOWNLOAD_COUNT = 1;
    
    private Map<String, List<BdDLTask>> mRunningListMap;
    private Map<String, Integer> mMaxRunningNumMap;
    
    public BdDLRunningList() {
        mRunningListMap = new ConcurrentHashMap<String, List<BdDLTask>>();
        mMaxRunningNumMap = new ConcurrentHashMap<String, Integer>();
        mMaxRunningNumMap.put("normal", NORMAL_MAX_DOWNLOAD_COUNT);
        mMaxRunningNumMap.put("video", VIDEO_MAX_DOWNLOAD_COUNT);
        mMaxRunningNumMap.put("novel", NOVEL_MAX_DOWNLOAD_COUNT);
        mMaxRunningNumMap.put("vplugin", V_PLUGIN_MAX_DOWNLOAD_COUNT);
    }
    
    /**
     * Appends the task to its attribute's list and starts it without checking the cap;
     * getRedundantTasks trims any overflow later. The status is set to RUNNING before start so
     * that checkList keeps the task.
     */
    public void add(BdDLTask aTask) {
        String attribute = aTask.mInfo.mAttribute;
        
        // add task into running list
        if (mRunningListMap.containsKey(attribute)) {
            List<BdDLTask> currentTasks = mRunningListMap.get(attribute);
            currentTasks.add(aTask);
        } else {
            List<BdDLTask> newattributeList = new ArrayList<BdDLTask>();
            newattributeList.add(aTask);
            mRunningListMap.put(attribute, newattributeList);
        }
        
        // start download task
        aTask.mInfo.mStatus = Status.RUNNING;
        aTask.start();
    }
    
    public void multiAdd(List<BdDLTask> aTasks) {
        for (BdDLTask task : aTasks) {
            this.add(task);
        }
    }
    
    /**
     * Returns 0 for an attribute that has never had a running task.
     */
    public int getRunningNumByattribute(String aAttribute) {
        if (mRunningListMap.containsKey(aAttribute)) {
            return mRunningListMap.get(aAttribute).size();
        } else {
            return 0;
        }
    }
    
    public int getTotalRunningNum() {
        int ret = 0;
        for (String attribute: mRunningListMap.keySet()) {
            ret += mRunningListMap.get(attribute).size();
        }
        return ret;
    }
    
    /**
     * A new or lowered cap takes effect on the next getRedundantTasks or getFreeSpaces call.
     */
    public void setattributeMaxRunningNum(String aAttribute, int aMaxRunningNum) {
        mMaxRunningNumMap.put(aAttribute, aMaxRunningNum);
    }
    
    /**
     * Scan running list, remove tasks whose status is not RUNNING
     */
    public boolean checkList() {
        
        boolean isTaskRemoved = false;
    
        // Lists emptied here stay in the map. Returns true when at least one task was dropped.
        for (List<BdDLTask> tasks: mRunningListMap.values()) {
            Iterator<BdDLTask> iter = tasks.iterator();
            while(iter.hasNext()) {
                BdDLTask task = iter.next();
                if (task.mInfo.mStatus != Status.RUNNING) {
                    iter.remove();
                    isTaskRemoved = true;
                }
            }
        }
        
        return isTaskRemoved;
    }
    
    /**
     * Find running tasks whose number exceed current MaxRunningNum
     * Pause these tasks and return them, wait for scheduler to reschedule
     * The status of these tasks is set to READY
     */
    public List<BdDLTask> getRedundantTasks() {
        List<BdDLTask> redundanttasks = new ArrayList<BdDLTask>();
        
        // Attributes with no cap are skipped, so their tasks are never trimmed here.
        for (String attribute: mRunningListMap.keySet()) {
            if (!mMaxRunningNumMap.containsKey(attribute)) {
                continue;
            }
            
            int maxRunningNum = mMaxRunningNumMap.get(attribute);
            List<BdDLTask> currentTasks = mRunningListMap.get(attribute);
              
            // if number of current running tasks exceed maxRunningNum
            // remove them from map
            while(currentTasks.size() > maxRunningNum) {
                // Tasks are taken from the tail, so the most recently added are paused first.
                // Example: a cap lowered from 3 to 1 with three running keeps the first and
                // returns the other two.
                BdDLTask task = currentTasks.get(currentTasks.size() - 1);
                task.pause();
                task.mInfo.mStatus = Status.READY;
                currentTasks.remove(task);
                redundanttasks.add(task);
            }
        }
            
        return redundanttasks;
    }
    
    /**
     * For each running list, 
     * if there is free space, record the size, 
     * if there is no free space, do nothing
     * Form: K-attribute, V-space size
     */
    public Map<String, Integer> getFreeSpaces() {
        Map<String, Integer> freeSpaces = new HashMap<String, Integer>();
        
        // Only attributes with a cap are reported. One with no list yet gets its full cap, e.g.
        // "video" with none running yields 2. An attribute at or above its cap gets no entry,
        // never zero or a negative value.
        for (String attribute: mMaxRunningNumMap.keySet()) {
            int maxRunningNum = mMaxRunningNumMap.get(attribute);
            
            // check if this attribute has never been in mRunningListMap
            // if yes, then add new free space
            if (!mRunningListMap.containsKey(attribute)) {
                freeSpaces.put(attribute, maxRunningNum);
                continue;
            }
            
            // check if there is free space for this attribute
            List<BdDLTask> currentTasks = mRunningListMap.get(attribute);
            if (currentTasks.size() < maxRunningNum) {
                // Example: a cap of 3 with 1 running gives 2.
                freeSpaces.put(attribute, maxRunningNum - currentTasks.size());
            }
        }
        return freeSpaces;
    }
    
    /**
     * @param aAttribute
     * @return BdDLinfo of an task with a specific attribute
     */
    public BdDLinfo getRunningTaskInfoByAttribute(String aAttribute) {
        if (mRunningListMap.containsKey(aAttribute)) {
            List<BdDLTask> tasks = mRunningListMap.get(aAttribute);
            if (tasks != null && tasks.size() > 0) {
                for (BdDLTask task : tasks) {
                    // Returns the first task in list order that is not quiet and is still RUNNING.
                    // Returns null when there is none or the attribute is unknown.
                    if (task.mInfo.isQuiet != 1
                            && task.mInfo.mStatus == Status.RUNNING) {
                        return task.mInfo;
                    }
                }
            }
        }
        return null;
    }
}
