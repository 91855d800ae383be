package callbacks;

import rx.functions.Action1;

/**
 * Callback for an answer (or an error) of a server call, handed to rx subscribe.
 */
public interface ResponseCallback<T> extends Action1<T> {
}
