// Stands in for the old Android support library's ResultReceiver (android.support.v4.os.ResultReceiver): the
// framework android.os.ResultReceiver, parcelable into an Intent, does the work.
package android.support.v4.os;

import android.os.Handler;

public class ResultReceiver extends android.os.ResultReceiver {

    public ResultReceiver(Handler handler) {
        super(handler);
    }
}
