// Stand-in for Google Play services' pending result (Google Play services needs its app on the
// device): await runs the request on the calling thread.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public interface PendingResult<R> {
    R await(long time, TimeUnit unit);
}
