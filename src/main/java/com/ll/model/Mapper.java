package com.ll.model;

public interface Mapper {
    public void map(String text, String reading);
}
