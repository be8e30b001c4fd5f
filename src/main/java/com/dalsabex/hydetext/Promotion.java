/*
 * Plain data holder: a header string and its list of PromotionData entries.
 */
package com.dalsabex.hydetext;

import java.util.ArrayList;

class Promotion {
    public String header;
    public ArrayList<PromotionData> promotionDatas;
}
