// Stand-in for ActiveAndroid's From: the clauses of a Select or Delete on one model's table.
// Chained where() clauses are joined with AND; Boolean arguments bind as 1/0.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public class From<T extends Model> {
    private final Class<T> type;
    private final boolean delete;
    private final StringBuilder where = new StringBuilder();
    private final List<String> args = new ArrayList<>();
    private String groupBy;
    private String orderBy;

    From(Class<T> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From<T> where(String clause, Object... args) {
        where.append(where.length() == 0 ? "" : " AND ").append('(').append(clause).append(')');
        for (Object a : args) {
            this.args.add(a instanceof Boolean ? ((Boolean) a ? "1" : "0") : String.valueOf(a));
        }
        return this;
    }

    public From<T> groupBy(String groupBy) {
        this.groupBy = groupBy;
        return this;
    }

    public From<T> orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /** The matching rows (an ArrayList); for a Delete, removes them and returns an empty list. */
    public List<T> execute() {
        String table = ActiveAndroid.table(type);
        String[] a = args.toArray(new String[0]);
        if (delete) {
            ActiveAndroid.getDatabase().delete(table, where.length() == 0 ? null : where.toString(), a);
            return new ArrayList<>();
        }
        return ActiveAndroid.query(type, sql(table, false), a);
    }

    /** The first matching row, or null. */
    public T executeSingle() {
        List<T> list = ActiveAndroid.query(type, sql(ActiveAndroid.table(type), true), args.toArray(new String[0]));
        return list.isEmpty() ? null : list.get(0);
    }

    private String sql(String table, boolean single) {
        StringBuilder sql = new StringBuilder("SELECT * FROM \"").append(table).append('"');
        if (where.length() > 0) {
            sql.append(" WHERE ").append(where);
        }
        if (groupBy != null) {
            sql.append(" GROUP BY ").append(groupBy);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        return single ? sql.append(" LIMIT 1").toString() : sql.toString();
    }
}
