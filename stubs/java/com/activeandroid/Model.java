// Stand-in for ActiveAndroid's Model: a row of its @Table; the key column is "Id".
package com.activeandroid;

public abstract class Model {
    Long mId;

    public Long getId() {
        return mId;
    }

    /** Inserts the row, or updates it when it has an id; returns the row id (null on failure). */
    public Long save() {
        return ActiveAndroid.save(this);
    }

    public void delete() {
        ActiveAndroid.delete(this);
    }
}
