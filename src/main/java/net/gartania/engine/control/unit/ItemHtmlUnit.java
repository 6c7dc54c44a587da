package net.gartania.engine.control.unit;

import net.gartania.engine.node.HtmlUnit;

/**
 * 条目(类型4、5)的Html单元
 */
public class ItemHtmlUnit extends HtmlUnit {
}
