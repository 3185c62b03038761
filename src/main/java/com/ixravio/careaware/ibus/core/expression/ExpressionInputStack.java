package com.ixravio.careaware.ibus.core.expression;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The values flowing through the chains and loops being evaluated on the current thread: each step of a chain and each
 * element of a loop is the current input while it runs, and the parameters of a step are evaluated against it.
 */
final class ExpressionInputStack {

    private static final ThreadLocal<Deque<Object>> STACK = new ThreadLocal<>();

    private ExpressionInputStack() {
    }

    /**
     * Undoes the {@link ExpressionInputStack#init(Object)} that returned it.
     */
    static final class InitializeToken {

        private final boolean outermost;

        private InitializeToken(boolean outermost) {
            this.outermost = outermost;
        }
    }

    /**
     * Makes {@code input} the current input, starting the thread's stack if it has none.
     */
    static InitializeToken init(Object input) {
        Deque<Object> stack = STACK.get();
        boolean outermost = stack == null;
        if (outermost) {
            stack = new ArrayDeque<>();
            STACK.set(stack);
        }
        push(stack, input);
        return new InitializeToken(outermost);
    }

    /**
     * Restores the input that was current before the matching init; the outermost token removes the thread's stack.
     */
    static void release(InitializeToken token) {
        pop();
        if (token.outermost) {
            STACK.remove();
        }
    }

    static void push(Object element) {
        Deque<Object> stack = STACK.get();
        if (stack == null) {
            init(element);
        } else {
            push(stack, element);
        }
    }

    static void pop() {
        Deque<Object> stack = STACK.get();
        if (stack != null) {
            stack.pop();
            if (stack.isEmpty()) {
                STACK.remove();
            }
        }
    }

    /**
     * @return null for a null {@code param}, else the value of {@code param} for {@code input}, the value that the chain
     *         has produced so far and hands to the step that holds the parameter.
     */
    @SuppressWarnings("unchecked")
    static <P> Object evaluate(Expression<P, ?> param, Object input) {
        return param == null ? null : param.evaluate((P) input);
    }

    // ArrayDeque holds no nulls, so a null input is kept as a marker
    private static final Object NULL = new Object();

    private static void push(Deque<Object> stack, Object input) {
        stack.push(input == null ? NULL : input);
    }
}
