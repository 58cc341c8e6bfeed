// Stand-in for ActiveAndroid's Select: new Select().from(Model.class)...execute().
package com.activeandroid.query;

import com.activeandroid.Model;

public class Select {
    public <T extends Model> From<T> from(Class<T> type) {
        return new From<>(type, false);
    }
}
