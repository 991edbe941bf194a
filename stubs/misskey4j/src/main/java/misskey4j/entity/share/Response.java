// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.entity.share;

/**
 * One API answer: the parsed value and the JSON text it was parsed from.
 */
public class Response<T> {

    private T value;
    private String json;

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
