/*
 * One store entry, filled by Gson and passed between activities.
 */
package com.galvivel.wearstore.object;

import java.io.Serializable;

public class ApplicationDetails implements Serializable {
    public String name;
    public String logo;
    public String description;
    public String url;
}
