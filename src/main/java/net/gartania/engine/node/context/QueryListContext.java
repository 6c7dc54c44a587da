package net.gartania.engine.node.context;

import java.util.Hashtable;

/**
 * 列表查询的上下文，存放统计结果等
 */
public class QueryListContext extends Hashtable {
}
