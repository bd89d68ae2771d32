package com.ll.model;

import com.soldavio.model.BaseModule;

/**
 * 轮播模块
 */
public class Carousel extends BaseModule {
    /**
     * 轮播图类型
     */
    public String type;

    /**
     * 轮播图上类型的具体值
     */
    public String target;

    /**
     * 轮播图url
     */
    public String url;

    /**
     * 轮播图顺序
     */
    public int order;

}
