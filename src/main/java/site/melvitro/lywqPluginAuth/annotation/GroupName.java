/*
 * Type annotation kept at runtime, carrying a group name readable by reflection; defaults to
 * empty.
 */
package site.melvitro.lywqPluginAuth.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface GroupName {
    String value() default "";
}
