/*
 * Converts between JSON text and the app's model objects. Incoming text enters parse(String),
 * which picks a response's "data" array, "data" object or "error" object. parse(JSONObject) turns
 * each object into the model class named by its "_type". parse(JSONObject, Class) then fills the
 * public fields of that class and its superclasses by name through reflection, recursing into List
 * and Entity fields. Outgoing models are written by Gson with a date-only or date-and-time
 * pattern, both of which parseDate reads back. Calls share no state, and most failures show up as
 * null results or unset fields rather than thrown exceptions.
 */
package cn.valmevex.mydoctor.framework;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSON {



    /**
     * Collects the public fields declared on type, then on each superclass up to Object, so
     * subclass fields come first; parse fills only these fields.
     */
    private static List<Field> getAllFieldsRecursive(Class<?> type) {

        List<Field> fields = new ArrayList<Field>();
        for (Field field : type.getDeclaredFields()) {

            if (Modifier.isPublic(field.getModifiers())) {

                fields.add(field);
      }

    }
    // Object's superclass is null, which ends the recursion.
    if (type.getSuperclass() != null) {

        fields.addAll(getAllFieldsRecursive(type.getSuperclass()));

    }
    return fields;

    }

    /**
     * Maps the "_type" value to a model class by prefixing it, so "_type":"X" loads
     * cn.valmevex.mydoctor.model.YGX. A missing key or an unknown class throws.
     */
    private static Class getModelClass(JSONObject json) throws JSONException, ClassNotFoundException {
        String name = json.getString("_type");
        return Class.forName("cn.valmevex.mydoctor.model.YG" + name);
    }

    /**
     * 解析JSON，自动区分普通JSON和data或者error
     */
    public static Object parse(String JSONString) {
        // Tries the response shapes in order: a "data" array gives a List, a "data" object gives
        // one model, an "error" key gives an APIError, and anything else, including text that is
        // not a JSON object, comes back unchanged as the String.
        try {
            JSONObject json = new JSONObject(JSONString);
            try {
                JSONArray array = json.getJSONArray("data");
                List<Object> objects = new ArrayList<Object>();
                for (int i = 0; i < array.length(); i++) {
                    try {
                        // Elements whose "_type" cannot be resolved give null and are dropped, so
                        // the list can be shorter than the array; a non-object element throws here
                        // and is added raw in the catch below.
                        Object o = parse(array.getJSONObject(i));
                        if (o != null) {
                            objects.add(o);
                        }
                    }catch (JSONException e2) {
                        try {
                            objects.add(array.get(i));
                        } catch (JSONException e3) {
                            // 数组读取失败时按data对象或error继续解析
                            throw e3;
                        }
                    }
                }
                return objects;
            } catch (JSONException e) {
                try {
                    // Reached when "data" is missing or not an array, or when an array element
                    // could not be read at all.
                    JSONObject object = json.getJSONObject("data");
                    return JSON.parse(object);
                } catch (JSONException e2) {
                    try {
                        // If reading "error" fails, the original text is returned instead of null.
                        return json.getString("error") != null ? JSON.parse(json.getJSONObject("error"), APIError.class) : null;
                    } catch (JSONException e3) {
                        return JSONString;
                    }
                }

            }
        } catch (JSONException e) {
            return JSONString;
        }
    }

    public static Object parse(JSONObject json) {
        Object result = null;
        try {
            Class cls;
            // Any failure to read "_type" or to load its class yields null; parse(json, cls)
            // handles its own errors and returns null only when it cannot create the instance.
            cls = getModelClass(json);
            result = JSON.parse(json, cls);
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    /**
     * 通过json和class解析各种类型的对象
     */
    public static <T> T parse(JSONObject json, Class<T> clazz) {
        if (clazz == null)
            return null;
        T model = null;
        try {
            List<Field> fields = getAllFieldsRecursive(clazz);
            // Needs a public no-argument constructor; if creation fails, the exception is printed
            // and null is returned.
            model = clazz.newInstance();
            // Each field is looked up in json by its own name. A missing or unconvertible key is
            // swallowed by the inner catch and leaves the field at its default value, and field
            // types not listed below are skipped.
            for (Field field : fields) {
                try {
                    if (field.getType() == int.class) {
                        try {
                            field.setInt(model, json.getInt(field.getName()));
                        } catch (Exception e) {

                        }
                    } else if (field.getType() == float.class) {
                        try {
                            // Read as a double and narrowed, so precision beyond float is lost.
                            field.setFloat(model, (float) json.getDouble(field.getName()));
                        } catch (Exception e) {

                        }
                    } else if (field.getType() == String.class) {
                        try {
                            field.set(model, json.getString(field.getName()));
                        } catch (Exception e) {

                        }
                    } else if (field.getType() == Date.class) {
                        try {
                            // A value that matches neither pattern in parseDate leaves the field
                            // null.
                            field.set(model, parseDate(json.getString(field.getName())));
                        } catch (Exception e) {

                        }
                    } else if (field.getType() == boolean.class) {
                        try {
                            field.setBoolean(model, json.getBoolean(field.getName()));
                        } catch (Exception e) {

                        }
                    } else if (field.getType() == Boolean.class) {
                        try {
                            // A boxed Boolean is set from the same primitive read, so a missing
                            // key leaves it null rather than false.
                            field.set(model, json.getBoolean(field.getName()));
                        } catch (Exception e) {

                        }
                    } else if (field.getType() == double.class) {
                        try {
                            field.setDouble(model, json.getDouble(field.getName()));
                        } catch (Exception e) {

                        }
                    } else if (field.getType() == long.class) {
                        try {
                            field.setLong(model, json.getLong(field.getName()));
                        } catch (Exception e) {

                        }
                    } else if (field.getType() == List.class) {
                        // A List field is always assigned, and becomes an empty list when the key
                        // is missing. Non-object values are kept as they are, a JSON null as null,
                        // and object elements are parsed by their own "_type".
                        List<Object> array = new ArrayList<Object>();
                        try {
                            JSONArray jsonArray = json.getJSONArray(field.getName());
                            // If an element cannot be read, the loop stops and the elements
                            // already added are kept.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Object obj = jsonArray.get(i);
                                // Strings are checked first because they are neither JSONObject
                                // nor NULL; JSONObject.NULL becomes a Java null so the list never
                                // holds that sentinel.
                                if (obj instanceof String) {
                                    array.add(obj.toString());
                                } else if (!(obj instanceof JSONObject)) {
                                    array.add(obj == JSONObject.NULL ? null : obj);
                                } else {
                                    array.add(parse(jsonArray.getJSONObject(i)));
                                }
                            }
                        } catch (Exception e) {

                        }
                        field.set(model, array);
                    } else if (field.getType().getSuperclass() == Entity.class) {
                        // Matches only types whose direct superclass is Entity. The nested object
                        // is built from its own "_type", not from the field's declared type, and a
                        // missing key leaves the field unset.
                        try {
                            JSONObject object = json.getJSONObject(field.getName());
                            if (object != null) {
                                field.set(model, parse(object));
                            }

                        } catch (Exception e) {

                        }
                    }
                } catch (Exception e) {
                    // An exception escaping a branch ends the loop, so later fields stay unset
                    // while earlier ones keep their values.
                    e.printStackTrace();
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    private static Date parseDate(String dateStr) throws ParseException {
        try {
            // Creates a new formatter on each call because SimpleDateFormat holds mutable state.
            // The date-time pattern is tried first so the time is kept when present.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return df.parse(dateStr);
        } catch (ParseException e) {

        }

        // Date-only fallback that matches what toJSON(Entity) writes; a ParseException from here
        // reaches the caller.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        return df.parse(dateStr);
    }

    /**
     * Parses a JSON array text into models of the given class, e.g. the "data" array of a list
     * response. Returns null when the text is not an array.
     */
    public static <T> List<T> parseArray(String jsonArray, Class<T> clazz) {
        try {
            // Returns null when the text is not an array or any element is not an object. Elements
            // are parsed with clazz directly, ignoring "_type", and one whose creation fails is
            // added as null.
            JSONArray array = new JSONArray(jsonArray);
            List<T> list = new ArrayList<T>();
            for (int i = 0; i < array.length(); i++) {
                list.add(parse(array.getJSONObject(i), clazz));
            }
            return list;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Like parseArray; parseDate keeps the time of "yyyy-MM-dd HH:mm:ss" values.
     */
    public static <T> List<T> parseArrayWithTime(String jsonArray, Class<T> clazz) {
        return parseArray(jsonArray, clazz);
    }

    /**
     * Parses one model, from a response's "data" object when there is one (as toJSONWithTime
     * writes it otherwise). Returns null when the text is not a JSON object.
     */
    public static <T> T parseWithTime(String json, Class<T> clazz) {
        try {
            JSONObject object = new JSONObject(json);
            // optJSONObject returns null instead of throwing when "data" is missing or not an
            // object, so a bare model object is parsed directly.
            JSONObject data = object.optJSONObject("data");
            return parse(data != null ? data : object, clazz);
        } catch (JSONException e) {
            return null;
        }
    }

    public static String toJSON(Entity entity) {
        // Writes Date fields date-only, the form parseDate falls back to.
        return toJSON(entity, "yyyy-MM-dd");
    }

    public static String toJSON(Entity entity, String dateFormat) {
        // Builds a new Gson per call that applies the given pattern to every Date field;
        // everything else follows Gson defaults.
        Gson gson = new GsonBuilder().setDateFormat(dateFormat).create();
        return gson.toJson(entity);
    }

    public static String toJSON(List<? extends Entity> entitys, String dateFormat) {
        Gson gson = new GsonBuilder().setDateFormat(dateFormat).create();
        return gson.toJson(entitys);
    }

    public static String toJSONWithTime(Entity entity) {
        // Writes dates with their time, the pattern parseDate tries first.
        return toJSON(entity, "yyyy-MM-dd HH:mm:ss");
    }

    public static String toJSONWithTime(List<? extends Entity> entity) {
        return toJSON(entity, "yyyy-MM-dd HH:mm:ss");
    }
}
