/*
 * One row of the system call log, as CallLogHelper reads it.
 */
package com.tormeria.data.bean;

import java.io.Serializable;

public class CallLogInfo implements Serializable {
    public String name;
    public String number;
    public long date;
    public long duration;
    public int type;
}
