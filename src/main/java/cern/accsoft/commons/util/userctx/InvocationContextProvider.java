/*
 * Declares a source of named serializable attributes as a map.
 */
package cern.accsoft.commons.util.userctx;

import java.io.Serializable;
import java.util.Map;

public interface InvocationContextProvider {
	Map<String, Serializable> getAttributeMap();
}
