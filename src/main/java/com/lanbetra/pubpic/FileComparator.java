/*
 * Orders FileBean objects for sorting: mode "1" compares names in natural String order, mode "2"
 * puts the newest getTime value first, and any other mode reports every pair as equal.
 */
package com.lanbetra.pubpic;

import java.util.Comparator;

/**
 * Compares two FileBean objects by name or by last modified time.
 *
 */
public class FileComparator implements Comparator {
    private String howTo;

    public FileComparator(String howTo){
        this.howTo=howTo;
    }


    /**
     * Implemented comparator only knows howto compare by 'name' and by lastModified 'time'.
     */
    public int compare(Object obj0,Object obj1){
        FileBean bean0=(FileBean)obj0;
        FileBean bean1=(FileBean)obj1;

        if (howTo.equals("1")) {
            return bean0.getName().compareTo(bean1.getName());
        } else if (howTo.equals("2")) {
            long t0=bean0.getTime();
            long t1=bean1.getTime();

            // Descending order: with t0=100 and t1=200 this returns 1, so the later bean0 sorts
            // after bean1.
            if (t0 == t1) {
                return 0;
            } else if (t1 > t0) {
                return 1;
            }

            return -1;
        }

        // An unknown mode ties every pair, so a stable sort such as Collections.sort keeps the
        // original order.
        return 0;
    }

}
