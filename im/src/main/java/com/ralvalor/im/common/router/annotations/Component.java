/*
 * Kept at runtime for reflection; marks a method with a package name and a class name, both
 * required.
 */
package com.ralvalor.im.common.router.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 路由：按包名和类名打开的Activity
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Component {
    String pkg();

    String cls();
}
