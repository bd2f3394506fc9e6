/*
 * Checks the JSON that the Product and TypedParams input types write into a mutation's variables,
 * including the exact key names, key order and value types.
 */
package app.model;

import static org.junit.Assert.assertEquals;

import com.apollographql.apollo.api.InputType;
import com.apollographql.apollo.api.ScalarTypeAdapters;
import com.apollographql.apollo.api.internal.json.InputFieldJsonWriter;
import com.apollographql.apollo.api.internal.json.JsonWriter;

import java.util.Arrays;

import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputTypesMarshallingTest {

    /** Writes an input object the way Apollo writes it into a mutation's variables. */
    private static String toJson(InputType input) throws Exception {
        Buffer buffer = new Buffer();
        JsonWriter jsonWriter = JsonWriter.of(buffer);
        // The marshaller writes only fields, so the helper opens and closes the outer object
        // itself; the default scalar adapters handle the plain strings, numbers and lists used
        // here.
        jsonWriter.beginObject();
        input.marshaller().marshal(new InputFieldJsonWriter(jsonWriter, ScalarTypeAdapters.DEFAULT));
        jsonWriter.endObject();
        jsonWriter.close();
        return buffer.readUtf8();
    }

    @Test
    public void inputTypesMarshalIntoTheMutationJson() throws Exception {
        Product kit = Product.builder()
                .type("SO2")
                .batch("B12")
                .box("3")
                .bestBefore("2025-01-31")
                .upTh("40.0")
                .timers(Arrays.asList(60000, 120000))
                .format(2)
                .build();
        // upTh is written under the key up_th while every other key matches its builder method,
        // and timers stays an integer array.
        assertEquals("{\"type\":\"SO2\",\"batch\":\"B12\",\"box\":\"3\",\"bestBefore\":\"2025-01-31\","
                + "\"up_th\":\"40.0\",\"timers\":[60000,120000],\"format\":2}", toJson(kit));

        TypedParams calibration = TypedParams.builder()
                .type("line")
                .params(Arrays.asList(1.5, -0.25))
                .build();
        // The doubles keep their fractional form in the output.
        assertEquals("{\"type\":\"line\",\"params\":[1.5,-0.25]}", toJson(calibration));
    }
}
