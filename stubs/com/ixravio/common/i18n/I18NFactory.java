// Stand-in for the maker's i18n library, which no registry serves: a small working replacement
// holding only the members this project calls.
package com.ixravio.common.i18n;

/**
 * Creates the {@link I18N} of an owner class.
 */
public final class I18NFactory {

	private I18NFactory() {
	}

	public static I18N createI18N(Class<?> owner) {
		return new I18N(owner);
	}
}
