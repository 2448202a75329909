package com.bratavik.framework.swordfish.db.sqlite;

/**
 * The text of a WHERE clause, built from raw SQL expressions. Each expression is added after a
 * space, so a builder holding only an empty expression reads " ".
 */
public class WhereBuilder {

    private final StringBuilder text = new StringBuilder();

    public static WhereBuilder b() {
        return new WhereBuilder();
    }

    public WhereBuilder expr(String rawSql) {
        text.append(' ').append(rawSql);
        return this;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
