/*
 * Plain holder for one entry with a name, prefix, code and two flags.
 */
package com.dalsabex.hydetext;

class AUTHENTICATION {
    public boolean area_selectable;
    public boolean selected;
    public String name;
    public String prefix;
    public String code;
}
