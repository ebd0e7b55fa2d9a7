package com.nortetix.fmkit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public plug-in method as a FileMaker function. The prototype names its parameters,
 * separated by ";": those in "{ }" are optional, and "..." stands for any number more.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface FMFunction {
    String prototype() default "";

    String description() default "";

    /** Abbreviations that FileMaker's calculation dialog completes to this function. */
    String[] typeAheadText() default {};

    String resultName() default "";

    /** Also register the function as a script step. */
    boolean showInScriptSteps() default false;

    /** The thread the function runs on. */
    GuiMode gui() default GuiMode.None;
}
