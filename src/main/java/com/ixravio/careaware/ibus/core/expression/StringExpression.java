package com.ixravio.careaware.ibus.core.expression;

import static com.ixravio.careaware.ibus.core.expression.Expressions.constant;
import static com.ixravio.careaware.ibus.core.expression.InternalLibrary.INTO_CHARACTER;
import static com.ixravio.careaware.ibus.core.expression.InternalLibrary.IS_EMPTY;
import static com.ixravio.careaware.ibus.core.expression.InternalLibrary.SIZE;
import static com.ixravio.careaware.ibus.core.expression.InternalLibrary.TRIM;

import com.ixravio.careaware.ibus.core.expression.InternalLibrary.ConcatExpression;
import com.ixravio.careaware.ibus.core.expression.InternalLibrary.ReplaceExpression;
import com.ixravio.careaware.ibus.core.expression.InternalLibrary.SplitExpression;
import com.ixravio.careaware.ibus.core.expression.InternalLibrary.SubStringExpression;

import java.util.Arrays;

/**
 * A {@link ComparableExpression} with additional functionality specific to String instances.
 * 
 * @param <T> The type of the object that is passed into this.
 */
public interface StringExpression<T> extends ComparableExpression<T, String>
{
    /**
     * SIZE is shared with lists and maps. asInteger only narrows the result type for strings.
     */
    default NumberExpression<T, Integer> length()
    {
        return andThen(SIZE).asInteger();
    }

    default BooleanExpression<T> isEmpty()
    {
        return andThen(IS_EMPTY).asBoolean();
    }

    default BooleanExpression<T> notEmpty()
    {
        return isEmpty().negate();
    }

    default BooleanExpression<T> isBlank()
    {
        // Trims first, so a whitespace-only string counts as blank.
        return trim().isEmpty();
    }

    default BooleanExpression<T> notBlank()
    {
        return isBlank().negate();
    }

    default StringExpression<T> trim()
    {
        return andThen(TRIM).asString();
    }

    default StringExpression<T> subString(Integer fromIndex, Integer toIndex)
    {
        // A null bound stays a null expression rather than becoming constant(null).
        return subString(fromIndex != null ? constant(fromIndex) : null, toIndex != null ? constant(toIndex) : null);
    }

    default StringExpression<T> subString(Expression<? super T, Integer> fromIndex, Expression<? super T, Integer> toIndex)
    {
        return andThen(new SubStringExpression(fromIndex, toIndex)).asString();
    }

    default StringExpression<T> append(String value)
    {
        return append(constant(value));
    }

    default StringExpression<T> append(Expression<? super T, ?> value)
    {
        // This is not built with andThen. The value is evaluated against the same input T as this
        // expression, not against the string it produces.
        return new ConcatExpression<T>(Arrays.<Expression<? super T, ?>>asList(this, value)).asString();
    }

    default StringExpression<T> replace(String oldString, String newString)
    {
        return replace(constant(oldString), constant(newString));
    }

    default StringExpression<T> replace(Expression<? super T, String> oldString,
            Expression<? super T, String> newString)
    {
        return andThen(new ReplaceExpression(oldString, newString)).asString();
    }

    // TODO -- use a more "standard" split method? (this one is good for quickly converting into a list).
    /**
     * Splits this string into a list of strings based on a delimiter.
     * @param delimiter The delimiter to use.
     * @return a list of strings.
     */
    default ListExpression<T, String> split(String delimiter)
    {
        return split(constant(delimiter));
    }

    default ListExpression<T, String> split(Expression<? super T, String> delimiter)
    {
        return andThen(new SplitExpression(delimiter)).asList();
    }

    // TODO -- what about something like first/last/random character?

    default Expression<T, Character> intoCharacter()
    {
        // Returns a plain Expression, with no character-specific expression type.
        return andThen(INTO_CHARACTER);
    }

}
