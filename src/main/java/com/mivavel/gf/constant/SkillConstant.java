/*
 * Maps numeric repair-skill codes to display names, with getSubTypeString(int) doing the lookup
 * and getSubTypeString(List) joining the names of an order's categories into one comma-separated
 * line. Codes are laid out by place value: a top category is a multiple of 1,000,000, and a sub
 * type adds a group times 1,000 plus an item number, so 1002002 is category 1000000, group 2, item
 * 2. Only sub-type and test codes are looked up; the SKILL_TYPE_* and SKILL_NAME_* pairs are plain
 * constants with no method tying them together.
 */
package com.mivavel.gf.constant;

import com.mivavel.gf.model.OrderCategory;

import java.util.List;

public class SkillConstant {


    /**
     * Category codes leave room for 999 groups of 999 items each below the next million; the test
     * category sits far above at 99000000.
     */
    public static final int SKILL_TYPE_WATER = 1000000;
    public static final int SKILL_TYPE_ELECTRIC = 2000000;
    public static final int SKILL_TYPE_HOME_APPLIANCES = 3000000;
    public static final int SKILL_TYPE_LOCKS = 4000000;
    public static final int SKILL_TYPE_TEST = 99000000;

    public static final String SKILL_NAME_WATER = "水";
    public static final String SKILL_NAME_ELECTRIC = "电";
    public static final String SKILL_NAME_HOME_APPLIANCES = "家电";
    public static final String SKILL_NAME_LOCKS = "锁具";

    public static final String SKILL_NAME_TEST = "测试分类";

    /**
     * Water sub types: 1001xxx is pipes and fittings, 1002xxx drains and toilets, 1003xxx hidden
     * pipes.
     */
    public static final int SKILL_SUB_TYPE_PIPE_REPLACE = 1001001;
    public static final int SKILL_SUB_TYPE_PIPE_CONNECTION_REPLACE = 1001002;
    public static final int SKILL_SUB_TYPE_WARE_REPAIR = 1001003;

    public static final int SKILL_SUB_TYPE_SEWER_CLEAR = 1002001;
    public static final int SKILL_SUB_TYPE_COMMODE_CLEAR = 1002002;
    public static final int SKILL_SUB_TYPE_SEWER_REPAIR = 1002003;

    public static final int SKILL_SUB_TYPE_HIDDEN_PIPE_REPAIR = 1003001;
    /**
     * 2005001 belongs to the electric category by its leading digits, yet it is listed with the
     * water codes and its name string equals that of 1003001, so the two codes render identically.
     */
    public static final int SKILL_SUB_TYPE_HIDDEN_PIPE_E_REPAIR = 2005001;

    public static final int SKILL_SUB_TYPE_LIGHT_REPLACE = 2001001;
    public static final int SKILL_SUB_TYPE_LIGHTING_INSTALL_LESS = 2001002;
    public static final int SKILL_SUB_TYPE_LIGHTING_INSTALL_MORE = 2001003;

    public static final int SKILL_SUB_TYPE_LINE_MAINTENANCE = 2002001;

    public static final int SKILL_SUB_TYPE_PANEL_REPLACE = 2003001;

    public static final int SKILL_SUB_TYPE_NETWORK_MAINTENANCE = 2004001;

    public static final int SKILL_SUB_TYPE_HOOD_CLEAN = 3001001;
    public static final int SKILL_SUB_TYPE_HOOD_REPAIR_DISMANTLE = 3001002;
    public static final int SKILL_SUB_TYPE_HOOD_REPAIR = 3001003;

    public static final int SKILL_SUB_TYPE_HEATER_REPAIR_DISMANTLE = 3002001;
    public static final int SKILL_SUB_TYPE_HEATER_REPAIR = 3002002;

    public static final int SKILL_SUB_TYPE_GAS_STOVE_REPAIR = 3003001;

    public static final int SKILL_SUB_TYPE_LOCKS_REPLACE = 4001001;

    /**
     * Test codes follow the same layout under 99000000, group 1, items 1 to 5, matching the
     * numbering of OrderConstant's MAINTENANCE_TYPE_* values.
     */
    public static final int TEST_TYPE_SEWER = 99001001;
    public static final int TEST_TYPE_WATERPROOF = 99001002;
    public static final int TEST_TYPE_FAUCET = 99001003;
    public static final int TEST_TYPE_PAINT = 99001004;
    public static final int TEST_TYPE_LAMB = 99001005;


    public static final String SKILL_SUB_NAME_WARE_REPAIR = "洁具维修";
    public static final String SKILL_SUB_NAME_PIPE_REPLACE = "更换水管";
    public static final String SKILL_SUB_NAME_PIPE_CONNECTION_REPLACE = "更换接头";

    public static final String SKILL_SUB_NAME_SEWER_CLEAR = "下水管道疏通";
    public static final String SKILL_SUB_NAME_COMMODE_CLEAR = "马桶疏通";
    public static final String SKILL_SUB_NAME_SEWER_REPAIR = "下水管道维修";

    public static final String SKILL_SUB_NAME_HIDDEN_PIPE_REPAIR = "隐蔽管道维修";
    public static final String SKILL_SUB_NAME_HIDDEN_PIPE_E_REPAIR = "隐蔽管道维修";

    public static final String SKILL_SUB_NAME_LIGHT_REPLACE = "光源更换";
    public static final String SKILL_SUB_NAME_LIGHTING_INSTALL_LESS = "灯饰安装(<800mm)";
    public static final String SKILL_SUB_NAME_LIGHTING_INSTALL_MORE = "灯饰安装(>800mm)";

    public static final String SKILL_SUB_NAME_LINE_MAINTENANCE = "线路检修";

    public static final String SKILL_SUB_NAME_PANEL_REPLACE = "面板更换";

    public static final String SKILL_SUB_NAME_NETWORK_MAINTENANCE = "网络检修";

    public static final String SKILL_SUB_NAME_HOOD_CLEAN = "油烟机清洗";
    public static final String SKILL_SUB_NAME_HOOD_REPAIR_DISMANTLE = "油烟机故障(需拆除外壳)";
    public static final String SKILL_SUB_NAME_HOOD_REPAIR = "油烟机故障(不需拆除外壳)";

    public static final String SKILL_SUB_NAME_HEATER_REPAIR_DISMANTLE = "热水器故障(需拆除外壳)";
    public static final String SKILL_SUB_NAME_HEATER_REPAIR = "热水器故障(不需拆除外壳)";

    public static final String SKILL_SUB_NAME_GAS_STOVE_REPAIR = "燃气灶故障";

    public static final String SKILL_SUB_NAME_LOCKS_REPLACE = "锁具更换检修";

    public static final String TEST_NAME_SEWER = "通下水道";
    public static final String TEST_NAME_WATERPROOF = "防水补漏";
    public static final String TEST_NAME_FAUCET = "水龙头水管维修";
    public static final String TEST_NAME_PAINT = "粉刷防腐";
    public static final String TEST_NAME_LAMB = "灯饰维修";
    /**
     * Returns the display name for one sub-type or test code by a switch over the constants above;
     * a code with no case, including a top-level category such as 1000000 or any negative or
     * unknown value, leaves the result as the empty string rather than null. Each case ends in
     * break, so adding a new code needs both a name constant and its own case with a break.
     */
    public static String getSubTypeString(int type) {
        String skill = "";
        switch (type) {
            case SKILL_SUB_TYPE_PIPE_REPLACE:
                skill = SKILL_SUB_NAME_PIPE_REPLACE;
                break;
            case SKILL_SUB_TYPE_PIPE_CONNECTION_REPLACE:
                skill = SKILL_SUB_NAME_PIPE_CONNECTION_REPLACE;
                break;
            case SKILL_SUB_TYPE_WARE_REPAIR:
                skill = SKILL_SUB_NAME_WARE_REPAIR;
                break;
            case SKILL_SUB_TYPE_SEWER_CLEAR:
                skill = SKILL_SUB_NAME_SEWER_CLEAR;
                break;
            case SKILL_SUB_TYPE_COMMODE_CLEAR:
                skill = SKILL_SUB_NAME_COMMODE_CLEAR;
                break;
            case SKILL_SUB_TYPE_SEWER_REPAIR:
                skill = SKILL_SUB_NAME_SEWER_REPAIR;
                break;
            case SKILL_SUB_TYPE_HIDDEN_PIPE_REPAIR:
                skill = SKILL_SUB_NAME_HIDDEN_PIPE_REPAIR;
                break;
            case SKILL_SUB_TYPE_LIGHT_REPLACE:
                skill = SKILL_SUB_NAME_LIGHT_REPLACE;
                break;
            case SKILL_SUB_TYPE_LIGHTING_INSTALL_LESS:
                skill = SKILL_SUB_NAME_LIGHTING_INSTALL_LESS;
                break;
            case SKILL_SUB_TYPE_LIGHTING_INSTALL_MORE:
                skill = SKILL_SUB_NAME_LIGHTING_INSTALL_MORE;
                break;
            case SKILL_SUB_TYPE_LINE_MAINTENANCE:
                skill = SKILL_SUB_NAME_LINE_MAINTENANCE;
                break;
            case SKILL_SUB_TYPE_PANEL_REPLACE:
                skill = SKILL_SUB_NAME_PANEL_REPLACE;
                break;
            case SKILL_SUB_TYPE_NETWORK_MAINTENANCE:
                skill = SKILL_SUB_NAME_NETWORK_MAINTENANCE;
                break;
            case SKILL_SUB_TYPE_HOOD_CLEAN:
                skill = SKILL_SUB_NAME_HOOD_CLEAN;
                break;
            case SKILL_SUB_TYPE_HOOD_REPAIR_DISMANTLE:
                skill = SKILL_SUB_NAME_HOOD_REPAIR_DISMANTLE;
                break;
            case SKILL_SUB_TYPE_HOOD_REPAIR:
                skill = SKILL_SUB_NAME_HOOD_REPAIR;
                break;
            case SKILL_SUB_TYPE_HEATER_REPAIR_DISMANTLE:
                skill = SKILL_SUB_NAME_HEATER_REPAIR_DISMANTLE;
                break;
            case SKILL_SUB_TYPE_HEATER_REPAIR:
                skill = SKILL_SUB_NAME_HEATER_REPAIR;
                break;
            case SKILL_SUB_TYPE_GAS_STOVE_REPAIR:
                skill = SKILL_SUB_NAME_GAS_STOVE_REPAIR;
                break;
            case SKILL_SUB_TYPE_LOCKS_REPLACE:
                skill = SKILL_SUB_NAME_LOCKS_REPLACE;
                break;
            // This case is placed after the lock code but, being a switch on exact values, its
            // position has no effect on which name is chosen.
            case SKILL_SUB_TYPE_HIDDEN_PIPE_E_REPAIR:
                skill = SKILL_SUB_NAME_HIDDEN_PIPE_E_REPAIR;
                break;
            case TEST_TYPE_SEWER:
                skill = TEST_NAME_SEWER;
                break;
            case TEST_TYPE_WATERPROOF:
                skill = TEST_NAME_WATERPROOF;
                break;
            case TEST_TYPE_FAUCET:
                skill = TEST_NAME_FAUCET;
                break;
            case TEST_TYPE_PAINT:
                skill = TEST_NAME_PAINT;
                break;
            case TEST_TYPE_LAMB:
                skill = TEST_NAME_LAMB;
                break;
        }
        // Never null, so callers can append or display the result directly.
        return skill;
    }

    /**
     * Builds one line of names for a list of order categories by looking up each getCategoryID()
     * result with the int overload and appending a comma after every name. An unknown id still
     * contributes its comma, so ids 1001001, 5 and 1002002 give "更换水管,,马桶疏通". A null list throws
     * NullPointerException at the for-each; an empty list yields "".
     */
    public static String getSubTypeString(List<OrderCategory> list) {
        StringBuilder buffer = new StringBuilder();
        for (OrderCategory o : list) {
            buffer.append(SkillConstant.getSubTypeString(o.getCategoryID())).append(",");
        }
        // drop the trailing separator, if any
        if (buffer.length() > 0) {
            // For two names A and B the builder holds "A,B," here and becomes "A,B"; a single
            // unknown id leaves just "," which becomes "". The length guard matters because an
            // empty list would otherwise call deleteCharAt(-1) and throw
            // StringIndexOutOfBoundsException.
            buffer.deleteCharAt(buffer.length() - 1);
        }
        return buffer.toString();
    }

}
