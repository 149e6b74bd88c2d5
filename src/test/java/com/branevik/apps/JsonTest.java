package com.branevik.apps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {

    @Test
    void parsesNestedValuesIntoMutableCollectionsInOrder() {
        Object parsed = Json.parse(" {\"b\": [1, 2.5, -3e2, true, null, \"x\"], \"a\": {\"c\": false}} ");
        Map<?, ?> map = (Map<?, ?>) parsed;
        assertEquals(List.of("b", "a"), List.copyOf(map.keySet()));
        List<?> list = (List<?>) map.get("b");
        assertEquals(1, ((Number) list.get(0)).intValue());
        assertEquals(2.5, ((Number) list.get(1)).doubleValue());
        assertEquals(-300.0, ((Number) list.get(2)).doubleValue());
        assertEquals(Arrays.asList(true, null, "x"), list.subList(3, 6));
        assertEquals(Map.of("c", false), map.get("a"));
        @SuppressWarnings("unchecked") Map<String, Object> mutable = (Map<String, Object>) map;
        mutable.put("d", 1);
        ((List<Object>) mutable.get("b")).add(0, "first");
    }

    @Test
    void writesWhatParseReadsBack() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("text", "quote \" slash \\ line\n tab\t \u0001 \u2028");
        map.put("list", Arrays.asList(1, 2.5, 45.0, null, true, Map.of()));
        String text = Json.write(map);
        assertEquals("{\"text\":\"quote \\\" slash \\\\ line\\n tab\\t \\u0001 \\u2028\",\"list\":[1,2.5,45,null,true,{}]}", text);
        assertEquals(map.get("text"), ((Map<?, ?>) Json.parse(text)).get("text"));
        assertEquals("null", Json.write(Double.NaN));
        assertEquals("\"\\u2029\"", Json.quote("\u2029"));
    }

    @Test
    void refusesBadJson() {
        for (String bad : new String[] { "", "{", "[1,]", "{\"a\" 1}", "\"open", "01", "tru", "[1] 2", "{a:1}", "\"\\x\"", "\"\\u12\"" })
            assertThrows(RuntimeException.class, () -> Json.parse(bad), bad);
    }

    @Test
    void readsPageArguments() {
        List<Object> args = Json.args("[\"a\", 12, 1.5, false, null, {\"title\": \"T\", \"n\": 3, \"o\": {\"x\": 1}}]");
        assertEquals("a", Json.string(args, 0));
        assertEquals("12", Json.string(args, 1));
        assertEquals("1.5", Json.string(args, 2));
        assertEquals("false", Json.string(args, 3));
        assertNull(Json.string(args, 4));
        assertNull(Json.string(args, 9));
        assertEquals("T", Json.field(args, 5, "title"));
        assertEquals("3", Json.field(args, 5, "n"));
        assertEquals("{\"x\":1}", Json.field(args, 5, "o"));
        assertNull(Json.field(args, 5, "missing"));
        assertNull(Json.field(args, 0, "title"));
        assertNull(Json.field(args, 7, "title"));
        assertTrue(Json.args("{\"not\": \"an array\"}").isEmpty());
        assertTrue(Json.args("not json").isEmpty());
        assertTrue(Json.args(null).isEmpty());
    }
}
