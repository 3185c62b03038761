package com.ixravio.careaware.ibus.core.tenant;

import com.ixravio.careaware.ibus.core.expression.BooleanExpression;
import com.ixravio.careaware.ibus.core.expression.Expression;
import com.ixravio.careaware.ibus.core.expression.StringExpression;
import com.ixravio.careaware.ibus.core.parsable.ParsableFormatter;
import com.ixravio.careaware.ibus.core.parsable.ParsableFunctionFormatter;

/**
 * Expressions here ignore the evaluated object and read the calling thread's TenantContext at
 * evaluation time.
 */
public class TenantExpressions {
	private static final ParsableFunctionFormatter FORMATTER = ParsableFunctionFormatter.withPrefix("TenantContext");
	
	/**
	 * Stateless, so one shared instance serves every call.
	 */
	private static final TenantShortNameExpression TENANT_SHORT_NAME = new TenantShortNameExpression();
	
	private TenantExpressions() {}
	
	/** @return an expression for the tenant short name in context. */
	public static <T> StringExpression<T> getShortName() {
		return TENANT_SHORT_NAME.asExpression().asString();
	}
	
	/** @return an expression that resolves to {@code true} if there is a tenant in context. */
	public static <T> BooleanExpression<T> hasTenant() {
		// Based on the short name, not the key. A key with no registry entry yields a null short
		// name.
		return TenantExpressions.<T>getShortName().notEmpty();
	}
	
	/** @return an expression that resolves to {@code true} if there is not a tenant in context. */
	public static <T> BooleanExpression<T> noTenant() {
		return TenantExpressions.<T>getShortName().isEmpty();
	}
	
	private static class TenantShortNameExpression extends Expression.AbstractExpression<Object, String> {
		@Override
		public String evaluate(Object object) {
			return TenantContext.getShortName();
		}
		
		@Override
		public String format(ParsableFormatter formatter) {
			// Renders as the getShortName function under the "TenantContext" prefix.
			return FORMATTER.function("getShortName").format(formatter);
		}
	}
}
