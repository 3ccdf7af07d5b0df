/*
 * Re-exports generated view ids as public constants that carry the same field names as the layout
 * ids. Code that looks an id up by field name goes through this class rather than R. The field
 * names are the keys, so renaming one breaks any lookup that uses the old name.
 */
package app.ui;

import com.dcloud.ONHJPVKBG.R;

// R.id values that MainActivity.getResId and WXManager look up by field name.
public class ResourceIdType {
    /**
     * Names follow a prefix plus a 1-based index: longpress_btn_1 to _7, then bottom_nav_btn, icon
     * and txt 1 to 5, then bottom_wxshare_btn 1 and 2.
     */
    public static final int longpress_btn_1 = R.id.longpress_btn_1;
    public static final int longpress_btn_2 = R.id.longpress_btn_2;
    public static final int longpress_btn_3 = R.id.longpress_btn_3;
    public static final int longpress_btn_4 = R.id.longpress_btn_4;
    public static final int longpress_btn_5 = R.id.longpress_btn_5;
    public static final int longpress_btn_6 = R.id.longpress_btn_6;
    public static final int longpress_btn_7 = R.id.longpress_btn_7;
    /**
     * Each of the five bottom navigation slots has a button, an icon and a text id that share the
     * same index. For example, slot 3 is bottom_nav_btn3, bottom_nav_icon3 and bottom_nav_txt3.
     */
    public static final int bottom_nav_btn1 = R.id.bottom_nav_btn1;
    public static final int bottom_nav_btn2 = R.id.bottom_nav_btn2;
    public static final int bottom_nav_btn3 = R.id.bottom_nav_btn3;
    public static final int bottom_nav_btn4 = R.id.bottom_nav_btn4;
    public static final int bottom_nav_btn5 = R.id.bottom_nav_btn5;
    public static final int bottom_nav_icon1 = R.id.bottom_nav_icon1;
    public static final int bottom_nav_icon2 = R.id.bottom_nav_icon2;
    public static final int bottom_nav_icon3 = R.id.bottom_nav_icon3;
    public static final int bottom_nav_icon4 = R.id.bottom_nav_icon4;
    public static final int bottom_nav_icon5 = R.id.bottom_nav_icon5;
    public static final int bottom_nav_txt1 = R.id.bottom_nav_txt1;
    public static final int bottom_nav_txt2 = R.id.bottom_nav_txt2;
    public static final int bottom_nav_txt3 = R.id.bottom_nav_txt3;
    public static final int bottom_nav_txt4 = R.id.bottom_nav_txt4;
    public static final int bottom_nav_txt5 = R.id.bottom_nav_txt5;
    public static final int bottom_wxshare_btn_1 = R.id.bottom_wxshare_btn_1;
    public static final int bottom_wxshare_btn_2 = R.id.bottom_wxshare_btn_2;
}
