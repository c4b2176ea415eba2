// Stands in for the old Android support library's CancellationSignal (android.support.v4.os.CancellationSignal);
// the app only names its OnCancelListener, which it hangs on the framework android.os.CancellationSignal.
package android.a.a.d;

public class b_2 {

    /** CancellationSignal.OnCancelListener: g_() is onCancel. */
    public interface a_2 {
        void g_();
    }
}
