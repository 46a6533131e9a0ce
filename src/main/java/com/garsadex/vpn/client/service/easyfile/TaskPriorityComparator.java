/*
 * Orders map entries whose values are ESFile objects: higher task priority sorts first, and equal
 * priorities sort by older createTime first. compare casts both arguments to Map.Entry and
 * delegates, so other objects cause ClassCastException.
 */
package com.garsadex.vpn.client.service.easyfile;

import java.util.Comparator;
import java.util.Map;

/**
 * 任务优先级比较器
 */
class TaskPriorityComparator implements Comparator {

    final TransferFM transferManager;

    TaskPriorityComparator(TransferFM fm) {
        transferManager = fm;
    }

    public int compare(Object o1, Object o2) {
        return compareTasks((Map.Entry) o1, (Map.Entry) o2);
    }

    public int compareTasks(Map.Entry e1, Map.Entry e2) {
        ESFile f1 = (ESFile) e1.getValue();
        ESFile f2 = (ESFile) e2.getValue();
        EsTransferTask et1 = f1.getEsTransferTask();
        EsTransferTask et2 = f2.getEsTransferTask();
        // Example: priorities 2 and 1 give -1, so the priority-2 entry comes first.
        if (et1.getPriority() < et2.getPriority()) {
            return 1;
        } else if (et1.getPriority() > et2.getPriority()) {
            return -1;
        } else if (et1.getPriority() == et2.getPriority()) {
            // With equal priority, a later create time returns 1 and sorts after.
            if (et1.getCreateTime() > et2.getCreateTime()) {
                return 1;
            } else if (et1.getCreateTime() == et2.getCreateTime()) {
                return 0;
            } else {
                return -1;
            }
        }
        return 0;
    }

}
