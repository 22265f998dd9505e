/*
 * Kept at runtime for reflection; marks a method parameter with the string key it is stored under.
 */
package com.ralvalor.im.common.router.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 路由：参数放入Intent时的键
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Key {
    String value();
}
