// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.entity;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * A colour sent by the server as "#RRGGBB" text.
 */
@JsonAdapter(Color.Adapter.class)
public class Color {

    private final int r;
    private final int g;
    private final int b;

    public Color(int r, int g, int b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }

    public int getR() {
        return r;
    }

    public int getG() {
        return g;
    }

    public int getB() {
        return b;
    }

    /** Reads "#RRGGBB" (null or any other form gives null) and writes it back the same way. */
    public static class Adapter extends TypeAdapter<Color> {

        @Override
        public void write(JsonWriter out, Color color) throws IOException {
            if (color == null) {
                out.nullValue();
            } else {
                out.value(String.format("#%02X%02X%02X", color.r, color.g, color.b));
            }
        }

        @Override
        public Color read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            String text = in.nextString();
            if (text.length() != 7 || text.charAt(0) != '#') {
                return null;
            }
            try {
                int rgb = Integer.parseInt(text.substring(1), 16);
                return new Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
