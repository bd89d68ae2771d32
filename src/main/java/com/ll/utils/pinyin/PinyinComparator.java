/*
 * Orders cities by sort key with the "#" group last, then by the full spelling of the name within
 * a key.
 */
package com.ll.utils.pinyin;

import com.ll.storage.City3Storage;

import java.util.Comparator;

/**
 * 按分组字母排序, "#" 组排在最后; 同组内按名称拼音排序.
 */
public class PinyinComparator implements Comparator<City3Storage.City3.City> {

    @Override
    public int compare(City3Storage.City3.City o1, City3Storage.City3.City o2) {
        // A missing key is treated as "#", so such cities sort with the last group.
        String key1 = o1.getSortKey() == null ? "#" : o1.getSortKey();
        String key2 = o2.getSortKey() == null ? "#" : o2.getSortKey();
        boolean other1 = "#".equals(key1);
        boolean other2 = "#".equals(key2);
        if (other1 != other2) {
            return other1 ? 1 : -1;
        }
        // Keys are compared as plain strings, which orders single letters A to Z.
        int result = key1.compareTo(key2);
        if (result != 0) {
            return result;
        }
        CharacterParser parser = CharacterParser.getInstance();
        // Both spellings are recomputed on every comparison.
        return parser.getSpelling(o1.name).compareTo(parser.getSpelling(o2.name));
    }
}
