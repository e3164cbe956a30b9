/*
 * Converts FooterImageSetting objects to and from JSON with a pull parser. Every String and
 * InputStream overload builds a parser and hands off to the parser overload. getList expects an
 * array and calls get once per element, while get reads an object key by key and lets parseValue
 * fill the two known fields. Writing runs the other way: the list encoders open an array and call
 * encodeNullToNull per element, which wraps encodeValue in braces. An optional listener is told of
 * each object, or of null, as reading finishes it.
 */
package com.renralia.joshige.tenka.footer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import net.vvakame.util.jsonpullparser.JsonFormatException;
import net.vvakame.util.jsonpullparser.JsonPullParser;
import net.vvakame.util.jsonpullparser.JsonPullParser.State;
import net.vvakame.util.jsonpullparser.util.JsonUtil;
import net.vvakame.util.jsonpullparser.util.OnJsonObjectAddListener;

public class FooterImageSettingGen {

    public static List<FooterImageSetting> getList(String str) throws IOException, JsonFormatException {
        JsonPullParser parser = JsonPullParser.newParser(str);
        return getList(parser, null);
    }

    public static List<FooterImageSetting> getList(String str, OnJsonObjectAddListener addListener) throws IOException, JsonFormatException {
        JsonPullParser parser = JsonPullParser.newParser(str);
        return getList(parser, addListener);
    }

    public static List<FooterImageSetting> getList(InputStream in) throws IOException, JsonFormatException {
        JsonPullParser parser = JsonPullParser.newParser(in);
        return getList(parser, null);
    }

    public static List<FooterImageSetting> getList(InputStream in, OnJsonObjectAddListener addListener) throws IOException, JsonFormatException {
        JsonPullParser parser = JsonPullParser.newParser(in);
        return getList(parser, addListener);
    }

    public static List<FooterImageSetting> getList(JsonPullParser parser) throws IOException, JsonFormatException {
        return getList(parser, null);
    }

    public static List<FooterImageSetting> getList(JsonPullParser parser, OnJsonObjectAddListener addListener) throws IOException, JsonFormatException {
        List<FooterImageSetting> list = new ArrayList<FooterImageSetting>();

        // The first event must open an array; a JSON null returns null rather than an empty list,
        // after telling the listener, and an object or any other start is rejected.
        State state = parser.getEventType();
        switch (state) {
        case VALUE_NULL:
            if (addListener != null) {
                addListener.onAdd(null);
            }
            return null;

        case START_HASH:
            throw new JsonFormatException("not started '['!, Do you want the json hash?");

        case START_ARRAY:
            break;

        default:
            throw new JsonFormatException("not started '['!");
        }

        // lookAhead peeks without consuming, so each pass leaves the element's opening event for
        // get to read; "[]" ends the loop at once and yields an empty list.
        while (parser.lookAhead() != State.END_ARRAY) {
            FooterImageSetting obj = get(parser, addListener);
            list.add(obj);
        }

        // consume END_ARRAY
        parser.getEventType();

        return list;
    }

    public static FooterImageSetting get(String str) throws IOException, JsonFormatException {
        JsonPullParser parser = JsonPullParser.newParser(str);
        return get(parser, null);
    }

    public static FooterImageSetting get(String str, OnJsonObjectAddListener addListener) throws IOException, JsonFormatException {
        JsonPullParser parser = JsonPullParser.newParser(str);
        return get(parser, addListener);
    }

    public static FooterImageSetting get(InputStream in) throws IOException, JsonFormatException {
        JsonPullParser parser = JsonPullParser.newParser(in);
        return get(parser, null);
    }

    public static FooterImageSetting get(InputStream in, OnJsonObjectAddListener addListener) throws IOException, JsonFormatException {
        JsonPullParser parser = JsonPullParser.newParser(in);
        return get(parser, addListener);
    }

    public static FooterImageSetting get(JsonPullParser parser) throws IOException, JsonFormatException {
        return get(parser, null);
    }

    public static FooterImageSetting get(JsonPullParser parser, OnJsonObjectAddListener addListener) throws IOException, IllegalStateException, JsonFormatException {
        FooterImageSetting obj = new FooterImageSetting();

        // Here the first event must open an object; a JSON null again notifies the listener and
        // returns null, which getList then adds to its list as a null element.
        State state = parser.getEventType();
        switch (state) {
        case VALUE_NULL:
            if (addListener != null) {
                addListener.onAdd(null);
            }
            return null;

        case START_HASH:
            break;

        case START_ARRAY:
            throw new JsonFormatException("not started '{'! Do you want the json array?");

        default:
            throw new JsonFormatException("not started '{'!");
        }

        while (true) {
            // Each pass reads one key, so after a value is consumed the next event has to be
            // another key or the closing brace; anything else means malformed input.
            state = parser.getEventType();
            if (state == State.END_HASH) {
                break;
            } else if (state != State.KEY) {
                throw new JsonFormatException("expect KEY. we got unexpected value. " + state);
            }

            String key = parser.getValueString();

            boolean result = parseValue(parser, addListener, key, obj);
            // Unknown keys are skipped with discardValue so their values, nested ones included,
            // don't stay in the stream and break the next key read.
            if (result == false) {
                parser.discardValue();
            }
        }

        // The listener sees the object only after its closing brace, so it is complete; inside
        // getList it is called once per element.
        if (addListener != null) {
            addListener.onAdd(obj);
        }

        return obj;
    }

    public static boolean parseValue(JsonPullParser parser, OnJsonObjectAddListener addListener, String key, FooterImageSetting obj) throws IOException, JsonFormatException {
        // getEventType advances onto the value before getValueString reads it; a key that appears
        // twice keeps the last value.
        if ("file_name".equals(key)) {
            parser.getEventType();
            obj.setFileName(parser.getValueString());
        } else if ("update_at".equals(key)) {
            parser.getEventType();
            obj.setUpdateAt(parser.getValueString());
        } else {
            return false;
        }

        return true;
    }

    /**
     * The writer is flushed but not closed, so the stream stays open for the caller.
     */
    public static void encodeList(OutputStream out, List<? extends FooterImageSetting> list) throws IOException {
        OutputStreamWriter writer = new OutputStreamWriter(out, JsonPullParser.DEFAULT_CHARSET);
        encodeListNullToBlank(writer, list);
    }

    public static void encodeList(Writer writer, List<? extends FooterImageSetting> list) throws IOException {
        encodeListNullToBlank(writer, list);
    }

    /**
     * A null list is written as "[]" here, while encodeListNullToNull writes "null" for it.
     */
    public static void encodeListNullToBlank(Writer writer, List<? extends FooterImageSetting> list) throws IOException {
        if (list == null) {
            writer.write("[]");
            writer.flush();
            return;
        }
        encodeListNullToNull(writer, list);
    }

    public static void encodeListNullToNull(Writer writer, List<? extends FooterImageSetting> list) throws IOException {
        if (list == null) {
            writer.write("null");
            writer.flush();
            return;
        }

        JsonUtil.startArray(writer);

        // Separators go only between elements: with three items, count reaches 1 and 2 before the
        // last, so two commas are written. A null element is written as null.
        int count = 0;
        for (FooterImageSetting obj : list) {
            encodeNullToNull(writer, obj);

            count++;
            if (count < list.size()) {
                JsonUtil.addSeparator(writer);
            }
        }

        JsonUtil.endArray(writer);
        writer.flush();
    }

    public static void encode(OutputStream out, FooterImageSetting obj) throws IOException {
        OutputStreamWriter writer = new OutputStreamWriter(out, JsonPullParser.DEFAULT_CHARSET);
        encodeNullToBlank(writer, obj);
    }

    public static void encode(Writer writer, FooterImageSetting obj) throws IOException {
        encodeNullToBlank(writer, obj);
    }

    public static void encodeNullToBlank(Writer writer, FooterImageSetting obj) throws IOException {
        if (obj == null) {
            writer.write("{}");
            writer.flush();
            return;
        }
        encodeNullToNull(writer, obj);
    }

    public static void encodeNullToNull(Writer writer, FooterImageSetting obj) throws IOException {
        // No flush on this null path; within a list the final flush in encodeListNullToNull covers
        // it.
        if (obj == null) {
            writer.write("null");
            return;
        }
        JsonUtil.startHash(writer);
        encodeValue(writer, obj);
        JsonUtil.endHash(writer);

        writer.flush();
    }

    public static boolean encodeValue(Writer writer, FooterImageSetting obj) throws IOException {
        // getFileName writes the prefixed URL, not the raw field, and empty values come out as
        // empty strings rather than JSON null.
        JsonUtil.putKey(writer, "file_name");
        JsonUtil.put(writer, obj.getFileName());

        // The separator sits between the two fields only; encodeValue always returns true.
        JsonUtil.addSeparator(writer);

        JsonUtil.putKey(writer, "update_at");
        JsonUtil.put(writer, obj.getUpdateAt());

        return true;
    }
}
