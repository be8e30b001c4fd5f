/*
 * Plain holder for one area-code entry: code, country, region, display text and a selectable flag.
 */
package com.dalsabex.hydetext;

class AREACODE {
    public String area_code;
    public String country;
    public String region;
    public String text;

    public Boolean area_selectable;
}
