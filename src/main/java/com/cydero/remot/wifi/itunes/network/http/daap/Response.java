package com.cydero.remot.wifi.itunes.network.http.daap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One DAAP container: each field by its four-letter tag. Numbers are kept as Long, strings as
 * String, nested containers as Response; a tag met more than once (such as "mlit" in a listing)
 * keeps every value in a List.
 */
public class Response extends HashMap<String, Object> {

    /** Adds a value, turning the entry into a list when the tag repeats. */
    @SuppressWarnings("unchecked")
    void add(String tag, Object value) {
        Object old = get(tag);
        if (old == null) {
            put(tag, value);
        } else if (old instanceof ValueList) {
            ((ValueList) old).add(value);
        } else {
            ValueList list = new ValueList();
            list.add(old);
            list.add(value);
            put(tag, list);
        }
    }

    private static class ValueList extends ArrayList<Object> {
    }

    private Object first(String tag) {
        Object value = get(tag);
        return value instanceof ValueList ? ((ValueList) value).get(0) : value;
    }

    /** The text of a string field, or "" when it is absent. */
    public String getString(String tag) {
        Object value = first(tag);
        return value == null ? "" : value.toString();
    }

    /** A numeric field, or 0 when it is absent. */
    public Number getNumber(String tag) {
        Object value = first(tag);
        return value instanceof Number ? (Number) value : Long.valueOf(0);
    }

    public long getNumberLong(String tag) {
        return getNumber(tag).longValue();
    }

    /** A nested container, or an empty one when it is absent. */
    public Response getResponse(String tag) {
        Object value = first(tag);
        return value instanceof Response ? (Response) value : new Response();
    }

    /** Every nested container under the tag, in order. */
    public List<Response> getList(String tag) {
        List<Response> list = new ArrayList<Response>();
        Object value = get(tag);
        if (value instanceof ValueList) {
            for (Object o : (ValueList) value) {
                if (o instanceof Response) list.add((Response) o);
            }
        } else if (value instanceof Response) {
            list.add((Response) value);
        }
        return list;
    }

    /** A raw field (one neither number nor string), or null. */
    public byte[] getRaw(String tag) {
        Object value = first(tag);
        return value instanceof byte[] ? (byte[]) value : null;
    }
}
