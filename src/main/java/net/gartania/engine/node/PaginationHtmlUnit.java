package net.gartania.engine.node;

/**
 * 分页(类型2)的Html单元
 */
public class PaginationHtmlUnit extends HtmlUnit {
}
