/*
 * Receives the outcome of a purchase request: its result or the exception that stopped it.
 */
package mic.app.gastosdiarios.huawei;

public interface IapApiCallback<T> {

    void onSuccess(T result);

    void onFail(Exception e);
}
