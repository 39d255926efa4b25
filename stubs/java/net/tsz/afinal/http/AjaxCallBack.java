// Stand-in for afinal's net.tsz.afinal.http.AjaxCallBack (the afinal HTTP library's callback).
// FinalHttp calls each method on the main thread.
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

    public void onStart() {
    }

    /**
     * count is the total length (-1 while unknown), current the bytes held so far.
     */
    public void onLoading(long count, long current) {
    }

    public void onSuccess(T t) {
    }

    /**
     * errorNo is the HTTP status, or 0 when no answer came.
     */
    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
}
