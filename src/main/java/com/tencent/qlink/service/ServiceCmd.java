/*
 * Marks a handler method with the command it serves; it is kept at runtime so reflection can find
 * it.
 */
package com.tencent.qlink.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ServiceCmd {

    String commandName();

}
