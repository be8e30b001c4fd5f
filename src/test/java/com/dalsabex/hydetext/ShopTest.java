/*
 * Exercises the coin shop, opened from the room list menu after a sign-up. It checks products
 * listed from the policy, a purchase through PaidStore that is either refused or paid and
 * credited, and the promotion row. setUp waits for the adapter and progress overlay before any
 * test reads the list. tearDown switches PaidStore back to unpaid, so a paid install does not
 * carry into the next test.
 */
package com.dalsabex.hydetext;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsabex.IABUtil.PaidStore;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lcsky.SVProgressHUD;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    ActivityShop shop;
    ListView rows;

    @Before
    public void setUp() throws IOException {
        Host.start();
        Host.signUp();
        ActivityRoomList list = RoomListTest.open().get();
        shadowOf(list).clickMenuItem(R.id.action_shop);
        shop = (ActivityShop) Host.next(list);
        Host.waitFor(() -> shop.adapter != null && !SVProgressHUD.getEnabled());
        rows = ((PullToRefreshListView) shop.findViewById(R.id.lv_coin_list)).getRefreshableView();
    }

    @After
    public void tearDown() {
        PaidStore.install(false);
    }

    private String balance() {
        return ((TextView) shop.findViewById(R.id.tv_shop_coin)).getText().toString();
    }

    private void buyFirstProduct() {
        // The first position after the headers is the promotion row, so the first product is one
        // further down.
        shadowOf(rows).performItemClick(rows.getHeaderViewsCount() + 1);
    }

    @Test
    public void productsFromThePolicyAndAnUnpaidPurchaseChangesNothing() {
        // A new sign-up shows 100 coins.
        assertEquals("100 coins", balance());
        View product = rows.getAdapter().getView(rows.getHeaderViewsCount() + 1, null, rows);
        assertEquals("100 coins", ((TextView) product.findViewById(R.id.tv_shop_name)).getText().toString());
        assertEquals("$0.99", ((TextView) product.findViewById(R.id.tv_shop_price)).getText().toString());

        buyFirstProduct();
        // With PaidStore not paying, the purchase ends in the error alert, and the balance stays
        // 100 both in preferences and on screen.
        Host.alert(shop.getString(R.string.error_item_purchase));
        assertEquals("100", shop.getSharedPreferences("PREF_TEXTHYDE", Context.MODE_PRIVATE).getString("PREF_ACCOUNT_BALANCE", ""));
        assertEquals("100 coins", balance());
    }

    @Test
    public void aPaidPurchaseIsConsumedCheckedAndCredited() {
        PaidStore.install(true);
        buyFirstProduct();
        // 200 is the 100 held plus the 100 coins of the first product.
        Host.waitFor(() -> "200 coins".equals(balance()));
    }

    @Test
    public void thePromotionRowOpensPromotions() {
        shadowOf(rows).performItemClick(rows.getHeaderViewsCount());
        assertEquals(ActivityPromotion.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
    }
}
