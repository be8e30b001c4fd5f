/*
 * Orders NumberInfo by lastMsgTime, newest first, so the most recently active room sorts to the
 * top.
 */
package com.dalsabex.hydetext;

import java.util.Comparator;

final class RoomTimeDescComparator implements Comparator<NumberInfo>
{
	@Override
	public int compare(NumberInfo obj1, NumberInfo obj2)
	{
		return (obj1.lastMsgTime > obj2.lastMsgTime ? -1 : (obj1.lastMsgTime < obj2.lastMsgTime ? 1 : 0));
	}
}
