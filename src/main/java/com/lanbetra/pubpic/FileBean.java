/*
 * Holds one file's name and modification time, read once when the bean is built.
 */
package com.lanbetra.pubpic;

import java.io.File;

/**
 * The name and last modified time of an image file.
 *
 */
public class FileBean {
    private String name;
    private long time;

    /**
     * Both values are copied here, so later changes to the file don't show.
     */
    public FileBean(File file){
        name=file.getName();
        time=file.lastModified();
    }

    public String getName(){
        return name;
    }

    public long getTime(){
        return time;
    }
}
