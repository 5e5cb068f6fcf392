/*
 * Generic JSON envelope whose value field carries the typed payload.
 */
package prod.apptest.com.api.modal;

public class JsonResponse<T> {

    private T value;

    public T getValue() {
        return value;
    }
}
