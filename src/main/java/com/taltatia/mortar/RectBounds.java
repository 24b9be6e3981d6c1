/*
 * Holds four edges as public fields, with no checks on their order.
 */
package com.taltatia.mortar;

/**
 * A rectangle in screen pixels.
 */
class RectBounds
{
	public int m_left;
	public int m_top;
	public int m_right;
	public int m_bottom;
}
