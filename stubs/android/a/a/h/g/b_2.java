// Stands in for the old Android support library's SwipeRefreshLayout.OnRefreshListener
// (android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) under its obfuscated name: a() is onRefresh.
package android.a.a.h.g;

public interface b_2 {
    void a();
}
