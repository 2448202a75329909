/*
 * Builds SQL text only; DbUtils runs it and creates the table. toString emits the parts in SQL
 * order whatever order they were set in, so from(Note.class).limit(10).orderBy("time", true) gives
 * SELECT * FROM Note ORDER BY "time" DESC LIMIT 10 OFFSET 0.
 */
package com.bratavik.framework.swordfish.db.sqlite;

/**
 * A SELECT over the table of one model class; its parts may be set in any order.
 */
public class Selector {

    private final Class<?> entityType;
    private WhereBuilder where;
    private String orderBy;
    private int limit;
    private int offset;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Selector where(WhereBuilder where) {
        this.where = where;
        return this;
    }

    public Selector orderBy(String column, boolean desc) {
        orderBy = "\"" + column + "\"" + (desc ? " DESC" : " ASC");
        return this;
    }

    public Selector limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Selector offset(int offset) {
        this.offset = offset;
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    @Override
    public String toString() {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(entityType.getSimpleName());
        // A blank builder, such as one holding only an empty expression, adds no WHERE.
        if (where != null && where.toString().trim().length() > 0) {
            sql.append(" WHERE").append(where);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        // A limit of 0 or less adds no LIMIT, and the offset is then dropped too, since SQLite
        // accepts OFFSET only after LIMIT.
        if (limit > 0) {
            sql.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
        }
        return sql.toString();
    }
}
