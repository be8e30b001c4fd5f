package com.dalsabex.hydetext;

import java.util.Map;

/**
 * Plain data holder: one promotion entry's text fields and a string-to-string arguments map.
 */
class PromotionData {
    public String selector;
    public String id;
    public String identifier;
    public String title;
    public String detail;
    public Map<String, String> arguments;
}
