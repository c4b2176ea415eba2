// Stands in for the old Android support library's CancellationSignal (android.support.v4.os.CancellationSignal);
// the app only names its OnCancelListener, which it hangs on the framework android.os.CancellationSignal.
package android.support.v4.os;

public class CancellationSignal {

    public interface OnCancelListener {
        void onCancel();
    }
}
