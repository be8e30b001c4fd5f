/*
 * Checks that Native.CreateToken gives a 16-character token that repeats for the same strings and
 * changes when one digit of one string changes. ["ab","c"] and ["a","bc"] give different tokens,
 * so where each string ends counts, not only the joined text.
 */
package com.dalsabex.hydetext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeTest {
    @Test
    public void tokenDependsOnEveryStringAndWhereItEnds() {
        String token = Native.instance().CreateToken(new String[]{"1700000000000", "12125550123", "code", "request"});
        assertEquals(16, token.length());
        assertEquals(token, Native.instance().CreateToken(new String[]{"1700000000000", "12125550123", "code", "request"}));
        assertNotEquals(token, Native.instance().CreateToken(new String[]{"1700000000000", "12125550124", "code", "request"}));
        assertNotEquals(Native.instance().CreateToken(new String[]{"ab", "c"}), Native.instance().CreateToken(new String[]{"a", "bc"}));
    }
}
