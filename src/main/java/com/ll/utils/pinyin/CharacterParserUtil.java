/*
 * Upper-cases the first character of the name's spelling and keeps it only if it is A–Z. For
 * example, "重庆" gives "chongqing", then "C"; "1号" starts with "1", and null spells as "", both
 * giving "#".
 */
package com.ll.utils.pinyin;

public class CharacterParserUtil {

    /**
     * @return 名称拼音的首字母 "A"~"Z", 不以字母开头时为 "#"
     */
    public static String updateSortKey(String name) {
        String spelling = CharacterParser.getInstance().getSpelling(name);
        if (spelling.length() > 0) {
            char first = Character.toUpperCase(spelling.charAt(0));
            if (first >= 'A' && first <= 'Z') {
                return String.valueOf(first);
            }
        }
        return "#";
    }
}
