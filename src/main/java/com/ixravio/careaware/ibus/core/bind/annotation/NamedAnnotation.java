package com.ixravio.careaware.ibus.core.bind.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation that indicates a string value that will be appended to a binding qualifier if used as an injectable annotation. This value also may
 * be used to further distinguish a binding qualifier based on the associated string value.
 *
 * For example:
 *
 * <pre>
 * {@code
 *
 * @NamedAnnotation("first.thing.to.do")
 * public class FirstAction implements Action {
 * 		...
 * }
 *
 * //...
 *
 * @NamedAnnotation("second.thing.to.do")
 * public class SecondAction implements Action {
 * 		...
 * }
 *
 * // ...
 *
 * public class ActionManager {
 * 		private final List<Action> actions;
 *
 *		public ActionManager(@InjectUsing(LoaderType.ALL) List<Action> actions) {
 *			this.actions = actions;
 *		}
 * }
 * }
 * </pre>
 *
 * Instances of binding qualifier would be named '{@link String#toLowerCase() lowercase}(simple class name) + '{@code -}' + '{@code first.thing.to.do}',
 * while the second would be '{@link String#toLowerCase() lowercase}(simple class name) + '{@code -}' + '{@code second.thing.to.do}'. This would allow
 * for multiple names to be bound to the same type.
 *
 * To directly bind a specific type to the value, see {@link BindToNameAnnotation}.
 *
 *
 * However a warning: This is mostly intended for use with Injection via {@link InjectUsing} with {@link LoaderType#ALL} or {@link LoaderType#ANNOTATION}. There may be
 * issues with collisions if trying a {@link SharedQualifier#NONE} binding qualifier with multiple types.
 */
@Documented
@InjectableAnnotation
@Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface NamedAnnotation {
	/**
	 * The string value of the annotation, which may or may not be the name itself. The name itself should only contain [characters].
	 *
	 * Note attempting to have multiple names on the same module using the same instance intended to be associated with
	 * the names will cause an error.
	 *
	 * @return The string value of the name.
	 */
	String value() default "";
}
