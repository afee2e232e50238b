/*
 * Integer identifiers for named resources, one constant per name. The names run in alphabetical
 * order, and each value is exactly one above the previous, so the set covers a contiguous range
 * from actors to ui. No two constants share a value, and a new name inserted mid-list would shift
 * every later value to keep that pattern.
 */
package com.ixlelor.mysterycastle;

public final class ResourceIds {
    public static final int actors = 2130968576;
    public static final int actors_s = 2130968577;
    public static final int boss_fight = 2130968578;
    public static final int castle0m = 2130968579;
    public static final int castle1m = 2130968580;
    public static final int castle2m = 2130968581;
    public static final int castle3m = 2130968582;
    public static final int castle5m = 2130968583;
    public static final int castles = 2130968584;
    public static final int common = 2130968585;
    public static final int common_s = 2130968586;
    public static final int credits = 2130968587;
    public static final int finale = 2130968588;
    public static final int font = 2130968589;
    public static final int font_select = 2130968590;
    public static final int font_small = 2130968591;
    public static final int help = 2130968592;
    public static final int labels = 2130968593;
    public static final int misc = 2130968594;
    public static final int monty = 2130968595;
    public static final int monty_s = 2130968596;
    public static final int scripts = 2130968597;
    public static final int sound = 2130968598;
    public static final int theme = 2130968599;
    public static final int ui = 2130968600;
}
