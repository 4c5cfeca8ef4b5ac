package com.nordenia.networkbuilder.core.myorder.entity;

import com.nordenia.networkbuilder.core.common.entity.OrderItem;

/**
 * An order line of a CalculateOrder request: the order's own OrderItem, as the saved order holds it.
 */
public class CalculateOrderItem extends OrderItem {
}
