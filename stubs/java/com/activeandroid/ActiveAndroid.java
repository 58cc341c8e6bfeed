// Stand-in for ActiveAndroid (not served by any registry): a small ORM over one SQLite file. Each
// @Table model gets its table (key "Id", one column per @Column field) the first time it is used;
// maps and lists are stored as JSON text, booleans as 1/0.
package com.activeandroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ActiveAndroid {
    private static final String DATABASE_NAME = "sermonnet.db";

    private static SQLiteOpenHelper helper;
    private static final Set<Class<?>> created = new HashSet<>();
    private static final Map<Class<?>, List<Field>> columns = new HashMap<>();

    private ActiveAndroid() {
    }

    /** Opens (creating if needed) the database file; tables are made when their model is first used. */
    public static synchronized void initialize(Context context) {
        if (helper != null) {
            helper.close();
        }
        created.clear();
        helper = new SQLiteOpenHelper(context.getApplicationContext(), DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
        }
        return helper.getWritableDatabase();
    }

    /** The model's table name; creates the table on first use. */
    public static synchronized String table(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Table");
        }
        if (!created.contains(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table.name())
                    .append("\" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : columns(type)) {
                Column c = f.getAnnotation(Column.class);
                sql.append(", \"").append(c.name()).append("\" ").append(sqlType(f.getType()));
                if (c.unique()) {
                    sql.append(" UNIQUE ON CONFLICT ").append(c.onUniqueConflict().name());
                }
            }
            getDatabase().execSQL(sql.append(')').toString());
            created.add(type);
        }
        return table.name();
    }

    /** Runs a SELECT over the model's table and builds one model per row. */
    public static <T extends Model> ArrayList<T> query(Class<T> type, String sql, String[] args) {
        ArrayList<T> list = new ArrayList<>();
        Cursor cursor = getDatabase().rawQuery(sql, args);
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            int id = cursor.getColumnIndexOrThrow("Id");
            while (cursor.moveToNext()) {
                T model = constructor.newInstance();
                model.mId = cursor.getLong(id);
                for (Field f : columns(type)) {
                    int i = cursor.getColumnIndex(f.getAnnotation(Column.class).name());
                    if (i >= 0) {
                        read(cursor, i, f, model);
                    }
                }
                list.add(model);
            }
        } catch (ReflectiveOperationException | JSONException e) {
            throw new RuntimeException("Cannot load " + type.getName(), e);
        } finally {
            cursor.close();
        }
        return list;
    }

    static Long save(Model model) {
        String table = table(model.getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field f : columns(model.getClass())) {
                put(values, f.getAnnotation(Column.class).name(), f.get(model));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        SQLiteDatabase db = getDatabase();
        // A row that is gone (deleted, or replaced through a unique column) is inserted again.
        if (model.mId == null || db.update(table, values, "Id = ?", new String[]{model.mId.toString()}) == 0) {
            long id = db.insert(table, null, values);
            model.mId = id == -1 ? null : id;
        }
        return model.mId;
    }

    static void delete(Model model) {
        if (model.mId != null) {
            getDatabase().delete(table(model.getClass()), "Id = ?", new String[]{model.mId.toString()});
        }
    }

    private static synchronized List<Field> columns(Class<?> type) {
        List<Field> list = columns.get(type);
        if (list == null) {
            list = new ArrayList<>();
            for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.isAnnotationPresent(Column.class)) {
                        f.setAccessible(true);
                        list.add(f);
                    }
                }
            }
            columns.put(type, list);
        }
        return list;
    }

    private static String sqlType(Class<?> t) {
        if (t == Double.class) {
            return "REAL";
        }
        return t.isPrimitive() || Number.class.isAssignableFrom(t) || t == Boolean.class ? "INTEGER" : "TEXT";
    }

    private static void put(ContentValues values, String key, Object v) {
        if (v == null) {
            values.putNull(key);
        } else if (v instanceof Boolean) {
            values.put(key, (Boolean) v ? 1 : 0);
        } else if (v instanceof Double) {
            values.put(key, (Double) v);
        } else if (v instanceof Number) {
            values.put(key, ((Number) v).longValue());
        } else if (v instanceof Map) {
            values.put(key, new JSONObject((Map<?, ?>) v).toString());
        } else if (v instanceof Collection) {
            values.put(key, new JSONArray((Collection<?>) v).toString());
        } else {
            values.put(key, v.toString());
        }
    }

    private static void read(Cursor cursor, int i, Field f, Model model) throws IllegalAccessException, JSONException {
        Class<?> t = f.getType();
        Object v;
        if (cursor.isNull(i)) {
            if (t.isPrimitive()) {
                return;
            }
            v = null;
        } else if (t == long.class || t == Long.class) {
            v = cursor.getLong(i);
        } else if (t == int.class || t == Integer.class) {
            v = cursor.getInt(i);
        } else if (t == boolean.class || t == Boolean.class) {
            v = cursor.getInt(i) != 0;
        } else if (t == Double.class) {
            v = cursor.getDouble(i);
        } else if (Map.class.isAssignableFrom(t) || Collection.class.isAssignableFrom(t)) {
            v = fromJson(new JSONTokener(cursor.getString(i)).nextValue(), f.getGenericType());
        } else {
            v = cursor.getString(i);
        }
        f.set(model, v);
    }

    /** Turns parsed JSON back into HashMap/ArrayList; Long elements (as the fields declare) from any number. */
    private static Object fromJson(Object v, Type type) throws JSONException {
        Type[] args = type instanceof ParameterizedType
                ? ((ParameterizedType) type).getActualTypeArguments() : new Type[0];
        if (v == null || v == JSONObject.NULL) {
            return null;
        } else if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(o.get(key), args.length == 2 ? args[1] : Object.class));
            }
            return map;
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                list.add(fromJson(a.get(i), args.length == 1 ? args[0] : Object.class));
            }
            return list;
        } else if (type == Long.class) {
            return ((Number) v).longValue();
        }
        return v;
    }
}
