/*
 * Orders MessageInfo by time, earliest first, for sorting messages chronologically.
 */
package com.dalsabex.hydetext;

import java.util.Comparator;

final class MessageTimeAscComparator implements Comparator<MessageInfo>
{
	@Override
	public int compare(MessageInfo obj1, MessageInfo obj2)
	{
		return (obj1.time < obj2.time ? -1 : (obj1.time > obj2.time ? 1 : 0));
	}
}
