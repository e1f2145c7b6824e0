/*
 * Holds tasks waiting to start, one PriorityQueue per attribute string taken from
 * mInfo.mAttribute. offer marks each task READY and queues it. getStartingTasks takes a map of
 * free slots per attribute, such as the one BdDLRunningList.getFreeSpaces builds, and polls up to
 * that many tasks from each queue. checkList drops queued tasks whose status has moved away from
 * READY. The methods that touch the queues are synchronized on this list.
 */
package com.baidu.browser.download.task;

import com.baidu.browser.download.task.BdDLinfo.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manage current waiting tasks
 * Every attribute has corresponding queue from which tasks are polled in priority order.
 */
public class BdDLWaitingList {

    /**
     * Each queue orders tasks by BdDLTask's natural ordering; queues are created on first use and
     * stay in the map after they empty.
     */
    private Map<String, PriorityQueue<BdDLTask>> mWaitingListMap;
    
    public BdDLWaitingList() {
        mWaitingListMap = new ConcurrentHashMap<String, PriorityQueue<BdDLTask>>();
    }
    
    /**
     * Setting READY here matters because checkList removes every queued task that is not READY.
     */
    public synchronized void offer(BdDLTask aTask) {
        aTask.mInfo.mStatus = Status.READY;
        String attribute = aTask.mInfo.mAttribute;
        if (mWaitingListMap.containsKey(attribute)) {
            mWaitingListMap.get(attribute).offer(aTask);
        } else {
            PriorityQueue<BdDLTask> newTypeWaitingList = new PriorityQueue<BdDLTask>();
            newTypeWaitingList.offer(aTask);
            mWaitingListMap.put(attribute, newTypeWaitingList);
        }
    }
    
    /**
     * Each offer takes the lock separately, so other threads may interleave between the tasks of
     * one batch.
     */
    public void multiOffer(List<BdDLTask> aTasks) {
        for (BdDLTask task : aTasks) {
            this.offer(task);
        }
    }
  
    /**
     * Polled tasks leave their queue for good. Example: free {video=2} with three queued video
     * tasks returns the two at the head and leaves one waiting.
     */
    public synchronized List<BdDLTask> getStartingTasks(Map<String, Integer> aFreeSpaces) {
        
        List<BdDLTask> startingTasks = new ArrayList<BdDLTask>();
        
        for (Entry<String, Integer> entry: aFreeSpaces.entrySet()) {
            if (mWaitingListMap.containsKey(entry.getKey())) {
                PriorityQueue<BdDLTask> typewaitinglist = mWaitingListMap.get(entry.getKey());
                int free = entry.getValue();
                while (free>0 && typewaitinglist.size()>0) {
                    BdDLTask task = typewaitinglist.poll();
                    startingTasks.add(task);
                    free--;
                }
            }
        }
        return startingTasks;
    }
    
    /**
     * Scan waiting list, remove tasks whose status is not READY
     */
    public synchronized boolean checkList() {
        boolean isTaskRemoved = false;
        
        for (PriorityQueue<BdDLTask> tasks: mWaitingListMap.values()) {
            Iterator<BdDLTask> iter = tasks.iterator();
            while(iter.hasNext()) {
                BdDLTask task = iter.next();
                // A task whose status became, say, CANCEL or PAUSED while queued is dropped here
                // instead of being started later.
                if (task.mInfo.mStatus != Status.READY) {
                    iter.remove();
                    isTaskRemoved = true;
                }
            }
        }
        
        return isTaskRemoved;
    }
    
}
