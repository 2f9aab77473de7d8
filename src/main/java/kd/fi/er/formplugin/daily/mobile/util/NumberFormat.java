/*
 * Turns a non-negative Integer into Chinese numerals by walking its decimal digits from the most
 * significant one. Each digit gets a digit character plus a place unit from units[pos % 4], and
 * every fourth place from the right gets a larger section unit from units[pos]. isZeroSection
 * leaves out the section unit when the four digits ending at that position are all zero.
 */
package kd.fi.er.formplugin.daily.mobile.util;

import kd.bos.multilang.MultiLangEnumBridge;

public class NumberFormat {

    /**
     * The index is the power of ten of a digit's position. An Integer has at most 10 digits, so
     * positions stay within the 13 entries. Each getDescription call returns the unit text.
     */
    private static MultiLangEnumBridge[] units = new MultiLangEnumBridge[]{new MultiLangEnumBridge("","",""),
            new MultiLangEnumBridge( "十", "NumberFormat_0", "fi-er-formplugin"),
            new MultiLangEnumBridge( "百", "NumberFormat_1", "fi-er-formplugin"),
            new MultiLangEnumBridge( "千", "NumberFormat_2", "fi-er-formplugin"),
            new MultiLangEnumBridge( "万", "NumberFormat_3", "fi-er-formplugin"),
            new MultiLangEnumBridge( "十万", "NumberFormat_4", "fi-er-formplugin"),
            new MultiLangEnumBridge( "百万", "NumberFormat_5", "fi-er-formplugin"),
            new MultiLangEnumBridge( "千万", "NumberFormat_6", "fi-er-formplugin"),
            new MultiLangEnumBridge( "亿", "NumberFormat_7", "fi-er-formplugin"),
            new MultiLangEnumBridge( "十亿", "NumberFormat_8", "fi-er-formplugin"),
            new MultiLangEnumBridge( "百亿", "NumberFormat_9", "fi-er-formplugin"),
            new MultiLangEnumBridge( "千亿", "NumberFormat_10", "fi-er-formplugin"),
            new MultiLangEnumBridge( "万亿", "NumberFormat_11", "fi-er-formplugin")};
    /**
     * Indexed by the digit value 0 to 9.
     */
    private static char[] numArray = new char[]{'零','一','二','三','四','五','六','七','八','九'};

    public static String formatInteger(Integer num) {
        char[] val = String.valueOf(num).toCharArray();
        int len = val.length;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            String m = val[i] + "";
            int n = Integer.parseInt(m);
            boolean isZero = n == 0;
            // pos is the power of ten of the digit at index i. Example: in 1234, the 1 has pos 3
            // and gets units[3].
            int pos = (len - 1) - i;
            String unit = units[pos % 4].getDescription();
            // A section unit is appended only at positions 4, 8 and so on, and only if that group
            // is not all zeros. Example: in 100000000, the check at pos 4 finds that digits 1 to 4
            // are all zero, so no 万 is inserted.
            String sectionUnit = pos > 0 && pos % 4 == 0 && !isZeroSection(val, i) ? units[pos].getDescription() : "";
            if (isZero) {
                // A zero digit at a section boundary still gets its section unit when the group
                // holds nonzero digits, so 万 or 亿 is not lost.
                sb.append(sectionUnit);
                // A run of zeros prints a single zero. Example: 1005 gives 一千零五. A trailing zero
                // is not printed, so 10 gives 一十.
                if (i > 0 && (i == len - 1 || '0' == val[i + 1])) {
                    continue;
                } else {
                    sb.append(numArray[n]);
                }
            } else {
                sb.append(numArray[n]);
                sb.append(unit);
                sb.append(sectionUnit);
            }
        }

        String result =sb.toString();
        if(result!=null && result.startsWith("1")){
            return sb.toString();
        }else{
            return result;
        }
    }

    private static boolean isZeroSection(char[] val, int end) {
        // Scans at most four digits, val[end-3..end], clipped at the start of the array. This is
        // the group of digits just above and including a section position.
        for (int k = Math.max(0, end - 3); k <= end; k++) {
            if (val[k] != '0') {
                return false;
            }
        }
        return true;
    }
}
