/*
 * Entities pass through reflection: columns picks the stored fields, values reads them in that
 * same order, and exec binds them as ? arguments to one compiled statement. Each statement gets
 * its table name from table, which runs CREATE TABLE IF NOT EXISTS the first time this instance
 * meets a class and then records it. Reads go through query, which fills instances made with a
 * no-argument constructor, column by column, through read. saveOrUpdate tries an UPDATE by id and
 * falls back to save's INSERT, and both also walk list fields recursively.
 */
package com.bratavik.framework.swordfish;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.db.sqlite.WhereBuilder;
import com.bratavik.framework.swordfish.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A small ORM over SQLite. Each model class has a table named after the class, keyed by its String
 * field "id"; its public String, Date, boolean, int, long, float and double fields (boxed or not)
 * are the columns. The objects in list fields go to their own tables; other fields are not stored.
 * Tables are created on first use.
 */
public class DbUtils {

    /**
     * These are the field types that map to a column. The set is also used to skip list items,
     * such as Strings, that have no table of their own.
     */
    private static final Set<Class<?>> COLUMN_TYPES = new HashSet<Class<?>>(Arrays.<Class<?>>asList(
            String.class, Date.class, boolean.class, Boolean.class, int.class, Integer.class,
            long.class, Long.class, float.class, Float.class, double.class, Double.class));

    private final SQLiteOpenHelper helper;
    /**
     * Holds the classes whose CREATE TABLE has already run on this instance. It is guarded by
     * synchronizing on the set itself, and dropTable removes entries one class at a time.
     */
    private final Set<Class<?>> tables = new HashSet<Class<?>>();

    public DbUtils(Context context, String dbName, int version) {
        // onCreate and onUpgrade do nothing, so a new version number leaves existing tables and
        // their columns as they are.
        helper = new SQLiteOpenHelper(context, dbName, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** Updates the row with the entity's id in place, or inserts the entity when there is none. */
    public void saveOrUpdate(Object entity) throws DbException {
        List<Field> fields = columns(entity.getClass());
        StringBuilder sets = new StringBuilder();
        for (Field field : fields) {
            // Fields id and name give "id" = ?, "name" = ? in the SET clause.
            sets.append(sets.length() > 0 ? ", \"" : "\"").append(field.getName()).append("\" = ?");
        }
        // The array is grown by one slot for WHERE id = ?, so fields id and name give the
        // arguments [id, name, id].
        Object[] args = Arrays.copyOf(values(entity, fields), fields.size() + 1);
        try {
            // An entity class with no public id field fails here with a DbException.
            args[fields.size()] = entity.getClass().getField("id").get(entity);
        } catch (Exception e) {
            throw new DbException(e);
        }
        // table() runs while the SQL string is built, before exec, so the table exists. An UPDATE
        // that matched no row returns 0 and falls back to save, which stores the lists itself;
        // that is why saveLists runs only in the else branch.
        if (exec("UPDATE " + table(entity.getClass()) + " SET " + sets + " WHERE id = ?", args) == 0) {
            save(entity);
        } else {
            saveLists(entity);
        }
    }

    private void saveLists(Object entity) throws DbException {
        try {
            for (Field field : entity.getClass().getFields()) {
                // Static lists and null lists are skipped. Each item goes to the table of its own
                // class and recurses through that item's own lists.
                if (List.class.isAssignableFrom(field.getType()) && !Modifier.isStatic(field.getModifiers())
                        && field.get(entity) != null) {
                    for (Object item : (List<?>) field.get(entity)) {
                        // Items such as Strings or Integers have no table, so they are skipped.
                        if (item != null && !COLUMN_TYPES.contains(item.getClass())) {
                            saveOrUpdate(item);
                        }
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    public void saveOrUpdateAll(List<?> entities) throws DbException {
        // Every nested exec reaches this same cached database object, so all the saves share one
        // transaction. Any DbException skips setTransactionSuccessful, and endTransaction then
        // rolls everything back.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Object entity : entities) {
                saveOrUpdate(entity);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The objects in the entity's list fields are stored first, each in its own table. */
    public void save(Object entity) throws DbException {
        // The lists are stored before the row itself. When id is a stored column and already
        // exists, the INSERT fails on the primary key with a DbException.
        saveLists(entity);
        List<Field> fields = columns(entity.getClass());
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (Field field : fields) {
            // Names are double-quoted, giving for example ("id", "name") VALUES (?, ?).
            names.append(names.length() > 0 ? ", \"" : "\"").append(field.getName()).append('"');
            marks.append(marks.length() > 0 ? ", ?" : "?");
        }
        exec("INSERT INTO " + table(entity.getClass()) + " (" + names + ") VALUES (" + marks + ")",
                values(entity, fields));
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(Selector selector) throws DbException {
        // The cast is unchecked, so T must match the selector's class. The selector's SQL carries
        // no ? arguments.
        return query((Class<T>) selector.getEntityType(), selector.toString());
    }

    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return query(entityType, Selector.from(entityType).toString());
    }

    public <T> T findById(Class<T> entityType, Object id) throws DbException {
        // The id is bound as text through String.valueOf to compare against the TEXT id column.
        List<T> found = query(entityType, Selector.from(entityType) + " WHERE id = ?", String.valueOf(id));
        return found.isEmpty() ? null : found.get(0);
    }

    public void deleteById(Class<?> entityType, Object id) throws DbException {
        exec("DELETE FROM " + table(entityType) + " WHERE id = ?", String.valueOf(id));
    }

    public void deleteAll(Class<?> entityType) throws DbException {
        exec("DELETE FROM " + table(entityType));
    }

    public void delete(Class<?> entityType, WhereBuilder where) throws DbException {
        // WhereBuilder puts a space before each expression, so expr("age > 3") gives DELETE FROM
        // Note WHERE age > 3.
        exec("DELETE FROM " + table(entityType) + " WHERE" + where);
    }

    public void dropTable(Class<?> entityType) throws DbException {
        // Removing the class from tables makes its next use recreate the table from the class's
        // current fields.
        synchronized (tables) {
            exec("DROP TABLE IF EXISTS " + entityType.getSimpleName());
            tables.remove(entityType);
        }
    }

    private String table(Class<?> entityType) throws DbException {
        String name = entityType.getSimpleName();
        synchronized (tables) {
            if (!tables.contains(entityType)) {
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
                List<Field> fields = columns(entityType);
                for (int i = 0; i < fields.size(); i++) {
                    Class<?> type = fields.get(i).getType();
                    // A class with a String id and an int count gives CREATE TABLE IF NOT EXISTS
                    // Note ("id" TEXT PRIMARY KEY, "count" INTEGER). Date and boolean fields also
                    // become INTEGER.
                    sql.append(i > 0 ? ", \"" : "\"").append(fields.get(i).getName()).append("\" ")
                            .append(type == String.class ? "TEXT" : type == float.class || type == Float.class
                                    || type == double.class || type == Double.class ? "REAL" : "INTEGER");
                    // Only a field named exactly id becomes the key, and a class without one gets
                    // no declared primary key.
                    if ("id".equals(fields.get(i).getName())) {
                        sql.append(" PRIMARY KEY");
                    }
                }
                exec(sql.append(")").toString());
                tables.add(entityType);
            }
        }
        return name;
    }

    private static List<Field> columns(Class<?> entityType) {
        List<Field> fields = new ArrayList<Field>();
        // getFields includes inherited public fields in whatever order reflection returns them.
        // Callers therefore build both names and values from one list, which keeps them aligned.
        for (Field field : entityType.getFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
                    && COLUMN_TYPES.contains(field.getType())) {
                fields.add(field);
            }
        }
        return fields;
    }

    private static Object[] values(Object entity, List<Field> fields) throws DbException {
        Object[] values = new Object[fields.size()];
        try {
            for (int i = 0; i < fields.size(); i++) {
                Object value = fields.get(i).get(entity);
                // Dates become epoch milliseconds to fit the INTEGER column, and read turns them
                // back into Dates.
                values[i] = value instanceof Date ? ((Date) value).getTime() : value;
            }
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
        return values;
    }

    /** Runs one statement with its ? arguments bound; returns the number of rows it changed. */
    private int exec(String sql, Object... args) throws DbException {
        try {
            SQLiteStatement statement = helper.getWritableDatabase().compileStatement(sql);
            try {
                for (int i = 0; i < args.length; i++) {
                    // Argument positions start at 1. Booleans bind as 1 or 0, and nulls bind as
                    // NULL.
                    DatabaseUtils.bindObjectToProgram(statement, i + 1, args[i]);
                }
                return statement.executeUpdateDelete();
            } finally {
                statement.close();
            }
        } catch (RuntimeException e) {
            // SQLite errors arrive as runtime exceptions and are rethrown as the checked
            // DbException.
            throw new DbException(e);
        }
    }

    private <T> List<T> query(Class<T> entityType, String sql, String... args) throws DbException {
        List<T> result = new ArrayList<T>();
        // Creates the table if needed, so querying a class that was never stored returns an empty
        // list instead of failing on a missing table.
        table(entityType);
        Cursor cursor = null;
        try {
            cursor = helper.getWritableDatabase().rawQuery(sql, args);
            // The model needs a no-argument constructor, which may be private.
            Constructor<T> constructor = entityType.getDeclaredConstructor();
            constructor.setAccessible(true);
            List<Field> fields = columns(entityType);
            while (cursor.moveToNext()) {
                T entity = constructor.newInstance();
                for (Field field : fields) {
                    int index = cursor.getColumnIndex(field.getName());
                    // A column missing from the result, or one holding NULL, leaves the field at
                    // the value its constructor gave it.
                    if (index >= 0 && !cursor.isNull(index)) {
                        field.set(entity, read(cursor, index, field.getType()));
                    }
                }
                result.add(entity);
            }
        } catch (Exception e) {
            // Reflection failures and SQLite errors alike become a DbException, and the cursor is
            // still closed.
            throw new DbException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (type == String.class) {
            return cursor.getString(index);
        } else if (type == Date.class) {
            return new Date(cursor.getLong(index));
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        }
        // Only double and Double fields reach here, as they are the column types left after the
        // checks above.
        return cursor.getDouble(index);
    }
}
