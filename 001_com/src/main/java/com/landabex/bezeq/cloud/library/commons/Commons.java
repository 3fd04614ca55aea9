/*
 * Library class whose one method always returns true.
 */
package com.landabex.bezeq.cloud.library.commons;

import com.landabex.bezeq.cloud.base.BaseLibrary;

public class Commons extends BaseLibrary {

	public boolean someLibraryMethod() {
		return true;
	}

}
