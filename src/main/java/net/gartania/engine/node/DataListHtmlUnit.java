package net.gartania.engine.node;

/**
 * 列表(类型1、3)的Html单元
 */
public class DataListHtmlUnit extends HtmlUnit {
}
