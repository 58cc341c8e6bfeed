// Stand-in for ActiveAndroid's @Column: maps a model field to a column, optionally UNIQUE with a
// conflict action (e.g. REPLACE keeps one row per value).
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String name();

    boolean unique() default false;

    ConflictAction onUniqueConflict() default ConflictAction.FAIL;

    enum ConflictAction { FAIL, REPLACE }
}
