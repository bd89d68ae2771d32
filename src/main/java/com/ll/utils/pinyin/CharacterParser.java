/*
 * getSpelling walks the text left to right. At each position it first tries the PLACE_NAMES keys
 * as a prefix, in insertion order, and appends the fixed spelling of the first key that matches.
 * Otherwise it converts one character with pinyin4j: lowercase, no tone mark, ü written as v.
 * ASCII characters and characters without a reading are copied unchanged. One shared instance is
 * made lazily by an unsynchronized getInstance.
 */
package com.ll.utils.pinyin;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 汉字转拼音: 每个汉字取小写无声调的拼音, 其他字符原样保留 ("热门" -> "remen", "A1" -> "A1").
 * 多音字取第一个读音, 常见地名按地名读音.
 */
public class CharacterParser {

    private static CharacterParser instance;

    /**
     * 地名中的多音字 (pinyin4j 的第一个读音与地名读音不同)
     */
    private static final Map<String, String> PLACE_NAMES = new LinkedHashMap<String, String>();

    static {
        PLACE_NAMES.put("重庆", "chongqing");
        PLACE_NAMES.put("厦门", "xiamen");
        PLACE_NAMES.put("蚌埠", "bengbu");
        PLACE_NAMES.put("六安", "luan");
        PLACE_NAMES.put("番禺", "panyu");
        PLACE_NAMES.put("都匀", "duyun");
        PLACE_NAMES.put("成都", "chengdu");
        // A single-character key: every "长" in any text is spelt "chang", not only inside a place
        // name.
        PLACE_NAMES.put("长", "chang");
        PLACE_NAMES.put("大理", "dali");
        PLACE_NAMES.put("沈阳", "shenyang");
        PLACE_NAMES.put("佛山", "foshan");
        PLACE_NAMES.put("莘县", "shenxian");
        PLACE_NAMES.put("单县", "shanxian");
        PLACE_NAMES.put("尉氏", "weishi");
        PLACE_NAMES.put("会同", "huitong");
        PLACE_NAMES.put("行唐", "xingtang");
        PLACE_NAMES.put("东莞", "dongguan");
        PLACE_NAMES.put("漯河", "luohe");
    }

    private final HanyuPinyinOutputFormat format;

    public static CharacterParser getInstance() {
        if (instance == null) {
            instance = new CharacterParser();
        }
        return instance;
    }

    private CharacterParser() {
        format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // For example, 绿 comes out as "lv".
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * @return 整句的拼音, null 返回空串
     */
    public String getSpelling(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder buffer = new StringBuilder();
        // i advances by the length of a matched place name, or by 1 for a single character.
        int i = 0;
        while (i < text.length()) {
            String phrase = matchPlaceName(text, i);
            if (phrase != null) {
                buffer.append(PLACE_NAMES.get(phrase));
                i += phrase.length();
                continue;
            }
            char c = text.charAt(i);
            buffer.append(convert(c));
            i++;
        }
        return buffer.toString();
    }

    private String matchPlaceName(String text, int start) {
        for (String name : PLACE_NAMES.keySet()) {
            if (text.startsWith(name, start)) {
                return name;
            }
        }
        return null;
    }

    private String convert(char c) {
        // ASCII is kept as it is, with letter case and digits unchanged.
        if (c < 128) {
            return String.valueOf(c);
        }
        try {
            // Gives null for characters pinyin4j has no reading for. For a character with several
            // readings, the first one is taken.
            String[] spellings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            if (spellings != null && spellings.length > 0) {
                return spellings[0];
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        }
        return String.valueOf(c);
    }
}
