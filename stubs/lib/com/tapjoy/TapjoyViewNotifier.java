// Stand-in for Tapjoy's offer wall view callback.
package com.tapjoy;

public interface TapjoyViewNotifier {
    void viewWillOpen(int viewType);

    void viewDidOpen(int viewType);

    void viewWillClose(int viewType);

    void viewDidClose(int viewType);
}
